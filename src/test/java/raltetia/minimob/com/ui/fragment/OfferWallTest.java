/*
 * Runs the offer wall inside MainActivity against StandIns.start().offerWall. openWall opens it
 * from the earn-credits menu item, and openNativeWall taps the wall item and waits for three
 * offers. The tests follow an offer click through the RedirectHistoryWebView to the store intent
 * and the clicked-offers table, and fall back to a browser when no store app exists. They also
 * keep retry usable while fetches fail, stop Volley threads on leaving, renew a rejected token and
 * load the web wall with a bearer header. Setup grants usage access through
 * RewardsTest.usageAccess.
 */
package raltetia.minimob.com.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import raltetia.minimob.com.R;
import raltetia.minimob.com.db.operations.RalteTiaDBHelper;
import raltetia.minimob.com.model.RaltetiaOffer;
import raltetia.minimob.com.util.RalteTiaCampaignSettings;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.view.RalteTiaWebView;
import raltetia.minimob.com.view.RedirectHistoryWebView;
import stubs.server.StandIns;

/** The earn-credits list, the native and web walls and offer clicks, hosted in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    private Application mApp;
    /**
     * The auth token PreferencesManager holds after setup. The renewed wall token and the web
     * wall's Authorization header are compared with it.
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        // A registered user with the request service bound and an empty phone (contacts, call log).
        ContactsTestProvider.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mToken = PreferencesManager.getInstance(mApp).getAuthToken();
        // Usage access granted, so the wall's items answer taps.
        RewardsTest.usageAccess(mApp, AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void nativeWallShowsTheOffersSortedByWeightWithTheirLogos() {
        ListView list = openNativeWall();
        // Rows can show before their logos are fetched, so the wait is for all three offers to
        // have mLogo set, not just for the rows to exist.
        TestSupport.idleMainLooperUntil(() -> {
            for (int i = 0; i < 3; i++) {
                if (((RaltetiaOffer) list.getAdapter().getItem(i)).mLogo == null) return false;
            }
            return true;
        }, 10000);

        // Expected order after sorting by weight; the first offer is also the one worth +60
        // credits.
        String[] titles = {"Daily Recipes", "Weather Now", "Tower Builder"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_raltetia_offer_title)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.row_raltetia_offer_logo)).getDrawable());
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("+60 credits", ((TextView) first.findViewById(R.id.row_raltetia_offer_credits)).getText().toString());
    }

    @Test
    public void offerClickFollowedToThePlayStoreStoresTheClickAndReportsIt() throws Exception {
        ListView list = openNativeWall();
        MainActivity activity = (MainActivity) list.getContext();
        // Tapping the first offer makes the wall load its click URL, with headers, into the
        // redirect-tracking web view.
        shadowOf(list).performItemClick(0);

        RedirectHistoryWebView redirects = (RedirectHistoryWebView) activity.findViewById(R.id.topup_apps_redirectsHistoryWebview);
        ShadowWebView web = shadowOf(redirects);
        // The loaded URL is requested again with the same headers and with redirects off, so the
        // 302 and its Location header can be read instead of followed.
        HttpURLConnection click = open(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders());
        assertEquals(302, click.getResponseCode());
        // A tracker hop on the way whose parameter name only contains the word.
        web.getWebViewClient().shouldOverrideUrlLoading(redirects, "https://tracker.example/hop?subclickid=7");
        // The server's redirect, handed to the web view's client as the page load would.
        web.getWebViewClient().shouldOverrideUrlLoading(redirects, click.getHeaderField("Location"));

        // Only one row may exist. The tracker hop's subclickid=7 must not be taken as a click, so
        // the stored click id and referrer come from the server's redirect.
        Cursor row = new RalteTiaDBHelper(mApp).getReadableDatabase().query(RalteTiaDBHelper.TABLE_CLICKED_OFFERS,
                null, null, null, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("com.example.recipes", row.getString(row.getColumnIndex(RalteTiaDBHelper.COLUMN_APP_ID)));
        assertEquals("click-1", row.getString(row.getColumnIndex(RalteTiaDBHelper.COLUMN_CLICK_ID)));
        // The referrer is clickid=<id>, which the store URL below carries URL-encoded as
        // clickid%3Dclick-1.
        assertEquals("clickid=click-1", row.getString(row.getColumnIndex(RalteTiaDBHelper.COLUMN_REFERRER)));
        row.close();
        // The store intent is the market: form of the redirect, with the click id and the encoded
        // referrer appended as query parameters.
        assertEquals("market://details?id=com.example.recipes&clickid=click-1&referrer=clickid%3Dclick-1",
                shadowOf(mApp).getNextStartedActivity().getDataString());
        // The click is reported asynchronously, so the test waits for the first post to
        // /api/clicks before checking its contents.
        TestSupport.idleMainLooperUntil(() -> !StandIns.start().offerWall.posts("/api/clicks").isEmpty(), 10000);
        assertTrue(StandIns.start().offerWall.posts("/api/clicks").get(0).contains("click-1"));
    }

    @Test
    public void withoutAStoreAppTheOfferOpensOnTheStoreWebsite() {
        ListView list = openNativeWall();
        // The phone has a browser but no store app.
        shadowOf(mApp).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, web);

        RedirectHistoryWebView redirects = (RedirectHistoryWebView) ((MainActivity) list.getContext())
                .findViewById(R.id.topup_apps_redirectsHistoryWebview);
        shadowOf(redirects).getWebViewClient().shouldOverrideUrlLoading(redirects,
                "https://play.google.com/store/apps/details?id=com.example.recipes&referrer=clickid%3Dclick-1");
        // The store's https URL is opened unchanged, referrer included, rather than being
        // rewritten to market:.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.recipes&referrer=clickid%3Dclick-1",
                shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void retryStaysUsableWhileTheWallCannotBeReached() {
        // Nothing listens there: every fetch fails without an answer.
        RalteTiaConfig.getInstance(mApp).setServerEndpoint("http://127.0.0.1:9");
        // The endpoint is changed before the activity is built, so the wall's first fetch already
        // fails.
        MainActivity activity = openWall();
        activity.findViewById(R.id.raltetia_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View retry = activity.findViewById(R.id.offerwall_retry_relative);
        // After its failed fetch the retry view must become enabled again; the wait fails if it
        // stays disabled.
        retry.performClick();
        TestSupport.idleMainLooperUntil(retry::isEnabled, 10000);
    }

    @Test
    public void leavingTheWallStopsItsRequestThreads() {
        MainActivity activity = openWall();
        // The baseline is taken before the wall's list is opened, so any dispatcher threads its
        // queue starts must be gone again after going back.
        long before = RewardsTest.volleyThreads();
        activity.findViewById(R.id.raltetia_layout).performClick();
        // Waiting for all three offers makes sure the wall's requests ran before the screen is
        // left.
        TestSupport.idleMainLooperUntil(() -> ((ListView) activity.findViewById(android.R.id.list)).getCount() == 3, 10000);
        activity.onBackPressed();
        TestSupport.idleMainLooperUntil(() -> RewardsTest.volleyThreads() <= before, 10000);
    }

    @Test
    public void rejectedTokenMakesTheHostReauthenticateAndReloadTheWall() {
        // RalteTiaConfig's token is made invalid. openNativeWall only returns once three offers
        // have loaded, so the wall must get a renewed token from the host and reload.
        RalteTiaConfig.getInstance(mApp).setAuthToken("expired");
        openNativeWall();
        // The renewed token is the one PreferencesManager held at setup.
        assertEquals(mToken, RalteTiaConfig.getInstance(mApp).getAuthToken());
    }

    @Test
    public void webWallLoadsTheCampaignUrlWithTheBearerToken() throws Exception {
        // With the native wall off, the wall item opens RalteTiaWebView instead of the list.
        RalteTiaConfig.getInstance(mApp).setUseNativeRaltetia(false);
        MainActivity activity = openWall();
        activity.findViewById(R.id.raltetia_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView wall = shadowOf((RalteTiaWebView) activity.findViewById(R.id.webview));
        assertEquals(RalteTiaCampaignSettings.getInstance(mApp).formatUrl(), wall.getLastLoadedUrl());
        assertTrue(wall.getLastLoadedUrl().startsWith(StandIns.start().offerWall.url() + "/freedialer/offers/?"));
        assertEquals("Bearer " + mToken, wall.getLastAdditionalHttpHeaders().get("Authorization"));
        // Requesting the loaded URL with those same headers must get a 200 from the server.
        assertEquals(200, open(wall.getLastLoadedUrl(), wall.getLastAdditionalHttpHeaders()).getResponseCode());
    }

    private MainActivity openWall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item comes from the app's R, not from the wall's R imported above.
        shadowOf(activity).clickMenuItem(com.torvidor.freedialer.R.id.activity_main_menu_earn_credits);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the native wall and waits for its three offers. */
    private ListView openNativeWall() {
        MainActivity activity = openWall();
        activity.findViewById(R.id.raltetia_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Offers arrive over the network, so this waits on the adapter instead of idling once.
        TestSupport.idleMainLooperUntil(() -> list.getAdapter().getCount() == 3, 10000);
        return list;
    }

    /**
     * Returns the connection unopened, and getResponseCode opens it, so every header must be set
     * here first. Redirects are not followed, so callers can read a 302 and its Location header.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
