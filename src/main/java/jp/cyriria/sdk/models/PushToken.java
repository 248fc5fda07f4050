/*
 * Push token answer, kept as raw JSON with no key required.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PushToken extends Model {
	public PushToken(JSONObject json) throws JSONException {
		super(json);
	}
}
