package com.torvidor.freedialer.UI.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.ContactDetailActivity;
import com.torvidor.freedialer.UI.dialog.CallHandlerSelectionDialogFragment;
import com.torvidor.freedialer.UI.dialog.NotEnoughCreditsDialogFragment;
import com.torvidor.freedialer.adapter.RecentCallsArrayAdapter;
import com.torvidor.freedialer.data.Call;
import com.torvidor.freedialer.data.CallLogData;
import com.torvidor.freedialer.data.CallsPerDayAgreggation;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.query.util.QueryUtils;
import com.torvidor.freedialer.utils.CallUtils;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The phone's call log, newest first, one row per number and day, under TODAY / YESTERDAY /
 * OLDER headers. A row tap calls the number, like the favourites do; its info part opens the
 * contact, or offers to save an unknown number.
 */
public class RecentsCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 6;

    private ListView mListView;
    private RecentCallsArrayAdapter mAdapter;
    private CallLogData mCallLogData = new CallLogData();
    private PreferencesManager mPreferencesManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPreferencesManager = PreferencesManager.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return, so a call just made shows up.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        return new CursorLoader(getActivity(), CallLog.Calls.CONTENT_URI, projection, null, null,
                CallLog.Calls.DATE + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mCallLogData = groupCalls(data);
        if (mAdapter == null) {
            mAdapter = new RecentCallsArrayAdapter(this, R.layout.row_recent_call, mCallLogData);
        } else {
            mAdapter.swapData(mCallLogData);
        }
        // The view is made anew when the main screen comes back from another screen.
        if (mListView.getAdapter() != mAdapter) {
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Groups the calls (newest first) per number and day, in the order of each group's newest call;
     * two forms of one number ("+44 7534..." and "07534...") are one number.
     * A group whose time period differs from the one before starts a section.
     */
    private static CallLogData groupCalls(Cursor cursor) {
        LinkedHashMap<String, List<CallsPerDayAgreggation>> groupsPerDay = new LinkedHashMap<>();
        Calendar day = Calendar.getInstance();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Call call = new Call(cursor);
            day.setTimeInMillis(call.getTimestamp());
            String dayKey = day.get(Calendar.YEAR) + "/" + day.get(Calendar.DAY_OF_YEAR);
            List<CallsPerDayAgreggation> dayGroups = groupsPerDay.get(dayKey);
            if (dayGroups == null) {
                dayGroups = new ArrayList<>();
                groupsPerDay.put(dayKey, dayGroups);
            }
            CallsPerDayAgreggation group = null;
            for (CallsPerDayAgreggation dayGroup : dayGroups) {
                if (PhoneNumberUtils.compare(dayGroup.getMostRecentCall().getNumber(), call.getNumber())) {
                    group = dayGroup;
                    break;
                }
            }
            if (group == null) {
                group = new CallsPerDayAgreggation();
                group.setTimePeriodTag(call.getTimePeriodTag());
                dayGroups.add(group);
            }
            group.addCall(call);
        }

        CallLogData callLogData = new CallLogData();
        String previousTag = null;
        for (List<CallsPerDayAgreggation> dayGroups : groupsPerDay.values()) {
            for (CallsPerDayAgreggation group : dayGroups) {
                if (!group.getTimePeriodTag().equals(previousTag)) {
                    callLogData.addSectionStartPosition(callLogData.getCallLogs().size());
                    previousTag = group.getTimePeriodTag();
                }
                callLogData.getCallLogs().add(group);
            }
        }
        return callLogData;
    }

    /**
     * A row of a saved contact was tapped.
     */
    public void onItemListClicked(Contact contact) {
        call(contact);
    }

    /**
     * A row of a number that is not in the contacts was tapped.
     */
    public void onUnsavedNumberClicked(Contact newContact) {
        call(newContact);
    }

    public void onPrivateCallerClicked() {
        Toast.makeText(getActivity(), R.string.recent_calls_private_number, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the details of the row's contact, or offers to save the number when it is not in the
     * contacts.
     */
    public void onItemInfoClicked(int position) {
        Call call = mCallLogData.getCallLogs().get(position).getMostRecentCall();
        if (call.isPrivate()) {
            onPrivateCallerClicked();
            return;
        }
        Contact contact = QueryUtils.getContactByPhoneNumber(getActivity(), call.getNumber());
        Intent intent;
        if (contact != null) {
            intent = new Intent(getActivity(), ContactDetailActivity.class);
            intent.putExtra(ContactDetailActivity.CONTACT_EXTRA, contact);
        } else {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, call.getNumber());
        }
        startActivity(intent);
    }

    /**
     * As the favourites do: the call starts at once when this app is the default caller;
     * otherwise the rate is requested and the user picks the handler.
     */
    private void call(Contact contact) {
        if (mPreferencesManager.isFreeDialerDefaultCaller()) {
            try {
                CallUtils.startCallActivity(getActivity(), contact);
            } catch (NotEnoughCreditsException e) {
                showDialog(new NotEnoughCreditsDialogFragment(), NotEnoughCreditsDialogFragment.CONTACT_EXTRA,
                        contact, "NotEnoughCreditsDialogFragment");
            }
        } else {
            if (getActivity() instanceof FavouriteContactsFragment.FavouriteContactListener) {
                ((FavouriteContactsFragment.FavouriteContactListener) getActivity())
                        .onFavCallRateRequested(contact.getSelectedPhoneNumberInfo().getFormattedNumber());
            }
            showDialog(new CallHandlerSelectionDialogFragment(), CallHandlerSelectionDialogFragment.CONTACT_EXTRA,
                    contact, CallHandlerSelectionDialogFragment.FRAGMENT_TAG);
        }
    }

    private void showDialog(DialogFragment dialogFragment, String contactKey, Contact contact, String tag) {
        Bundle b = new Bundle();
        b.putParcelable(contactKey, contact);
        dialogFragment.setArguments(b);
        dialogFragment.show(getActivity().getSupportFragmentManager(), tag);
    }
}
