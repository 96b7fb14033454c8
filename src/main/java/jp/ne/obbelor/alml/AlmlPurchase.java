/*
 * Immutable purchase record that keeps the raw JSON and signature for verification and extracts
 * the product id from item_id and the token from pay_info_no.
 */
package jp.ne.obbelor.alml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報の構造.
 * Represents an in-app billing purchase.
 */
public class AlmlPurchase {

	private final String _originalJson;
	private final String _signature;
	private final String _productId;
	private final String _purchaseToken; 

	public String getOriginalJson() { return _originalJson; }
	public String getSignature() { return _signature; }
	public String getProductId() { return _productId; }
	public String getPurchaseToken() { return _purchaseToken; }

	public AlmlPurchase(String jsonSrc, String signature) throws JSONException {
		_originalJson = jsonSrc;
		_signature = signature;
		JSONObject json = new JSONObject(jsonSrc);
		// optString returns an empty string, not null, when a key is absent; only malformed JSON
		// throws.
		_productId = json.optString("item_id");
		_purchaseToken = json.optString("pay_info_no");
	}
}
