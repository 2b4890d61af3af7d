package com.torvidor.freedialer.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.db.queries.FreeDialerDBQueries;
import com.torvidor.freedialer.service.RequestsHandlingService;
import com.torvidor.freedialer.service.SinchService;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubs.server.StandIns;

/** Issue 7: placing a call from the call screen through SinchService and the calling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    /** A Greek mobile number: the account server prices it at 10 credits a minute. */
    private static final String NUMBER = "00306912345678";

    private Application mApp;
    private String mDevice;
    private ServiceController<SinchService> mSinch;
    private int mStartId;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        PreferencesManager preferences = PreferencesManager.getInstance(mApp);
        mDevice = preferences.getUserDeviceId();
        preferences.setAuthToken(StandIns.start().account.register(mDevice, "00306900000001"));
        preferences.setUserMsisdn("00306900000001");
        preferences.setUserRegistered(true);
        preferences.setUserCredits(100);
        StandIns.start().account.setCredits(mDevice, 100);
        TestSupport.bindRequestsService(mApp);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void callAtRateTenWithHundredCreditsTalksTenMinutesThenHangsUpAndIsLogged() {
        DialerActivity activity = dialFromApp();
        runSinchService();
        assertEquals(NUMBER, FreeDialerDBQueries.fetchOngoingCall(mApp).getContactNumber());
        TextView remaining = (TextView) activity.findViewById(R.id.activity_dialer_remaining_time);

        idle(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_dialer_call_duration).getVisibility());
        assertEquals(activity.getString(R.string.remaining_time, "10:00"), remaining.getText().toString());

        idle(540);
        assertEquals(activity.getString(R.string.remaining_time, "01:00"), remaining.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.yellow_starred_color), remaining.getCurrentTextColor());

        idle(61);
        assertTrue(activity.isFinishing());
        assertNull(FreeDialerDBQueries.fetchOngoingCall(mApp));
        ContentValues logged = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(mApp.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                logged = insert.getContentValues();
            }
        }
        assertEquals(600, (int) logged.getAsInteger(CallLog.Calls.DURATION));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) logged.getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void telIntentPlacesCallAtTheRateOfTheServersStatus() {
        PreferencesManager.getInstance(mApp).setUserCredits(0);
        // A rate left over from another number's lookup must not be used.
        FreeDialerApplication.getInstance().setCallRate(25);
        Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+306912345678")).setClass(mApp, DialerActivity.class);
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, tel).setup().get();

        Intent[] call = new Intent[1];
        TestSupport.idleMainLooperUntil(() -> (call[0] = runSinchService()) != null, 10000);
        assertEquals(10, call[0].getIntExtra(SinchService.CALLRATEINFO_EXTRA, -1));
        assertEquals(100, call[0].getIntExtra(SinchService.CREDITS_EXTRA, -1));
        assertEquals(NUMBER, ((Contact) call[0].getParcelableExtra(SinchService.CONTACT_EXTRA)).getSelectedPhoneNumber());
        idle(2);
        assertEquals(activity.getString(R.string.remaining_time, "10:00"),
                ((TextView) activity.findViewById(R.id.activity_dialer_remaining_time)).getText().toString());
    }

    @Test
    public void speakerAndMuteTogglesChangeButtonsAndStoredCallAndHangUpEndsIt() {
        DialerActivity activity = dialFromApp();
        runSinchService();
        ImageButton speaker = (ImageButton) activity.findViewById(R.id.activity_dialer_speaker_imgbtn);
        ImageButton mute = (ImageButton) activity.findViewById(R.id.activity_dialer_mute_imgbtn);

        speaker.performClick();
        runSinchService();
        assertTrue(FreeDialerDBQueries.fetchOngoingCall(mApp).isSpeakerOn());
        assertEquals(R.drawable.call_btn_speakerphone_active, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        mute.performClick();
        runSinchService();
        assertTrue(FreeDialerDBQueries.fetchOngoingCall(mApp).isMuteOn());
        assertEquals(R.drawable.call_btn_mutemic_active, shadowOf(mute.getDrawable()).getCreatedFromResId());

        speaker.performClick();
        runSinchService();
        assertEquals(R.drawable.call_btn_speakerphone, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.activity_dialer_hangup_imgbtn).performClick();
        idle(1);
        assertTrue(activity.isFinishing());
        assertNull(FreeDialerDBQueries.fetchOngoingCall(mApp));
    }

    /** Opens the call screen as the dialpad does: the contact and the rate the server priced. */
    private DialerActivity dialFromApp() {
        PhoneNumber number = new PhoneNumber(NUMBER, 2, "30", "GR", "mobile");
        number.setOriginalNumber("6912345678");
        Contact contact = new Contact();
        contact.setId("-1");
        contact.setDisplayName("Eleni");
        contact.setPhoneNumberInfo(number);
        Intent dial = new Intent(mApp, DialerActivity.class);
        dial.putExtra(DialerActivity.EXTRA_CONTACT, contact);
        dial.putExtra(DialerActivity.EXTRA_CALL_RATE, 10);
        return Robolectric.buildActivity(DialerActivity.class, dial).setup().get();
    }

    /** Hands the intents started for SinchService to one service, as the system would; the last one or null. */
    private Intent runSinchService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (SinchService.class.getName().equals(next.getComponent().getClassName())) {
                if (mSinch == null) {
                    mSinch = Robolectric.buildService(SinchService.class, next).create();
                }
                mSinch.withIntent(next).startCommand(0, ++mStartId);
                last = next;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
