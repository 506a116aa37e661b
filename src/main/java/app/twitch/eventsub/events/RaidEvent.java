/*
 * Raid event whose data map starts empty; it holds a user name and a viewer count, both as text,
 * beside the map.
 */
package app.twitch.eventsub.events;

import app.core.data.DataMap;

/**
 * An incoming raid.
 */
public class RaidEvent extends EventMessage {

	private final String userName;
	private final String viewers;

	public RaidEvent(String userName, String viewers) {
		super("RaidEvent", new DataMap());
		this.userName = userName;
		this.viewers = viewers;
	}

	public String getUserName() {
		return userName;
	}

	public String getViewers() {
		return viewers;
	}
}
