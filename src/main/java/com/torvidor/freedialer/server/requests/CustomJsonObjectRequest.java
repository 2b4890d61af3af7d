/*
 * A JSON request that sends the stored bearer token and the device language, and re-sends itself
 * after fetching a new token when a token error arrives. It keeps its constructor arguments so
 * that a fresh copy can be queued. The token error is handled in deliverError and in
 * parseNetworkResponse: both send an authentication request whose listeners, built below, either
 * re-queue the copy or report an error to the original error listener. A 403 reply also sets the
 * force-update flag in preferences.
 */
package com.torvidor.freedialer.server.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.server.RequestManager;
import com.torvidor.freedialer.server.utils.RequestResponseStatus;
import com.torvidor.freedialer.server.utils.RequestUtils;
import com.torvidor.freedialer.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {
	/**
	 * These copies of the constructor arguments are used only to rebuild this request after
	 * re-authentication.
	 */
	private int mMethod;
	private String mUrl;
	private JSONObject mJsonRequest;
	private Response.Listener<JSONObject> mListener;
	private Response.ErrorListener mErrorListener;

	protected PreferencesManager mPreferencesManager;

	public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
	                               Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		this.mMethod = method;
		this.mUrl = url;
		this.mJsonRequest = jsonRequest;
		this.mListener = listener;
		this.mErrorListener = errorListener;
		mPreferencesManager = PreferencesManager.getInstance(FreeDialerApplication.getInstance().getContext());
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The token is read when the request is sent, not when it is built, so the retried copy
		// carries the token that the success listener just saved.
		String token = mPreferencesManager.getAuthToken();
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + token);
		headers.put("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7"); //Set current device locale as accept-language header
		return headers;
	}

	@Override
	public void deliverError(VolleyError error) {
		try {
			// networkResponse is null when no HTTP reply arrived, for example on a timeout. Such
			// errors skip this branch.
			if (error.networkResponse != null && error.networkResponse.statusCode == RequestResponseStatus.TOKEN_ISSUES) {
				RequestManager manager = RequestManager.getInstance(FreeDialerApplication.getInstance().getApplicationContext());
				manager.createAuthenticationRequest(createAuthenticationRequestSuccessListener(), createAuthenticationRequestErrorListener());
				// Returning here skips super.deliverError, so the caller's listeners hear only the
				// outcome of re-authentication.
				return;
			}
		} catch (Exception e) {
			// If starting re-authentication throws, the stack trace is printed and the original
			// error is still delivered below.
			e.printStackTrace();
		}

		super.deliverError(error);
	}

	/**
	 * If response status is 401 Unauthorized, sends a reauthentication request that retries this request on success
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		if (response.statusCode == RequestResponseStatus.TOKEN_ISSUES) {
			// The authentication request is built here without RequestManager, so it is a plain
			// request with no bearer header.
			JSONObject jsonRequest = RequestUtils.getUserInfoParams(FreeDialerApplication.getInstance().getApplicationContext());
			JsonObjectRequest userInfoRequest = new JsonObjectRequest
					(Method.POST, RequestManager.AUTHENTICATE_ENDPOINT, jsonRequest,
							createAuthenticationRequestSuccessListener(), createAuthenticationRequestErrorListener());
			FreeDialerApplication.getInstance().addToRequestQueue(userInfoRequest, "FreeDialerApplication.Request");
			return null;
		} else if (response.statusCode == 403) {
			// The flag is saved before normal parsing, so the caller still receives the 403 body
			// as usual.
			mPreferencesManager.setForceApplicationUpdate(true);
			return super.parseNetworkResponse(response);
		} else {
			return super.parseNetworkResponse(response);
		}
	}

	/**
	 * The original request is re-sent only when the server returns a non-empty token that differs
	 * from the stored one. A missing "token" key or an unchanged token means no retry: the
	 * original error listener gets an AuthFailureError instead.
	 */
	protected Response.Listener<JSONObject> createAuthenticationRequestSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					String token = jsonObject.getString("token");
					String prefToken = PreferencesManager.getInstance(FreeDialerApplication.getInstance().getContext()).getAuthToken();
					// A stored "old" token with a returned "new" one saves "new" and retries. If
					// "old" comes back again, nothing is retried, which stops a loop of
					// re-authentication.
					if (prefToken == null || !prefToken.equals(token)) {
						if (token != null && !token.isEmpty()) {
							PreferencesManager.getInstance(FreeDialerApplication.getInstance().getContext()).setAuthToken(token);
							FreeDialerApplication.getInstance().addToRequestQueue(
									new CustomJsonObjectRequest(mMethod, mUrl, mJsonRequest, mListener, mErrorListener), "FreeDialerApplication.Request");
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached when the token is missing, empty or unchanged, or when getString threw.
				if (mErrorListener != null) {
					mErrorListener.onErrorResponse(new AuthFailureError());
				}
			}
		};
	}

	/**
	 * An auth failure goes to the original request's error listener.
	 */
	protected Response.ErrorListener createAuthenticationRequestErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// When no error listener was supplied, the authentication error is dropped.
				if (mErrorListener != null) {
					mErrorListener.onErrorResponse(error);
				}
			}
		};
	}
}
