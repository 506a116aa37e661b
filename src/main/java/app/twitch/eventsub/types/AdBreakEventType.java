/*
 * Event type text for ad breaks; the tests compare getType with it.
 */
package app.twitch.eventsub.types;

public final class AdBreakEventType {
	public static final String TYPE = "ON_TWITCH_AD_BREAK_EVENT";
}
