/*
 * Follow event whose data map starts empty; it holds the user name beside the map.
 */
package app.twitch.eventsub.events;

import app.core.data.DataMap;

/**
 * A new follower.
 */
public class FollowEvent extends EventMessage {

	private final String userName;

	public FollowEvent(String userName) {
		super("FollowEvent", new DataMap());
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
