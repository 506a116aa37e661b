/*
 * Event type text for goal begin, progress and end events.
 */
package app.twitch.eventsub.types;

public final class GoalEventType {
	public static final String TYPE = "ON_TWITCH_GOAL_EVENT";
}
