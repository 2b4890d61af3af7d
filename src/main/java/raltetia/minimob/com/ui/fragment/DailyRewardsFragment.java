/*
 * Shows five daily-reward rows, fetches their state from the server when the fragment's activity
 * is created, and posts a claim when an enabled row is tapped. Requests go through RequestManager
 * on a Volley queue that initDailyRewards creates and onDestroyView stops, so initDailyRewards
 * must run before any click can send a request. The GET response sets each row to consumed,
 * available or unavailable. A successful claim opens a confirmation dialog whose button callbacks
 * come back through OnDialogDismissListener. From there the fragment may show a rate-limited
 * prompt to enable notifications, open a settings screen, or leave by popping the parent's back
 * stack or finishing the activity.
 */
package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.listener.RalteTiaAuthListener;
import raltetia.minimob.com.listener.RalteTiaDailyRewardsNotificationSettingsLaunchListener;
import raltetia.minimob.com.listener.OnDialogDismissListener;
import raltetia.minimob.com.model.DailyReward;
import raltetia.minimob.com.server.RequestManager;
import raltetia.minimob.com.server.util.JsonParser;
import raltetia.minimob.com.ui.activity.RewardsSettingsActivity;
import raltetia.minimob.com.ui.fragment.dialog.DailyRewardSubmittedDialogFragment;
import raltetia.minimob.com.ui.fragment.dialog.DailyRewardsNotificationEnableDialogFragment;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.RalteTiaUtils;
import raltetia.minimob.com.util.DateUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Listens for taps on the five row layouts itself, and gets dialog button presses because
 * showDialog makes this fragment the dialogs' target fragment.
 */
public class DailyRewardsFragment extends Fragment implements View.OnClickListener, OnDialogDismissListener {
    public static final String TAG = "DailyRewardsFragment";
    /**
     * Intent extra key; every settings intent started from the notification prompt carries it set
     * to true.
     */
    public static final String ACTIVATE_REWARD = "ACTIVATE_REWARD";
    /**
     * Made fresh in initDailyRewards and stopped in onDestroyView; the GET, the POST and the
     * cancel in onDetach all go through it.
     */
    private RequestQueue mQueue;
    private RelativeLayout mEmptyView;
    private RelativeLayout mDayOneRelative, mDayTwoRelative, mDayThreeRelative, mDayFourRelative, mDayFifthRelative;
    private RalteTiaAuthListener mRalteTiaAuthListener;
    private RalteTiaDailyRewardsNotificationSettingsLaunchListener mRalteTiaDailyRewardsNotificationSettingsLaunchListener;
    /**
     * Holds the last entry handled by the GET loop; mRewards keeps the whole parsed list from the
     * latest response.
     */
    private DailyReward reward;
    private ArrayList<DailyReward> mRewards;
    private String mToken;
    // Daily Rewards Views
    private TextView mFirstDayText, mSecondDayText, mThirdDayText, mFourthDayText, mFifthDayText;
    private TextView mFirstDayTextComment, mSecondDayTextComment, mThirdDayTextComment, mFourthDayTextComment, mFifthDayTextComment;

    private ImageView mFirstImage, mSecondImage, mThirdImage, mFourthImage, mFifthImage;

    /**
     * View id of the row last tapped, or -1 when none is waiting; onDialogPositiveButtonPressed
     * uses it to mark that row pending and then resets it.
     */
    private int mClickedRewardLayoutId = -1;

    public DailyRewardsFragment() {
    }

    /**
     * Puts TAG into the arguments under the key "TAG" so the fragment carries its tag across
     * re-creation.
     */
    public static DailyRewardsFragment newInstance() {
        DailyRewardsFragment fragment = new DailyRewardsFragment();
        Bundle b = new Bundle();
        b.putString("TAG", TAG);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_daily_rewards, container, false);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        // Init views
        mDayOneRelative = (RelativeLayout) view.findViewById(R.id.day_one_relative);
        mDayTwoRelative = (RelativeLayout) view.findViewById(R.id.day_two_relative);
        mDayThreeRelative = (RelativeLayout) view.findViewById(R.id.day_three_relative);
        mDayFourRelative = (RelativeLayout) view.findViewById(R.id.day_four_relative);
        mDayFifthRelative = (RelativeLayout) view.findViewById(R.id.day_five_relative);

