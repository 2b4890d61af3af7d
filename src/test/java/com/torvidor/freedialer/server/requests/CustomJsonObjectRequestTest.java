/*
 * Covers how requests handle a 401 for a token the account server does not know. Each test stores
 * the token "expired" so the first try fails. The app then either renews the token and resends the
 * request, passes the 401 to the caller's error listener when renewal is refused, or, with two
 * requests in flight, gives each of them an answer.
 */
package com.torvidor.freedialer.server.requests;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.VolleyError;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.server.RequestManager;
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
        // Credits of 70 make the retried status request visible once it updates preferences.
        StandIns.start().account.setCredits(device, 70);
        preferences.setAuthToken("expired");

        RequestsHandlingService service = TestSupport.bindRequestsService(app);
        service.getUserStatus();

        // Credits reach 70 only if the resent request succeeded with the renewed token.
        TestSupport.idleMainLooperUntil(() -> preferences.getUserCredits() == 70, 10000);
        assertEquals(token, preferences.getAuthToken());
    }

    @Test
    public void requestWhoseReauthenticationFailsGetsTheError() {
        Application app = RuntimeEnvironment.getApplication();
        // The server knows neither this token nor the device, so it refuses to authenticate it.
        PreferencesManager.getInstance(app).setAuthToken("expired");
        // A one-element array lets the lambda record the error for the wait below.
        VolleyError[] error = new VolleyError[1];
        RequestManager.getInstance(app).getUserStatus(answer -> { }, e -> error[0] = e);

        TestSupport.idleMainLooperUntil(() -> error[0] != null, 10000);
        assertEquals(401, error[0].networkResponse.statusCode);
    }

    @Test
    public void requestsRenewingTheSameTokenTogetherAllGetAnAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        StandIns.start().account.register(preferences.getUserDeviceId(), "00306900000001");
        preferences.setAuthToken("expired");
        // Success and error both count, since the test needs only each request to finish.
        int[] answers = new int[1];
        // Both fail with the expired token; the second reauthentication returns the token the first stored.
        RequestManager.getInstance(app).getUserStatus(answer -> answers[0]++, e -> answers[0]++);
        RequestManager.getInstance(app).getUserStatus(answer -> answers[0]++, e -> answers[0]++);

        TestSupport.idleMainLooperUntil(() -> answers[0] == 2, 10000);
    }
}
