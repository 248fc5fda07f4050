package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error as the SDK reports it: the server's code, message and payload, or an SDK-side one.
 */
public class SYError {
	/**
	 * Code of an error made from an exception, such as an I/O failure.
	 */
	public static final int EXCEPTION = -1;

	private final int code;
	private final String message;
	private final JSONObject payload;

	public SYError(int code, String message, JSONObject payload) {
		this.code = code;
		this.message = message;
		this.payload = payload;
	}

	public SYError(Exception exception, JSONObject payload) {
		this(EXCEPTION, exception.toString(), payload);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public JSONObject getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("message", message);
			json.put("payload", payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
