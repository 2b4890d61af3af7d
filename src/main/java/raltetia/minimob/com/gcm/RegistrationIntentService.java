package raltetia.minimob.com.gcm;

import raltetia.minimob.com.util.RalteTiaCampaignSettings;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the push registration token for the configured sender id and stores it in the campaign
 * settings, which add it to the offers URL.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RalteTiaCampaignSettings settings = RalteTiaCampaignSettings.getInstance(getApplicationContext());
        try {
            String token = InstanceID.getInstance(this).getToken(settings.getGcmSenderId(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            settings.setGcmToken(token);
            settings.setSentTokenToServer(true);
        } catch (IOException e) {
            Log.w(TAG, "Failed to get the push token", e);
            settings.setSentTokenToServer(false);
        }
    }
}
