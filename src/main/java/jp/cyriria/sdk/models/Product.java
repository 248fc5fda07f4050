/*
 * Builds a purchasable product from JSON: after the Model base, the constructor reads nine
 * required keys and throws JSONException if any is missing or of the wrong type. priceMicro,
 * priceLocale and skuDetails are not filled from JSON.
 */
package jp.cyriria.sdk.models;

import jp.cyriria.sdk.billing.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class Product extends Model {
	public String productId;
	public String name;
	public String type;
	public int payment;
	public int currency;
	public String purchaseType;
	public String endDate;
	public int purchaseCount;
	public int purchaseCountMax;
	public String priceMicro;
	public String priceLocale;
	public SkuDetails skuDetails;
	public Product(){}
	public Product(JSONObject json) throws JSONException{
		super(json);
		productId = json.getString("product_id");
		name = json.getString("name");
		type = json.getString("type");
		payment = json.getInt("payment");
		currency = json.getInt("currency");
		purchaseType = json.getString("purchase_type");
		endDate = json.getString("end_date");
		purchaseCount = json.getInt("purchase_count");
		purchaseCountMax = json.getInt("purchase_count_max");
		// An end_date read as the text "null" is stored as a Java null, so callers test endDate
		// against null rather than that text.
		if(endDate.equals("null"))	endDate = null;
	}
}
