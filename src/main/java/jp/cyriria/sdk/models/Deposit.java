/*
 * Deposit answer; deposit_id is required, so a missing key throws JSONException.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Deposit extends Model {
	public String deposit_id;

	public Deposit(JSONObject json) throws JSONException {
		super(json);
		deposit_id = json.getString("deposit_id");
	}
}
