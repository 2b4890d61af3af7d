/*
 * Places outgoing phone calls through a Sinch client from an unbound service, counts down the talk
 * time the user's credits buy, and reports call state to the dialer screen through
 * SINCH_CALL_UPDATE_BY_SERVICE broadcasts. Intents sent to onStartCommand drive it:
 * START_FOREGROUND resets the session, posts the call notification, stores an OnGoingCall and
 * dials, while the notification's buttons send HANGUP, SPEAKER and MUTE back to the same method.
 * The Sinch callbacks onCallEstablished and onCallEnded start and stop the credit countdown, write
 * the call log and restore the audio mode. The speaker, mute and Bluetooth toggles share one
 * OnGoingCall, which is saved through FreeDialerDBOperations and broadcast after each change.
 */
package com.torvidor.freedialer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.OnGoingCall;
import com.torvidor.freedialer.data.enums.CallStatus;
import com.torvidor.freedialer.db.operations.FreeDialerDBOperations;
import com.torvidor.freedialer.utils.CallUtils;
import com.torvidor.freedialer.utils.FreeDialerUtils;
import com.torvidor.freedialer.utils.PreferencesManager;

import java.util.List;

public class SinchService extends Service implements CallListener, CallClientListener {

    /**
     * Key of the int rate read by START_FOREGROUND; it is the divisor that turns credits into talk
     * time in calculateStartingAvalailableTime.
     */
    public static final String CALLRATEINFO_EXTRA = "CALLRATEINFO_EXTRA";
    public static final String CREDITS_EXTRA = "CREDITS_EXTRA";
    /**
     * Key of the Contact parcelable; its selected phone number is the number that gets dialed.
     */
    public static final String CONTACT_EXTRA = "CONTACT_EXTRA";
    /**
     * Broadcast action registered in onCreate; receiving it hangs up the current call and drops
     * the in-memory ongoing-call state.
     */
    public static final String STOP_SINCH_CALL = "StopSinchCall";
    /**
     * The two values below are put on the notification's content intent, which reopens
     * DialerActivity.
     */
    private static final String EXTRA_NOTIFICATION = "extranotification";
    private static final String NOTIFICATION_ACTION = "notificationaction";
    private static final String TAG = "freedialer.SinchService";
    /**
     * Static, so it outlives a single call; it is set to null when the client fails or the service
     * is destroyed, and startCallClient then builds a fresh one.
     */
    public static SinchClient mSinchClient;
    /**
     * The one call this service dials; startCallClient hangs up any earlier one first, and the
     * delayed ringback task compares against it to see whether its call is still current.
     */
    private Call mCall;
    private ToneGenerator toneGenerator;
    /**
     * True only between the delayed tone start and stopToneGenerator, so the call callbacks stop
     * the tone only when one is actually sounding.
     */
    private boolean mToneGeneratorPlaying = false;
    private NotificationCompat.Builder mNotificationBuilder;
    private com.torvidor.freedialer.data.Call mPendingCallLog;
    /**
     * Elapsed-realtime instant the call was answered, or -1 while no call is established; it is
     * sent to the UI as the chronometer base and stops a pending ringback from starting.
     */
    private long mBaseTime = -1;
    private int mRemainingMinutes = 0;
    private int mRemainingSeconds = -1;
    private int mSecondsCount = 0;
    /**
     * Credits charged per minute of talk; -1 means no rate was given yet.
     */
    private int mCallRate = -1;
    private float mRemainingMinutesToSec = 0;
    /**
     * Ensures the low-credit sound plays once per call; resetCallSessionVars clears it for the
     * next one.
     */
    private boolean mWarningSoundPlayed = false;
    private int mCredits = 0;
    private PreferencesManager mPreferences;
    private String mUserMsisdn;
    private CountDownTimer mCountDownTimer;
    private boolean mRemainitTimeTaskRunning;
    /**
     * Contact of the call in progress, needed by the call log and the notification; cleared when
     * the call ends.
     */
    private Contact mCurrentContact;
    /** The number to call once the client has started, or null. */
    private String mPendingCallNumber;

