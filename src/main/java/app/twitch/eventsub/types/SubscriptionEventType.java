/*
 * Event type text for subscription end events.
 */
package app.twitch.eventsub.types;

public final class SubscriptionEventType {
	public static final String TYPE = "ON_TWITCH_SUBSCRIPTION_EVENT";
}
