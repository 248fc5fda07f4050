/*
 * Agreement document that keeps the server's JSON as is, with no fields read.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Agreement extends Model {
	public Agreement(JSONObject json) throws JSONException {
		super(json);
	}
}