    /**
     * Speaker, mute and Bluetooth state of the current call; null outside a call, and every toggle
     * returns early when it is null.
     */
    private OnGoingCall mOnGoingCall;

    /**
     * Ends whatever call is under way when STOP_SINCH_CALL arrives; a NullPointerException from
     * any step is caught and printed so the receiver still returns normally.
     */
    private BroadcastReceiver mSinchServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                stopToneGenerator();
                stopCallClient();
                mOnGoingCall = null;
                FreeDialerApplication.getInstance().resetCallRate();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Returning null means the service cannot be bound; other components reach it only through
     * startService intents and broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Dispatches on the intent's action; a null intent, a null action or an unknown action does
     * nothing. START_STICKY asks the system to recreate the service after it is killed, which
     * calls this method again with a null intent, handled by the check below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String msisdnNumber = "";

        Log.d("CALL_CLIENT", "SERVICE  ON START");

        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.torvidor.freecaller.application.START_FOREGROUND")) {
                    Log.d(TAG, "CALL ACTION START_FOREGROUND");


                    // All three extras are required; without any one of them the intent is ignored
                    // and no notification or call is made.
                    if (intent.hasExtra(CONTACT_EXTRA) &&
                            intent.hasExtra(CALLRATEINFO_EXTRA) &&
                            intent.hasExtra(CREDITS_EXTRA)) {

                        // Resets first so credits, the warning flag and the stored ongoing-call
                        // row left from an earlier call do not carry over; the new row is created
                        // a few lines below.
                        resetCallSessionVars();

                        Contact currentContact = intent.getParcelableExtra(CONTACT_EXTRA);
                        // The formatted number is only passed to the notification; the number
                        // actually dialed is the raw selected number read below.
                        String recipientNumber = currentContact.getSelectedPhoneNumberInfo()
                                .getFormattedNumber();
                        Notification notification = createNotification(currentContact, recipientNumber,
                                R.drawable.call_btn_speakerphone, R.drawable.call_btn_mutemic);

                        // The id 12345 is the same one recreateNotification posts under, so later
                        // icon updates replace this notification rather than add a second one.
                        startForeground(12345, notification);

                        mCurrentContact = currentContact;
                        mCallRate = intent.getIntExtra(CALLRATEINFO_EXTRA, -1);
                        mCredits = intent.getIntExtra(CREDITS_EXTRA, 0);
                        msisdnNumber = currentContact.getSelectedPhoneNumber();

                        mOnGoingCall = new OnGoingCall();
                        // A contact with no id leaves the contact id unset; otherwise the string
                        // id must parse as a long or parseLong throws.
                        if(mCurrentContact.getId() != null) {
                            mOnGoingCall.setContactId(Long.parseLong(mCurrentContact.getId()));
                        }
                        mOnGoingCall.setContactNumber(msisdnNumber);
                        sendOnGoingCallUpdate();
                        FreeDialerDBOperations.createOnGoingCall(SinchService.this, mOnGoingCall);

                        // With an empty or null number the notification and the ongoing-call row
                        // still exist but nothing is dialed.
                        if (msisdnNumber != null && !msisdnNumber.isEmpty()) {
                            startCallClient(msisdnNumber);
                        }

                    }

                } else if (intent.getAction().equals("com.torvidor.freecaller.application.STOP_FOREGROUND")) {
                    // Hangs up and removes the foreground notification in one step.
                    Log.d(TAG, "CALL ACTION STOP_FOREGROUND");
                    stopCallClient();
                    stopForeground(true);
                } else if (intent.getAction().equals("com.torvidor.freecaller.application.START_BACKGROUND")) {
                    // This action is only logged.
                    Log.d(TAG, "CALL ACTION START_BACKGROUND");

                } else if (intent.getAction().equals("com.torvidor.freecaller.application.SPEAKER")) {
                    // The notification is rebuilt after toggling so the speaker icon shows the new
                    // state.
                    Log.d(TAG, "CALL ACTION SPEAKER");
                    toggleSpeaker();
                    recreateNotification();

                } else if (intent.getAction().equals("com.torvidor.freecaller.application.MUTE")) {
                    Log.d(TAG, "CALL ACTION MUTE");
                    toggleMute();
                    recreateNotification();
                } else if (intent.getAction().equals("com.torvidor.freecaller.application.HANGUP")) {
                    // This branch does not remove the notification itself; onCallEnded does that
                    // when the call ends.
                    Log.d(TAG, "CALL ACTION HANGUP");
                    try {
                        stopToneGenerator();
                        stopCallClient();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equals("com.torvidor.freecaller.application.BLUETOOTH")) {
                    // createNotification adds no button for this action, so it arrives only from
                    // other senders of the intent.
                    toggleBluetooth();
                    recreateNotification();

                }
            }
        }
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        // The receiver is registered before anything else so a stop request can arrive at any
        // time; the client is built up front only for registered users, and otherwise
        // startCallClient builds it when a call is placed.
        Log.d("CALL_CLIENT", "SERVICE  ON CREATE");

        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(STOP_SINCH_CALL);
        // The priority only matters for ordered broadcasts, where it puts this receiver among the
        // first to run.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSinchServiceBroadcastReceiver, intentFilter);
        mPreferences = PreferencesManager.getInstance(getApplicationContext());
        mUserMsisdn = mPreferences.getUserMsisdn();
        if (mPreferences.isUserRegistered()) {
            initSinch(getApplicationContext(), mUserMsisdn);
        }

        Log.d(TAG, "CALL SERVICE CREATED");
    }

    /**
     * The countdown is cancelled so its onFinish cannot hang up after the service is gone, and the
     * static client is terminated and cleared so a later service instance builds a new one.
     */
    @Override
    public void onDestroy() {
        Log.d("CALL_CLIENT", "CALL CLIENT DESTROYED");

        super.onDestroy();
        Log.d(TAG, "CALL SERVICE DESTROYED");
        unregisterReceiver(mSinchServiceBroadcastReceiver);
        stopRemainingTimeCountDown();
        if (mSinchClient != null) {
            mSinchClient.terminate();
            mSinchClient = null;
        }
    }


    /**
     * Builds and starts a client identified by the given msisdn; an empty msisdn builds nothing
     * and leaves mSinchClient as it was.
     */
    private void initSinch(Context context, String msisdn) {
        Log.d("CALL_CLIENT", "INIT SINCH FOR MSISDN:" + msisdn);
        if (!msisdn.isEmpty()) {
            mSinchClient = Sinch.getSinchClientBuilder()
                    .context(context)
                    .userId(msisdn)
                    .applicationKey("YOUR_SINCH_APPLICATION_KEY")
                    .applicationSecret("YOUR_SINCH_APPLICATION_SECRET")
                    .environmentHost("clientapi.sinch.com")
                    .build();

            // Calling is enabled with no push notifications, and the connection stays open while
            // the app is in the background so the client can keep receiving over it.
            mSinchClient.setSupportCalling(true);
            mSinchClient.setSupportActiveConnectionInBackground(true);
            mSinchClient.setSupportPushNotifications(false);
            mSinchClient.startListeningOnActiveConnection();

            mSinchClient.addSinchClientListener(new SinchClientListener() {
                @Override
                public void onClientStarted(SinchClient sinchClient) {
                    // Starting is asynchronous: a call asked for meanwhile is placed now.
                    if (mPendingCallNumber != null) {
                        startCallClient(mPendingCallNumber);
                    }
                }

                @Override
                public void onClientStopped(SinchClient sinchClient) {

                }

                @Override
                public void onClientFailed(SinchClient sinchClient, SinchError sinchError) {
                    // The next call builds a new client; a call waiting for this one is not made.
                    mSinchClient = null;
                    if (mPendingCallNumber != null) {
                        mPendingCallNumber = null;
                        Toast.makeText(getApplicationContext(), "Voice Service is not Available", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRegistrationCredentialsRequired(SinchClient sinchClient, ClientRegistration clientRegistration) {

                }

                // A log message equal to onSessionTerminated, ignoring case, is treated as the end
                // of the session: the call is hung up and the countdown cancelled.
                @Override
                public void onLogMessage(int level, String area, String message) {
                    if (message.equalsIgnoreCase("onSessionTerminated")) {
                        stopCallClient();
                    }
                }
            });
            // Starting is asynchronous; onClientStarted or onClientFailed reports the outcome
            // later.
            mSinchClient.start();
        }
    }


    /**
     * Dials phoneNumber over the client, building the client if needed. If a call is already
     * active it is hung up first, so starting a second call while the first is still ringing ends
     * the first one.
     */
    private void startCallClient(String phoneNumber) {
        Log.d("CALL_CLIENT", "CALL CLIENT STARTED");

        if (mCall != null) {
            stopCallClient();
        }

        // A client that is still starting is kept. A new client is the user's own; only a user
        // registered without a stored msisdn has none to give, and gets the recipient's.
        if (mSinchClient == null) {
            initSinch(getApplicationContext(), mUserMsisdn.isEmpty() ? phoneNumber : mUserMsisdn);
        }
        // The call is placed once the client reports it has started: now, or from
        // onClientStarted; if the client fails instead, the user sees a toast and no call is made.
        mPendingCallNumber = null;
        if (mSinchClient.isStarted()) {
            CallClient callClient = mSinchClient.getCallClient();
            // Registering this service as the call listener is what routes onCallEstablished and
            // onCallEnded here; the ringback is then scheduled and audio is routed to the earpiece
            // in call mode.
            mCall = callClient.callPhoneNumber(phoneNumber);
            mCall.addCallListener(this);
            startToneGenerator();
            initSpeakerOff();
        }else{
            mPendingCallNumber = phoneNumber;
        }


    }

    private void stopCallClient() {
        Log.d("CALL_CLIENT", "CALL CLIENT STOPPED");

        // mCall may already be null. The resulting exception is caught, mCall is cleared only
        // after a successful hangup, and the countdown is stopped either way. A call still
        // waiting for the client to start is dropped.
        mPendingCallNumber = null;
        try {
            mCall.hangup();
            mCall = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopRemainingTimeCountDown();
    }

    @Override
    public void onCallProgressing(Call call) {
        Log.d("CALL_CLIENT", "CALL Progreess" + call.getCallId());
    }

    /**
     * Stops the ringback, records the answer time and starts the credit countdown. For example,
     * with 10 credits at a rate of 2 per minute the countdown runs 300000 ms. The START_CALL
     * broadcast carries the same base time so the UI chronometer counts from the same instant.
     */
    @Override
    public void onCallEstablished(Call call) {
        Log.i(TAG, "CALL CLIENT: call established " + call.getCallId() + " state " + call.getState().name());

        if (mToneGeneratorPlaying) {
            stopToneGenerator();
        }
        // Setting mBaseTime away from -1 also keeps a ringback still waiting in startToneGenerator
        // from starting.
        mBaseTime = SystemClock.elapsedRealtime();
        long remainingMilisecs = calculateStartingAvalailableTime(mCallRate);
        startRemainingTimeCountDown(remainingMilisecs);
        Intent startIntent = new Intent(DialerActivity.SINCH_CALL_UPDATE_BY_SERVICE);
        startIntent.putExtra(DialerActivity.SINCH_CALL_UPDATE_STATUS, CallStatus.START_CALL.name());
        startIntent.putExtra(DialerActivity.EXTRA_CONTACT, mCurrentContact);
        startIntent.putExtra(DialerActivity.EXTRA_CHRONO_BASE_TIME, mBaseTime);
        sendBroadcast(startIntent);

    }

    /**
     * Runs for answered and unanswered calls alike and returns the service to its idle state.
     */
    @Override
    public void onCallEnded(Call call) {
        Log.i(TAG, "CALL CLIENT: call ended" + call.getCallId());

        // The call is logged before resetCallSessionVars because the log entry reads
        // mCurrentContact, which the reset clears.
        logEstablishedCall(call);
        resetCallSessionVars();
        if (mToneGeneratorPlaying) {
            stopToneGenerator();
        }
        // The microphone and the audio mode are system-wide: give them back as they were.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        stopRemainingTimeCountDown();
        Intent stopIntent = new Intent(DialerActivity.SINCH_CALL_UPDATE_BY_SERVICE);
        stopIntent.putExtra(DialerActivity.SINCH_CALL_UPDATE_STATUS, CallStatus.STOP_CALL.name());
        sendBroadcast(stopIntent);
        // Removing the foreground notification here is what ends the notification for a HANGUP
        // from the notification button.
        stopForeground(true);
        // Clearing mCall keeps a ringback still scheduled for this call from starting.
        mCall = null;
        mCurrentContact = null;
        FreeDialerApplication.getInstance().resetCallRate();
    }

    @Override
    public void onShouldSendPushNotification(Call call, List<PushPair> list) {

    }

    /**
     * The incoming call is only given this service as listener; it is not answered here. When it
     * ends, onCallEnded runs, and if no outgoing call set mCurrentContact, logEstablishedCall hits
     * a NullPointerException and writes no entry.
     */
    @Override
    public void onIncomingCall(CallClient callClient, Call call) {
        Log.d(TAG, "...onIncomingCall");
        call.addCallListener(this);
    }

    /**
     * Writes one entry to the app's call log from the Sinch call and the current contact; any
     * NullPointerException, such as a missing contact or number info, skips the entry silently.
     */
    private void logEstablishedCall(Call call) {
        try {
            mPendingCallLog = new com.torvidor.freedialer.data.Call();
            // Incoming is the default, kept for any direction other than the two matched below.
            int callType = CallLog.Calls.INCOMING_TYPE;
            switch (call.getDirection()) {
                case INCOMING:
                    callType = CallLog.Calls.INCOMING_TYPE;
                    break;
                case OUTGOING:
                    callType = CallLog.Calls.OUTGOING_TYPE;
                    break;
            }
            mPendingCallLog.setCallType(callType);
            mPendingCallLog.setIsNew(true);
            mPendingCallLog.setDuration(call.getDetails().getDuration());
            mPendingCallLog.setDisplayName(mCurrentContact.getDisplayName());
            mPendingCallLog.setNumberType(mCurrentContact.getNumberType());
            // The log keeps the original number, while the notification shows the formatted one.
            mPendingCallLog.setNumber(mCurrentContact.getSelectedPhoneNumberInfo().getOriginalNumber());

            CallUtils.createCallLog(SinchService.this, mPendingCallLog);
            mPendingCallLog = null;
        } catch (NullPointerException e) {
        }
    }

    /**
     * Puts every session field back to its idle value, with -1 marking "unset" for the base time
     * and rate, and deletes the persisted ongoing call so no stale row survives the call.
     */
    private void resetCallSessionVars() {
        mBaseTime = -1;
        mRemainingMinutes = 0;
        mRemainingSeconds = -1;
        mSecondsCount = 0;
        mCallRate = -1;
        mRemainingMinutesToSec = 0;
        mCredits = 0;
        mWarningSoundPlayed = false;
        mCurrentContact = null;
        mOnGoingCall = null;
        FreeDialerDBOperations.deleteOngoingCall(SinchService.this);
    }

    private void playWarningSound() {
        // The flag is set before playback so the next tick, one second later, does not start
        // another player.
        mWarningSoundPlayed = true;
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.snd_warning_nocredits);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Each player releases itself when the sound finishes, so nothing else has to keep
                // a reference to it.
                mediaPlayer.release();
            }
        });
        mPlayer.start();
    }

    /**
     * The argument is a duration in milliseconds, as returned by
     * calculateStartingAvalailableTime. The timer ticks every 1000 ms and hangs up in onFinish
     * once the credit time runs out.
     */
    private void startRemainingTimeCountDown(long millisInFuture) {
        mRemainitTimeTaskRunning = true;
        mCountDownTimer = new CountDownTimer(millisInFuture, 1000) {

            // Receives the time left about once a second. Above 60000 ms the UI gets a plain
            // update; from then on every update carries the warning flag. With 300000 ms, roughly
            // the first 240 ticks are plain and the last 60 warn.
            public void onTick(long millisUntilFinished) {
                // Warn the user during the last minute of available credit
                if (millisUntilFinished > 60000L) {
                    updateTime(false, millisUntilFinished);
                } else {
                    updateTime(true, millisUntilFinished);

                    if (!mWarningSoundPlayed) {
                        playWarningSound();
                    }
                }

            }

            // Credit time has run out: the call is hung up, and onCallEnded then does the cleanup.
            public void onFinish() {
                stopCallClient();

            }
        };
        mCountDownTimer.start();
    }


    private void stopRemainingTimeCountDown() {
        // The timer is null until the first call has been established.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Sends the remaining time, already formatted, along with the base time and the warning flag
     * as an UPDATE_TIMER broadcast to the dialer screen.
     */
    private void updateTime(boolean showTimeWarning, long millisUntilFinished) {
        String remainingTime = FreeDialerUtils.convertMillisecondsToString(millisUntilFinished);

        Log.d("count down approach", remainingTime);
        Intent timerIntent = new Intent(DialerActivity.SINCH_CALL_UPDATE_BY_SERVICE);
        timerIntent.putExtra(DialerActivity.SINCH_CALL_UPDATE_STATUS, CallStatus.UPDATE_TIMER.name());
        timerIntent.putExtra(DialerActivity.EXTRA_CHRONO_BASE_TIME, mBaseTime);
        timerIntent.putExtra(DialerActivity.EXTRA_TIME_STRING, remainingTime);
        timerIntent.putExtra(DialerActivity.EXTRA_TIME_ENDING, showTimeWarning);
        sendBroadcast(timerIntent);


    }

    /**
     * Talk time in milliseconds is credits times 60 divided by the per-minute rate. The cast to
     * long happens before the multiplication, so fractional seconds are dropped: 1 credit at a
     * rate of 7 gives 8.57 s, which becomes 8000 ms.
     */
    private long calculateStartingAvalailableTime(int callRate) {
        double remainingTimeInSec = ((mCredits * 60) / (double) callRate);
        return (long) remainingTimeInSec * 1000;

    }

    /**
     * Creates notification while call is in progress in the device notification panel
     */
    private Notification createNotification(Contact currentContact, String recipientNumber,
                                            int speakerImage, int muteImage) {
        // Tapping the notification body reopens DialerActivity with the contact and a marker
        // extra.
        Intent notificationIntent = new Intent(this, DialerActivity.class);
        notificationIntent.setAction("START");
        notificationIntent.putExtra(EXTRA_NOTIFICATION, NOTIFICATION_ACTION);
        notificationIntent.putExtra(DialerActivity.EXTRA_CONTACT, currentContact);


        PendingIntent pendingIntent = PendingIntent.getActivity(this, 12345,
                notificationIntent, 0);

        // The three button intents share request code 0 but differ in action, so each one stays a
        // separate PendingIntent that starts this service with its own action.
        Intent hangupNotifIntent = new Intent(this, SinchService.class);
        hangupNotifIntent.setAction("com.torvidor.freecaller.application.HANGUP");
        PendingIntent hangupPendingIntent = PendingIntent.getService(this, 0,
                hangupNotifIntent, 0);

        Intent mutelNotifIntent = new Intent(this, SinchService.class);
        mutelNotifIntent.setAction("com.torvidor.freecaller.application.MUTE");
        PendingIntent mutePendingIntent = PendingIntent.getService(this, 0,
                mutelNotifIntent, 0);

        Intent speakerNotifIntent = new Intent(this, SinchService.class);
        speakerNotifIntent.setAction("com.torvidor.freecaller.application.SPEAKER");
        PendingIntent speakerPendingIntent = PendingIntent.getService(this, 0,
                speakerNotifIntent, 0);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DialerActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Without a contact, the notification title shows the recipient number instead.
        if (currentContact == null) {
            currentContact = new Contact();
            currentContact.setDisplayName(recipientNumber);
        }

        mNotificationBuilder = new NotificationCompat.Builder(this);

        // Buttons appear in the order hangup, speaker, mute; the speaker and mute icons are passed
        // in so callers can show the current state.
        mNotificationBuilder
                .setContentTitle(currentContact.getDisplayName())
                .setContentText(getResources().getString(R.string
                        .call_notification_on_going_call))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(pendingIntent).setAutoCancel(true)

                .addAction(R.drawable.ic_stat_notification, getResources()
                                .getString(R.string.call_notification_hangup),
                        hangupPendingIntent)

                .addAction(speakerImage, getResources()
                                .getString(R.string.call_notification_speaker),
                        speakerPendingIntent)
                .addAction(muteImage, getResources().getString(R.string
                        .call_notification_mute), mutePendingIntent)
                .build();


        return mNotificationBuilder.build();
    }


    /**
     * Reposts the call notification with icons matching mOnGoingCall. Nothing is posted when there
     * is no ongoing call, and any exception, such as a null contact, is caught and printed.
     */
    private void recreateNotification() {
        Contact currentContact = mCurrentContact;
        String recipientNumber;
        int speakerImage;
        int muteImage;

        try {
            recipientNumber = currentContact.getSelectedPhoneNumberInfo().getFormattedNumber();
            if (mOnGoingCall == null) {
                return;
            }
            if (mOnGoingCall.isSpeakerOn()) {
                speakerImage = R.drawable.call_btn_speakerphone_active;
            } else {
                speakerImage = R.drawable.call_btn_speakerphone;
            }

            if (mOnGoingCall.isMuteOn()) {
                muteImage = R.drawable.call_btn_mutemic_active;
            } else {
                muteImage = R.drawable.call_btn_mutemic;
            }

            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = createNotification(currentContact,
                    recipientNumber, speakerImage, muteImage);

            // Notifying under 12345 replaces the foreground notification posted by
            // startForeground.
            notificationManager.notify(12345, notification);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //Tone Generator
    private void startToneGenerator() {
        Log.d(TAG, "Tone Generator Started");
        // The call is captured now so the delayed task can tell whether a newer call has replaced
        // it.
        final Call call = mCall;
        // This delays the ringback tone by two seconds without blocking the main thread; no tone
        // starts if this call was answered or ended in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (call != mCall || mBaseTime != -1) {
                    return;
                }
                // Volume 90 on the 0 to 100 scale of the ring stream; this tone keeps playing
                // until stopTone.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 90);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                mToneGeneratorPlaying = true;
                Log.d(TAG, "CALL Tone Generator Started");
            }
        }, 2000);


    }

    /**
     * Stops and releases the generator only while it is marked as playing. The flag is cleared in
     * finally, so even a stop that throws leaves the service believing no tone is sounding.
     */
    private void stopToneGenerator() {
        try {

            if (toneGenerator != null && mToneGeneratorPlaying) {
                toneGenerator.stopTone();
                toneGenerator.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "CALL Tone Generator Stopped");
            mToneGeneratorPlaying = false;
        }

    }

    //AUDIO
    private void initSpeakerOff() {
        Log.d(TAG, "CALL initSpeakerOff");
        AudioManager audioManager =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Turns the loudspeaker on or off. previousSource records where audio was before the speaker
     * came on so that turning it off can go back there. For example: with Bluetooth on, pressing
     * speaker stops SCO, stores BLUETOOTH and turns on the speaker; pressing it again turns the
     * speaker off and calls toggleBluetooth, which turns Bluetooth back on.
     */
    private void toggleSpeaker() {
        AudioManager audioManager =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        // The audio mode is set even when there is no ongoing call, before the null check.
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        if (mOnGoingCall == null) {
            return;
        }

        if (!mOnGoingCall.isSpeakerOn()) {
            Log.d(TAG, "CALL SpeakerON");
            if (mOnGoingCall.isBluetoothOn()) {
                mOnGoingCall.setBluetoothOn(false);
                audioManager.stopBluetoothSco();
                mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal());

            } else {
                mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal());
            }

            audioManager.setSpeakerphoneOn(true);
            mOnGoingCall.setSpeakerOn(true);
        } else {
            Log.d(TAG, "CALL SpeakerOFF");
            audioManager.setSpeakerphoneOn(false);
            mOnGoingCall.setSpeakerOn(false);
            if (mOnGoingCall.getPreviousSource() == OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal()) {
                // This nested call takes the Bluetooth-on branch, which never calls back here, so
                // the toggles cannot recurse further; the nested call also saves and broadcasts,
                // so one press can send two updates.
                toggleBluetooth();

            } else {
                mOnGoingCall.setPreviousSource(-1);
            }
        }
        FreeDialerDBOperations.updateOngoingCall(SinchService.this, mOnGoingCall);
        sendOnGoingCallUpdate();
    }

    /**
     * Turns Bluetooth SCO audio on or off and mirrors it in mOnGoingCall. Turning it off while
     * previousSource is SPEAKER calls toggleSpeaker, which finds the speaker off, turns it on and
     * stores SPEAKER, ending there.
     */
    private void toggleBluetooth() {
        AudioManager audioManager =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        if (mOnGoingCall == null) {
            return;
        }
        if (!mOnGoingCall.isBluetoothOn()) {
            Log.d(TAG, "CALL BluetoothON");
            audioManager.startBluetoothSco();
            mOnGoingCall.setSpeakerOn(false);
            mOnGoingCall.setBluetoothOn(true);
            // A SPEAKER source is kept so that turning Bluetooth off later moves audio back to the
            // speaker; any other value becomes BLUETOOTH.
            if (mOnGoingCall.getPreviousSource() == OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal()) {
                mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal());
            } else {
                mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal());
            }

        } else {
            Log.d(TAG, "CALL BluetoothOFF");
            audioManager.stopBluetoothSco();
            mOnGoingCall.setBluetoothOn(false);
            if (mOnGoingCall.getPreviousSource() == OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal()) {
                toggleSpeaker();
            } else {
                mOnGoingCall.setPreviousSource(-1);
            }
        }
        FreeDialerDBOperations.updateOngoingCall(SinchService.this, mOnGoingCall);
        sendOnGoingCallUpdate();
    }

    /**
     * Flips the system-wide microphone mute and records it; onCallEnded unmutes when the call
     * ends, so a muted call does not leave the microphone muted.
     */
    private void toggleMute() {
        AudioManager audioManager =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        if (mOnGoingCall == null) {
            return;
        }
        if (!mOnGoingCall.isMuteOn()) {
            Log.d(TAG, "CALL MuteON");
            audioManager.setMicrophoneMute(true);
            mOnGoingCall.setMuteOn(true);
        } else {
            Log.d(TAG, "CALL MuteOFF");
            audioManager.setMicrophoneMute(false);
            mOnGoingCall.setMuteOn(false);

        }
        FreeDialerDBOperations.updateOngoingCall(SinchService.this, mOnGoingCall);
        sendOnGoingCallUpdate();
    }

    /**
     * Broadcasts the current OnGoingCall so the dialer screen can redraw its speaker, mute and
     * Bluetooth controls.
     */
    private void sendOnGoingCallUpdate() {
        Intent updateOngoingCallIntent = new Intent(DialerActivity.SINCH_CALL_UPDATE_BY_SERVICE);
        updateOngoingCallIntent.putExtra(DialerActivity.SINCH_CALL_UPDATE_STATUS, CallStatus
                .UPDATE_ONGOING_CALL.name());
        updateOngoingCallIntent.putExtra(DialerActivity.SINCH_ONGOING_CALL_EXTRA, mOnGoingCall);
        sendBroadcast(updateOngoingCallIntent);
    }
}
