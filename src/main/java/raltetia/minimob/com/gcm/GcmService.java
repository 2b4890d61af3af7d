package raltetia.minimob.com.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the ad wall's push messages. It keeps the type and the credits of the last message
 * that carried them, so a subclass can act on them after calling super.
 */
public class GcmService extends GcmListenerService {
    private static final String TAG = "GcmService";

    /**
     * The "type" of the last message that had one; a message without a type keeps the previous
     * one.
     */
    protected String mPushType;
    /**
     * The "credits" of the last message that had them.
     */
    protected int mReceivedCredits;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "Message from " + from);
        if (data != null && data.containsKey("type")) {
            mPushType = data.getString("type");
        }
        if (data != null && data.getString("credits") != null) {
            mReceivedCredits = Integer.parseInt(data.getString("credits"));
        }
    }
}
