/*
 * Runs the push registration that the application asks for at start. The test finds the
 * RegistrationIntentService intent in the shadow application's started-service queue and runs it
 * synchronously. It then checks that RalteTiaCampaignSettings holds a token marked as sent to the
 * server.
 */
package raltetia.minimob.com.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torvidor.freedialer.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raltetia.minimob.com.util.RalteTiaCampaignSettings;

/** At start the app registers for push messages and keeps the token for the offer wall. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void appStartRegistersForPushAndStoresTheToken() {
        Application app = RuntimeEnvironment.getApplication();
        RalteTiaCampaignSettings settings = RalteTiaCampaignSettings.getInstance(app);
        // Before the service runs there is no token, but the sender id it registers with is
        // already set.
        assertEquals("", settings.getGcmToken());
        assertFalse(settings.getGcmSenderId().isEmpty());

        // The application's onCreate asked for the registration service; run it as the system would.
        Intent started;
        // getNextStartedService takes each intent off the queue as it returns it, so the loop
        // skips other services the application started until it reaches this one.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        // handleIntent runs the service's work on the test thread, so the settings are written by
        // the time the assertions run.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        assertFalse(settings.getGcmToken().isEmpty());
        assertTrue(settings.wasTokenSentToServer());
    }
}