        mFirstDayText = (TextView) view.findViewById(R.id.first_day_reward_text);
        mSecondDayText = (TextView) view.findViewById(R.id.second_day_reward_text);
        mThirdDayText = (TextView) view.findViewById(R.id.third_day_reward_text);
        mFourthDayText = (TextView) view.findViewById(R.id.fourth_day_reward_text);
        mFifthDayText = (TextView) view.findViewById(R.id.fifth_day_reward_text);

        mFirstDayTextComment = (TextView) view.findViewById(R.id.first_day_comment_text);
        mSecondDayTextComment = (TextView) view.findViewById(R.id.second_day_comment_text);
        mThirdDayTextComment = (TextView) view.findViewById(R.id.third_day_comment_text);
        mFourthDayTextComment = (TextView) view.findViewById(R.id.fourth_day_comment_text);
        mFifthDayTextComment = (TextView) view.findViewById(R.id.fifth_day_comment_text);

        mFirstImage = (ImageView) view.findViewById(R.id.day_one_left_img);
        mSecondImage = (ImageView) view.findViewById(R.id.day_two_left_img);
        mThirdImage = (ImageView) view.findViewById(R.id.day_three_left_img);
        mFourthImage = (ImageView) view.findViewById(R.id.day_four_left_img);
        mFifthImage = (ImageView) view.findViewById(R.id.day_five_left_img);
            // Hides the rows and shows the empty view until the rewards response arrives and calls
            // toggleUIVisibility(View.VISIBLE).
            toggleUIVisibility(View.INVISIBLE);
        // The same listeners are set again in onActivityCreated; setting a listener twice just
        // replaces it with the same one.
        mDayOneRelative.setOnClickListener(this);
        mDayTwoRelative.setOnClickListener(this);
        mDayThreeRelative.setOnClickListener(this);
        mDayFourRelative.setOnClickListener(this);
        mDayFifthRelative.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A failed cast only logs, so the host may lack the settings-launch listener;
        // onDialogPositiveButtonPressed then falls back to starting an activity.
        try {
            mRalteTiaDailyRewardsNotificationSettingsLaunchListener = (RalteTiaDailyRewardsNotificationSettingsLaunchListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity must implement RalteTiaFragmentUpNavigationListener");
        }
        // Rows that renderRewardConsumed or renderRewardPending cleared before the view was
        // rebuilt get their click listener back here.
        mDayOneRelative.setOnClickListener(this);
        mDayTwoRelative.setOnClickListener(this);
        mDayThreeRelative.setOnClickListener(this);
        mDayFourRelative.setOnClickListener(this);
        mDayFifthRelative.setOnClickListener(this);
        // This cast is not caught, so the host activity must implement RalteTiaAuthListener. The
        // notification-settings listener above is optional and stays null if the cast fails.
        initDailyRewards(getActivity(), (RalteTiaAuthListener) getActivity());
        // Fills the empty view with the theme color, image and texts; it stays on screen while
        // rewards load and if the GET fails.
        RalteTiaUtils.initEmptyView(mEmptyView,
                RalteTiaConfig.getInstance(getActivity()).getThemeColor(),
                R.drawable.img_empty_retention,
                getResources().getString(R.string.activity_retention_no_apps_text),
                getResources().getString(R.string.activity_retention_above_text),
                getResources().getString(R.string.activity_retention_below_text));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels outstanding requests through RequestManager, using the token currently held in
        // RalteTiaConfig.
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).cancelRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue made with this view stops its threads; the next view makes a new one.
        mQueue.stop();
    }

    /**
     * Keeps the auth listener for 401 handling, builds a new Volley queue for the given context,
     * then sends the GET at once.
     */
    public void initDailyRewards(Context context, RalteTiaAuthListener ralteTiaAuthListener) {
        mRalteTiaAuthListener = ralteTiaAuthListener;
        mQueue = Volley.newRequestQueue(context);
        getRewards();
    }

    /**
     * The auth token is read from RalteTiaConfig on every request rather than from mToken.
     */
    public void getRewards() {
        // The success listener renders the rows; the error listener handles only a 401 response.
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).createGetDailyRewardsRequest(
                createGetDailyRewardsSuccessListener(),
                createGetDailyRewardsErrorListener());
    }

    //init row
    private void initReward(DailyReward reward, int rewardPos, TextView textView) {
        // The order of checks matters: consumed wins first; otherwise mAvailableAt of -1 means no
        // time is given and the row is unavailable but not for today. For example, with now =
        // 10,000, mAvailableAt 9,000 makes the row available, while 12,000 makes it unavailable
        // for today with a remaining-time text.
        if (reward.mConsumed) { // Daily reward we have consumed for today
            setRewardConsumed(rewardPos);
        } else
            // Daily reward we can consume for today
            if (reward.mAvailableAt != -1) {
                long now = System.currentTimeMillis();
                if (now >= reward.mAvailableAt) {
                    setRewardAvailable(rewardPos);
                } else {
                    setRewardUnavailable(rewardPos, true, reward.mAvailableAt);
                }
            } else {
                setRewardUnavailable(rewardPos, false, -1);
            }
        // Fills the row's credit text from a per-day format string; a position outside 0 to 4 sets
        // no text, although the state calls above also ignore such positions.
        switch (rewardPos) {
            case 0:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_first_day), reward.mCredits));
                break;
            case 1:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_second_day), reward.mCredits));
                break;
            case 2:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_third_day), reward.mCredits));
                break;
            case 3:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_fourth_day), reward.mCredits));
                break;

            case 4:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_fifth_day), reward.mCredits));

                break;
        }
    }

    /**
     * Daily reward render
     */
    private void renderRewardConsumed(RelativeLayout mDay, TextView mTextComment, TextView mRewardText, ImageView mImage) {
        // Removing the click listener stops a consumed row from posting another claim; the row's
        // enabled state is left unchanged.
        mDay.setBackgroundColor(Color.WHITE);
        mDay.setOnClickListener(null);
        mTextComment.setText(getResources().getString(R.string.activity_dailyrewards_consumed));
        mTextComment.setTextColor(getResources().getColor(R.color.topitup_hint_text_color));
        mRewardText.setTextColor(getResources().getColor(R.color.torvidor_green));
        mImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward_claimed));
    }

    private void renderRewardAvailable(RelativeLayout mDay,
                                       TextView mTextComment,
                                       ImageView mImage) {
        // Enabling the row lets its click listener fire again, so a tap sends the claim POST.
        mDay.setEnabled(true);
        mTextComment.setText(getResources().getString(R.string.activity_dailyrewards_available));
        mImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward));
    }

    private void renderRewardUnavailable(RelativeLayout mDay, TextView mTextComment, ImageView mImage,
                                         boolean today, String timeleft) {
        // A disabled view does not deliver clicks, so no claim can be posted. The today flag picks
        // the text: true shows the remaining time, and false shows the generic unavailable message
        // with the app name.
        mDay.setEnabled(false);
        if (!today) {
            mTextComment.setText(String.format(
                    getResources().getString(R.string.activity_dailyrewards_unavailable), getResources().getString(R.string.app_name)));
        } else {
            mTextComment.setText(String.format(
                    getResources().getString(R.string.activity_earn_credits_daily_rewards_comment), timeleft));
        }
        mImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward_future));
    }

    private void renderRewardPending(RelativeLayout mDay) {
        // Only the click listener is removed, so the row cannot be claimed again; its text and
        // image keep their earlier state.
        mDay.setOnClickListener(null);
    }

    /**
     * Maps a position from 0 to 4 to that row's layout, comment text, credit text and image; any
     * other value does nothing.
     */
    private void setRewardConsumed(int mDay){
        switch(mDay){
            case 0:renderRewardConsumed(mDayOneRelative,mFirstDayTextComment,mFirstDayText,mFirstImage);break;
            case 1:renderRewardConsumed(mDayTwoRelative,mSecondDayTextComment,mSecondDayText,mSecondImage);break;
            case 2:renderRewardConsumed(mDayThreeRelative,mThirdDayTextComment,mThirdDayText,mThirdImage);break;
            case 3:renderRewardConsumed(mDayFourRelative,mFourthDayTextComment,mFourthDayText,mFourthImage);break;
            case 4:renderRewardConsumed(mDayFifthRelative,mFifthDayTextComment,mFifthDayText,mFifthImage);break;
        }
    }

    /**
     * Same position-to-views mapping as setRewardConsumed; the credit text is not passed because
     * this state leaves its color alone.
     */
    private void setRewardAvailable(int mDay){
        switch(mDay){
            case 0:renderRewardAvailable(mDayOneRelative,mFirstDayTextComment,mFirstImage);break;
            case 1:renderRewardAvailable(mDayTwoRelative,mSecondDayTextComment,mSecondImage);break;
            case 2:renderRewardAvailable(mDayThreeRelative,mThirdDayTextComment,mThirdImage);break;
            case 3:renderRewardAvailable(mDayFourRelative,mFourthDayTextComment,mFourthImage);break;
            case 4:renderRewardAvailable(mDayFifthRelative,mFifthDayTextComment,mFifthImage);break;
        }
    }

    private void setRewardUnavailable(int mDay,boolean today,long nextRewardAvailableAt){
        // The remaining-time string is computed on every call, even when the timestamp is -1, but
        // renderRewardUnavailable shows it only when today is true.
        String timeleft = DateUtils.getRemainingTime(getActivity(),nextRewardAvailableAt,false);
        switch(mDay){
            case 0:renderRewardUnavailable(mDayOneRelative,mFirstDayTextComment,mFirstImage,today,timeleft);break;
            case 1:renderRewardUnavailable(mDayTwoRelative,mSecondDayTextComment,mSecondImage,today,timeleft);break;
            case 2:renderRewardUnavailable(mDayThreeRelative,mThirdDayTextComment,mThirdImage,today,timeleft);break;
            case 3:renderRewardUnavailable(mDayFourRelative,mFourthDayTextComment,mFourthImage,today,timeleft);break;
            case 4:renderRewardUnavailable(mDayFifthRelative,mFifthDayTextComment,mFifthImage,today,timeleft);break;
        }
    }

    private void setRewardPending(int layoutId){
        // This lookup uses view ids, not positions, because the id comes from onClick's v.getId()
        // through mClickedRewardLayoutId.
        if (layoutId == R.id.day_one_relative) {
            renderRewardPending(mDayOneRelative);
        } else if (layoutId == R.id.day_two_relative) {
            renderRewardPending(mDayTwoRelative);
        } else if (layoutId == R.id.day_three_relative) {
            renderRewardPending(mDayThreeRelative);
        } else if (layoutId == R.id.day_four_relative) {
            renderRewardPending(mDayFourRelative);
        } else if (layoutId == R.id.day_five_relative) {
            renderRewardPending(mDayFifthRelative);
        }
    }

    private void toggleUIVisibility(int visible) {
        // Only View.VISIBLE hides the empty view; any other value, such as INVISIBLE, shows it
        // while the rows take that value.
        if (visible == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        mDayOneRelative.setVisibility(visible);
        mDayTwoRelative.setVisibility(visible);
        mDayThreeRelative.setVisibility(visible);
        mDayFourRelative.setVisibility(visible);
        mDayFifthRelative.setVisibility(visible);
    }

    @Override
    public void onClick(View v) {
        try {
            // The tapped id is saved before the POST so a later positive dialog press can mark
            // this row pending; any exception here is printed and swallowed.
            mClickedRewardLayoutId = v.getId();
            RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).createPostDailyRewardsRequest(
                    createPostDailyRewardsSuccessListener(),
                    createPostDailyRewardsErrorListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog registered under the given tag, or removes it
     * if a dialog with that tag is already present.
     */
    private void showDialog(String dialogType) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Looking up the tag makes this a toggle: an existing dialog is removed and no new one is
        // shown in the same call.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(dialogType);

        if (prev != null) {
            // The removal goes on the back stack, so pressing Back would undo it.
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            DialogFragment newFragment = null;
            // Unknown tags leave newFragment null, and then the transaction is neither shown nor
            // committed.
            switch (dialogType) {
                case "DailyRewardSubmittedDialogFragment":
                    newFragment = DailyRewardSubmittedDialogFragment.newInstance(
                            RalteTiaConfig.getInstance(getActivity()).getThemeColor());
                    break;
                case "DailyRewardsNotificationEnableDialogFragment":
                    newFragment = DailyRewardsNotificationEnableDialogFragment.newInstance(
                            RalteTiaConfig.getInstance(getActivity()).getThemeColor());
                    break;
            }
            if (newFragment != null) {
                // Setting this fragment as target lets the dialog reach it through
                // getTargetFragment; the request code -1 is passed along unused here.
                newFragment.setTargetFragment(this, -1);
                newFragment.show(ft, dialogType);
            }
        }
    }

    //Listener to get daily rewards result
    private Response.Listener<JSONObject> createGetDailyRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the first five entries have rows; later entries are looped over but fall
                // through the switch. The rows are shown afterwards even when the list is empty.
                mRewards = JsonParser.parseDailyRewards(response);
                for (int i = 0; i < mRewards.size(); i++) {
                    reward = mRewards.get(i);
                    switch (i) {
                        case 0:
                            initReward(reward, i, mFirstDayText);
                            break;
                        case 1:
                            initReward(reward, i, mSecondDayText);
                            break;
                        case 2:
                            initReward(reward, i, mThirdDayText);
                            break;
                        case 3:
                            initReward(reward, i, mFourthDayText);
                            break;
                        case 4:
                            initReward(reward, i, mFifthDayText);
                            break;
                    }
                }
                toggleUIVisibility(View.VISIBLE);
            }
        };
    }

    private Response.ErrorListener createGetDailyRewardsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a network response, such as timeouts, do nothing, so the empty
                // view stays up; of the HTTP statuses, only 401 is handled.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 401:
                            if (mRalteTiaAuthListener != null) {
                                mRalteTiaAuthListener.onInvalidTokenSent();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> createPostDailyRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response body is not read; success only opens the confirmation dialog, whose
                // buttons drive the rest of the flow.
                showDialog("DailyRewardSubmittedDialogFragment");
            }
        };
    }

    private Response.ErrorListener createPostDailyRewardsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is confirmed and the row stays claimable; a refused token is renewed.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401
                        && mRalteTiaAuthListener != null) {
                    // The 401 is reported to the host; the tapped id stays saved, so a later
                    // positive press may still mark that row pending.
                    mRalteTiaAuthListener.onInvalidTokenSent();
                }
            }
        };
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogKlass) {
        // This runs for a positive press on either dialog, so the row tapped last becomes pending
        // the first time any dialog confirms.
        if (mClickedRewardLayoutId != -1) {
            setRewardPending(mClickedRewardLayoutId);
            mClickedRewardLayoutId = -1;
        }
        if (dialogKlass.equals(DailyRewardSubmittedDialogFragment.class)) {
            // Check the status of the daily rewards notifications
            // If not enabled, display a notification enablement popup
            if (!RalteTiaConfig.getInstance(getActivity()).areDailyRewardsNotificationsEnabled()) {
                // We check if we should re-show the DR notification settings popup
                // based on these criteria:
                // 1) Times shown so far
                // 2) Last Notification display timestamp
                if (RalteTiaConfig.getInstance(getActivity()).getDailyRewardsNotificationTimesShown() < 5) {
                    // If something has passed over than 2 days (timestamp difference)
                    // show it again
                    if (System.currentTimeMillis() - RalteTiaConfig.getInstance(getActivity()).getDailyRewardsNotificationLastTimestamp() > TimeUnit.DAYS.toMillis(2)) {
                        // Reached only when notifications are off, the prompt has been counted
                        // fewer than 5 times, and more than 2 days have passed since its last
                        // timestamp. For example, count 4 with the last timestamp 3 days ago shows
                        // it, while count 5 skips it and falls through to closing.
                        showDialog("DailyRewardsNotificationEnableDialogFragment");

                        // Modify last timestamp
                        RalteTiaConfig.getInstance(getActivity()).setDailyRewardsNotificatioLastTimestamp(System.currentTimeMillis());
                        // Returning keeps the fragment open under the prompt; the back stack is
                        // popped only when the prompt is not shown.
                        return;
                    }
                }
            }
            // If system went as expected,
            // else, clean up and end up the DailyRewardsFragment
            try {
                // If there is no parent fragment, getParentFragment returns null; the
                // NullPointerException is caught, and the activity is finished instead.
                getParentFragment().getChildFragmentManager().popBackStack();
            } catch (Exception e) {
                try {
                    getActivity().finish();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else if (dialogKlass.equals(DailyRewardsNotificationEnableDialogFragment.class)) {
            // A configured activity name wins over the built-in RewardsSettingsActivity. With a
            // drawer layout and a host listener, the host opens the screen; otherwise the class is
            // loaded by name.
            String settingsActivityName = RalteTiaConfig.getInstance(getActivity()).getDailyRewardsNotificationSetingsActivityName();
            if (!settingsActivityName.isEmpty()) {
                if (RalteTiaConfig.getInstance(getActivity()).hasDrawerLayout()
                        && mRalteTiaDailyRewardsNotificationSettingsLaunchListener != null) {
                    mRalteTiaDailyRewardsNotificationSettingsLaunchListener.onLaunchDailyRewardsNotificationSettings();
                } else {
                    try {
                        // If the name does not resolve to a class, the exception is printed and no
                        // screen opens.
                        Intent settingsIntent = new Intent(getActivity(), Class.forName(settingsActivityName));
                        settingsIntent.putExtra(ACTIVATE_REWARD, true);
                        startActivity(settingsIntent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty configured name falls back to the built-in RewardsSettingsActivity,
                // with the same ACTIVATE_REWARD extra.
                Intent settingsIntent = new Intent(getActivity(), RewardsSettingsActivity.class);
                settingsIntent.putExtra(ACTIVATE_REWARD, true);
                startActivity(settingsIntent);
            }
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogKlass) {
        if (dialogKlass.equals(DailyRewardsNotificationEnableDialogFragment.class)) {
            // Utilities for managing when DailyRewardsNotificationEnableDialogFragment
            // reoccurs and how many times it has displayed so far
            int timesShown = RalteTiaConfig.getInstance(getActivity()).getDailyRewardsNotificationTimesShown();
            // Only a negative press raises the shown count; a positive press on the prompt updates
            // the timestamp but not the count, so the limit of 5 counts refusals.
            timesShown++;
            RalteTiaConfig.getInstance(getActivity()).setDailyRewardsNotificationTimesShown(timesShown);

            // Modify last timestamp
            RalteTiaConfig.getInstance(getActivity()).setDailyRewardsNotificatioLastTimestamp(System.currentTimeMillis());
        } else if (dialogKlass.equals(DailyRewardSubmittedDialogFragment.class)) {
            // If system went as expected,
            // else, clean up and end up the DailyRewardsFragment
            try {
                // Dismissing the confirmation leaves the same way as confirming it without the
                // prompt: pop the parent's back stack, or finish the activity if that throws.
                getParentFragment().getChildFragmentManager().popBackStack();
            } catch (Exception e) {
                try {
                    getActivity().finish();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
