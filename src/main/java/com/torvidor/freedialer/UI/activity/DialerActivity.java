/*
 * Runs the in-call screen: it shows the recipient's name, number and photo, a call-duration
 * chronometer and the remaining time, with speaker, mute, bluetooth and hangup buttons. onCreate
 * finds the recipient in one of three places: a call stored in the database, a tel: ACTION_CALL
 * intent, or an EXTRA_CONTACT extra. It then has SinchService start the call, at once for the
 * extra, or once a StatusUpdatedEvent supplies the rate for a tel: launch. Button clicks send
 * action intents to that service, and the service reports back through mSinchCallUpdsteReceiver
 * with CallStatus names. The shared mOnGoingCall field comes from the database or from
 * UPDATE_ONGOING_CALL broadcasts; it sets the button images and lets the toggles work.
 */
package com.torvidor.freedialer.UI.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.base.BaseActivity;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.CallRateInfo;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.OnGoingCall;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.CallStatus;
import com.torvidor.freedialer.db.queries.FreeDialerDBQueries;
import com.torvidor.freedialer.event.StatusUpdatedEvent;
import com.torvidor.freedialer.query.util.QueryUtils;
import com.torvidor.freedialer.service.SinchService;
import com.torvidor.freedialer.utils.FreeDialerUtils;
import com.torvidor.freedialer.utils.PreferencesManager;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Uses the inherited mService and overrides onServiceInitiated from BaseActivity. The tel: path
 * depends on that hook calling getUserStatus, so that onEvent later receives the rate.
 */
public class DialerActivity extends BaseActivity {

    /**
     * The receiver registered in onResume filters on this action. It reads the status under
     * SINCH_CALL_UPDATE_STATUS and compares it, ignoring case, with CallStatus constant names.
     */
    public static final String SINCH_CALL_UPDATE_BY_SERVICE = "com.wasabe.freedialer.SINCH_CALL_UPDATE_BY_SERVICE";
    public static final String SINCH_CALL_UPDATE_STATUS = "com.wasabe.freedialer.SINCH_CALL_UPDATE_STATUS";
    /**
     * Key of the OnGoingCall parcel carried by UPDATE_ONGOING_CALL broadcasts.
     */
    public static final String SINCH_ONGOING_CALL_EXTRA = "com.torvidor.freedialer.SINCH_ONGOING_CALL_EXTRA";
    public static final String EXTRA_CONTACT = "extraContact";
    public static final String EXTRA_CALL_RATE = "extraCallRate";
    /**
     * Chronometer base read with a default of -1, which means no base time was sent.
     */
    public static final String EXTRA_CHRONO_BASE_TIME = "extraChronoBaseTime";
    public static final String EXTRA_TIME_STRING = "EXTRA_TIME_STRING";
    /**
     * Boolean extra of UPDATE_TIMER; when true, the remaining-time text turns yellow.
     */
    public static final String EXTRA_TIME_ENDING = "EXTRA_TIME_ENDING";

    private TextView mRecipientName, mRecipientNumber, mRemainingTime, mDialerCallTitle;
    private ImageView mRecipientImgView, mNoRecipientImgView;
    private Chronometer mDialerChrono;
    private ImageButton mSpeakerImgBtn, mMuteImgBtn, mHangUpImgBtn, mBluetoothImgBtn;

    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * A proximity wake lock lets the screen switch off while the sensor is covered. It is created
     * in onCreate but acquired only by brightenScreen.
     */
    private int wakeLockFlags = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private PreferencesManager mPreferences;
    private Contact mContact;
    private OnGoingCall mOnGoingCall;

    private int mCredits;
    /**
     * -1 means the rate is not known yet, and onEvent acts only while it is -1. 0 is the
     * EXTRA_CALL_RATE default, which getCallRate replaces with the application-wide rate.
     */
    private int mCallRate = -1;
    private long mBaseTime;

