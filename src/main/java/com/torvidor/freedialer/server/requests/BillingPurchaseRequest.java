/*
 * Posts a store purchase to the payment shop and parses the reply into a JSON object. The purchase
 * data string is sent unchanged as the body. On every send, getHeaders adds the stored bearer
 * token, the device language and the purchase signature. Unlike CustomJsonObjectRequest, it has no
 * token-refresh path, so failures go to the error listener.
 */
package com.torvidor.freedialer.server.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.utils.PreferencesManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPurchaseRequest extends JsonRequest<JSONObject> {

	private String mPurchaseSignature;
	private String mJsonParams;

	public BillingPurchaseRequest(String url, String jsonParams, String purchaseSignature, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// JsonRequest sends jsonParams as the raw body, without parsing it as JSON first.
		super(Method.POST, url, jsonParams, listener, errorListener);
		this.mPurchaseSignature = purchaseSignature;
		mJsonParams = jsonParams;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		// The token is read from preferences each time the headers are built, so a token refreshed
		// after construction is still used.
		headers.put("Authorization", "Bearer " + PreferencesManager.getInstance(FreeDialerApplication.getInstance().getContext()).getAuthToken());
		// A device language of "de" gives "de, en;q=0.7", which ranks English as the fallback.
		headers.put("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7");
		headers.put("signature", mPurchaseSignature);
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, and Volley's default is used when
			// the header gives none.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Cache headers are attached, but RequestManager does not turn caching off for this
			// request.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
