package app.twitch.eventsub;

import org.json.JSONObject;

/**
 * A message received from EventSub, parsed.
 */
public class JsonMessage extends JSONObject {

	public JsonMessage(String message) {
		super(message);
	}

	/**
	 * @return the "payload" object, or null when there is none.
	 */
	public JSONObject getPayload() {
		return optJSONObject("payload");
	}
}
