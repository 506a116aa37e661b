/*
 * Event type text for poll begin, progress and end events.
 */
package app.twitch.eventsub.types;

public final class PollEventType {
	public static final String TYPE = "ON_TWITCH_POLL_EVENT";
}
