/*
 * Hosts one child screen at a time in a container view and switches among the offer screens
 * through its child fragment manager. Once the activity exists, it registers itself as the child
 * back stack listener and, if that stack is empty, pushes the offers list. Click callbacks from
 * the list push the matching screen; each push replaces the container content and adds one back
 * stack entry. Every back stack change works out whether an up button makes sense (more than one
 * entry) and reports this either to a drawer-aware activity listener or directly to the action
 * bar. The tag of the last pushed screen is kept so that screen can be reloaded later.
 */
package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.listener.RalteTiaFragmentUpNavigationListener;
import raltetia.minimob.com.listener.OffersListItemClickListener;
import raltetia.minimob.com.util.RalteTiaConfig;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class add all available fragments.
 */
public class RalteTiaContainerFragment  extends Fragment
        implements OffersListItemClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Stored under the key "TAG" in the arguments that newInstance builds.
     */
    public static final  String TAG = "RalteTiaContainerFragment" ;
    private RalteTiaFragmentNative mRalteTiaFragmentNative;
    private RalteTiaFragmentWeb mRalteTiaFragmentWeb;
    private OffersListFragment mOffersListFragment;
    private MultiLevelFragment mMultiLevelFragment;
    private RetentionsFragment mRetentionsFragment;
    private DailyRewardsFragment mDailyRewardsFragment;
    /**
     * Tag of the screen last pushed by addFragment and the key reloadActiveFragment switches on; a
     * back stack pop does not change it.
     */
    private String mActiveFragmentTag;
    /**
     * Stays null unless the config reports a drawer layout and the activity implements the
     * interface; onBackStackChanged falls back to enableUpButton when it is null.
     */
    private RalteTiaFragmentUpNavigationListener mRalteTiaFragmentUpNavigationListener;

    public RalteTiaContainerFragment() {
    }

    public static RalteTiaContainerFragment newInstance() {
        RalteTiaContainerFragment ralteTiaFragment = new RalteTiaContainerFragment();
        Bundle b = new Bundle();
        b.putString("TAG", TAG);
        ralteTiaFragment.setArguments(b);
        return ralteTiaFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_single_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(RalteTiaConfig.getInstance(getActivity()).hasDrawerLayout()) {
            // A failed cast is only logged, so the listener stays null and up-button handling goes
            // through the action bar instead.
            try {
                mRalteTiaFragmentUpNavigationListener = (RalteTiaFragmentUpNavigationListener) getActivity();
            } catch (ClassCastException e) {
                Log.e(TAG, "Activity must implement RalteTiaFragmentUpNavigationListener");
            }
        }

        // The listener must be registered before the default screen is pushed, so the first push
        // already reaches onBackStackChanged.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // A non-empty child back stack (for example one restored with the state) already shows a
        // screen, so pushing the default again would stack a second copy.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            // The backstack is empty, so no fragment is active,
            // We add the default fragment
            addFragment(OffersListFragment.TAG);
        }

    }


    /**
     * Maps a tag to a fresh instance, keeps that instance in its field so reloadActiveFragment can
     * reuse it, and commits a replace plus a back stack entry. Trace: onDailyRewardsClicked passes
     * DailyRewardsFragment.TAG, a new instance replaces the list, the entry count goes from 1 to
     * 2, and onBackStackChanged then finds shouldDisplayHomeUp true. A tag with no case leaves
     * fragment null, so nothing is committed, although mActiveFragmentTag has already been set to
     * it.
     */
    private void addFragment(String fragmentTag) {
        Fragment fragment = null;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mActiveFragmentTag=fragmentTag;
        switch (fragmentTag) {
            case OffersListFragment.TAG:
                fragment = mOffersListFragment = OffersListFragment.newInstance();
                break;
            case RalteTiaFragmentNative.TAG:
                fragment = mRalteTiaFragmentNative = RalteTiaFragmentNative.newInstance();
                break;
            case RalteTiaFragmentWeb.TAG:
                fragment = mRalteTiaFragmentWeb = RalteTiaFragmentWeb.newInstance();
                break;
            case DailyRewardsFragment.TAG:
                fragment = mDailyRewardsFragment = DailyRewardsFragment.newInstance();
                break;
            // A literal tag; it must match the strings in onLoyaltyRewardsClicked and in
            // reloadActiveFragment, or the screen is never created or reloaded.
            case "RetentionsFragment":
                fragment = mRetentionsFragment = RetentionsFragment.newInstance();
                break;
            case MultiLevelFragment.TAG:
                fragment = mMultiLevelFragment = new MultiLevelFragment();
                break;

        }

        if (fragment != null) {
            try {
                // The child can reach this container through getTargetFragment; -1 is passed as
                // the request code.
                fragment.setTargetFragment(this, -1);
                // The tag passed here is the same one the switch used, so findFragmentByTag can
                // look the screen up with it.
                ft.replace(R.id.fragment_container, fragment, fragmentTag);
                // Unnamed entries, one per push, so each popBackStack call undoes exactly one
                // push.
                ft.addToBackStack(null);
                // Committing this way does not throw when the state is already saved, but the
                // change can then be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unused")
    public void navigateChildFragmentUp() {
        try {
            // Pops one entry asynchronously. Since the up button is only offered when there is
            // more than one entry, the up path never removes the base list screen.
            getChildFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no screen has been pushed yet. A kept instance is detached and attached
     * again in one transaction, which destroys and rebuilds its view. A new instance is put in the
     * container without a back stack entry, so the entry count and the up button stay as they
     * were.
     */
    @SuppressWarnings("unused")
    public void reloadActiveFragment() {
        // Helper method to reload the active fragment.

        Fragment fragment = null;
        // Set only when the fragment is freshly created, which is then put in the container. A
        // kept instance is detached and attached again, so its view is made anew.
        boolean isNewFragment = false;

        if(mActiveFragmentTag!=null)
        {
            switch (mActiveFragmentTag) {
                case OffersListFragment.TAG:
                    if(mOffersListFragment!=null)
                        fragment = mOffersListFragment;
                    else {
                        fragment = OffersListFragment.newInstance();
                        isNewFragment = true;
                    }
                    break;

                case RalteTiaFragmentNative.TAG:
                    if(mRalteTiaFragmentNative!=null){
                        fragment = mRalteTiaFragmentNative;
                        // The native wall fetches its offers at once, and again on the
                        // resume that follows the re-attach.
                        mRalteTiaFragmentNative.getOffers();
                    }
                    else
                    { fragment = RalteTiaFragmentNative.newInstance();
                        isNewFragment = true;
                    }
                    break;
                case RalteTiaFragmentWeb.TAG:
                    if(mRalteTiaFragmentWeb!=null)
                        fragment = mRalteTiaFragmentWeb;
                    else {
                        fragment = RalteTiaFragmentWeb.newInstance();
                        isNewFragment = true;
                    }
                    break;
                case DailyRewardsFragment.TAG:
                    if(mDailyRewardsFragment!=null)
                        fragment = mDailyRewardsFragment;
                    else {
                        fragment = DailyRewardsFragment.newInstance();
                        isNewFragment = true;
                    }
                    break;
                case "RetentionsFragment":
                    if(mRetentionsFragment!=null)
                        fragment = mRetentionsFragment;
                    else {
                        fragment = RetentionsFragment.newInstance();
                        isNewFragment = true;
                    }
                    break;
                case MultiLevelFragment.TAG:
                    if(mMultiLevelFragment!=null)
                        fragment = mMultiLevelFragment;
                    else {
                        fragment = new MultiLevelFragment();
                        isNewFragment = true;
                    }
                    break;
            }

            if (fragment != null) {
                try {
                    FragmentTransaction fragTransaction =  getChildFragmentManager().beginTransaction();
                    if (isNewFragment) {
                        // Put in the container as addFragment does, so it reaches this container.
                        fragment.setTargetFragment(this, -1);
                        fragTransaction.replace(R.id.fragment_container, fragment, mActiveFragmentTag);
                    } else {
                        fragTransaction.detach(fragment);
                    }
                    fragTransaction.attach(fragment);
                    fragTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onRalteTiaClicked() {
        // The config decides whether the native or the web version of the wall is opened.
        if (RalteTiaConfig.getInstance(getActivity()).useNativeRalteTia()) {
            addFragment(RalteTiaFragmentNative.TAG);
        } else {
            addFragment(RalteTiaFragmentWeb.TAG);
        }
    }
    @Override
    public void onDailyRewardsClicked() {
        addFragment(DailyRewardsFragment.TAG);
    }

    @Override
    public void onLoyaltyRewardsClicked() {
        addFragment("RetentionsFragment");
    }

    @Override
    public void onMultiLevelClicked() {
        addFragment(MultiLevelFragment.TAG);
    }

    @Override
    public void onBackStackChanged() {
        // The drawer check is repeated because the listener is only meaningful while the config
        // still reports a drawer layout.
        if(mRalteTiaFragmentUpNavigationListener!=null
                && RalteTiaConfig.getInstance(getActivity()).hasDrawerLayout()){
            mRalteTiaFragmentUpNavigationListener.onRalteTiaFragmentAdded(shouldDisplayHomeUp());
        }
        else {
            enableUpButton(shouldDisplayHomeUp());
        }
    }

    /**
     * Catches the cast failure when the activity is not an AppCompatActivity, and the
     * NullPointerException when it has no support action bar.
     */
    public void enableUpButton(boolean canBack) {
        try {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if(appCompatActivity!=null)
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(canBack);
        }catch (ClassCastException | NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * When showing up, this locks the drawer closed, swaps the drawer indicator for the given
     * drawable and sends toolbar navigation clicks to navigateChildFragmentUp. Otherwise it
     * unlocks the drawer and restores the indicator. syncState redraws the toggle icon in both
     * cases.
     */
    @SuppressWarnings("unused")
    public void switchDrawerToUp(DrawerLayout drawerLayout,
                                 ActionBarDrawerToggle actionBarDrawerToggle,
                                 boolean displayHomeAsUp, int upDrawableResId) {
        if (!displayHomeAsUp) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            actionBarDrawerToggle.syncState();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            actionBarDrawerToggle.setHomeAsUpIndicator(upDrawableResId);
            actionBarDrawerToggle
                    .setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Pop child fragment's back stack
                            navigateChildFragmentUp();
                        }
                    });
            actionBarDrawerToggle.syncState();
        }
    }

    public boolean shouldDisplayHomeUp() {
        // Show the button if we have more than one item in the BackStack
        // since it would not make sense to try and go up one when
        // we are already on the top.
        return getChildFragmentManager().getBackStackEntryCount() > 1;
    }
}
