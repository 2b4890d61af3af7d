package raltetia.minimob.com.gcm;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the ad wall's push messages. The subclass reads a message's type and credits into
 * these fields and acts on them.
 */
public class GcmService extends GcmListenerService {

    /**
     * The "type" of the last message that had one.
     */
    protected String mPushType;
    /**
     * The "credits" of the last payment message.
     */
    protected int mReceivedCredits;
}
