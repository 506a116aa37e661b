/*
 * Event type text for hype train begin, progress and end.
 */
package app.twitch.eventsub.types;

public final class HypeTrainEventType {
	public static final String TYPE = "ON_TWITCH_HYPE_TRAIN_EVENT";
}
