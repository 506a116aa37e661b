/*
 * Event type text shared by bans and unbans; the tests compare getType with it.
 */
package app.twitch.eventsub.types;

public final class ChannelModerationEventType {
	public static final String TYPE = "ON_TWITCH_CHANNEL_MODERATION_EVENT";
}
