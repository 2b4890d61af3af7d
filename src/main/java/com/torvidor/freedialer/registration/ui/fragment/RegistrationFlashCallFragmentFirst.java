/*
 * Collects the country and phone number for the first flash-call registration step and asks the
 * user to confirm them in a dialog. Country and calling code are detected from network info in
 * onActivityCreated, and picking from the country list updates them. The register button and the
 * keyboard's Next or Done action both call handleNextAction, which formats the number and opens
 * PhoneConfirmationDialogFragment. On the positive answer, the calling code, country code and
 * number are saved to preferences before the activity is told the credentials were entered. Events
 * on the default EventBus forward registration-start and already-registered results to the
 * activity's RequestsProgressListener.
 */
package com.torvidor.freedialer.registration.ui.fragment;

import raltetia.minimob.com.listener.OnDialogDismissListener;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sinch.verification.PhoneNumberUtils;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.registration.dialog.PhoneConfirmationDialogFragment;
import com.torvidor.freedialer.registration.event.UserVerificationEvent;
import com.torvidor.freedialer.registration.listener.RegistrationProgressListener;
import com.torvidor.freedialer.registration.listener.RequestsProgressListener;
import com.torvidor.freedialer.registration.util.RegistrationUtils;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.mixpanel.FreeDialerMixPanelUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationFlashCallFragmentFirst extends Fragment implements OnDialogDismissListener {

    public static final String FRAGMENT_TAG = "RegistrationFlashCallFragmentFirst";

    /**
     * Request code passed with setTargetFragment, so the confirmation dialog can tell which
     * fragment launched it.
     */
    private static final int DIALOG_FRAGMENT = 1;

    private RegistrationProgressListener mRegistrationFirstStepCompleteListener;

    private Button mRegisterButton;

    private AutoCompleteTextView mCountriesAutoCompleteTextView;

    private EditText mPhoneNumberEditText;

    private TextView mCountryCodeText;

    private TextView mFlashCallTitle;

    private Context mContext;

    /**
     * Both codes start empty and stay empty when no network info is available; handleNextAction
     * then falls back to the device default country.
     */
    private String mUserSelectedCountryCode = "";

    private String mUserCountryCallingCode = "";

    /**
     * Stays null until the user picks an entry from the dropdown, and the focus and keyboard
     * handlers branch on that.
     */
    private String mCurrentlySelectedCountry;

    private String mUserPhoneNumber;

    /**
     * Replaced in onActivityCreated; setUserCountrySelected indexes it in the same order as
     * Locale.getISOCountries.
     */
    private ArrayList<String> mCountries = new ArrayList<String>();

    /**
     * Flips on every click of the country field, so the dropdown is forced open only on every
     * other click.
     */
    private boolean mShowDropdown = false;

    private RequestsProgressListener mRequestsProgressListener;

    private EventBus mEventBus = EventBus.getDefault();

    private String mUserMSISDN;

    /**
     * Kept so a second tap while the dialog is showing does not stack another one.
     */
    private PhoneConfirmationDialogFragment mPhoneConfirmationDialogFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flashcall_step1, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mFlashCallTitle = (TextView) view.findViewById(R.id.fragment_flasscall1_title);

        String appName = getResources().getString(R.string.app_name);
        // The step message is a format template, and the app name is substituted into its
        // placeholder.
        mFlashCallTitle.setText(String.format(getResources().getString(R.string.registration_step1_message), appName));


        mCountryCodeText = (TextView) view.findViewById(R.id.country_code_text);
        mPhoneNumberEditText = (EditText) view.findViewById(R.id.registration_new_code_editText);


        mPhoneNumberEditText.setOnEditorActionListener(setupOnEditorActionListener());
        mCountryCodeText = (TextView) view.findViewById(R.id.country_code_text);
        mCountriesAutoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.country_spinner);

        mRegisterButton = (Button) view.findViewById(R.id.registration_new_proceed_btn);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextAction();
            }
        });

    }

    /**
     * Delivered while registered on the bus, from onResume until onDetach, so events can also
     * arrive while the fragment is paused; statuses other than the two listed are ignored.
     */
    @Subscribe
    public void onEvent(final UserVerificationEvent e) {

        String eventResult = e.getStatus();
        switch (eventResult) {
            case "StartUserRegistration":
                mRequestsProgressListener.onRegistrationFlowStartRequest();
                break;
            case "UserAlreadyRegistered":
                mRequestsProgressListener.onUserAlreadyRegistered();
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The activity must implement both RegistrationProgressListener and
        // RequestsProgressListener, or these casts throw ClassCastException.
        mRegistrationFirstStepCompleteListener = (RegistrationProgressListener) getActivity();
        mRequestsProgressListener = (RequestsProgressListener) getActivity();
        // The country list must be loaded and the detected country read before
        // setUserCountrySelected, which uses both.
        mCountries = RegistrationUtils.getCountryNames();
        initUserInfo();
        setUserCountrySelected();
        mPhoneNumberEditText.setText("");
        // The label becomes "+" followed by the calling code, for example "+44" for "44", or just
        // "+" when no code was detected.
        mCountryCodeText.setText("+" + mUserCountryCallingCode);
        mCountriesAutoCompleteTextView.setAdapter(setupSpinnerCountryAdapter());
        mCountriesAutoCompleteTextView.setOnItemClickListener(setupCountrySelectedListener());
        mCountriesAutoCompleteTextView.setOnFocusChangeListener(setupSpinnerCountryFocusChangeListener());
        mCountriesAutoCompleteTextView.setOnClickListener(setupSpinnerCountryOnClickListener());
        // Focus goes to the number field so typing can start at once after the country is
        // prefilled.
        mPhoneNumberEditText.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run many times, but unregistering happens only in onDetach, so this guard
        // stops a second registration.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mEventBus.unregister(this);
    }

    private void initUserInfo() {
        // A null map leaves the empty defaults in place rather than storing a null code.
        Map<String, String> userNetworkInfo = RegistrationUtils.getUserNetworkInfo(mContext);
        if (userNetworkInfo != null) {
            mUserSelectedCountryCode = userNetworkInfo.get("countryCode");
            mUserCountryCallingCode = RegistrationUtils.getCountryCallingCode(mContext, mUserSelectedCountryCode);
        }
    }

    private void setUserCountrySelected() {

        // This changes the default locale for the whole process, not just for this screen.
        Locale.setDefault(Locale.ENGLISH);
        String[] countryCodes = Locale.getISOCountries();

        if (mUserSelectedCountryCode != null && !mUserSelectedCountryCode.isEmpty()) {
            // A match at index i selects mCountries.get(i), so a detected "gb" fills in the name
            // at that same position. The comparison ignores case, and there is no break, so the
            // loop scans the whole list.
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equalsIgnoreCase(mUserSelectedCountryCode)) {
                    mCountriesAutoCompleteTextView.setText(mCountries.get(i));
                }
            }
        }
    }

    private void handleNextAction() {
        // The fragment may already be detached when the button or the keyboard action fires, and
        // the toast and dialog need an activity.
        if (getActivity() != null) {
            if (!RegistrationUtils.hasInternetConnection(getActivity())) {
                Toast.makeText(
                        getActivity(),
                        getResources().getString(R.string.no_internet_connection_warning),
                        Toast.LENGTH_LONG).show();
            } else {
                // If no country has been picked or detected, the device's default country ISO is
                // used, with its calling code.
                if (mUserSelectedCountryCode == null || mUserSelectedCountryCode.isEmpty()) {
                    mUserSelectedCountryCode = PhoneNumberUtils.getDefaultCountryIso(mContext);
                    mUserCountryCallingCode = RegistrationUtils.getCountryCallingCode(mContext, mUserSelectedCountryCode);
                }
                String countryCode = mUserSelectedCountryCode;
                String number = mPhoneNumberEditText.getText().toString();
                try {
                    // Any exception from the formatter counts as an invalid number: the user sees
                    // a short toast and no dialog opens.
                    mUserPhoneNumber = RegistrationUtils.getFormattedMsisdnZeros(countryCode, number);
                    showPhoneConfirmationDialog();
                } catch (Exception ex) {
                    Toast.makeText(
                            mContext,
                            getResources().getString(R.string.dialog_invalid_phone_number_entered_alert),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showPhoneConfirmationDialog() {
        // A dialog is built only if none is held or the held one has been removed, which blocks
        // duplicates from quick repeated taps.
        if (mPhoneConfirmationDialogFragment == null || !mPhoneConfirmationDialogFragment.isAdded()) {
            Log.d("RegistrationFlashFirst", "!isAdded");
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // A stale dialog with the same tag is removed in the same transaction that adds the
            // new one.
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PhoneConfirmationDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the transaction on the back stack lets Back dismiss the dialog and undo the
            // transaction.
            ft.addToBackStack(null);
            mPhoneConfirmationDialogFragment = new PhoneConfirmationDialogFragment();
            Bundle b = new Bundle();
            // The first "00" becomes "+", so 004412345 is shown as +412345 with the leading zeros
            // swapped, meaning +4412345 for the input 004412345.
            String formattedNumber = mUserPhoneNumber.replaceFirst("00", "+");
            b.putString("phone", formattedNumber);
            mPhoneConfirmationDialogFragment.setArguments(b);
            // This fragment becomes the dialog's target, and it implements OnDialogDismissListener
            // to receive the dialog's answers.
            mPhoneConfirmationDialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
            mPhoneConfirmationDialogFragment.show(ft, "PhoneConfirmationDialogFragment");
            FreeDialerMixPanelUtil.TrackDataPoint(getActivity(), FreeDialerMixPanelUtil.TrackTypes.TrackFunnel, "Show Phone Confirmation", PreferencesManager.getInstance(getActivity()).getUserDeviceId());

        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mCountriesAutoCompleteTextView.getWindowToken(), 0);
    }

    /**
     * The number field is cleared because digits typed for the previous country would no longer
     * fit the new calling code.
     */
    private void refreshCallingCodeText(String country) {
        mUserSelectedCountryCode = RegistrationUtils.getCountryCodeFromDisplayName(country);
        mUserCountryCallingCode = RegistrationUtils.getCountryCallingCodeFromDisplayName(mContext, country);
        mPhoneNumberEditText.setText("");
        mCountryCodeText.setText("+" + mUserCountryCallingCode);
    }

    private void toggleCountriesDropdown() {
        if (!mShowDropdown) {
            // The keyboard is hidden only after a country has been picked once; before that it
            // stays up so the user can type to filter.
            if (mCurrentlySelectedCountry != null) {
                hideSoftKeyboard();
            }
            mCountriesAutoCompleteTextView.showDropDown();
        }
        mShowDropdown = !mShowDropdown;
    }

    private void saveUserMsisdn(String userMSISDN) {
        PreferencesManager.getInstance(mContext).setUserMsisdn(userMSISDN);
    }

    private void saveUserInternationalCallingCode(String callingCode) {
        PreferencesManager.getInstance(mContext).setUserInternationalCallingCode(callingCode);
    }

    private void saveUserCountryCode(String countryCode) {
        PreferencesManager.getInstance(mContext).setUserCoutryCode(countryCode);
    }

    private TextView.OnEditorActionListener setupOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Masking removes flag bits from actionId, leaving only the action. Both Next and
                // Done submit, and returning true stops the default focus move.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        handled = true;
                        handleNextAction();
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        handled = true;
                        handleNextAction();
                        break;
                    default:
                        break;
                }
                return handled;
            }
        };
    }


    private ArrayAdapter<String> setupSpinnerCountryAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_usertype_item, mCountries);
        // Sorting ignores case, so "albania" and "Algeria" are ordered by letter and not by
        // upper-case-first code order.
        adapter.sort(mStringComparator);
        return adapter;
    }

    private Comparator mStringComparator = new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    };

    private AdapterView.OnItemClickListener setupCountrySelectedListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter because position indexes the list currently
                // shown, which typed text may have filtered.
                mCurrentlySelectedCountry = (String) mCountriesAutoCompleteTextView.getAdapter().getItem(position);
                refreshCallingCodeText(mCurrentlySelectedCountry);
                hideSoftKeyboard();
            }
        };
    }

    private View.OnFocusChangeListener setupSpinnerCountryFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // When the field loses focus after a pick, the chosen name is restored over any
                // partial text and the dropdown is closed.
                if (!hasFocus && mCurrentlySelectedCountry != null) {
                    mCountriesAutoCompleteTextView.setText(mCurrentlySelectedCountry);
                    mCountriesAutoCompleteTextView.dismissDropDown();

                } else if (mCurrentlySelectedCountry == null) {
                    if (hasFocus) {
                        mCountriesAutoCompleteTextView.setHint(R.string.registration_fragment_tap_or_type);
                    } else {
                        mCountriesAutoCompleteTextView.setHint(R.string.registration_fragment_select);
                    }
                }
            }
        };
    }

    private View.OnClickListener setupSpinnerCountryOnClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCountriesDropdown();

            }
        };
    }


    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        // Everything is saved before the activity is notified, so the next step can read the
        // number through getUserMsisdn. The number is stored in its "00" form, while the calling
        // code is stored with a "+".
        saveUserInternationalCallingCode("+" + mUserCountryCallingCode);
        saveUserCountryCode(mUserSelectedCountryCode);
        mUserMSISDN = mUserPhoneNumber;
        saveUserMsisdn(mUserMSISDN);
        mRegistrationFirstStepCompleteListener.onRegistrationCredentialsEntered();
        // Tracking runs only while the fragment still has a context.
        if (mContext != null) {
            FreeDialerMixPanelUtil.TrackDataPoint(getActivity(), FreeDialerMixPanelUtil.TrackTypes.TrackFunnel, "Positive Phone Confirmation", PreferencesManager.getInstance(getActivity()).getUserDeviceId());

        }
    }

    /**
     * A negative answer needs no action here; the user stays on this screen to correct the number.
     */
    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {

    }
}
