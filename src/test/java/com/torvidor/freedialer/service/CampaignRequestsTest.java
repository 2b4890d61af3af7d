package com.torvidor.freedialer.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.server.RequestManager;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.campaign.PostInstallationPixelTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.server.AccountServer;
import stubs.server.StandIns;

/** The campaign requests nothing in the app triggers reach their servers with their fields. */
@RunWith(RobolectricTestRunner.class)
public class CampaignRequestsTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void cpaReferralContactsAndInstallPixelArriveWithTheirFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountServer account = StandIns.start().account;
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        String device = preferences.getUserDeviceId();
        preferences.setUserMsisdn("00306900000001");
        preferences.setAuthToken(account.register(device, "00306900000001"));
        // These referrers reappear in the bodies: the CPA one as sid in /api/cpa, the install one
        // as referrer in /api/referrals.
        preferences.setCpaReferrer("cpa-campaign-7");
        preferences.setInstallReferrer("invite-42");

        RequestsHandlingService service = TestSupport.bindRequestsService(app);
        service.createCpaRequest();
        service.createMultilevelPostDataRequest();
        final JSONObject[] contactsAnswer = new JSONObject[1];
        JSONArray contacts = new JSONArray().put(new JSONObject().put("name", "Eleni").put("number", "00306912345678"));
        // Only the contacts request takes a listener here; its answer is one of the signals the
        // wait below checks.
        RequestManager.getInstance(app).createPostContactsRequest(answer -> contactsAnswer[0] = answer, null, contacts);
        // The pixel task gets the device, country GR, the value 20201 and the install referrer,
        // which later show up as tid, carid and sid.
        new PostInstallationPixelTask(device, "GR", "20201", "invite-42").execute();

        TestSupport.idleMainLooperUntil(() -> contactsAnswer[0] != null && account.lastBody("/api/cpa") != null
                && account.lastBody("/api/referrals") != null && !StandIns.start().pixel.pixels().isEmpty(), 10000);

        // The CPA body is form encoded, with the referrer under sid.
        assertEquals("sid=cpa-campaign-7", account.lastBody("/api/cpa"));
        JSONObject referral = new JSONObject(account.lastBody("/api/referrals"));
        assertEquals("invite-42", referral.getString("referrer"));
        assertEquals(device, referral.getString("device_id"));
        assertEquals("00306900000001", referral.getString("msisdn"));
        // The contacts upload sends the device id alongside the array given to the request.
        JSONObject upload = new JSONObject(account.lastBody("/api/contacts"));
        assertEquals(device, upload.getString("device_id"));
        assertEquals("00306912345678", upload.getJSONArray("contacts").getJSONObject(0).getString("number"));
        Map<String, String> pixel = StandIns.start().pixel.pixels().get(0);
        // pid is not passed to the task, so the value comes from the task itself.
        assertEquals("415", pixel.get("pid"));
        // tid joins the device id and the country with an asterisk.
        assertEquals(device + "*GR", pixel.get("tid"));
        assertEquals("20201", pixel.get("carid"));
        assertEquals("invite-42", pixel.get("sid"));
    }
}