    /**
     * Set when the recipient was rebuilt from the stored ongoing call, so that onCreate does not
     * start a second call.
     */
    private boolean mStartedWhileCallActive = false;
    private boolean mReceiverRegistered = false;
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * On the tel: path the rate is unknown until the status arrives: takes the credits and the
     * rate for the number's country and type and starts the call as onCreate does, or ends with
     * the dialpad's message when the credits don't cover one rate unit.
     */
    @Subscribe
    public void onEvent(StatusUpdatedEvent event) {
        // Ignores the event once a rate is known, when there is no recipient, when a call is
        // already in progress, or when the launch intent is not a tel: call.
        if (mCallRate != -1 || mContact == null || mOnGoingCall != null || !Intent.ACTION_CALL.equals(getIntent().getAction())) {
            return;
        }
        PhoneNumber number = mContact.getSelectedPhoneNumberInfo();
        for (CallRateInfo callRateInfo : event.getCallRateInfoList()) {
            // The first entry whose country and type both match, ignoring case, decides. When no
            // entry matches, mCallRate stays -1 and no call starts until a later event matches.
            if (callRateInfo.country.equalsIgnoreCase(number.getCountryCode()) && callRateInfo.type.equalsIgnoreCase(number.getDescription())) {
                // The event's credits replace the value read from preferences in onCreate, so the
                // service gets the current balance.
                mCredits = event.getCredits();
                mCallRate = callRateInfo.rate;
                if (!callRateInfo.canCall) {
                    Toast.makeText(this, R.string.toast_not_enough_credits_to_make_call, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                startCallService();
                return;
            }
        }
    }

    @Override
    protected void onServiceInitiated() {
        // Only a tel: launch needs the status request, because the EXTRA_CONTACT path gets its
        // rate from the intent. Once the rate is set, a later re-initiation skips the request.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_CALL)) {
            if (mCallRate == -1) {
                mService.getUserStatus();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        assert getSupportActionBar() != null;
        getSupportActionBar().hide(); //hide the title bar
        mPreferences = PreferencesManager.getInstance(this);
        // These flags show the call screen over the lock screen, turn the display on and keep it
        // on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(wakeLockFlags, getLocalClassName());
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A default balance; on the tel: path onEvent overwrites it with the credits from the
        // status.
        mCredits = mPreferences.getUserCredits();
        mDialerCallTitle = (TextView) findViewById(R.id.activity_dialer_calling_via);
        String appName = getResources().getString(R.string.app_name);
        mDialerCallTitle.setText(String.format(getResources().getString(R.string.activity_dialer_calling_via), appName));
        // Initiate Views
        mRecipientName = (TextView) findViewById(R.id.activity_dialer_recipient_name);
        mRecipientNumber = (TextView) findViewById(R.id.activity_dialer_recipient_number);
        mRemainingTime = (TextView) findViewById(R.id.activity_dialer_remaining_time);
        mDialerChrono = (Chronometer) findViewById(R.id.activity_dialer_call_duration);
        // Stays hidden until a START_CALL broadcast, or an UPDATE_TIMER broadcast carrying a base
        // time, starts it.
        mDialerChrono.setVisibility(View.INVISIBLE);
        mSpeakerImgBtn = (ImageButton) findViewById(R.id.activity_dialer_speaker_imgbtn);
        mSpeakerImgBtn.setOnClickListener(setupSpeakerOnClicklistener());
        mMuteImgBtn = (ImageButton) findViewById(R.id.activity_dialer_mute_imgbtn);
        mMuteImgBtn.setOnClickListener(setupMuteOnClicklistener());
        mHangUpImgBtn = (ImageButton) findViewById(R.id.activity_dialer_hangup_imgbtn);
        mHangUpImgBtn.setOnClickListener(setupHangupOnClicklistener());
        mRecipientImgView = (ImageView) findViewById(R.id.activity_dialer_recipient_imgview);
        mNoRecipientImgView = (ImageView) findViewById(R.id.activity_dialer__norecipient_imgview);
        mBluetoothImgBtn = (ImageButton)findViewById(R.id.activity_dialer_bluetooth_imgbtn);
        mBluetoothImgBtn.setOnClickListener(setupBlueToothOnClicklistener());

        // Runs before the buttons are refreshed, so the bluetooth button is visible only on
        // devices that qualify.
        checkBluetoothAvailability();

        // A stored ongoing call takes precedence: the intent's recipient is ignored, and the
        // button images show the stored speaker, mute and bluetooth state.
        mOnGoingCall = FreeDialerDBQueries.fetchOngoingCall(this);
        if(mOnGoingCall == null) {
            getContactAndCallInfoFromIntent(getIntent());
        } else {
            refreshBluetoothBtn(mOnGoingCall.isBluetoothOn());
            refreshSpeakerBtn(mOnGoingCall.isSpeakerOn());
            refreshMuteBtn(mOnGoingCall.isMuteOn());
        }
        if (mContact == null) {
            // A contactId of -1 marks a number outside the contacts, so no lookup is done.
            // mContact then stays null and onResume later builds it from the bare number.
            if(mOnGoingCall != null && mOnGoingCall.getContactId() != -1) {
                mContact = QueryUtils.getContactByPhoneNumber(this, mOnGoingCall.getContactNumber());
            }
            if (mContact != null) {
                // Prevents the no-action branch below from starting the call again.
                mStartedWhileCallActive = true;
                mRecipientName.setText(mContact.getDisplayName() == null ? mContact.getSelectedPhoneNumber() : mContact.getDisplayName());
                mRecipientNumber.setText(mContact.getSelectedPhoneNumber());
                setProfileImageUri(mContact.getPhotoUri());

            }
        }
        // Must run after the recipient is resolved, because it only acts when mContact is set.
        getCallRate();

        // The HANGUP, SPEAKER and MUTE actions simulate a button press. ACTION_CALL does nothing
        // here, because that call starts from onEvent once the rate arrives.
        String action = getIntent().getAction();
        if(action != null) {
            if(action.equalsIgnoreCase("com.torvidor.freecaller.application.HANGUP")) {
                mHangUpImgBtn.callOnClick();
            } else if(action.equalsIgnoreCase("com.torvidor.freecaller.application.SPEAKER")) {
                mSpeakerImgBtn.callOnClick();
            } else if(action.equalsIgnoreCase("com.torvidor.freecaller.application.MUTE")) {
                mMuteImgBtn.callOnClick();
            }
        } else {
            // Only a launch with no action, that is the EXTRA_CONTACT path, starts the call here.
            // For example, EXTRA_CALL_RATE 5 passes rate 5 to the service, while a missing rate of
            // 0 has already been replaced by getCallRate.
            if (mContact != null && !mStartedWhileCallActive && mOnGoingCall == null) {
                startCallService();
            }
        }

        Log.d("Dialer call rate", "" + String.valueOf(mCallRate));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Does the same action mapping for an instance that is already running. setIntent is not
        // called, so onEvent and onServiceInitiated keep checking the launch intent.
        String action = intent.getAction();
        if(action != null) {
            if(action.equalsIgnoreCase("com.torvidor.freecaller.application.HANGUP")) {
                mHangUpImgBtn.callOnClick();
            } else if(action.equalsIgnoreCase("com.torvidor.freecaller.application.SPEAKER")) {
                mSpeakerImgBtn.callOnClick();
            } else if(action.equalsIgnoreCase("com.torvidor.freecaller.application.MUTE")) {
                mMuteImgBtn.callOnClick();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume because onPause unregisters it. The isRegistered check avoids
        // the exception a double registration would raise.
        if(!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        // Registered once, on the first resume, and kept until destroy so that the end of the call
        // closes this screen even while it is in the background.
        if (!mReceiverRegistered) {
            registerReceiver(mSinchCallUpdsteReceiver, new IntentFilter(SINCH_CALL_UPDATE_BY_SERVICE));
            mReceiverRegistered = true;
        }
        // With no call known yet, the database is read again, since the service may have stored
        // the call after onCreate ran. Otherwise a missing recipient is rebuilt from the stored
        // call.
        if(mOnGoingCall == null) {
            mOnGoingCall = FreeDialerDBQueries.fetchOngoingCall(this);
        } else {
            Log.d("dialer","in progress");
            if(mContact == null) {
                mContact = new Contact();
                long contactId = mOnGoingCall.getContactId();
                String phoneNumber = mOnGoingCall.getContactNumber();
                // -1 means the number is not in the contacts
                if(contactId == -1) {
                    mContact.setDisplayName(phoneNumber);
                    mRecipientName.setText(phoneNumber);
                    mRecipientNumber.setText(phoneNumber);
                } else {
                    // Goes by id here, while onCreate looks the contact up by number.
                    mContact = QueryUtils.fetchContactById(this, contactId);
                    mRecipientName.setText(mContact.getDisplayName());
                    mRecipientNumber.setText(phoneNumber);
                    setProfileImageUri(mContact.getPhotoUri());
                }
            }
        }
        // Some devices have no light sensor, so the listener is attached only when one exists, and
        // only while resumed.
        if (mLightSensor != null) {
            mSensorManager.registerListener(mLightSensorEventListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen finished in onCreate (the hangup action) was never resumed, so never registered.
        if (mReceiverRegistered) {
            unregisterReceiver(mSinchCallUpdsteReceiver);
        }
        wakeLockOff();
    }

    @Override
    protected void onPause() {
        // During a call the wake lock is kept across pauses; onDestroy releases it in the end.
        if (mOnGoingCall == null)
            wakeLockOff();
        mEventBus.unregister(this);
        mSensorManager.unregisterListener(mLightSensorEventListener);
        super.onPause();
    }

    /**
     * The empty override means the back key never leaves this screen; it closes only through
     * hangup or the end of the call.
     */
    @Override
    public void onBackPressed() {

    }
    
    private void getContactAndCallInfoFromIntent(Intent intent) {
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CALL)) {
            // For tel:0612345 the scheme-specific part is 0612345.
            String phoneNumber = intent.getData().getSchemeSpecificPart();
            mContact = QueryUtils.getContactByPhoneNumber(this, phoneNumber);
            if(mContact != null) {
                mRecipientName.setText(mContact.getDisplayName() == null ? mContact.getSelectedPhoneNumber() : mContact.getDisplayName());
                mRecipientNumber.setText(mContact.getSelectedPhoneNumber());
                setProfileImageUri(mContact.getPhotoUri());
            } else {
                // An unknown number gets a placeholder contact with id "-1". Its country code is
                // inserted and its country and type are resolved, because onEvent matches the rate
                // on exactly those two fields.
                mContact = new Contact();
                PhoneNumber phoneNumberInfo = new PhoneNumber();
                phoneNumberInfo.setOriginalNumber(phoneNumber);
                phoneNumber = FreeDialerUtils.insertCountryCodeToPhoneNumber(this, phoneNumber);
                phoneNumberInfo.setFormattedNumber(phoneNumber);
                phoneNumberInfo = FreeDialerUtils.getCountryCodeAndTypeFromPhoneNumber(this, phoneNumberInfo);
                mContact.setPhoneNumberInfo(phoneNumberInfo);
                mContact.setDisplayName(phoneNumber);
                mContact.setId("-1");
                mRecipientName.setText(mContact.getDisplayName() == null ? mContact.getSelectedPhoneNumber() : mContact.getDisplayName());
                mRecipientNumber.setText(mContact.getSelectedPhoneNumber());
            }
        } else if(intent.hasExtra(EXTRA_CONTACT)){
            mContact = intent.getParcelableExtra(EXTRA_CONTACT);
            // A missing rate becomes 0, and getCallRate later swaps it for the application-wide
            // rate.
            mCallRate = intent.getIntExtra(EXTRA_CALL_RATE, 0);
            mRecipientName.setText(mContact.getDisplayName());
            mRecipientNumber.setText(mContact.getSelectedPhoneNumber());
            setProfileImageUri(mContact.getPhotoUri());
        }
    }

    private void setProfileImageUri(Uri uri) {
        // RESULT caches the decoded and resized image rather than the source file.
        Glide.with(this).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Glide could not load image (probably no image for this contact)
                        mNoRecipientImgView.setVisibility(View.VISIBLE);
                        mRecipientImgView.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(mRecipientImgView);
    }

    /**
     * Called on START_CALL with the contact sent by the service. It sets the photo URI directly,
     * without the Glide fallback used elsewhere.
     */
    private void customizeRecipientInfos(Contact contact) {
        mRecipientName.setText(contact.getDisplayName());
        mRecipientNumber.setText(contact.getSelectedPhoneNumber());
        mRecipientImgView.setImageURI(contact.getPhotoUri());
    }

    private void wakeLockOff() {
        // Releasing a wake lock that is not held throws, so the lock is released only when held.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void brightenScreen() {
        // Acquires only when not held, so repeated bright light readings do not stack references
        // on the lock.
        if (!mWakeLock.isHeld()) {
            System.out.println("brightenScreen");
            mWakeLock.acquire();
        }
    }

    private void startChronoMeter() {
        mDialerChrono.setVisibility(View.VISIBLE);
        // The base is an elapsedRealtime value; for example, a base 30000 ms before now shows
        // 00:30.
        mDialerChrono.setBase(mBaseTime);
        mDialerChrono.start();
    }

    private void startCallService() {
        Intent startCall = new Intent(this, SinchService.class);
        // Hands the rate, credits and recipient to the service; the service places the call and
        // later reports through the broadcast receiver.
        startCall.setAction("com.torvidor.freecaller.application.START_FOREGROUND");
        startCall.putExtra(SinchService.CALLRATEINFO_EXTRA, mCallRate);
        startCall.putExtra(SinchService.CREDITS_EXTRA, mCredits);
        startCall.putExtra(SinchService.CONTACT_EXTRA, mContact);
        startService(startCall);
    }

    private void getCallRate() {
        // Only a rate of 0 is replaced; -1 is left for onEvent to fill on the tel: path.
        if (mContact != null && mCallRate == 0) {
            mCallRate = FreeDialerApplication.getInstance().getCallRate();
        }
    }

    /**
     * ************************************************************
     * Refresh buttons
     * *********************************************************
     */

    private void refreshSpeakerBtn(boolean isOn) {
        // Picks the speaker image from the state last reported by the service; clicks do not
        // change the image directly.
        if(!isOn) {
            mSpeakerImgBtn.setImageResource(R.drawable.call_btn_speakerphone);
        } else {
            mSpeakerImgBtn.setImageResource(R.drawable.call_btn_speakerphone_active);
        }
    }

    private void refreshMuteBtn(boolean isOn) {
        // Picks the mute image from the state last reported by the service.
        if(!isOn) {
            mMuteImgBtn.setImageResource(R.drawable.call_btn_mutemic);
        } else {
            mMuteImgBtn.setImageResource(R.drawable.call_btn_mutemic_active);
        }
    }

    private void refreshBluetoothBtn(boolean isOn) {
        // Unlike the other two, this one tests the on state first; the images differ only by
        // state.
        if(isOn) {
            mBluetoothImgBtn.setImageResource(R.drawable.ic_bluetooth_audio_white_24dp);
        } else {
            mBluetoothImgBtn.setImageResource(R.drawable.ic_bluetooth_connect_white_24dp);
        }
    }

    /**
     * ************************************************************
     * Buttons onClickListeners
     * *******************************************************
     */
    private View.OnClickListener setupSpeakerOnClicklistener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only when a call is known. The service flips the state, and the image
                // changes when UPDATE_ONGOING_CALL comes back.
                if(mOnGoingCall != null) {
                    // Switching the speaker on releases the proximity lock, so the screen stays
                    // usable while the phone is held away from the ear.
                    if(!mOnGoingCall.isSpeakerOn()) {
                        wakeLockOff();
                    }
                    Intent toggleSpeaker = new Intent(DialerActivity.this, SinchService.class);
                    toggleSpeaker.setAction("com.torvidor.freecaller.application.SPEAKER");
                    startService(toggleSpeaker);
                }
            }
        };
    }

    private View.OnClickListener setupBlueToothOnClicklistener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnGoingCall != null) {
                    // Switching audio to bluetooth releases the proximity lock for the same reason
                    // as the speaker.
                    if(!mOnGoingCall.isBluetoothOn()) {
                        wakeLockOff();
                    }
                    Intent toggleBluetooth = new Intent(DialerActivity.this, SinchService.class);
                    toggleBluetooth.setAction("com.torvidor.freecaller.application.BLUETOOTH");
                    startService(toggleBluetooth);
                }
            }
        };
    }

    private View.OnClickListener setupMuteOnClicklistener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs no wake lock change, since muting does not change where the phone is held.
                if(mOnGoingCall != null) {
                    Intent toggleMute = new Intent(DialerActivity.this, SinchService.class);
                    toggleMute.setAction("com.torvidor.freecaller.application.MUTE");
                    startService(toggleMute);
                }
            }
        };
    }

    private View.OnClickListener setupHangupOnClicklistener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the service by broadcast to end the call, then closes at once without
                // waiting for STOP_CALL. The disabled tint shows only until the activity closes.
                Intent intent = new Intent(SinchService.STOP_SINCH_CALL);
                sendBroadcast(intent);
                mHangUpImgBtn.setColorFilter(ContextCompat.getColor(DialerActivity.this, R.color.disable_hangup_btn));
                mDialerChrono.stop();
                finish();
            }
        };
    }


    SensorEventListener mLightSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // For a light sensor, values[0] is the ambient light level in lux.
                float currentReading = event.values[0];
                if (mOnGoingCall != null && !mOnGoingCall.isSpeakerOn()) {
                    // During an earpiece call (speaker off), a reading of 2.0 lux or more acquires
                    // the proximity lock; darker readings leave the lock as it is.
                    if (currentReading < 2.0f) {
                        if (!mOnGoingCall.isSpeakerOn()) {

                        }
                    } else {
                        brightenScreen();
                    }
                }
            }
        }
    };



    private BroadcastReceiver mSinchCallUpdsteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callStatus = intent.getStringExtra(SINCH_CALL_UPDATE_STATUS);
            if (mDialerChrono != null) {
                // START_CALL carries the base time and the recipient as the service sees them,
                // which may replace the recipient resolved locally.
                if (callStatus.equalsIgnoreCase(CallStatus.START_CALL.name())) {
                    Contact recipientContact = intent.getParcelableExtra(EXTRA_CONTACT);
                    mBaseTime = intent.getLongExtra(EXTRA_CHRONO_BASE_TIME, -1);
                    startChronoMeter();
                    customizeRecipientInfos(recipientContact);
                } else if (callStatus.equalsIgnoreCase(CallStatus.STOP_CALL.name())) {
                    mDialerChrono.stop();
                    // Asks for a fresh user status before the screen closes.
                    mService.getUserStatus();
                    finish();
                } else if(callStatus.equalsIgnoreCase(CallStatus.UPDATE_TIMER.name())){
                    String timeString = intent.getStringExtra(EXTRA_TIME_STRING);
                    boolean isEnding = intent.getBooleanExtra(EXTRA_TIME_ENDING, false);
                    mRemainingTime.setText(String.format(getResources().getString(R.string.remaining_time),timeString));
                    if(isEnding) {
                        mRemainingTime.setTextColor(ContextCompat.getColor(DialerActivity.this, R.color.yellow_starred_color));
                    }
                    // start the chronometer if it is not shown yet and a base time was sent
                    if(mDialerChrono.getVisibility() == View.INVISIBLE) {
                        // Covers a screen that opened after START_CALL was sent: the first timer
                        // broadcast that carries a base time starts the chronometer.
                        mBaseTime = intent.getLongExtra(EXTRA_CHRONO_BASE_TIME, -1);
                        if(mBaseTime != -1) {
                            startChronoMeter();
                        }
                    }
                }
            }

            // Kept outside the chronometer check, so the ongoing call state and the button images
            // update even before mDialerChrono exists.
            if(callStatus.equalsIgnoreCase(CallStatus.UPDATE_ONGOING_CALL.name())) {
                mOnGoingCall = intent.getParcelableExtra(SINCH_ONGOING_CALL_EXTRA);
                refreshBluetoothBtn(mOnGoingCall.isBluetoothOn());
                refreshSpeakerBtn(mOnGoingCall.isSpeakerOn());
                refreshMuteBtn(mOnGoingCall.isMuteOn());
            }
        }
    };


    public void checkBluetoothAvailability() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Hidden by default. The button is shown only when an adapter exists, bluetooth SCO audio
        // is available off call, and at least one bonded device is present.
        mBluetoothImgBtn.setVisibility(View.GONE);
        if(mBluetoothAdapter != null) {
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            if(audioManager.isBluetoothScoAvailableOffCall()) {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                if (devices.size() > 0) {
                    mBluetoothImgBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
