package app.core.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array as an event value, each element object cut down to the given fields.
 */
public class JsonArrayValue {

	private final JSONArray array;
	private final String[] fields;

	public JsonArrayValue(JSONArray array, String[] fields) {
		this.array = array;
		this.fields = fields;
	}

	/**
	 * @return the JSON text of the array; a field that an element lacks is left out.
	 */
	@Override
	public String toString() {
		JSONArray result = new JSONArray();
		for (Object element : array) {
			result.put((element instanceof JSONObject)? new JSONObject((JSONObject) element, fields) : element);
		}
		return result.toString();
	}
}
