/*
 * Builds and queues the app's Volley requests to its API server and to its payment shop, from a
 * lazily created singleton. Endpoint URLs are fixed when the class loads, from system properties
 * with fallback hosts. Each request gets a 30-second timeout and no retries. Every API-server
 * request except authentication is a CustomJsonObjectRequest, so it carries the stored bearer
 * token and re-authenticates on a token error. Requests are handed to the application-wide queue
 * in FreeDialerApplication, and replies reach the listeners that callers pass in.
 */
package com.torvidor.freedialer.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.server.requests.BillingPurchaseRequest;
import com.torvidor.freedialer.server.requests.CustomJsonObjectRequest;
import com.torvidor.freedialer.server.utils.RequestUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestManager {

	private final String TAG = "RequestManager";

	/**
	 * The property is read once, when the class loads, so setting it later does not change this
	 * value or any endpoint built from it.
	 */
	public static final String SERVER_URL = System.getProperty("freedialer.server", "https://api.phoneservice.example");

	private static final String API = "/api";

	private static final String VALIDATE_PREFIX = "/validate";

	private static final String VALIDATE_BY_PREFIX = VALIDATE_PREFIX + "/by";

	private static final String HISTORY = "/history";

	public static final String AUTHENTICATE_ENDPOINT = SERVER_URL + "/auth";
	private static final String SHOP_URL = System.getProperty("freedialer.shop", "https://shop.payments.example");
	private static final String PURCHASE_ENDPOINT = SHOP_URL + "/api/pay/googleplay";
	private static final String USER_STATUS_ENDPOINT = SERVER_URL + API + "/status";
	private static final String CPA_ENDPOINT = SERVER_URL + API + "/cpa";
	/**
	 * The two SMS URLs differ only in "/by": with the fallback host they are ".../validate/sms"
	 * and ".../validate/by/sms".
	 */
	private static final String GET_SMS = SERVER_URL + VALIDATE_PREFIX + "/sms";
	private static final String VALIDATE_BY_SMS = SERVER_URL + VALIDATE_BY_PREFIX + "/sms";

	/**
	 * In milliseconds. Every request below uses it in its DefaultRetryPolicy.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Zero retries mean a timed-out request fails at once and is not sent again.
	 */
	private static final int MAX_RETRIES = 0;

	/**
	 * This state is static and shared by all callers. mContext stays null until the first
	 * getInstance call.
	 */
	private static RequestManager sInstance = null;
	private static RequestQueue mRequestQueue;
	private static Context mContext;

	private RequestManager(Context context) {
		mContext = context;
		mRequestQueue = getRequestQueue();
	}

	/**
	 * Only the context from the first call is kept, and later calls ignore their argument. The
	 * application context is used for the queue, so an activity passed here does not become the
	 * queue's context.
	 */
	public static RequestManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RequestManager(context);
		}
		return sInstance;
	}

	/**
	 * Calling this before any getInstance call fails on the null mContext. Requests built in this
	 * class go to FreeDialerApplication's queue, not to the queue returned here.
	 */
	public static RequestQueue getRequestQueue() {
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
		return mRequestQueue;
	}

	private void addRequestToQueue(Request<?> request) {
		// Logs the request at verbose level before it is queued, so it shows up in logcat during
		// debugging.
		Log.v(TAG, request.toString());
		FreeDialerApplication.getInstance().addToRequestQueue(request, "FreeDialerApplication.Request");
	}

	/**
	 * Shared path for simple API calls: the token headers and re-authentication come from
	 * CustomJsonObjectRequest.
	 */
	private void createRequest(final int method, final JSONObject jsonRequest, Response.Listener<JSONObject> listener,
	                           Response.ErrorListener errorListener, final String url) {
		CustomJsonObjectRequest request = new CustomJsonObjectRequest(method, url, jsonRequest, listener, errorListener);
		//Disable caching for all requests by default
		request.setShouldCache(false);
		// A 30 s timeout, 0 retries and a backoff multiplier of 0.0, so the timeout never grows.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(request);
	}

	public void getUserStatus(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A GET with a null body, so only the headers identify the user.
		createRequest(Request.Method.GET, null, listener, errorListener, USER_STATUS_ENDPOINT);
	}

	/**
	 * A plain JsonObjectRequest with no Authorization header and no re-authentication, so an auth
	 * failure goes straight to errorListener. The request is returned so the caller can keep or
	 * cancel it.
	 */
	public JsonObjectRequest createAuthenticationRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		JsonObjectRequest authRequest = new JsonObjectRequest(Request.Method.POST, AUTHENTICATE_ENDPOINT, RequestUtils.getUserInfoParams(mContext), listener, errorListener);
		authRequest.setShouldCache(false);
		authRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(authRequest);
		return authRequest;
	}

	public void createMultilevelPostDataRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String refId) {
		// refId is passed to RequestUtils, which builds the POST body. It is not put in the URL.
		CustomJsonObjectRequest multilevelRequest = new CustomJsonObjectRequest(Request.Method.POST, SERVER_URL + API + "/referrals", RequestUtils.getInvitationReferrerParams(mContext, refId), listener, errorListener);
		multilevelRequest.setShouldCache(false);
		multilevelRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(multilevelRequest);
	}

	public void createCpaRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String sid) {
		// sid is appended without encoding. setShouldCache is never called here, so this request
		// keeps Volley's default caching, unlike the others.
		CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, CPA_ENDPOINT + "?sid=" + sid, null, listener, errorListener);
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(request);
	}

	public void getSms(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Sends the same user-info payload that authentication uses, here to request a validation
		// SMS.
		createRequest(Request.Method.POST, RequestUtils.getUserInfoParams(mContext), listener, errorListener, GET_SMS);
	}

	public void validateBySMS(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String code) {
		// The code the user typed goes into the POST body through RequestUtils.
		createRequest(Request.Method.POST, RequestUtils.getValidateBySMSParams(mContext, code), listener, errorListener, VALIDATE_BY_SMS);
	}

	public void createTransactionHistoryRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String date) {
		String url = SERVER_URL + API + HISTORY;
		// The date goes into the JSON body of this GET, not into the query string.
		createRequest(Request.Method.GET, RequestUtils.getTransactionHistoryParams(mContext, date), listener, errorListener, url);
	}

	public void createGetStoreStatusRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Context context) {
		// Uses the context that is passed in rather than the stored one. The shop request is a
		// plain JsonObjectRequest, so it has no bearer header.
		String url = RequestUtils.getStoreStatusUrl(SHOP_URL, context);
		JsonObjectRequest storeStatusRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
		storeStatusRequest.setShouldCache(false);
		storeStatusRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(storeStatusRequest);
	}

	public BillingPurchaseRequest createInAppBillingPurchaseRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String purchaseData, String purchaseSignature, Context context) {
		BillingPurchaseRequest request = new BillingPurchaseRequest(PURCHASE_ENDPOINT + "?app=" + context.getPackageName(), purchaseData, purchaseSignature, listener, errorListener);
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(request);
		return request;
	}

	public void createPostContactsRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, JSONArray contacts) {
		String url = SERVER_URL + API + "/contacts";
		// The contacts array is wrapped by RequestUtils together with the user's details into one
		// POST body.
		createRequest(Request.Method.POST, RequestUtils.getContactsParams(mContext, contacts), listener, errorListener, url);
	}

	/**
	 * The phone number becomes an encoded path segment. Caching is switched on here, so repeated
	 * lookups can be answered from Volley's cache when the response headers allow it.
	 */
	public void createGetRateRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String phoneNumber) {
		// Uri.encode also escapes '+' and spaces, so "+44 20" becomes "%2B44%2020" in the path.
		String url = SERVER_URL + API + "/callrate/" + Uri.encode(phoneNumber);
		// The user-info JSON is still attached as the body of this GET.
		CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, RequestUtils.getUserInfoParams(mContext), listener, errorListener);
		request.setShouldCache(true);
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
		addRequestToQueue(request);
	}
}
