/*
 * AWS identity from the server. Unlike Session, every key here is required, the duration included.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSIdentity extends Model {
	public String identityId;
	public String identityToken;
	public int identityTokenDuration;

	public AWSIdentity(JSONObject json) throws JSONException {
		super(json);
		identityId = json.getString("identity_id");
		identityToken = json.getString("identity_token");
		// getInt throws when the duration is missing or not a number; there is no 0 default.
		identityTokenDuration = json.getInt("identity_token_duration");
	}
}
