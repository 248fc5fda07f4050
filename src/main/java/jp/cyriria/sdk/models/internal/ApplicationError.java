package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.SYError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors the SDK raises itself, before or instead of a server answer. Each kind has its own code.
 */
public final class ApplicationError {
	/**
	 * Codes 1 to 9, kept apart from SYError.EXCEPTION, which is -1.
	 */
	public static final int CANCELED = 1;
	public static final int INVALID_PARAMETERS = 2;
	public static final int INVALID_COMBINATION_OF_ARGUMENTS = 3;
	public static final int PLATFORM_CONFIG = 4;
	public static final int PURCHASE_SET_UP = 5;
	public static final int QUERY_INVENTORY = 6;
	public static final int PURCHASE_FLOW = 7;
	public static final int NOT_LOADED_YET = 8;
	public static final int INVALID_PRODUCT = 9;

	/**
	 * Only static factories; no instance is ever made.
	 */
	private ApplicationError() {}

	/**
	 * {key: message}, the payload that names what was wrong.
	 */
	public static JSONObject generatePayload(String key, String message) {
		JSONObject payload = new JSONObject();
		try {
			// A null message removes the key, so the payload comes back empty.
			payload.put(key, message);
		} catch (JSONException e) {
			// A null key ends here, and the empty payload is still returned.
			e.printStackTrace();
		}
		return payload;
	}

	public static SYError canceledError() {
		// Each call makes a new empty payload, so no caller shares a mutable object.
		return new SYError(CANCELED, "Canceled.", new JSONObject());
	}

	/**
	 * The payload is passed on as given, so the caller names the wrong parameters.
	 */
	public static SYError invalidParametersError(JSONObject payload) {
		return new SYError(INVALID_PARAMETERS, "Invalid parameters.", payload);
	}

	public static SYError invalidCombinationOfArgumentsError() {
		return new SYError(INVALID_COMBINATION_OF_ARGUMENTS, "Invalid combination of arguments.", new JSONObject());
	}

	public static SYError platformConfigError(String key, String message) {
		// The payload's key is the config entry at fault, and its value says what is wrong with
		// it.
		return new SYError(PLATFORM_CONFIG, "Invalid platform config.", generatePayload(key, message));
	}

	public static SYError purchaseSetUpError(String message) {
		// Each purchase error puts its message under the step's own key: setup, inventory,
		// purchase or productId.
		return new SYError(PURCHASE_SET_UP, "Purchase set up has failed.", generatePayload("setup", message));
	}

	public static SYError queryInventoryError(String message) {
		return new SYError(QUERY_INVENTORY, "Query inventory has failed.", generatePayload("inventory", message));
	}

	public static SYError purchaseFlowError(String message) {
		return new SYError(PURCHASE_FLOW, "Purchase flow has failed.", generatePayload("purchase", message));
	}

	public static SYError notLoadedYetError() {
		return new SYError(NOT_LOADED_YET, "Products are not loaded yet.", new JSONObject());
	}

	public static SYError invaildProductError(String message) {
		return new SYError(INVALID_PRODUCT, "Invalid product.", generatePayload("productId", message));
	}
}
