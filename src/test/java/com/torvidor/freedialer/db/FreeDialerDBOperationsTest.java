package com.torvidor.freedialer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.data.OnGoingCall;
import com.torvidor.freedialer.db.operations.FreeDialerDBOperations;
import com.torvidor.freedialer.db.queries.FreeDialerDBQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The one ongoing-call row, from a call's start through its audio toggles to the reset. */
@RunWith(RobolectricTestRunner.class)
public class FreeDialerDBOperationsTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void ongoingCallRowLivesFromCallStartToReset() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(FreeDialerDBQueries.fetchOngoingCall(context));

        OnGoingCall leftOver = new OnGoingCall();
        leftOver.setContactId(3);
        leftOver.setContactNumber("00306912345678");
        FreeDialerDBOperations.createOnGoingCall(context, leftOver);
        // A new call replaces the row a previous one left behind.
        OnGoingCall call = new OnGoingCall();
        call.setContactNumber("00447911123456");
        FreeDialerDBOperations.createOnGoingCall(context, call);

        call.setSpeakerOn(true);
        call.setMuteOn(true);
        call.setPreviousSource(OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal());
        FreeDialerDBOperations.updateOngoingCall(context, call);

        OnGoingCall stored = FreeDialerDBQueries.fetchOngoingCall(context);
        assertEquals(-1, stored.getContactId());
        assertEquals("00447911123456", stored.getContactNumber());
        assertTrue(stored.isSpeakerOn());
        assertFalse(stored.isBluetoothOn());
        assertTrue(stored.isMuteOn());
        assertEquals(OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal(), stored.getPreviousSource());

        FreeDialerDBOperations.deleteOngoingCall(context);
        assertNull(FreeDialerDBQueries.fetchOngoingCall(context));
    }
}
