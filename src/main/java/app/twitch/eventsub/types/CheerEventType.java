/*
 * Event type text for cheers; the tests compare getType with it.
 */
package app.twitch.eventsub.types;

public final class CheerEventType {
	public static final String TYPE = "ON_TWITCH_CHEER_EVENT";
}
