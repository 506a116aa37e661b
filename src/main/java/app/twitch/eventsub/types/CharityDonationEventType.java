/*
 * Event type text for charity donations; the tests compare getType with it.
 */
package app.twitch.eventsub.types;

public final class CharityDonationEventType {
	public static final String TYPE = "ON_TWITCH_CHARITY_DONATION_EVENT";
}
