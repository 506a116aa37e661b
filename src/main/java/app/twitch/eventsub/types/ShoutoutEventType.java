/*
 * Event type text for shoutouts received; the tests compare getType with it.
 */
package app.twitch.eventsub.types;

public final class ShoutoutEventType {
	public static final String TYPE = "ON_TWITCH_SHOUTOUT_EVENT";
}
