/*
 * Event type text for new follows; the tests compare getType with it.
 */
package app.twitch.eventsub.types;

public final class FollowEventType {
	public static final String TYPE = "ON_TWITCH_NEW_FOLLOW_EVENT";
}
