/*
 * A bound service through which clients start server requests and a Sinch flash-call verification.
 * Each outcome becomes an EventBus post or a stored preference. onBind fills the context,
 * PreferencesManager and RequestManager fields, so the public methods work only once a client has
 * bound. Each public request method hands RequestManager a fresh success/error listener pair. The
 * listeners parse the JSON, save tokens, credits, products or the call rate, then post a
 * UserVerificationEvent, StatusUpdatedEvent, TransactionHistoryEvent or CallRateEvent to the
 * default bus.
 */
package com.torvidor.freedialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.IncorrectCodeException;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.CallRateInfo;
import com.torvidor.freedialer.data.Transaction;
import com.torvidor.freedialer.event.CallRateEvent;
import com.torvidor.freedialer.event.StatusUpdatedEvent;
import com.torvidor.freedialer.event.TransactionHistoryEvent;
import com.torvidor.freedialer.registration.event.UserVerificationEvent;
import com.torvidor.freedialer.server.RequestManager;
import com.torvidor.freedialer.server.utils.RequestResponseStatus;
import com.torvidor.freedialer.store.data.Product;
import com.torvidor.freedialer.store.data.utils.StoreJSONParser;
import com.torvidor.freedialer.utils.PreferencesManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestsHandlingService extends Service {
    /**
     * Returned from onBind; getService on it hands callers this instance directly, which works
     * only for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private Context mContext;
    private PreferencesManager mPreferencesManager;
    private RequestManager mRequestManager;

    /**
     * Every event goes to the default bus, so only subscribers registered on EventBus.getDefault()
     * receive it.
     */
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Each holds the last event of its kind; the matching send method replaces it just before
     * posting.
     */
    private UserVerificationEvent mUserVerificationEvent = null;
    private TransactionHistoryEvent mTrasactionHistoryEvent = null;
    private CallRateEvent mCallRateEvent = null;

    public class LocalBinder extends Binder {
        public RequestsHandlingService getService() {
            return RequestsHandlingService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // These fields are set here rather than in onCreate, so before a client binds they are
        // null and every request method would throw.
        mContext = getApplicationContext();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRequestManager = RequestManager.getInstance(mContext);
        return mBinder;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Asks the application to cancel pending requests carrying this tag once the service is
        // torn down.
        FreeDialerApplication.getInstance().cancelPendingRequests("FreeDialerApplication.Request");
    }

    /**
     * Turns Sinch verification callbacks into UserVerificationEvents: FlashCallPending on
     * initiation, FlashCallSuccess on success, FlashCallFailure on either kind of failure. The
     * instanceof branches hold only notes, so every failure cause posts the same event.
     */
    private VerificationListener mVerificationListener = new VerificationListener() {

        @Override
        public void onInitiated() {
            UserVerificationEvent mFlashEvent = new UserVerificationEvent("FlashCallPending");
            mEventBus.post(mFlashEvent);
        }

        @Override
        public void onInitiationFailed(Exception e) {
            UserVerificationEvent mFlashEvent = new UserVerificationEvent("FlashCallFailure");
            mEventBus.post(mFlashEvent);
            if (e instanceof InvalidInputException) {
                // Incorrect number provided
            } else if (e instanceof ServiceErrorException) {
                // Sinch service error
            } else {
                // Other system error, such as UnknownHostException in case of network error
            }
        }

        @Override
        public void onVerified() {
            UserVerificationEvent mFlashEvent = new UserVerificationEvent("FlashCallSuccess");
            mEventBus.post(mFlashEvent);
            // Verification is done
        }

        @Override
        public void onVerificationFailed(Exception e) {
            UserVerificationEvent mFlashEvent = new UserVerificationEvent("FlashCallFailure");
            mEventBus.post(mFlashEvent);
            if (e instanceof InvalidInputException) {
                // Incorrect number provided or not a valid cli number
            } else if (e instanceof CodeInterceptionException) {
                // Intercepting the verification code automatically failed, input the code manually with verify()
            } else if (e instanceof IncorrectCodeException) {
                // The verification code provided was incorrect
            } else if (e instanceof ServiceErrorException) {
                // Sinch service error
            } else {
                // Other system error, such as UnknownHostException in case of network error
            }
        }
    };


    /**
     * Converts the stored MSISDN to E.164 by turning its first "00" into "+", so "0044201234"
     * becomes "+44201234". It then passes the number and device id to Sinch, and
     * mVerificationListener reports the result. A null stored MSISDN makes replaceFirst throw.
     */
    public void initFlashCallVerification() {
        final String APPLICATION_KEY = "YOUR_SINCH_APPLICATION_KEY";
        Config config = SinchVerification.config().applicationKey(APPLICATION_KEY).context(getApplicationContext()).build();
        String phoneNumberInE164 = mPreferencesManager.getUserMsisdn().replaceFirst("00", "+");
        Verification verification = SinchVerification.createFlashCallVerification(config,
                phoneNumberInE164, mPreferencesManager.getUserDeviceId(),
                mVerificationListener);
        verification.initiate();

    }

    /**
     * Sends the stored install referrer; both listeners ignore the outcome, so nothing is posted
     * or stored.
     */
    public void createMultilevelPostDataRequest() {
        mRequestManager.createMultilevelPostDataRequest(createMultilevelPostSuccessListener(),
                createMultilevelPostErrorListener(), mPreferencesManager.getInstallReferrer());
    }

    /**
     * Sends the stored CPA referrer; as with the multilevel post, both listeners are empty.
     */
    public void createCpaRequest() {
        mRequestManager.createCpaRequest(createCpaRequestSuccessListener(),
                createCpaRequestErrorListener(), mPreferencesManager.getCpaReferrer());
    }

    /**
     * Success does nothing here. Of the error codes, only a 403 surfaces, as a long toast.
     */
    public void getSms() {
        mRequestManager.getSms(createGetSmsSuccessListener(), createGetSmsErrorListener());
    }

    /**
     * Success stores the token if one came back and always posts SmsSuccess; any error posts
     * SmsFailure.
     */
    public void validateBySMS(String code) {
        mRequestManager.validateBySMS(createValidateBySmsSuccessListener(), createValidateBySmsErrorListener(), code);
    }

    /**
     * A reply with a token saves it and posts UserAlreadyRegistered. A 401, or the matching
     * IOException message, posts StartUserRegistration.
     */
    public void createAuthenticationRequest() {
        mRequestManager.createAuthenticationRequest(createAuthSuccessListener(), createAuthErrorListener());
    }

    public void getStoreStatus() {
        // Success fills the application's product list and other-payments path; a failure is only
        // logged.
        mRequestManager.createGetStoreStatusRequest(createStoreStatusSuccessListener(), createStoreStatusErrorListener(), mContext);
    }

    public void getRateRequest(String phoneNumber) {
        // Resets the application's stored rate first. Only a successful reply sets a new one, so
        // until then, or after a failure, the reset value stands.
        FreeDialerApplication.getInstance().resetCallRate();
        mRequestManager.createGetRateRequest(createGetRateSuccessListener(), createGetRateErrorListener(), phoneNumber);
    }

    public void getUserStatus() {
        // Success stores the credits and posts a StatusUpdatedEvent with per-country rates; an
        // error posts one with zero credits and an empty list.
        mRequestManager.getUserStatus(createGetUserStatusSuccessListener(), createGetUserStatusErrorListener());
    }

    /**
     * Success posts a TransactionHistoryEvent; an error is only logged, so no event arrives on
     * failure.
     */
    public void getTransactionHistory(String sinceDate) {
        mRequestManager.createTransactionHistoryRequest(createTransactionHistorySuccessListener(),
                createTransactionHistoryErrorListener(), sinceDate);
    }

    private void sendCreditsEvent(int credits, ArrayList<CallRateInfo> callRateInfoList) {
        StatusUpdatedEvent event = new StatusUpdatedEvent();
        event.setCredits(credits);
        event.setCallRateInfoList(callRateInfoList);
        mEventBus.post(event);
    }

    private void sendStartRegistrationFlowEvent() {
        mUserVerificationEvent = new UserVerificationEvent("StartUserRegistration");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendUserAlreadyRegisteredEvent() {
        mUserVerificationEvent = new UserVerificationEvent("UserAlreadyRegistered");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendGcmRegistrationCompleteEvent() {
        mUserVerificationEvent = new UserVerificationEvent("GcmRegistrationComplete");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsFailEvent() {
        // The flag is written before posting, so a subscriber that reads preferences on SmsFailure
        // already sees it set.
        mPreferencesManager.setRegistrationSmsFailed(true);
        mUserVerificationEvent = new UserVerificationEvent("SmsFailure");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsSuccessEvent() {
        mPreferencesManager.setRegistrationSmsFailed(false);
        mUserVerificationEvent = new UserVerificationEvent("SmsSuccess");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendTransactionHistoryEvent(ArrayList<Transaction> transactionsList) {
        mTrasactionHistoryEvent = new TransactionHistoryEvent();
        mTrasactionHistoryEvent.setTransactionList(transactionsList);
        mEventBus.post(mTrasactionHistoryEvent);
    }

    private void sendCallRateEvent(String status, int rate) {
        mCallRateEvent = new CallRateEvent();
        mCallRateEvent.setRate(rate);
        mCallRateEvent.setStatus(status);
        mEventBus.post(mCallRateEvent);
    }

    private Response.Listener<JSONObject> createAuthSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Only a reply that contains "token" counts; without one nothing is stored or
                // posted.
                if (jsonObject.has("token")) {
                    try {
                        mPreferencesManager.setAuthToken(jsonObject.getString("token"));
                        // The registered flag is set before the event, so subscribers handling
                        // UserAlreadyRegistered see the stored state.
                        mPreferencesManager.setUserRegistered(true);
                        sendUserAlreadyRegisteredEvent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
    }

    private Response.ErrorListener createAuthErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // A null networkResponse means no HTTP status came back. In that case the message
                // check catches the IOException that HttpURLConnection raises for a 401 without an
                // authentication challenge header, and treats it like TOKEN_ISSUES.
                if (volleyError.networkResponse != null) {
                    switch (volleyError.networkResponse.statusCode) {
                        // TOKEN_ISSUES is 401; every other status is ignored and posts nothing.
                        case RequestResponseStatus.TOKEN_ISSUES:
                            sendStartRegistrationFlowEvent();
                            break;
                        default:
                            break;
                    }
                } else if (volleyError.getMessage() != null && volleyError.getMessage().equalsIgnoreCase("java.io.IOException: No authentication challenges found")) {
                    sendStartRegistrationFlowEvent();
                }
            }
        };
    }

    private Response.Listener<JSONObject> createGetSmsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
        };
    }

    private Response.ErrorListener createGetSmsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                if (volleyError.networkResponse != null) {
                    switch (volleyError.networkResponse.statusCode) {
                        // MAX_TIMES_EXCEEDED shares 403 with INSUFFICIENT_CREDITS and others, so
                        // any 403 on this request shows the registration-limit toast.
                        case RequestResponseStatus.MAX_TIMES_EXCEEDED:
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_registration_limit_reached),
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> createValidateBySmsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The success event is posted even when no token came back, so SmsSuccess alone
                // doesn't mean a token was saved.
                if (jsonObject.has("token")) {
                    try {
                        mPreferencesManager.setAuthToken(jsonObject.getString("token"));
                        mPreferencesManager.setUserRegistered(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendSmsSuccessEvent();
            }
        };
    }

    private Response.ErrorListener createValidateBySmsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // The switch has only a default branch, so the status code never changes the
                // result: every error marks the SMS as failed.
                if (volleyError.networkResponse != null) {
                    switch (volleyError.networkResponse.statusCode) {
                        default:
                            break;
                    }
                }

                sendSmsFailEvent();
            }
        };
    }

    private Response.Listener<JSONObject> createMultilevelPostSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
        };
    }

    private Response.ErrorListener createMultilevelPostErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                if (volleyError.networkResponse != null) {
                    switch (volleyError.networkResponse.statusCode) {
                        default:
                            break;
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> createCpaRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
        };
    }

    private Response.ErrorListener createCpaRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
    }

    private Response.Listener<JSONObject> createGetUserStatusSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // getInt throws if "credits" is missing or not numeric. The catch then
                    // swallows it, so no event is posted and preferences are unchanged.
                    int credits = jsonObject.getInt("credits");
                    // Credits are stored before the rates are parsed. If "callrates" is missing or
                    // malformed, the new credits stay saved but no StatusUpdatedEvent is posted.
                    mPreferencesManager.setUserCredits(credits);
                    ArrayList<CallRateInfo> callRateInfoArrayList = new ArrayList<CallRateInfo>();

                    JSONArray rates = jsonObject.getJSONArray("callrates");

                    for (int i = 0; i < rates.length(); i++) {
                        // Each entry is a three-element array read by position: country code
                        // string, integer rate, type string. A shorter or reordered entry throws.
                        JSONArray rateArray = rates.getJSONArray(i);
                        String countryCode = rateArray.getString(0);
                        int rate = rateArray.getInt(1);
                        String type = rateArray.getString(2);

                        boolean canCall = false;
                        // Integer division: 100 credits at rate 30 give an estimate of 3 and
                        // canCall true; 20 credits at rate 30 give 0 and canCall false. A rate of
                        // 0 gives no talk time (as on the dialpad), so an estimate of 0 and
                        // canCall false.
                        if (rate > 0 && credits / rate >= 1) {
                            canCall = true;
                        }

                        CallRateInfo callRateInfo = new CallRateInfo();
                        callRateInfo.canCall = canCall;
                        // The same rate > 0 guard avoids dividing by zero; a negative rate also
                        // gives 0, matching canCall false.
                        callRateInfo.estimatedTime = rate > 0 ? credits / rate : 0;
                        callRateInfo.rate = rate;
                        callRateInfo.country = countryCode;
                        callRateInfo.type = type;

                        callRateInfoArrayList.add(callRateInfo);
                    }

                    // One malformed entry makes the outer catch skip the whole list, so either
                    // every rate is posted or none is.
                    sendCreditsEvent(credits, callRateInfoArrayList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetUserStatusErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure is reported as zero credits and no rates, but the stored credits in
                // preferences keep their old value.
                sendCreditsEvent(0, new ArrayList<CallRateInfo>());
            }
        };
    }

    private Response.Listener<JSONObject> createTransactionHistorySuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("TransactionHistorySuc", jsonObject.toString());
                ArrayList<Transaction> transactionList = new ArrayList<>();
                try {
                    // A missing "events" array is caught, and the empty list is still posted
                    // below.
                    JSONArray transactionsJsonArray = jsonObject.getJSONArray("events");
                    for (int i = 0; i < transactionsJsonArray.length(); i++) {
                        Transaction mTransaction = new Transaction();
                        // This read sits outside the inner try, so an entry that isn't an object
                        // ends the loop. The transactions collected before it are still posted.
                        JSONObject transactionJson = transactionsJsonArray.getJSONObject(i);
                        // An entry missing type, date or credits is skipped, and later entries are
                        // still read.
                        try {
                            mTransaction.mTransactionType = transactionJson.getString("type");
                            mTransaction.mTransactionDate = transactionJson.getString("date");
                            mTransaction.mTransactionCredits = transactionJson.getInt("credits");

                            transactionList.add(mTransaction);
                            // A payment is dropped unless its "status" equals "success", ignoring
                            // case. optString gives "" when the key is absent, so payments without
                            // a status are dropped too. Other types are kept whatever their
                            // status.
                            if (mTransaction.mTransactionType.equalsIgnoreCase("payment") && !transactionJson.optString("status").equalsIgnoreCase("success")) {
                                transactionList.remove(mTransaction);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendTransactionHistoryEvent(transactionList);
            }
        };
    }

    private Response.ErrorListener createTransactionHistoryErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // No event is posted on failure, so a history subscriber receives nothing.
                Log.d("TransactionHistoryError", "---");
            }
        };
    }

    private Response.Listener<JSONObject> createStoreStatusSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("StoreStatusSuc", jsonObject.toString());

                // A missing "payment_methods" leaves this null, which skips the product step but
                // still lets "path" be read.
                JSONObject paymentMethodsJSON = null;
                try {
                    paymentMethodsJSON = jsonObject.getJSONObject("payment_methods");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (paymentMethodsJSON!= null && paymentMethodsJSON.has("googleplay")) {
                    ArrayList<Product> productArrayList = new ArrayList<>();
                    try {
                        // A parse error on any product skips the rest, and setProducts is never
                        // reached, so a partly read list is not used.
                        JSONArray productsJsonArray = paymentMethodsJSON.getJSONObject("googleplay").getJSONArray("products");
                        for (int i = 0 ; i < productsJsonArray.length(); i++) {
                            Product product = StoreJSONParser.jsonToProduct(productsJsonArray.getJSONObject(i));
                            productArrayList.add(product);
                        }
                        // An empty product list leaves the application's existing products
                        // unchanged.
                        if (productArrayList.size() > 0) {
                            FreeDialerApplication.getInstance().setProducts(productArrayList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // "path" is handled separately from the payment methods, so either one can be
                // updated without the other.
                if (jsonObject != null && jsonObject.has("path")) {
                    try {
                        String otherPaymentsPath = jsonObject.getString("path");

                        FreeDialerApplication.getInstance().setOtherPaymentsPath(otherPaymentsPath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Response.ErrorListener createStoreStatusErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("TransactionHistoryError", "---");
            }
        };
    }

    private Response.Listener<JSONObject> createGetRateSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("GetRate", "success");
                // These defaults stand if "rate" is missing: the event then carries
                // CallRateFetchFailed with -1, and the application rate is not set.
                int rate = -1;
                String status = "CallRateFetchFailed";
                try {
                    rate = jsonObject.getInt("rate");
                    status = "CallRateFetchSuceeded";

                    // The rate is stored before the event, so subscribers reacting to
                    // CallRateFetchSuceeded can read it from the application.
                    FreeDialerApplication.getInstance().setCallRate(rate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendCallRateEvent(status, rate);
            }
        };
    }

    private Response.ErrorListener createGetRateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetRate", "error");
                String status = "CallRateFetchFailed";
                // This path sends rate 0 while a parse failure sends -1, so subscribers must go by
                // the status, not the rate value.
                sendCallRateEvent(status, 0);
            }
        };
    }
}
