/*
 * Holds device and account identifiers; the JSON constructor passes the object only to Model, so
 * every field declared here stays null.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential extends Model {

	public String androidId;
	public String simSerialNumber;
	public String uiid;
	public String additionalUiid;
	public String uaid;
	public Boolean uaidEnable;
	public Credential() {}
	public Credential(JSONObject json) throws JSONException {
		super(json);
	}

}
