package com.torvidor.freedialer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CallLog;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.DialerActivity;
import com.torvidor.freedialer.application.FreeDialerApplication;
import com.torvidor.freedialer.data.Call;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;

/**
 * Starting calls and writing them to the phone's call log.
 */
public class CallUtils {

    /**
     * Calls the contact's selected number with the handler the user chose. The phone's own dialer
     * gets ACTION_CALL. Otherwise DialerActivity gets the contact and the rate when the rate is
     * known (throwing when the credits don't cover one rate unit), or ACTION_CALL with the number
     * when it isn't, and then finds the rate itself.
     */
    public static void startCallActivity(Context context, Contact contact) throws NotEnoughCreditsException {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        Uri numberUri = Uri.fromParts("tel", contact.getSelectedPhoneNumber(), null);

        if (preferencesManager.getSelectedDefaultCaller() == CallHandler.NATIVE) {
            Intent nativeCall = new Intent(Intent.ACTION_CALL, numberUri);
            // This app also answers ACTION_CALL, so the phone's own dialer is named when there is one.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(nativeCall, 0)) {
                if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                    nativeCall.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                }
            }
            context.startActivity(nativeCall);
            return;
        }

        Intent dialerIntent = new Intent(context, DialerActivity.class);
        int callRate = FreeDialerApplication.getInstance().getCallRate();
        if (callRate > 0) {
            if (preferencesManager.getUserCredits() / callRate < 1) {
                throw new NotEnoughCreditsException(
                        context.getResources().getString(R.string.toast_not_enough_credits_to_make_call));
            }
            dialerIntent.putExtra(DialerActivity.EXTRA_CONTACT, contact);
            dialerIntent.putExtra(DialerActivity.EXTRA_CALL_RATE, callRate);
        } else {
            dialerIntent.setAction(Intent.ACTION_CALL);
            dialerIntent.setData(numberUri);
        }
        context.startActivity(dialerIntent);
    }

    /**
     * Adds the call to the phone's call log, dated now unless the call carries a time.
     */
    public static void createCallLog(Context context, Call call) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, call.getNumber());
        values.put(CallLog.Calls.DATE, call.getTimestamp() > 0 ? call.getTimestamp() : System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, call.getDuration());
        values.put(CallLog.Calls.TYPE, call.getCallType());
        values.put(CallLog.Calls.NEW, call.isNew() ? 1 : 0);
        values.put(CallLog.Calls.CACHED_NAME, call.getDisplayName());
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, call.getNumberType());
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
