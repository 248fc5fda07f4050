/*
 * Wraps the server's answer unchanged; no key is read or required.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Delete extends Model {
	public Delete(JSONObject json) throws JSONException {
		super(json);
	}
}
