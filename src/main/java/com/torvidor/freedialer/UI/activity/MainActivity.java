package com.torvidor.freedialer.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.base.BaseActivity;
import com.torvidor.freedialer.UI.dialog.NotEnoughCreditsDialogFragment;
import com.torvidor.freedialer.UI.fragment.FavouriteContactsFragment;
import com.torvidor.freedialer.UI.fragment.HistoryFragment;
import com.torvidor.freedialer.UI.fragment.MainFragment;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.event.NavigationActionEvent;
import com.torvidor.freedialer.event.StatusUpdatedEvent;
import com.torvidor.freedialer.listener.FreeDialerDialogDismissListener;
import com.torvidor.freedialer.registration.event.UserVerificationEvent;
import com.torvidor.freedialer.registration.ui.activity.RegistrationActivity;
import com.torvidor.freedialer.store.ui.fragment.StoreFragment;
import com.torvidor.freedialer.utils.CallUtils;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.exception.DialerPermissionExceptionGroup;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;
import com.torvidor.freedialer.utils.permission.FreeDIalerPermissionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import raltetia.minimob.com.listener.RalteTiaAuthListener;
import raltetia.minimob.com.ui.fragment.RalteTiaContainerFragment;
import raltetia.minimob.com.util.RalteTiaConfig;

/**
 * The main screen. It sends an unregistered user to registration; otherwise it shows the tabs
 * and dialpad (MainFragment), the credits and a contacts search box in the action bar, and from
 * its menu the transaction history, the offer wall ("earn credits") and the store.
 */
