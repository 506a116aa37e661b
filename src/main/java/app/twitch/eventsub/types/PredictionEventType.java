/*
 * Event type text for prediction begin, progress, lock and end.
 */
package app.twitch.eventsub.types;

public final class PredictionEventType {
	public static final String TYPE = "ON_TWITCH_PREDICTION_EVENT";
}
