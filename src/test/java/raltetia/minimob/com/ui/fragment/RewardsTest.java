/*
 * Opens items of the offer wall inside MainActivity through openItem and checks what each screen
 * shows and sends. The screens are daily rewards with a claim and its confirmation, a rejected
 * token, request threads after leaving, loyalty apps found through the package manager, the three
 * invite levels with the shared referral link, a video ad and the usage access prompt. Test data
 * comes from StandIns.start(): its account takes registrations and referrals, and its offerWall
 * records posts by path. usageAccess and volleyThreads are package-visible so that OfferWallTest
 * shares them.
 */
package raltetia.minimob.com.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.activity.MainActivity;
import com.torvidor.freedialer.UI.fragment.ContactsTestProvider;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raltetia.minimob.com.R;
import raltetia.minimob.com.util.RalteTiaConfig;
import stubs.server.AccountServer;
import stubs.server.StandIns;

/** Daily rewards, loyalty apps, invite friends and videos on the offer wall, hosted in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private Application mApp;
    /**
     * The device id from PreferencesManager. It is the referrer of the level-one invites and the
     * suffix of the shared referral link.
     */
    private String mDevice;

    @Before
    public void setUp() throws Exception {
        // A registered user with the request service bound and an empty phone (contacts, call log).
        ContactsTestProvider.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mDevice = PreferencesManager.getInstance(mApp).getUserDeviceId();
        // Usage access granted, so the wall's items answer taps.
        usageAccess(mApp, AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void dailyRewardsShowFiveDaysAndAClaimPostsAndMarksTheRow() {
        MainActivity activity = openItem(R.id.daily_rewards_layout);
        View dayTwo = activity.findViewById(R.id.day_two_relative);
        // Day two becoming visible marks the daily rewards as loaded, so the texts below are read
        // only after that.
        TestSupport.idleMainLooperUntil(() -> dayTwo.getVisibility() == View.VISIBLE, 10000);

        // Day one shows its reward of 50 and is already consumed, and day two is claimable. Day
        // three shows a 1h 29m countdown, and day five shows the unavailable text with the app's
        // name.
        assertEquals(String.format(mApp.getString(R.string.activity_dailyrewards_first_day), 50), text(activity, R.id.first_day_reward_text));
        assertEquals(mApp.getString(R.string.activity_dailyrewards_consumed), text(activity, R.id.first_day_comment_text));
        assertEquals(mApp.getString(R.string.activity_dailyrewards_available), text(activity, R.id.second_day_comment_text));
        assertEquals(String.format(mApp.getString(R.string.activity_earn_credits_daily_rewards_comment), "1h 29m"),
                text(activity, R.id.third_day_comment_text));
        assertEquals(String.format(mApp.getString(R.string.activity_dailyrewards_unavailable), mApp.getString(R.string.app_name)),
                text(activity, R.id.fifth_day_comment_text));

        dayTwo.performClick();
        // By the time the dialog appears, exactly one claim must have been posted.
        TestSupport.idleMainLooperUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals(1, StandIns.start().offerWall.posts("/api/dailyrewards").size());
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirmation.isShowing());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once confirmed, day two has no click listener left, so it cannot be claimed twice.
        assertFalse(dayTwo.hasOnClickListeners());
    }

    @Test
    public void rejectedTokenReloadsTheDailyRewardsAndARefusedClaimIsNotConfirmed() {
        // An invalid token for the first load, which the host must renew before the days can show.
        RalteTiaConfig.getInstance(mApp).setAuthToken("expired");
        MainActivity activity = openItem(R.id.daily_rewards_layout);
        // The host renews the token and the wall reloads the screen, which then shows the days.
        TestSupport.idleMainLooperUntil(() -> activity.findViewById(R.id.day_two_relative).getVisibility() == View.VISIBLE, 10000);

        // Invalidated again, this time for the claim itself.
        RalteTiaConfig.getInstance(mApp).setAuthToken("expired");
        activity.findViewById(R.id.day_two_relative).performClick();
        // The rejected claim makes the host renew the token; the wait ends when the token differs
        // from "expired".
        TestSupport.idleMainLooperUntil(() -> !"expired".equals(RalteTiaConfig.getInstance(mApp).getAuthToken()), 10000);
        // The refused claim must not show the submitted dialog, even after the token is renewed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DailyRewardSubmittedDialogFragment"));
    }

    @Test
    public void leavingTheRewardScreensStopsTheirRequestThreads() {
        // One visit and back come before counting, so the baseline already includes whatever a
        // first visit leaves running. The loop then checks that visiting each of the three screens
        // leaves no extra threads.
        MainActivity activity = openItem(R.id.earn_credits_multilevel_layout);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        long before = volleyThreads();
        int[] items = {R.id.daily_rewards_layout, R.id.earn_credits_multilevel_layout, R.id.loyalty_rewards_layout};
        for (int item : items) {
            activity.findViewById(item).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Dispatcher threads stop asynchronously, so the count is awaited rather than read at
        // once.
        TestSupport.idleMainLooperUntil(() -> volleyThreads() <= before, 10000);
    }

    @Test
    public void loyaltyListsTheInstalledAppAndOpensItWhileReportingTheClick() {
        ComponentName main = new ComponentName("com.example.recipes", "com.example.recipes.Main");
        // A launcher activity for com.example.recipes makes the package manager report that app as
        // installed.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, launcher);

        MainActivity activity = openItem(R.id.loyalty_rewards_layout);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Both counts are needed, since the adapter can hold the item before the RecyclerView lays
        // out its child row.
        TestSupport.idleMainLooperUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, 10000);
        View row = list.getChildAt(0);
        assertEquals("Daily Recipes", ((TextView) row.findViewById(R.id.row_retention_name)).getText().toString());

        row.performClick();
        // The row tap launches the app's main activity, and the click is reported asynchronously
        // with ret-102 in the post.
        assertEquals(main, shadowOf(mApp).getNextStartedActivity().getComponent());
        TestSupport.idleMainLooperUntil(() -> !StandIns.start().offerWall.posts("/api/retentions/clicks").isEmpty(), 10000);
        assertTrue(StandIns.start().offerWall.posts("/api/retentions/clicks").get(0).contains("ret-102"));
    }

    @Test
    public void inviteShowsTheThreeLevelsAndSharesTheReferralLink() {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        // A text/plain ACTION_SEND target, so the share has an app to resolve to.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        // The user invited three people; two of them invited one each, and one of those one more.
        AccountServer account = StandIns.start().account;
        // Worked example: a, b and c name the user's device as referrer (level 1: 3). d and e name
        // a and b (level 2: 2), and f names d (level 3: 1). Credits are 0 at every level.
        String[][] invites = {{"a", mDevice}, {"b", mDevice}, {"c", mDevice}, {"d", "a"}, {"e", "b"}, {"f", "d"}};
        for (String[] invite : invites) {
            account.register(invite[0], "00306900000009");
            account.referral(invite[0], invite[1]);
        }

        MainActivity activity = openItem(R.id.earn_credits_multilevel_layout);
        String format = mApp.getString(R.string.activity_multilevel_people_credits);
        TestSupport.idleMainLooperUntil(() -> text(activity, R.id.multilevel_level_1_person_credits)
                .equals(String.format(format, "3", 0)), 10000);
        assertEquals(String.format(format, "2", 0), text(activity, R.id.multilevel_level_2_person_credits));
        assertEquals(String.format(format, "1", 0), text(activity, R.id.multilevel_level_3_person_credits));

        activity.findViewById(R.id.topup_proceeded_relative).performClick();
        // A one-element array lets the lambda store the started intent, because locals captured by
        // a lambda must be effectively final.
        Intent[] chooser = new Intent[1];
        TestSupport.idleMainLooperUntil(() -> (chooser[0] = shadowOf(mApp).getNextStartedActivity()) != null, 10000);
        // The started intent is a chooser; the share intent inside it is aimed at the chat package
        // registered above.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", share.getPackage());
        assertEquals(StandIns.start().offerWall.url() + "/referral/freedialer_" + mDevice,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteScreenShownAgainShowsTheNewCountsAndDropsAnInviteLeftBehind() throws Exception {
        AccountServer account = StandIns.start().account;
        account.register("a", "00306900000009");
        account.referral("a", mDevice);
        MainActivity activity = openItem(R.id.earn_credits_multilevel_layout);
        String format = mApp.getString(R.string.activity_multilevel_people_credits);
        // The screen starts with one level-one invite.
        TestSupport.idleMainLooperUntil(() -> text(activity, R.id.multilevel_level_1_person_credits)
                .equals(String.format(format, "1", 0)), 10000);

        // Someone joins while the user looks at the call history, then the user comes back.
        account.register("b", "00306900000009");
        account.referral("b", mDevice);
        // Leaving for the call history and coming back must reload the counts, so b's referral
        // shows as 2.
        shadowOf(activity).clickMenuItem(com.torvidor.freedialer.R.id.activity_main_menu_history);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        TestSupport.idleMainLooperUntil(() -> text(activity, R.id.multilevel_level_1_person_credits)
                .equals(String.format(format, "2", 0)), 10000);

        // Invite tapped, then the screen left before the referrer arrives.
        activity.findViewById(R.id.topup_proceeded_relative).performClick();
        // Going back right after the tap leaves the referrer request in flight. The sleep and the
        // second idle let its answer arrive, and no share chooser may then be started for a screen
        // that is gone.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void videoTapShowsThatNoAdIsAvailable() {
        openItem(R.id.earn_credits_videos_layout);
        // With no ad ready, tapping the video item only shows the unavailable toast.
        assertEquals(mApp.getString(R.string.vungle_ad_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemTapWithoutUsageAccessAsksForItInstead() throws Exception {
        // With usage access ignored, the item tap shows UsageStatisticsConfirmDialog instead of
        // opening daily rewards, so the day-one view is absent.
        usageAccess(mApp, AppOpsManager.MODE_IGNORED);
        MainActivity activity = openItem(R.id.daily_rewards_layout);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UsageStatisticsConfirmDialog"));
        assertNull(activity.findViewById(R.id.day_one_relative));
    }

    /** Sets whether the app has usage access, which the wall's items need to answer taps. */
    static void usageAccess(Application app, int mode) throws Exception {
        // The mode is set for OPSTR_GET_USAGE_STATS on the app's own uid and package name, the
        // pair an AppOpsManager check for this app looks up.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).uid, app.getPackageName(), mode);
    }

    /** Live Volley dispatcher threads, which a request queue runs until it is stopped. */
    static long volleyThreads() {
        // Counts every live NetworkDispatcher or CacheDispatcher thread in the process, not only
        // the wall's, so callers compare the result with a baseline.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }

    /** Opens the offer wall from the main menu and taps one of its items. */
    private MainActivity openItem(int item) {
        // Each call builds a new MainActivity. The menu item comes from the app's R, and the
        // tapped item from the wall's R.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(com.torvidor.freedialer.R.id.activity_main_menu_earn_credits);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
