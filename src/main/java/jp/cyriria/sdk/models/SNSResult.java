/*
 * SNS call result; status is required when built from JSON.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSResult extends Model {
	public String status;

	/**
	 * Leaves status null and data an empty object.
	 */
	public SNSResult() {}

	public SNSResult(JSONObject json) throws JSONException {
		super(json);
		status = json.getString("status");
	}
}
