/*
 * Handles incoming push messages on top of GcmService. After the base handling it records the
 * message type. For a "payment" push that carries a credits value, it stores the parsed amount and
 * broadcasts a STOP_CALL status on DialerActivity's call-update action.
 */
package com.torvidor.freedialer.service;

import raltetia.minimob.com.gcm.GcmService;

import android.content.Intent;
import android.os.Bundle;

import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.data.enums.CallStatus;

public class FreeDialerGcmService extends GcmService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        if (data != null && data.containsKey("type")) {
            mPushType = data.getString("type");
        }

        if (mPushType != null) {
            if (mPushType.equalsIgnoreCase("payment")) {
                String credits = data.getString("credits");
                if (credits != null) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, so
                    // such a push sends no stop broadcast.
                    mReceivedCredits = Integer.parseInt(credits);
                    // Broadcast a request to stop the ongoing call
                    Intent stopIntent = new Intent(DialerActivity.SINCH_CALL_UPDATE_BY_SERVICE);
                    stopIntent.putExtra(DialerActivity.SINCH_CALL_UPDATE_STATUS, CallStatus.STOP_CALL.name());
                    sendBroadcast(stopIntent);
                }
            }

        }
    }
}
