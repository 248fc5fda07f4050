/*
 * Temporary AWS credentials from the server; all four keys are required, and any missing one
 * throws JSONException.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSCredential extends Model {
	public String accessKey;
	public String secretKey;
	public String sessionToken;
	/**
	 * UTC, in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
	 */
	public String keyExpire;

	public AWSCredential(JSONObject json) throws JSONException {
		super(json);
		accessKey = json.getString("access_key");
		secretKey = json.getString("secret_key");
		sessionToken = json.getString("session_token");
		keyExpire = json.getString("key_expire");
	}
}
