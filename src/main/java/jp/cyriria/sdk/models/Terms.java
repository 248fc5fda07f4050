/*
 * Terms answer, kept as raw JSON with no key required.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Terms extends Model {
	public Terms(JSONObject json) throws JSONException {
		super(json);
	}
}
