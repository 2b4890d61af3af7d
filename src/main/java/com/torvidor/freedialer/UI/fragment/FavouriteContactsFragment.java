/*
 * Shows starred contacts in a grid, or an empty-state layout when there are none, and starts a
 * call flow when a tile is tapped. onResume starts or restarts a CursorLoader on starred contacts.
 * onLoadFinished switches between grid and empty view and swaps the cursor into the adapter
 * created in onActivityCreated. A tap prefers the contact's favourite number. If preferences mark
 * this app as default caller, it calls directly; otherwise it reports the number to the activity
 * and opens CallHandlerSelectionDialogFragment. Any exception on that path opens
 * NotEnoughCreditsDialogFragment.
 */
package com.torvidor.freedialer.UI.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.dialog.CallHandlerSelectionDialogFragment;
import com.torvidor.freedialer.UI.dialog.NotEnoughCreditsDialogFragment;
import com.torvidor.freedialer.adapter.FavouriteContactAdapter;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.utils.CallUtils;
import com.torvidor.freedialer.utils.PreferencesManager;

public class FavouriteContactsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Implemented by the hosting activity to receive the number a call rate is wanted for.
     */
    public interface FavouriteContactListener {
        void onFavCallRateRequested(String phoneNumber);
    }

    private static final int LOADER_ID = 4;
    public static final int PERMISSION_REQUEST_CODE = 4;
    private GridView mGridView;
    private RelativeLayout mEmptyRelative;
    private PreferencesManager mPreferencesManager;
    private FavouriteContactAdapter mFavouriteContactAdapter;
    /**
     * Stays null when the activity does not implement the interface; taps then skip the rate
     * callback but still open the dialog.
     */
    private FavouriteContactListener mFavoriteContactListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_speed_dial, container, false);
        mGridView = (GridView) v.findViewById(R.id.fragment_speeddial_gridview);
        mEmptyRelative = (RelativeLayout) v.findViewById(R.id.fragment_speeddial_empty_relative);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created with no cursor; the grid fills in when the loader delivers results.
        mFavouriteContactAdapter = new FavouriteContactAdapter(getActivity(), null, 0);
        mGridView.setAdapter(mFavouriteContactAdapter);
        mGridView.setOnItemClickListener(this);
        try {
            // The ClassCastException is caught so an activity without the interface can still host
            // this fragment.
            mFavoriteContactListener = (FavouriteContactListener) getActivity();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity().getSupportLoaderManager().getLoader(LOADER_ID) != null) {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken at attach time, before any tap can read isFreeDialerDefaultCaller.
        mPreferencesManager = PreferencesManager.getInstance(context);
    }

    private void showDialog(String dialogTag, Contact contact) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(dialogTag);
        DialogFragment dialogFragment = null;
        // When a dialog with this tag already exists it is only removed, and nothing new is shown
        // on this call, so the next tap shows a fresh one.
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            Bundle b = new Bundle();
            // A tag matching neither case creates no dialog, and the transaction is never
            // committed.
            switch (dialogTag) {
                case "NotEnoughCreditsDialogFragment":
                    b.putParcelable(NotEnoughCreditsDialogFragment.CONTACT_EXTRA, contact);
                    dialogFragment = new NotEnoughCreditsDialogFragment();
                    dialogFragment.setArguments(b);
                    break;
                case CallHandlerSelectionDialogFragment.FRAGMENT_TAG:
                    dialogFragment = new CallHandlerSelectionDialogFragment();
                    // This fragment always sets the flag to true and sends the contact whose
                    // selected number was set in onItemClick.
                    b.putBoolean(CallHandlerSelectionDialogFragment.USE_FAVOURITE_NUMBER, true);
                    b.putParcelable(CallHandlerSelectionDialogFragment.CONTACT_EXTRA, contact);
                    dialogFragment.setArguments(b);
                    break;
            }
            if (dialogFragment != null) {
                dialogFragment.show(ft, dialogTag);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.LOOKUP_KEY};

        // STARRED=1 selects the contacts marked as favourites; no sort order is given, so the
        // provider's default order applies.
        String selection = ContactsContract.Contacts.STARRED + "=1";
        return new CursorLoader(getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // INVISIBLE keeps each hidden view's layout space, so the grid and empty layout swap
        // without resizing.
        if (data.getCount() > 0) {
            mGridView.setVisibility(View.VISIBLE);
            mEmptyRelative.setVisibility(View.INVISIBLE);
        } else {
            mEmptyRelative.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
        }
        mFavouriteContactAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mFavouriteContactAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The contact is read from the tapped view through the adapter, not looked up by position.
        Contact contact = mFavouriteContactAdapter.getContactFromView(view);
        if (contact.getPhoneNumberList().size() != 0) {
            PhoneNumber favouriteNumber = contact.getFavouriteNumber();
            if (favouriteNumber != null) {
                // If the contact has a favourite number, it becomes the selected number used by
                // both the direct call and the rate request; otherwise the existing selection
                // stays.
                contact.setPhoneNumberInfo(favouriteNumber);
            }
            try {
                if (mPreferencesManager.isFreeDialerDefaultCaller()) {
                    CallUtils.startCallActivity(getActivity(), contact);
                } else {
                    if (mFavoriteContactListener != null) {
                        PhoneNumber number = contact.getSelectedPhoneNumberInfo();
                        mFavoriteContactListener.onFavCallRateRequested(number.getFormattedNumber());
                    }
                    showDialog(CallHandlerSelectionDialogFragment.FRAGMENT_TAG, contact);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showDialog("NotEnoughCreditsDialogFragment", contact);
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.fragment_recent_call_invalid_number), Toast.LENGTH_LONG).show();
        }
    }
}
