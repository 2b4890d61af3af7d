package com.torvidor.freedialer.server.requests;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.service.RequestsHandlingService;
import com.torvidor.freedialer.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;

/** The account server's 401 for a token it does not know: the app re-authenticates and sends the request again. */
@RunWith(RobolectricTestRunner.class)
public class CustomJsonObjectRequestTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void unknownTokenIsRenewedAndTheRequestSentAgain() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        String device = preferences.getUserDeviceId();
        String token = StandIns.start().account.register(device, "00306900000001");
        StandIns.start().account.setCredits(device, 70);
        preferences.setAuthToken("expired");

        RequestsHandlingService service = TestSupport.bindRequestsService(app);
        service.getUserStatus();

        TestSupport.idleMainLooperUntil(() -> preferences.getUserCredits() == 70, 10000);
        assertEquals(token, preferences.getAuthToken());
    }
}
