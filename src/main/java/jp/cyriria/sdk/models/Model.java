package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every model: it keeps the JSON it was built from, and its string form is that JSON,
 * which is what Unity receives.
 */
public class Model {
	protected JSONObject data;

	public Model() {
		data = new JSONObject();
	}

	public Model(JSONObject json) throws JSONException {
		data = json;
	}

	public JSONObject getData() {
		return data;
	}

	/**
	 * A missing key and a JSON null both give null, where optString would give "" or "null".
	 */
	protected static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
