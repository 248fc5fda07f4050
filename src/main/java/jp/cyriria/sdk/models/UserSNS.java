/*
 * The user's SNS answer, kept as raw JSON with no key required.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSNS extends Model {
	public UserSNS(JSONObject json) throws JSONException {
		super(json);
	}
}
