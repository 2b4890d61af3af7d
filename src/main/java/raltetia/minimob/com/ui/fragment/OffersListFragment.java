/*
 * Builds the earn-credits offers list. onViewCreated finds the offer rows and fills the daily and
 * video description texts. onActivityCreated, which the fragment lifecycle runs afterwards, then
 * shows or hides each row from the campaign config and wires the visible rows to this fragment's
 * onClick. Clicks go on to the target fragment, cast to OffersListItemClickListener in onCreate,
 * but only while the config's usage-stats check passes. The options menu offers a settings screen
 * when the config names no other settings activity, and the video view is resumed and paused along
 * with the fragment.
 */
package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.listener.OffersListItemClickListener;
import raltetia.minimob.com.ui.activity.RewardsSettingsActivity;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.view.VideoRewardsView;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This fragment contains all offered list items views
 */
public class OffersListFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "TopupOfferListPageFragment";
    private RelativeLayout mRaltetiaRelative;
    private RelativeLayout mDailyRewardsRelative;
    private RelativeLayout mRetentionRewardsRelative;
    private RelativeLayout mMultiLevelRelative;
    private TextView mDailyTextView;
    private TextView mVideosTextView;
    private VideoRewardsView mVideoRewardsView;
    private OffersListItemClickListener mOffersListItemClickListener;

    /**
     * Substituted into the format strings in onViewCreated; for example "50" fills the placeholder
     * of the daily rewards description resource.
     */
    private String mDailyCredits = "50";
    private String mVideosCredits = "5";

    /**
     * The arguments carry only TAG under the key "TAG"; a caller that wants clicks delivered must
     * also set a target fragment, because onCreate reads it.
     */
    public static OffersListFragment newInstance() {
        OffersListFragment fragment = new OffersListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", TAG);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the options menu
        setHasOptionsMenu(true);

        try {
            // getTargetFragment gives the fragment passed to setTargetFragment, or null if none
            // was set; a target of another type throws ClassCastException here, which is caught
            // and leaves the listener at its default null.
            mOffersListItemClickListener = (OffersListItemClickListener) getTargetFragment();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Show offer items if is set to true in campaign config
        initOfferItemVisibility(mRaltetiaRelative,RalteTiaConfig.getInstance(getActivity()).shouldShowRalteTiaFragment());
        initOfferItemVisibility(mDailyRewardsRelative, RalteTiaConfig.getInstance(getActivity()).shouldShowDailyRewardsFragment());
        initOfferItemVisibility(mRetentionRewardsRelative, RalteTiaConfig.getInstance(getActivity()).shouldShowRetetionsFragment());
        initOfferItemVisibility(mMultiLevelRelative, RalteTiaConfig.getInstance(getActivity()).shouldShowMultiLevelFragment());

        //Show video items view if is set to true
        if(RalteTiaConfig.getInstance(getActivity()).shouldShowVideosFragment()) {
            mVideoRewardsView.setVisibility(View.VISIBLE);
            mVideoRewardsView.initVideos(getActivity());
        } else {
            mVideoRewardsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The settings item is added only when the config's settings activity name is empty;
        // otherwise this fragment adds no menu.
        if (RalteTiaConfig.getInstance(getActivity()).getDailyRewardsNotificationSetingsActivityName().isEmpty()) {
            inflater.inflate(R.menu.rewards_menu_main, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any other item so the hosting activity or other fragments can still
        // handle it.
        boolean result = false;
        if (item.getItemId() == R.id.rewards_action_settings) {
            Intent settingsIntent = new Intent(getActivity(), RewardsSettingsActivity.class);
            startActivity(settingsIntent);
            result = true;
        }
        return result;
    }

    /**
     * Set on item the visibility and click listener
     * @param item - offer item (RelativeLayout)
     * @param currentValue - get the visibility value from campaign config
     */
    private void initOfferItemVisibility(RelativeLayout item, boolean currentValue) {
        item.setVisibility(currentValue ? View.VISIBLE : View.GONE);
        // Clearing the listener for hidden rows means only rows the config shows can reach
        // onClick.
        item.setOnClickListener(currentValue ? this : null);
    }

    @Override
    public void onResume() {
        // The field is assigned only in onViewCreated, so it may still be null here; the video
        // view is resumed before super.onResume.
        if(mVideoRewardsView != null) {
            mVideoRewardsView.resume();
        }
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // This is the fragment's only pause call, and it is made on detach rather than in onPause.
        if(mVideoRewardsView != null) {
            mVideoRewardsView.pause();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offers_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // offers list items inilization
        mRaltetiaRelative = (RelativeLayout) view.findViewById(R.id.raltetia_layout);
        mDailyRewardsRelative = (RelativeLayout) view.findViewById(R.id.daily_rewards_layout);
        mVideoRewardsView = (VideoRewardsView) view.findViewById(R.id.earn_credits_videos_layout);
        mRetentionRewardsRelative = (RelativeLayout) view.findViewById(R.id.loyalty_rewards_layout);
        mMultiLevelRelative = (RelativeLayout) view.findViewById(R.id.earn_credits_multilevel_layout);

        // Build Unique Description Label For The Daily Credits
        mDailyTextView = (TextView)view.findViewById(R.id.earn_daily_description);
        // getResources needs the fragment attached, which holds while onViewCreated runs.
        mDailyTextView.setText(
                String.format(getResources().getString(R.string.activity_earn_credit_dailyrewards_description),
                        mDailyCredits));

        // Build Unique Description Label For The Videos Credits
        mVideosTextView = (TextView)view.findViewById(R.id.earn_videos_description);
        mVideosTextView.setText(
                String.format(getResources().getString(R.string.activity_earn_credit_video_description),
                        mVideosCredits));
    }

    @Override
    public void onClick(View view) {
        // check if usage settings is enables
        if (RalteTiaConfig.getInstance(getActivity()).checkUsageStats()) {
            if (view.getId() ==  R.id.raltetia_layout) {
                mOffersListItemClickListener.onRalteTiaClicked();
            } else if (view.getId() ==  R.id.daily_rewards_layout) {
                mOffersListItemClickListener.onDailyRewardsClicked();
            } else if (view.getId() ==  R.id.loyalty_rewards_layout) {
                mOffersListItemClickListener.onLoyaltyRewardsClicked();
            } else if (view.getId() ==  R.id.earn_credits_multilevel_layout) {
                mOffersListItemClickListener.onMultiLevelClicked();
            }
        }
    }
}
