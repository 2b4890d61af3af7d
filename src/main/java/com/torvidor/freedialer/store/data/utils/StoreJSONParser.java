package com.torvidor.freedialer.store.data.utils;

import com.torvidor.freedialer.store.data.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store status answer of the shop server.
 */
public class StoreJSONParser {

    /**
     * Reads one entry of payment_methods.googleplay.products, e.g.
     * {"id": "credits_100", "credits": 100, "price": "0.99"}.
     */
    public static Product jsonToProduct(JSONObject productJson) throws JSONException {
        return new Product(productJson.getString("id"), productJson.getInt("credits"),
                productJson.getString("price"));
    }
}
