/*
 * Session read from the server's JSON; only session_id and guid are required, and a missing one
 * throws JSONException.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Session extends Model {
	public String sessionId;
	public String guid;
	public String store;
	public String lang;
	public String storeAppId;
	public String storeKey;
	public String country;
	public String identityToken;
	public int identityTokenDuration;

	public Session(JSONObject json) throws JSONException {
		super(json);
		sessionId = json.getString("session_id");
		guid = json.getString("guid");
		// optString gives null for a missing key or a JSON null, never "" or "null".
		store = optString(json, "store");
		lang = optString(json, "lang");
		storeAppId = optString(json, "store_app_id");
		storeKey = optString(json, "store_key");
		country = optString(json, "country");
		identityToken = optString(json, "identity_token");
		// A missing or non-numeric duration gives 0.
		identityTokenDuration = json.optInt("identity_token_duration");
	}
}
