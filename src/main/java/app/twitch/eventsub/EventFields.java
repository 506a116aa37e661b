/*
 * Names each key under which EventSub events store values in their DataMap. Each constant holds
 * its text key in the public key field, and listeners and the test look values up as
 * data.get(EventFields.X.key), so changing a key's text changes what they find.
 */
package app.twitch.eventsub;

/**
 * The keys of the data that the EventSub events carry.
 */
public enum EventFields {
	/**
	 * PREDICTION_OUTCOMES holds the outcomes as JSON text cut to
	 * TwitchApi.PREDICTION_OUTCOME_FIELDS, so the test expects top_predictors to be dropped.
	 */
	PREDICTION_ID("prediction_id"),
	PREDICTION_TITLE("prediction_title"),
	PREDICTION_OUTCOME_COUNT("prediction_outcome_count"),
	PREDICTION_STARTED_AT("prediction_started_at"),
	PREDICTION_LOCKS_AT("prediction_locks_at"),
	PREDICTION_LOCKED_AT("prediction_locked_at"),
	PREDICTION_OUTCOMES("prediction_outcomes"),

	/**
	 * Enabled flags hold "1" or "0". When a voting object lacks is_enabled, the test expects "0"
	 * and a per-vote amount of "1", even if amount_per_vote is 10.
	 */
	POLL_ID("poll_id"),
	POLL_TITLE("poll_title"),
	POLL_CHOICE_COUNT("poll_choice_count"),
	POLL_STARTED_AT("poll_started_at"),
	POLL_ENDS_AT("poll_ends_at"),
	POLL_CHOICES("poll_choices"),
	POLL_BITS_ENABLED("poll_bits_enabled"),
	POLL_BITS_PER_VOTE("poll_bits_per_vote"),
	POLL_POINTS_ENABLED("poll_points_enabled"),
	POLL_POINTS_PER_VOTE("poll_points_per_vote"),

	/**
	 * HYPE_LAST_CONTRIBUTION joins user id, login, name, type and total with commas, for example
	 * "12,alpha,Alpha,bits,500"; an empty contribution gives "-,-,-,-,-" and a missing goal gives
	 * "-1".
	 */
	HYPE_TOTAL("hype_total"),
	HYPE_PROGRESS("hype_progress"),
	HYPE_GOAL("hype_goal"),
	HYPE_LEVEL("hype_level"),
	HYPE_STARTED_AT("hype_started_at"),
	HYPE_EXPIRES_AT("hype_expires_at"),
	HYPE_LAST_CONTRIBUTION("hype_last_contribution"),
	HYPE_TOP_CONTRIBUTIONS("hype_top_contributions"),

	GOAL_TYPE("goal_type"),
	GOAL_DESCRIPTION("goal_description"),
	GOAL_ACHIEVED("goal_achieved"),
	GOAL_CURRENT_AMOUNT("goal_current_amount"),
	GOAL_TARGET_AMOUNT("goal_target_amount"),
	GOAL_STARTED_AT("goal_started_at"),
	GOAL_ENDED_AT("goal_ended_at"),

	/**
	 * A value of 123456789 with 2 decimal places gives "1234567.89" and "1234567.89 EUR"; a
	 * campaign without amounts gives "0.0" and "".
	 */
	CHARITY_NAME("charity_name"),
	CHARITY_LOGO("charity_logo"),
	CHARITY_WEBSITE("charity_website"),
	CURRENT_AMOUNT_FORMATTED("current_amount_formatted"),
	TARGET_AMOUNT_FORMATTED("target_amount_formatted"),
	CHARITY_DESCRIPTION("charity_description"),
	CAMPAIGN_STARTED_AT("campaign_started_at"),
	CAMPAIGN_STOPPED_AT("campaign_stopped_at"),
	CURRENT_AMOUNT_VALUE("current_amount_value"),
	TARGET_AMOUNT_VALUE("target_amount_value"),

	FOLLOW_USER_LOGIN("follow_user_login"),
	FOLLOW_USER_NAME("follow_user_name"),
	FOLLOW_USER_ID("follow_user_id"),

	RAID_ID("raid_id"),
	RAID_LOGIN("raid_login"),
	RAID_NAME("raid_name"),
	RAID_VIEWERS("raid_viewers"),

	/**
	 * SUB_IS_GIFT, like the other boolean fields, holds "1" or "0".
	 */
	SUB_USER_ID("sub_user_id"),
	SUB_USER_LOGIN("sub_user_login"),
	SUB_USER_NAME("sub_user_name"),
	SUB_TIER("sub_tier"),
	SUB_IS_GIFT("sub_is_gift"),

	SHOUTOUT_BROADCASTER_ID("shoutout_broadcaster_id"),
	SHOUTOUT_BROADCASTER_LOGIN("shoutout_broadcaster_login"),
	SHOUTOUT_BROADCASTER_NAME("shoutout_broadcaster_name"),
	SHOUTOUT_STARTED_AT("shoutout_started_at"),
	SHOUTOUT_VIEWER_COUNT("shoutout_viewer_count"),

	AD_REQUESTER_ID("ad_requester_id"),
	AD_REQUESTER_LOGIN("ad_requester_login"),
	AD_REQUESTER_NAME("ad_requester_name"),
	AD_TIMESTAMP("ad_timestamp"),
	AD_DURATION("ad_duration"),
	AD_AUTOMATIC("ad_automatic"),

	MOD_ID("mod_id"),
	MOD_LOGIN("mod_login"),
	MOD_NAME("mod_name"),
	USER_ID("user_id"),
	USER_LOGIN("user_login"),
	USER_NAME("user_name"),
	BAN_REASON("ban_reason"),
	BANNED_AT("banned_at"),
	BAN_ENDS_AT("ban_ends_at"),
	BAN_PERMANENT("ban_permanent"),
	CHEER_MESSAGE("cheer_message"),
	CHEER_BITS("cheer_bits"),
	CHEER_ANONYMOUS("cheer_anonymous"),

	DONATION_CHARITY_NAME("donation_charity_name"),
	DONATION_CHARITY_DESCRIPTION("donation_charity_description"),
	DONATION_CHARITY_LOGO("donation_charity_logo"),
	DONATION_CHARITY_WEBSITE("donation_charity_website"),
	DONATION_USER_LOGIN("donation_user_login"),
	DONATION_USER_NAME("donation_user_name"),
	DONATION_USER_ID("donation_user_id"),
	DONATION_AMOUNT_VALUE("donation_amount_value"),
	DONATION_AMOUNT_FORMATTED("donation_amount_formatted"),

	/**
	 * CHANNEL_CLASSIFICATIONS joins the content labels with commas and no spaces.
	 */
	CHANNEL_TITLE("channel_title"),
	CHANNEL_LANGUAGE("channel_language"),
	CHANNEL_CATEGORY_ID("channel_category_id"),
	CHANNEL_CATEGORY_NAME("channel_category_name"),
	CHANNEL_CLASSIFICATIONS("channel_classifications");

	/**
	 * Fixed for each constant; this is the text actually stored in the map.
	 */
	public final String key;

	EventFields(String key) {
		this.key = key;
	}
}
