/*
 * Checks that saving a second ongoing call overwrites the row the first one left, so a later fetch
 * returns only the newest call's fields and none of the older call's.
 */
package com.torvidor.freedialer.db;

import static org.junit.Assert.assertEquals;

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

/** The one ongoing-call row: a new call replaces what a previous one left behind. */
@RunWith(RobolectricTestRunner.class)
public class FreeDialerDBOperationsTest {

    @Before
    public void setUp() {
        // Clears singletons kept by earlier tests so the database starts from the state this test
        // builds.
        TestSupport.resetSingletons();
    }

    @Test
    public void newCallReplacesTheRowALeftoverCallLeft() {
        Context context = RuntimeEnvironment.getApplication();
        OnGoingCall leftOver = new OnGoingCall();
        leftOver.setContactId(3);
        leftOver.setContactNumber("00306912345678");
        FreeDialerDBOperations.createOnGoingCall(context, leftOver);
        // The second call never sets a contact id, so whatever the fetch returns for it shows
        // whether the leftover's id 3 survived.
        OnGoingCall call = new OnGoingCall();
        call.setContactNumber("00447911123456");
        FreeDialerDBOperations.createOnGoingCall(context, call);

        OnGoingCall stored = FreeDialerDBQueries.fetchOngoingCall(context);
        // The unset id reads as -1, so the leftover's 3 was replaced rather than merged into the
        // new row.
        assertEquals(-1, stored.getContactId());
        assertEquals("00447911123456", stored.getContactNumber());
    }
}
