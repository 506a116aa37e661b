/*
 * Event type text for charity campaign start, progress and stop.
 */
package app.twitch.eventsub.types;

public final class CharityEventType {
	public static final String TYPE = "ON_TWITCH_CHARITY_CAMPAIGN_EVENT";
}