public class MainActivity extends BaseActivity implements RalteTiaAuthListener,
        FavouriteContactsFragment.FavouriteContactListener, NotEnoughCreditsDialogFragment.NotEnoughCreditsInterface,
        FreeDialerDialogDismissListener, StoreFragment.StoreListener {

    public static final String TAG = "MainActivity";

    /**
     * The transaction history is asked from the start of the account.
     */
    private static final String HISTORY_SINCE = "1970-01-01 00:00:00";

    private PreferencesManager mPreferencesManager;

    private MainFragment mMainFragment;

    private TextView mCreditsTextView;

    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Set while a new token is asked because the offer wall's was refused; the wall is reloaded
     * when it arrives.
     */
    private boolean mReauthenticating = false;

    private int mInvalidTokenRetries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferencesManager = PreferencesManager.getInstance(this);
        if (!mPreferencesManager.isUserRegistered()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_main);
        mCreditsTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_main_credits_text);
        showCredits(mPreferencesManager.getUserCredits());
        EditText searchEditText = (EditText) actionBar.getCustomView().findViewById(R.id.actionbar_main_search_edit_text);
        searchEditText.addTextChangedListener(setupSearchTextWatcher());

        if (savedInstanceState == null) {
            mMainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_main_container, mMainFragment, MainFragment.FRAGMENT_TAG)
                    .commit();
        } else {
            mMainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.FRAGMENT_TAG);
        }

        // Registered until onDestroy: navigation events are posted while ContactDetailActivity is
        // in front of this activity.
        mEventBus.register(this);

        try {
            FreeDIalerPermissionUtils.checkRequiredPermissionsMainActivity(this);
        } catch (DialerPermissionExceptionGroup e) {
            showAllowPermissionDialog(e.getMissingPermissions());
        }
    }

    @Override
    protected void onServiceInitiated() {
        // The service may connect after an unregistered user has been sent to registration.
        if (isFinishing()) {
            return;
        }
        mService.getUserStatus();
        mService.getStoreStatus();
    }

    @Override
    protected void onDestroy() {
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is shown only by the offer wall, for its own screens.
                RalteTiaContainerFragment wall = (RalteTiaContainerFragment) getSupportFragmentManager()
                        .findFragmentByTag(RalteTiaContainerFragment.TAG);
                if (wall != null) {
                    wall.navigateChildFragmentUp();
                }
                return true;
            case R.id.activity_main_menu_history:
                showFragment(new HistoryFragment(), HistoryFragment.FRAGMENT_TAG);
                mService.getTransactionHistory(HISTORY_SINCE);
                return true;
            case R.id.activity_main_menu_earn_credits:
                showOfferwallFragment();
                return true;
            case R.id.activity_main_menu_store:
                showStoreFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialpad before it leaves the screen, and goes back within the offer
        // wall as up does (the wall sets the up arrow only on its own back stack changes).
        RalteTiaContainerFragment wall = (RalteTiaContainerFragment) getSupportFragmentManager()
                .findFragmentByTag(RalteTiaContainerFragment.TAG);
        if (mMainFragment.isVisible() && mMainFragment.isDialPadVisible()) {
            mMainFragment.hideDialpad();
        } else if (wall != null && wall.isVisible() && wall.shouldDisplayHomeUp()) {
            wall.navigateChildFragmentUp();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onEvent(StatusUpdatedEvent event) {
        showCredits(event.getCredits());
    }

    @Subscribe
    public void onEvent(NavigationActionEvent event) {
        switch (event.getAction()) {
            case "showOfferwallFragment":
                showOfferwallFragment();
                break;
            case "showStoreFragment":
                showStoreFragment();
                break;
            default:
                return;
        }
        // The event comes from an activity in front of this one: bring this screen back.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * A token asked by onInvalidTokenSent has been stored (PreferencesManager passes it on to the
     * offer wall's settings): the wall tries again.
     */
    @Subscribe
    public void onEvent(UserVerificationEvent event) {
        if (mReauthenticating && "UserAlreadyRegistered".equals(event.getStatus())) {
            mReauthenticating = false;
            RalteTiaContainerFragment wall = (RalteTiaContainerFragment) getSupportFragmentManager()
                    .findFragmentByTag(RalteTiaContainerFragment.TAG);
            if (wall != null) {
                wall.reloadActiveFragment();
            }
        }
    }

    private void showCredits(int credits) {
        mCreditsTextView.setText(getString(R.string.actionbar_main_credits, credits));
    }

    /**
     * Shows a section in place of the current one; back returns to it. Commits allowing state
     * loss because navigation events arrive while this activity is stopped.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    private void showOfferwallFragment() {
        showFragment(RalteTiaContainerFragment.newInstance(), RalteTiaContainerFragment.TAG);
    }

    private void showStoreFragment() {
        showFragment(new StoreFragment(), StoreFragment.FRAGMENT_TAG);
    }

    private void showNotEnoughCreditsDialog(Contact contact) {
        Bundle b = new Bundle();
        b.putParcelable(NotEnoughCreditsDialogFragment.CONTACT_EXTRA, contact);
        DialogFragment dialogFragment = new NotEnoughCreditsDialogFragment();
        dialogFragment.setArguments(b);
        dialogFragment.show(getSupportFragmentManager(), "NotEnoughCreditsDialogFragment");
    }

    private TextWatcher setupSearchTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mMainFragment.refreshActiveCursorAdapter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * The offer wall's server refused its token: a new one is asked, at most
     * getInvalidTokenMaxRetries() times per screen.
     */
    @Override
    public void onInvalidTokenSent() {
        if (mInvalidTokenRetries < RalteTiaConfig.getInstance(this).getInvalidTokenMaxRetries()) {
            mInvalidTokenRetries++;
            mReauthenticating = true;
            mService.createAuthenticationRequest();
        }
    }

    @Override
    public void onFavCallRateRequested(String phoneNumber) {
        mService.getRateRequest(phoneNumber);
    }

    @Override
    public void onEarnCreditsPressed(Class dialogClass) {
        showOfferwallFragment();
    }

    @Override
    public void onBuyCreditsPressed(Class dialogClass) {
        showStoreFragment();
    }

    @Override
    public void onNativeCallPressed(Class dialogClass, Contact selectedContact) {
        // The native handler is stored as the default before the call, as on the contact screen.
        mPreferencesManager.setSelectedDefaultCaller(CallHandler.NATIVE);
        try {
            CallUtils.startCallActivity(this, selectedContact);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void onCallHandlerSelected(Contact selectedContact) {
        try {
            CallUtils.startCallActivity(this, selectedContact);
        } catch (NotEnoughCreditsException e) {
            showNotEnoughCreditsDialog(selectedContact);
        }
    }

    @Override
    public void onFavouriteNumberSelected(String selectedNumber) {
        // The favourite-number picker is shown only on the contact screen.
    }

    @Override
    public void onDialogNegativeDialogPressed(Class dialogClass) {
        Log.d(TAG, "dialog dismissed");
    }

    @Override
    public void onPurchaseCompleted() {
        mService.getUserStatus();
    }
}
