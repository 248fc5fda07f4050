package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a deposit: the operation done, and the currency, payment and balance it touched.
 */
public class CurrencyInfo extends Model {
	private final String operation;
	private final Model currency;
	private final Model payment;
	private final Model balance;

	public CurrencyInfo(JSONObject json) throws JSONException {
		super(json);
		operation = json.getString("operation");
		currency = new Model(json.getJSONObject("currency"));
		payment = new Model(json.getJSONObject("payment"));
		balance = new Model(json.getJSONObject("balance"));
	}

	public String getOperation() {
		return operation;
	}

	public Model getCurrency() {
		return currency;
	}

	public Model getPayment() {
		return payment;
	}

	public Model getBalance() {
		return balance;
	}
}
