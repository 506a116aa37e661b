package app.twitch.eventsub.events;

import app.core.data.DataMap;

/**
 * An event on the event bus: its name, its type and the data it carries.
 */
public class EventMessage {

	private final String name;
	private String type;
	private DataMap data;

	public EventMessage(String name, String type, DataMap data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public EventMessage(String name, DataMap data) {
		this(name, null, data);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public DataMap getData() {
		return data;
	}

	public void setData(DataMap data) {
		this.data = data;
	}
}
