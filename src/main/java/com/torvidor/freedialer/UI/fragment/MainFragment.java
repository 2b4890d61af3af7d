/*
 * Runs the dialer's main screen: a tabbed ViewPager plus a dialpad that is shown in place of a
 * floating button and hidden again. Each dialpad press starts a DTMF tone and feeds a key event
 * into the digits field, and each release stops the tone through a shared press counter; the tone
 * generator is created on resume and released on destroy under one lock. Every change to the
 * digits updates the clear and add-contact buttons, and from eight characters on it restarts a
 * phone lookup loader whose result fills the recipient name or decides whether adding a contact is
 * offered. The call button builds or reuses a Contact, asks the server for the call rate, and then
 * opens the call activity or the not-enough-credits dialog.
 */
package com.torvidor.freedialer.UI.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.UI.dialog.NotEnoughCreditsDialogFragment;
import com.torvidor.freedialer.adapter.PagerViewAdapter;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.event.ContactsSearchEvent;
import com.torvidor.freedialer.query.util.QueryUtils;
import com.torvidor.freedialer.server.RequestManager;
import com.torvidor.freedialer.utils.FreeDialerUtils;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;
import com.torvidor.freedialer.view.DialPadImageButton;
import com.torvidor.freedialer.view.SlidingTabLayout;
import com.torvidor.freedialer.view.SlidingTabStrip;
import com.torvidor.freedialer.view.UnicodeDialerKeyListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnKeyListener,
        DialPadImageButton.OnPressedListener, View.OnLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Volume passed to ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 60;
    public static final String FRAGMENT_TAG = "MainFragment";
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;
    private static final int TONE_LENGTH_MS = 150;
    /**
     * A duration of -1 makes ToneGenerator play until stopTone() is called; keyPressed() uses it
     * so a tone lasts as long as the key is held.
     */
    private static final int TONE_LENGTH_INFINITE = -1;
    /**
     * Id of the single loader used for the phone number lookup; the text watcher destroys and
     * re-creates it under this id.
     */
    private static final int URL_LOADER = 0;

    private ImageButton mAddContactImgBtn;
    private ImageButton mClearDigitsImgBtn;
    private ImageButton mCallImgBtn;
    private ImageButton mCloseDialpadImgBtn;
    private TextView mRecipientsNameTextView;
    private EditText mDigitsEditText;
    private ViewPager mViewPager;
    private PagerViewAdapter mPagerAdapter;
    private SlidingTabStrip mPagerStrip;
    private RelativeLayout mPagerRelative;
    private SlidingTabLayout mTabLayout;
    private LinearLayout mDialpadContainer;
    private FrameLayout mMainContainer;
    private AudioManager audioManager;
    private ToneGenerator mToneGenerator;
    /**
     * Guards every read, creation and release of mToneGenerator, so the tone calls and onDestroy()
     * never act on a generator that is being swapped out.
     */
    private final Object mToneGeneratorLock = new Object();
    private PreferencesManager mPreferencesManager;
    private RequestManager mRequestManager;
    /**
     * Filled by onLoadFinished() when the lookup finds a contact, or built from the raw digits by
     * the call button when no recipient name is shown; the rate callback and the dialog both read
     * it.
     */
    private Contact mSelectedContact;

    /**
     * Set to true when the dialer tone should be played if the dialpad is opened
     */
    private boolean mDTMFToneEnabled;
    /**
     * Hidden whenever the dialpad is visible and shown again when it is hidden, so only one of the
     * two is on screen.
     */
    private FloatingActionButton floatingDialBtn; //Opens the dialpad
    /**
     * Holds the typed text while it has at least eight characters and is reset to empty below
     * that; read when the dial button is long-pressed with no digits.
     */
    private String mLastNumberDialed = "";
    private Context mContext;

    private EventBus mEventBus;
    /**
     * Last tab whose label was made fully opaque; -1 means no tab has been styled yet, which makes
     * customizeTabs() dim both outer tabs.
     */
    private int mPreviousTabPosition = -1;

    /**
     * Number the lookup loader searches for; it must be set before the loader is created, because
     * onCreateLoader() reads it.
     */
    private String mSelectedMsisdn = "";
    /**
     * Copy of the typed text that onLoadFinished() reformats with the user's country code when no
     * contact matches.
     */
    private String mPhoneNumberPressed = "";
    /**
     * Number of dialpad keys currently held down; the tone is stopped only when it drops back to
     * zero.
     */
    private int mDialpadPressCount;
    /**
     * Set on the first scroll state change and never cleared; until then onPageSelected() leaves
     * the tab styling alone.
     */
    private boolean mScrollStateHasChanged = false;

    public MainFragment() {
        // The default EventBus instance carries contact search events to the page that listens for
        // them.
        mEventBus = EventBus.getDefault();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mContext is already set here.
        // A missing setting defaults to 1, so tones are on unless the system setting turns them
        // off.
        mDTMFToneEnabled = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is looked up once here and kept in a field; listeners are attached later in
        // onActivityCreated(), once the activity exists.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        mMainContainer = (FrameLayout) v.findViewById(R.id.fragment_main_container_framelayout);
        floatingDialBtn = (FloatingActionButton) v.findViewById(R.id.fragment_main_floating_dialpad);
        mPagerRelative = (RelativeLayout) v.findViewById(R.id.fragment_main_view_pager_container);
        mDialpadContainer = (LinearLayout) v.findViewById(R.id.fragment_main_dialpad_container);
        mViewPager = (ViewPager) v.findViewById(R.id.fragment_main_viewpager);
        mTabLayout = (SlidingTabLayout) v.findViewById(R.id.fragment_main_tabs);
        mDigitsEditText = (EditText) v.findViewById(R.id.fragment_main_number_edit_text);
        mRecipientsNameTextView = (TextView) v.findViewById(R.id.fragment_main_number_recipient_name);
        mAddContactImgBtn = (ImageButton) v.findViewById(R.id.fragment_main_add_contact_btn);
        mClearDigitsImgBtn = (ImageButton) v.findViewById(R.id.fragment_main_clear_btn);
        mCallImgBtn = (ImageButton) v.findViewById(R.id.fragment_main_dial_btn);
        mCloseDialpadImgBtn = (ImageButton) v.findViewById(R.id.fragment_main_close_btn);
        // Only the twelve key buttons are wired here, because they are found inside this freshly
        // inflated view.
        setUpKeyPad(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the pager first so that the tab strip exists before any listener can fire.
        initPagerView();

        floatingDialBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext,
                R.color.dialpad_blue)));

        floatingDialBtn.setOnClickListener(setupOnFloatingBtnClickListener());
        mAddContactImgBtn.setOnClickListener(setupOnAddContactClickListener());
        mClearDigitsImgBtn.setOnClickListener(setupOnClearDigitsClickListener());
        // A long press on the clear button wipes all digits, while a short click deletes one.
        mClearDigitsImgBtn.setOnLongClickListener(this);
        mCallImgBtn.setOnClickListener(setupOnCallClickListener());
        mCloseDialpadImgBtn.setOnClickListener(setupOnCloseDialpadBtnClickListener());

        TextWatcher textWatcher = setupTextWatcher();

        mDigitsEditText.setOnKeyListener(this);
        // The key listener returns false, so it observes key events without blocking them; the
        // text watcher drives the button visibility and the contact lookup.
        mDigitsEditText.addTextChangedListener(textWatcher);

        //Allow typing unicode numbers
        mDigitsEditText.setKeyListener(UnicodeDialerKeyListener.INSTANCE);
        // Setting a click listener makes the container clickable, so taps on its empty areas are
        // taken by the dialpad and do not reach views beneath it.
        mDialpadContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("DIALPAD", "");
            }
        });

        // Both managers are fetched last; only the click and loader callbacks read them, and those
        // cannot run before this method returns.
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRequestManager = RequestManager.getInstance(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialpad always starts hidden when the screen comes back, and the tone generator is
        // re-created if onDestroy() or a failed construction left it null.
        hideDialpad();
        initToneGenerator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing under the lock and setting the field to null makes any later playTone() or
        // stopTone() log a warning and return instead of using a released generator.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because onCreate() and the helpers need a context before getActivity() is
        // guaranteed to be usable.
        mContext = context;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes that arrive before any scroll state change skip restyling; initPagerView()
        // styles the first page itself.
        if (mScrollStateHasChanged) {
            customizeTabs(mPreviousTabPosition, position);
        }
        // Switching to any page closes the dialpad.
        hideDialpad();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only marks that the user or the pager has scrolled at least once; the state value itself
        // is ignored.
        mScrollStateHasChanged = true;
    }

    private void initPagerView() {
        // Child fragment manager is used because the pages are fragments nested in this fragment.
        mPagerAdapter = new PagerViewAdapter(mContext, getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // If you are making a custom layout and you need it to interact with the ViewPager's text labels,
        // you can specify the IDs of our text views. Make sure that the same exist in your custom layout
        mTabLayout.setCustomTabView(R.layout.custom_tabstrip_tab, R.id.tab_label_text, R.id.tab_results_text);

        mTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(mContext, R.color.free_dialer_white));

        mTabLayout.setDistributeEvenly(true);

        // This sets up the connection between the ViewPager and TabLayout.
        mTabLayout.setViewPager(mViewPager);

        // The listener is registered on the tab layout rather than on the pager, because the tab
        // layout takes over the pager's page change callbacks and forwards them.
        mTabLayout.setOnPageChangeListener(this);

        // A limit of 2 keeps up to two pages on each side of the current one alive, so pages 0 to
        // 2 all stay loaded while tab 1 is current.
        mViewPager.setOffscreenPageLimit(2);

        // Opens on the middle page; the styling call below marks tab 1 active and dims tabs 0 and
        // 2 because mPreviousTabPosition is still -1.
        mViewPager.setCurrentItem(1, true);

        customizeTabs(mPreviousTabPosition, 1);
    }

    /**
     * Makes the current tab's label fully opaque and dims the previous one to half opacity.
     * Example: customizeTabs(-1, 1) brightens tab 1 and dims tabs 0 and 2; a later move to page 2
     * calls customizeTabs(1, 2), which brightens tab 2 and dims tab 1.
     */
    private void customizeTabs(int previousPos, int currentPos) {
        // The tab views are the children of the tab strip, which is the layout's first child, so
        // tab index and child index match.
        SlidingTabStrip tabStrip = (SlidingTabStrip) mTabLayout.getChildAt(0);
        RelativeLayout tabView = (RelativeLayout) tabStrip.getChildAt(currentPos);
        TextView txt = (TextView) tabView.findViewById(R.id.tab_label_text);
        txt.setAlpha(1.0f);

        // With no previous tab, the loop visits i = 0 and i = 2 and dims both of them after the
        // current tab was brightened, so this case works as intended only when the current tab is
        // 1.
        if (previousPos == -1) {
            // Dim the outer tabs (0 and 2)
            for (int i = 0; i < 3; i += 2) {
                RelativeLayout tv = (RelativeLayout) tabStrip.getChildAt(i);
                TextView txt1 = (TextView) tv.findViewById(R.id.tab_label_text);
                txt1.setAlpha(0.5f);
            }
        } else {
            RelativeLayout tv = (RelativeLayout) tabStrip.getChildAt(previousPos);
            TextView txt1 = (TextView) tv.findViewById(R.id.tab_label_text);
            txt1.setAlpha(0.5f);
        }
        mPreviousTabPosition = currentPos;
    }

    private int getViewPagerCurrentItem() {
        // Returns -1 before the view exists, which matches no case in
        // refreshActiveCursorAdapter().
        return mViewPager == null ? -1 : mViewPager.getCurrentItem();
    }

    /**
     * Read by the floating button so that a second tap does not schedule another show.
     */
    public boolean isDialPadVisible() {
        return mDialpadContainer.getVisibility() == View.VISIBLE;
    }

    private void showDialPad() {
        mDialpadContainer.setVisibility(View.VISIBLE);
        floatingDialBtn.setVisibility(View.GONE);

    }

    public void hideDialpad() {
        mDialpadContainer.setVisibility(View.GONE);
        floatingDialBtn.setVisibility(View.VISIBLE);
    }

    private void hideSoftKeyboard() {
        // Only the view that has focus can hide the soft keyboard; with nothing focused no
        // keyboard is shown, so nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void refreshActiveCursorAdapter(String searchTerm) {
        // Only page 2 reacts: the search term goes out as a ContactsSearchEvent, and any other
        // page, or -1 when there is no pager, ignores the call.
        switch (getViewPagerCurrentItem()) {
            case 2:
                ContactsSearchEvent searchEvent = new ContactsSearchEvent();
                searchEvent.setSearchTerm(searchTerm);
                mEventBus.post(searchEvent);
                break;
        }
    }

    private void setUpKeyPad(View container) {
        // These twelve ids match the cases in onPressed(), so each one maps to a key code there.
        int[] buttonIds = new int[]{R.id.one, R.id.two, R.id.three, R.id.four,
                R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
                R.id.zero, R.id.pound, R.id.star};

        DialPadImageButton numberButton;
        for (int viewId : buttonIds) {
            numberButton = (DialPadImageButton) container.findViewById(viewId);
            numberButton.setOnPressedListener(this);
        }

        // Only "1" and "0" get long-press handling; onLongClick() has a case for zero, which turns
        // it into "+", and none for one, so a long press on one returns false.
        container.findViewById(R.id.one).setOnLongClickListener(this);
        container.findViewById(R.id.zero).setOnLongClickListener(this);
    }

    /**
     * Starts the DTMF tone for the key (played until stopTone() is called)
     * and enters the key into the digits field.
     *
     * @param keyCode a key code from {@link KeyEvent}
     */
    private void keyPressed(int keyCode) {
        // Key codes without a case, such as KEYCODE_DEL or KEYCODE_PLUS, play no tone but are
        // still sent to the digits field below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0: {
                playTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_1: {
                playTone(ToneGenerator.TONE_DTMF_1, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_2: {
                playTone(ToneGenerator.TONE_DTMF_2, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_3: {
                playTone(ToneGenerator.TONE_DTMF_3, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_4: {
                playTone(ToneGenerator.TONE_DTMF_4, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_5: {
                playTone(ToneGenerator.TONE_DTMF_5, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_6: {
                playTone(ToneGenerator.TONE_DTMF_6, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_7: {
                playTone(ToneGenerator.TONE_DTMF_7, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_8: {
                playTone(ToneGenerator.TONE_DTMF_8, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_9: {
                playTone(ToneGenerator.TONE_DTMF_9, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_POUND: {
                playTone(ToneGenerator.TONE_DTMF_P, TONE_LENGTH_INFINITE);
                break;
            }
            case KeyEvent.KEYCODE_STAR: {
                playTone(ToneGenerator.TONE_DTMF_S, TONE_LENGTH_INFINITE);
                break;
            }
            default: {
                break;
            }
        }
        //Insert
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The synthetic ACTION_DOWN goes through the field's key listener, so it inserts a digit,
        // "+", "*" or "#" at the cursor, or for DEL removes the character before it.
        mDigitsEditText.onKeyDown(keyCode, event);
    }

    private void initToneGenerator() {
        // Re-read on every resume; playTone() needs it to check the ringer mode.
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                // The ToneGenerator constructor throws a RuntimeException when the audio system
                // cannot give it a tone stream; the field then stays null and every tone request
                // only logs a warning.
                try {
                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    mToneGenerator = null;
                }
            }
        }
    }

    /**
     * Stop the tone if it is played.
     */
    private void stopTone() {
        // if local tone playback is enabled, stop it.
        if (mDTMFToneEnabled) {
            // Skipped when tones are off, because playTone() never starts one in that case.
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    Log.w(FRAGMENT_TAG, "stopTone: mToneGenerator == null");
                } else {
                    mToneGenerator.stopTone();
                }
            }
        }
    }

    /**
     * Play the specified tone for the specified milliseconds
     * The tone is played locally, using the audio stream for phone calls.
     * Tones are played only if the "Audible touch tones" user preference
     * is checked, and are NOT played if the device is in silent mode.
     * <p/>
     * The tone length can be -1, meaning "keep playing the tone." If the caller does so,
     * it should call stopTone() afterward.
     *
     * @param tone       a tone code from {@link ToneGenerator}
     * @param durationMs tone length.
     */
    private void playTone(int tone, int durationMs) {
        // if local tone playback is enabled, start it.
        int ringerMode = audioManager.getRingerMode();
        // Silent and vibrate ringer modes mute the keypad tones just as the system setting does.
        if (!mDTMFToneEnabled || ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(FRAGMENT_TAG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }
            // Start the new tone (will stop any playing tone)
            mToneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * Short 150 ms tone that stops by itself, used for feedback sounds.
     */
    private void playTone(int tone) {
        playTone(tone, TONE_LENGTH_MS);
    }

    private boolean isDigitsEmpty() {
        // Uses the field's text length, so any character counts, not just digits.
        return mDigitsEditText.length() == 0;
    }

    /**
     * Remove the digit just before the current position. This can be used if we want to replace the previous digit or
     * cancel previously entered character.
     */
    private void removePreviousDigitIfPossible() {
        // Example: "120" with the cursor at 3 becomes "12"; with the cursor at 0 nothing is
        // deleted.
        final int currentPosition = mDigitsEditText.getSelectionStart();
        if (currentPosition > 0) {
            // Collapses any selection to its start, so only the single character before the cursor
            // is deleted.
            mDigitsEditText.setSelection(currentPosition);
            mDigitsEditText.getText().delete(currentPosition - 1, currentPosition);
        }
    }

    /**
     * With a stored number the field is refilled with it; with none, a short negative-feedback
     * tone is played instead.
     */
    private void handleDialButtonClickWithEmptyDigits() {
        if (!TextUtils.isEmpty(mLastNumberDialed)) {
            // Recall the last number dialed.
            mDigitsEditText.setText(mLastNumberDialed);

            // ...and move the cursor to the end of the digits string,
            // so you'll be able to delete digits using the Delete
            // button (just as if you had typed the number manually.)
            mDigitsEditText.setSelection(mDigitsEditText.getText().length());
        } else {
            // There's no "last number dialed", so there's
            // nothing useful for the Dial button to do.
            playTone(ToneGenerator.TONE_PROP_NACK);
        }
    }

    public void setCurrentPage(int position) {
        // Does nothing before onCreateView() has created the pager.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * When a fragment with this tag is already present it is scheduled for removal and no new
     * dialog is built; otherwise a dialog is created for the tag and shown.
     */
    private void showDialog(String tag, Contact contact) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        // The back stack entry lets the back button undo the removal.
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            DialogFragment dialogFragment = null;
            Bundle b = new Bundle();
            // Only the not-enough-credits tag is known; any other tag leaves dialogFragment null,
            // so nothing is shown.
            switch (tag) {
                case "NotEnoughCreditsDialogFragment":
                    b.putParcelable(NotEnoughCreditsDialogFragment.CONTACT_EXTRA, contact);
                    dialogFragment = new NotEnoughCreditsDialogFragment();
                    dialogFragment.setArguments(b);
                    break;
            }
            if (dialogFragment != null) {
                // DialogFragment.show() adds the dialog to the given transaction and commits it.
                dialogFragment.show(ft, tag);
            }
        }
    }

    //region OnClickListeners
    private View.OnClickListener setupOnFloatingBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while the dialpad is open are ignored.
                if (!isDialPadVisible()) {
                    hideSoftKeyboard();

                    final Handler handler = new Handler();
                    // The dialpad is shown one second after the keyboard is hidden; repeated taps
                    // in that second post more runnables, but showing an open dialpad again
                    // changes nothing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDialPad();
                        }
                    }, 1000);
                }
            }
        };
    }

    private View.OnClickListener setupOnAddContactClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDigitsEditText != null) {
                    String number = mDigitsEditText.getText().toString();
                    // An empty field opens nothing; otherwise the contacts app is asked to insert
                    // or edit a contact with the typed number prefilled.
                    if (!number.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mDigitsEditText.getText().toString());

                        getActivity().startActivity(intent);
                    }
                }
            }
        };
    }

    private View.OnClickListener setupOnClearDigitsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends DEL through keyPressed(), which plays no tone for it, so one character
                // before the cursor is deleted.
                keyPressed(KeyEvent.KEYCODE_DEL);
            }
        };
    }

    private View.OnClickListener setupOnCallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String recipientName = mRecipientsNameTextView.getText().toString();
                // An empty name means the lookup matched no contact, so a Contact is built from
                // the digits: the raw text as original number, the country-code-prefixed text as
                // formatted number, and that formatted number as the display name.
                if (recipientName.isEmpty()) {
                    mSelectedContact = new Contact();
                    PhoneNumber phoneNumber = new PhoneNumber();
                    phoneNumber.setOriginalNumber(mDigitsEditText.getText().toString());
                    String number = FreeDialerUtils.insertCountryCodeToPhoneNumber(mContext, mDigitsEditText.getText().toString());
                    phoneNumber.setFormattedNumber(number);
                    phoneNumber = FreeDialerUtils.getCountryCodeAndTypeFromPhoneNumber(getContext(), phoneNumber);
                    mSelectedContact.setPhoneNumberInfo(phoneNumber);
                    mSelectedContact.setDisplayName(phoneNumber.getFormattedNumber());
                }

                // When a name is shown, mSelectedContact is the one onLoadFinished() loaded for
                // the typed number.
                PhoneNumber number = mSelectedContact.getSelectedPhoneNumberInfo();
                String phoneNumber = number.getFormattedNumber();

                // The rate request is keyed by the formatted number; only a successful response
                // acts, while failures do nothing.
                mRequestManager.createGetRateRequest(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // A missing or non-integer "rate" field raises a JSONException, caught
                            // by the outer handler, so no call and no dialog follow.
                            int rate = jsonObject.getInt("rate");
                            try {
                                // The quotient drops below 1 when the credits are fewer than one
                                // rate unit; for example, 50 credits at rate 60 leads to the
                                // dialog, while 120 credits at rate 60 gives 2 and the call
                                // starts.
                                if((mPreferencesManager.getUserCredits() / rate) < 1) {
                                    //Not enough credits: fall through to the dialog below
                                    String exString = getActivity().getResources().getString(R.string.toast_not_enough_credits_to_make_call);
                                    throw new NotEnoughCreditsException(exString);
                                }
                                // The call screen gets the chosen contact and the rate that was
                                // just fetched.
                                Intent freeDialerCallIntent = new Intent(getActivity(), DialerActivity.class);
                                freeDialerCallIntent.putExtra(DialerActivity.EXTRA_CONTACT, mSelectedContact);
                                freeDialerCallIntent.putExtra(DialerActivity.EXTRA_CALL_RATE, rate);
                                getActivity().startActivity(freeDialerCallIntent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showDialog("NotEnoughCreditsDialogFragment", mSelectedContact);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }, phoneNumber);
            }
        };
    }

    private View.OnClickListener setupOnCloseDialpadBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialpad();
            }
        };
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the field's normal handling.
        return false;
    }
    //endregion

    //region DIALPAD
    /**
     * When a key is pressed, we start playing DTMF tone and enter the digit immediately. When a key is
     * released, we stop the tone. Note that the "key press" event will be delivered by the system with certain amount of
     * delay, it won't be synchronized with user's actual "press" operation. We just rely on this behavior.
     */
    @Override
    public void onPressed(View v, boolean pressed) {
        // A press maps the button id to a key code, plays its tone until release and inserts the
        // character, then counts the press.
        if (pressed) {
            switch (v.getId()) {
                case R.id.one: {
                    keyPressed(KeyEvent.KEYCODE_1);
                    break;
                }
                case R.id.two: {
                    keyPressed(KeyEvent.KEYCODE_2);
                    break;
                }
                case R.id.three: {
                    keyPressed(KeyEvent.KEYCODE_3);
                    break;
                }
                case R.id.four: {
                    keyPressed(KeyEvent.KEYCODE_4);
                    break;
                }
                case R.id.five: {
                    keyPressed(KeyEvent.KEYCODE_5);
                    break;
                }
                case R.id.six: {
                    keyPressed(KeyEvent.KEYCODE_6);
                    break;
                }
                case R.id.seven: {
                    keyPressed(KeyEvent.KEYCODE_7);
                    break;
                }
                case R.id.eight: {
                    keyPressed(KeyEvent.KEYCODE_8);
                    break;
                }
                case R.id.nine: {
                    keyPressed(KeyEvent.KEYCODE_9);
                    break;
                }
                case R.id.star: {
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    break;
                }
                case R.id.zero: {
                    keyPressed(KeyEvent.KEYCODE_0);
                    break;
                }
                case R.id.pound: {
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    break;
                }
                default: {
                    Log.wtf(FRAGMENT_TAG, "Unexpected onTouch(ACTION_DOWN) event from: " + v);
                    break;
                }
            }

            // Counted even for an unknown id, so the matching release still balances it.
            mDialpadPressCount++;
        } else {
            // Skips the pressed-state animation so the button looks released at once.
            v.jumpDrawablesToCurrentState();

            mDialpadPressCount--;
            // A count below zero comes from the long press on zero, which already took one off; it
            // is reset to 0 and the tone is stopped. Example: press 0 gives 1, the long press
            // gives 0, the release gives -1, which is reset to 0.
            if (mDialpadPressCount < 0) {
                stopTone();
                mDialpadPressCount = 0;
            } else if (mDialpadPressCount == 0) {
                stopTone();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The case for the clear button clears the field through this reference and again through
        // getText(); the text watcher then hides the clear and add-contact buttons.
        final Editable digits = mDigitsEditText.getText();
        final int id = v.getId();
        switch (id) {
            case R.id.zero: {
                // Remove tentative input ('0') done by onPressed().
                removePreviousDigitIfPossible();

                // Inserts "+" where the "0" was; KEYCODE_PLUS has no tone case, so only the
                // character is added.
                keyPressed(KeyEvent.KEYCODE_PLUS);

                // Stop tone immediately
                stopTone();
                // Takes one off the count for this press, because the tone is already stopped
                // here; the later release is then handled by the below-zero branch.
                if (mDialpadPressCount > 0) {
                    mDialpadPressCount--;
                }

                return true;
            }
            case R.id.fragment_main_number_edit_text: {
                mDigitsEditText.setFocusable(true);
                return true;
            }
            case R.id.fragment_main_clear_btn: {
                digits.clear();
                mDigitsEditText.getText().clear();
                // Resets the button's pressed look after its text has been cleared.
                mClearDigitsImgBtn.setPressed(false);

                return true;
            }
            case R.id.fragment_main_dial_btn: {
                // A long press with an empty field recalls the last number and consumes the event;
                // with digits present it returns false, so the click is handled normally.
                if (isDigitsEmpty()) { // No number entered.
                    handleDialButtonClickWithEmptyDigits();

                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Updates the button visibility and, once enough digits are entered, restarts the contact lookup.
     */
    private TextWatcher setupTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field directly instead of s, so the checks use the full current text.
                CharSequence tempNumber = mDigitsEditText.getText();

                if (tempNumber.length() != 0) {
                    mClearDigitsImgBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearDigitsImgBtn.setVisibility(View.INVISIBLE);
                    // The add-contact button is hidden only when the field is empty; otherwise
                    // onLoadFinished() sets its visibility.
                    mAddContactImgBtn.setVisibility(View.INVISIBLE);
                }

                // Eight characters start a lookup. The loader is destroyed first because
                // initLoader() would otherwise reuse the existing loader and its old number;
                // re-creating it makes onCreateLoader() read the new mSelectedMsisdn.
                if (tempNumber.length() >= 8) {
                    mSelectedMsisdn = tempNumber.toString();
                    MainFragment.this.getLoaderManager().destroyLoader(URL_LOADER);
                    mLastNumberDialed = tempNumber.toString();
                    getLoaderManager().initLoader(URL_LOADER, null, MainFragment.this);
                    mPhoneNumberPressed = tempNumber.toString();
                } else {
                    // Below eight characters there is no lookup: the stored number and the shown
                    // recipient name are cleared.
                    mLastNumberDialed = "";
                    mRecipientsNameTextView.setText("");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }//endregion

    //region LOADERS
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mUri;
        // Uri.encode escapes characters such as "+" so the number survives as a single path
        // segment of the PhoneLookup filter URI.
        mUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(mSelectedMsisdn));

        // Only the display name column is requested; PhoneLookup matches on the number in the URI,
        // so no selection is needed.
        return new CursorLoader(
                mContext,   // Parent activity context
                mUri,        // Table to query
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                null             // Default sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int dataCounter = data.getCount();

        // A match shows the first row's name and loads the full Contact for the typed digits,
        // which the call button then uses.
        if (dataCounter > 0) {
            if (data.moveToFirst()) {
                String displayName = data.getString(data.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                mRecipientsNameTextView.setText(displayName);
                mSelectedContact = QueryUtils.getContactByPhoneNumber(mContext, mDigitsEditText.getText().toString());

            }
        } else {
            mRecipientsNameTextView.setText("");
            boolean isValidPhoneNumber = false;
            try {
                // With no match, the typed number is reformatted with the user's country code;
                // success counts as a valid number and shows the add-contact button, while any
                // exception hides it.
                mPhoneNumberPressed = FreeDialerUtils.GetFormattedMsisdnZeros(mPreferencesManager.getUserCountryCode(), mPhoneNumberPressed);
                isValidPhoneNumber = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                isValidPhoneNumber = false;
            }
            if (isValidPhoneNumber) {
                mAddContactImgBtn.setVisibility(View.VISIBLE);
            } else {
                mAddContactImgBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    //endregion
}
