/*
 * Sends every offer wall REST call through Volley as a JSON object request. Each public method
 * picks an HTTP method, a path under the endpoint and an optional body, then hands off to send,
 * which adds the Bearer header, turns off caching and retries, tags the request and queues it. One
 * shared instance holds the queue, token and endpoint, and getInstance overwrites them on every
 * call. So getInstance must run before any request method, and each request uses whatever the
 * latest getInstance call set.
 */
package raltetia.minimob.com.server;

import raltetia.minimob.com.server.util.RequestUtils;
import raltetia.minimob.com.util.RalteTiaConfig;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds the offer wall's server requests. Each getInstance call sets the queue, the token and the
 * server endpoint the following requests use: requests go on the caller's queue, with the token
 * as a Bearer header, to RalteTiaConfig's server endpoint.
 */
public class RequestManager {

    /**
     * Also the tag of every queued request, so cancelRequests cancels exactly the requests tagged
     * with this string on the current queue.
     */
    private static final String TAG = "RalteTiaRequestManager";

    /**
     * Paths appended to the server endpoint, e.g. RETENTION_CLICKS gives endpoint +
     * "/api/retentions/clicks".
     */
    private static final String API = "/api";
    private static final String OFFERS = API + "/offers";
    private static final String CLICKS = API + "/clicks";
    private static final String RETENTIONS = API + "/retentions";
    private static final String RETENTION_CLICKS = RETENTIONS + "/clicks";
    private static final String MULTILEVEL = API + "/multilevel";
    private static final String REFERRER = API + "/referrer";
    private static final String DAILY_REWARDS = API + "/dailyrewards";

    /**
     * One attempt of up to 30 s per request, as the app's other server requests.
     */
    private static final int TIMEOUT = 30000;
    private static final int MAX_RETRIES = 0;

    /**
     * The offers URL; an offer's click URL is this plus "/" + its ad id.
     */
    public static String sGetOfferWallAppsEndpoint = "";

    /**
     * Created on the first getInstance call and never replaced afterwards; only its fields change.
     */
    private static RequestManager sInstance = null;

    private RequestQueue mQueue;
    private String mToken;
    private String mServerEndpoint;

    private RequestManager() {
    }

    /**
     * Synchronized, so two callers cannot both create the instance. The request methods read the
     * fields without locking, so a later getInstance call with another queue or token also
     * redirects requests made through any earlier reference.
     */
    public static synchronized RequestManager getInstance(Context context, RequestQueue queue, String authToken) {
        if (sInstance == null) {
            sInstance = new RequestManager();
        }
        sInstance.mQueue = queue;
        sInstance.mToken = authToken;
        sInstance.mServerEndpoint = RalteTiaConfig.getInstance(context).getServerEndpoint();
        // Rewritten on every call, so it follows the latest endpoint; it stays empty until the
        // first getInstance call.
        sGetOfferWallAppsEndpoint = sInstance.mServerEndpoint + OFFERS;
        return sInstance;
    }

    /**
     * Cancels the requests this class put on the current queue.
     */
    public void cancelRequests() {
        // Nothing to cancel when getInstance was given no queue.
        if (mQueue != null) {
            mQueue.cancelAll(TAG);
        }
    }

    public void getOfferwallApps(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Reads the public static URL, so any outside change to sGetOfferWallAppsEndpoint changes
        // where this GET goes.
        send(Request.Method.GET, sGetOfferWallAppsEndpoint, null, listener, errorListener);
    }

    /**
     * Reports the market URL an offer click ended on, with the click id caught on the way.
     */
    public void createPostFinalUrlOnAdClickRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                                   String marketUrl, String clickId) {
        // In org.json, put with a null value removes the key, so a null marketUrl or clickId
        // leaves that key out of the body.
        JSONObject body = new JSONObject();
        try {
            body.put("url", marketUrl);
            body.put("click_id", clickId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Request.Method.POST, mServerEndpoint + CLICKS, body, listener, errorListener);
    }

    public void getRetentionApps(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, mServerEndpoint + RETENTIONS, null, listener, errorListener);
    }

    /**
     * Reports that the user opened a loyalty app again.
     */
    public void createPostRetentionRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                           String clickId) {
        JSONObject body = new JSONObject();
        try {
            body.put("click_id", clickId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is {"click_id": clickId}; as above, a null clickId sends an empty object.
        send(Request.Method.POST, mServerEndpoint + RETENTION_CLICKS, body, listener, errorListener);
    }

    public void createMultilevelGetDataRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, mServerEndpoint + MULTILEVEL, null, listener, errorListener);
    }

    public void getReferrerInvitation(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, mServerEndpoint + REFERRER, null, listener, errorListener);
    }

    public void createGetDailyRewardsRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, mServerEndpoint + DAILY_REWARDS, null, listener, errorListener);
    }

    /**
     * Claims today's daily reward.
     */
    public void createPostDailyRewardsRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // An empty JSONObject, not null, so the POST carries the body "{}" where a null body would
        // send no content.
        send(Request.Method.POST, mServerEndpoint + DAILY_REWARDS, new JSONObject(), listener, errorListener);
    }

    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener) {
        // Built from the token current at send time, so a later getInstance with a new token does
        // not change requests already queued.
        final Map<String, String> headers = RequestUtils.getRalteTiaHeaders(mToken);
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        // No cache, so a repeated GET always goes to the server.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        // The tag is what lets cancelRequests find these requests later.
        request.setTag(TAG);
        Log.v(TAG, request.toString());
        // Volley delivers the answer or error to the listeners on the queue's delivery thread, the
        // main thread for a standard queue.
        mQueue.add(request);
    }
}
