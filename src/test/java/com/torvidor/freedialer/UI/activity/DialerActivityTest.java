/*
 * Drives the call screen end to end under Robolectric. Each test reaches DialerActivity either
 * through the main screen's dialpad (dialFromApp) or through a tel: ACTION_CALL intent.
 * runSinchService then feeds the service intents the activity started into one SinchService.
 * idle(seconds) moves virtual time, so the countdown, the automatic hang-up and the call log entry
 * are checked without real waiting. setUp resets shared app state through
 * ContactsTestProvider.setUp, leaving a registered user with 100 credits both locally and on the
 * account server. runSinchService must follow each action that starts the service, or its intents
 * stay queued.
 */
package com.torvidor.freedialer.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.fragment.ContactsTestProvider;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.db.queries.FreeDialerDBQueries;
import com.torvidor.freedialer.service.SinchService;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.StandIns;

/** Placing a call from the call screen through SinchService and the calling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    /** A Greek mobile number, as typed and as called: the account server prices it at 10 credits a minute. */
    private static final String TYPED = "6912345678";
    /**
     * The number in the form the asserts expect the app to call: the "+30" calling code from
     * ContactsTestProvider.setUp appears as the 0030 prefix, so 6912345678 becomes 00306912345678.
     */
    private static final String NUMBER = "00306912345678";

    private Application mApp;
    /**
     * Built on the first SinchService intent and reused for later ones, so the service keeps its
     * call state across commands in one test; JUnit makes a new test instance per test, so each
     * test starts without one.
     */
    private ServiceController<SinchService> mSinch;
    /**
     * Start ids given to startCommand; pre-incremented, so the first is 1 and each later command
     * gets a larger one.
     */
    private int mStartId;

    @Before
    public void setUp() {
        ContactsTestProvider.setUp();
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer needs media info for every data source it is given; this
        // answers every source with a 1000 ms clip and no preparation delay, so no player the call
        // code prepares fails on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * 100 credits at 10 credits a minute allow 600 s. The display reads 10:00 once the duration
     * view shows, and 10:00 less 540 s gives 01:00 in the warning colour. 61 more seconds pass the
     * last 60, so the call ends, with no ongoing call left and a 600 s outgoing log entry.
     */
    @Test
    public void callAtRateTenWithHundredCreditsTalksTenMinutesThenHangsUpAndIsLogged() {
        DialerActivity activity = dialFromApp().get();
        long start = System.currentTimeMillis();
        runSinchService();
        // Placed once the asynchronously started client is up, without holding up the main thread.
        assertTrue(System.currentTimeMillis() - start < 2000);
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
        try (Cursor logged = mApp.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE}, null, null, null)) {
            assertTrue(logged.moveToFirst());
            // The log keeps the number as typed, not the 0030 form that was called.
            assertEquals(TYPED, logged.getString(0));
            assertEquals(600, logged.getInt(1));
            assertEquals(CallLog.Calls.OUTGOING_TYPE, logged.getInt(2));
        }
    }

    @Test
    public void telIntentPlacesCallAtTheRateOfTheServersStatus() {
        // Local credits of 0 differ from the 100 the account server holds since setUp, so the 100
        // expected below shows the call takes the server's balance.
        PreferencesManager.getInstance(mApp).setUserCredits(0);
        // A rate left over from another number's lookup must not be used.
        FreeDialerApplication.getInstance().setCallRate(25);
        Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+306912345678")).setClass(mApp, DialerActivity.class);
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, tel).setup().get();

        Intent[] call = new Intent[1];
        // The tel: intent is priced asynchronously, so the looper is idled until a SinchService
        // intent appears; the one-element array lets the lambda hand that intent out.
        TestSupport.idleMainLooperUntil(() -> (call[0] = runSinchService()) != null, 10000);
        assertEquals(10, call[0].getIntExtra(SinchService.CALLRATEINFO_EXTRA, -1));
        assertEquals(100, call[0].getIntExtra(SinchService.CREDITS_EXTRA, -1));
        assertEquals(NUMBER, ((Contact) call[0].getParcelableExtra(SinchService.CONTACT_EXTRA)).getSelectedPhoneNumber());
        idle(2);
        assertEquals(activity.getString(R.string.remaining_time, "10:00"),
                ((TextView) activity.findViewById(R.id.activity_dialer_remaining_time)).getText().toString());
    }

    @Test
    public void telIntentWithCreditsUnderOneRateUnitEndsWithoutACall() {
        // A British mobile number costs 8 credits a minute.
        StandIns.start().account.setCredits(PreferencesManager.getInstance(mApp).getUserDeviceId(), 5);
        // 5 credits are below the 8 needed for one minute, so the screen must finish with the
        // not-enough-credits toast instead of calling.
        Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+447911234567")).setClass(mApp, DialerActivity.class);
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class, tel).setup().get();

        TestSupport.idleMainLooperUntil(activity::isFinishing, 10000);
        assertEquals(activity.getString(R.string.toast_not_enough_credits_to_make_call), ShadowToast.getTextOfLatestToast());
        // Null here means no SinchService intent was started at all.
        assertNull(runSinchService());
    }

    /**
     * Each toggle goes through SinchService, so runSinchService follows every click before the
     * stored call and the button drawable are checked; pressing speaker a second time brings back
     * the inactive drawable.
     */
    @Test
    public void speakerAndMuteTogglesChangeButtonsAndStoredCallAndHangUpEndsIt() {
        DialerActivity activity = dialFromApp().get();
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
        // After hang-up the audio state must be back to normal: the microphone is unmuted although
        // mute was left on, and the mode is MODE_NORMAL.
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void closingTheCallScreenReleasesTheProximityLockAndAHangupActionClosesItAtOnce() {
        // A light sensor is added so there is a sensor whose event can be sent to registered
        // listeners once the call is placed.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        ActivityController<DialerActivity> dialer = dialFromApp();
        runSinchService();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10f}).build());
        // After the sensor event the latest wake lock is held; finishing and destroying the screen
        // must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        dialer.get().findViewById(R.id.activity_dialer_hangup_imgbtn).performClick();
        // Robolectric does not move an activity through its lifecycle on finish, so pause, stop
        // and destroy are driven here.
        dialer.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The system destroys a screen finished in onCreate without resuming it.
        Intent hangup = new Intent("com.torvidor.freecaller.application.HANGUP").setClass(mApp, DialerActivity.class);
        assertTrue(Robolectric.buildActivity(DialerActivity.class, hangup).create().destroy().get().isFinishing());
    }

    /** Dials the number on the main screen's dialpad and opens the call screen it asks for. */
    private ActivityController<DialerActivity> dialFromApp() {
        // Main screen from a fresh setup; the number goes in through the dialpad keys, and because
        // the dial button prices it asynchronously, the looper runs until a started activity is
        // queued.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.dial(main, TYPED);
        main.findViewById(R.id.fragment_main_dial_btn).performClick();
        TestSupport.idleMainLooperUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        // The started intent is handed to a new DialerActivity as the system would, and the
        // returned controller is already set up (created, started and resumed).
        return Robolectric.buildActivity(DialerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Hands the intents started for SinchService to one service, as the system would; the last one or null. */
    private Intent runSinchService() {
        Intent last = null;
        // Drains every queued started service, not only SinchService ones, so intents for other
        // services are taken off the queue and ignored.
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (SinchService.class.getName().equals(next.getComponent().getClassName())) {
                if (mSinch == null) {
                    mSinch = Robolectric.buildService(SinchService.class, next).create();
                }
                // Each intent gets its own startCommand with a new start id, in the order the
                // intents were started.
                mSinch.withIntent(next).startCommand(0, ++mStartId);
                last = next;
            }
        }
        // Idling runs whatever those commands posted to the main thread before the caller checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task due in that span;
     * this is what moves the call countdown.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
