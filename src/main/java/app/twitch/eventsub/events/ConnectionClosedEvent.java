package app.twitch.eventsub.events;

import app.core.data.DataMap;

/**
 * The EventSub connection was closed without the client asking for it.
 */
public class ConnectionClosedEvent extends EventMessage {

	public ConnectionClosedEvent() {
		super("ConnectionClosedEvent", new DataMap());
	}
}
