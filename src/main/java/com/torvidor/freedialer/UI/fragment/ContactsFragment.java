/*
 * Lists device contacts that have a phone number, sorted by name, in a RecyclerView with a fast
 * scroller, and narrows the list by a search term received over EventBus. A ContactsSearchEvent
 * stores the term and restarts the loader. onLoadFinished then hands the adapter either the raw
 * cursor or a MatrixCursor copy holding only rows whose accent-stripped, lowercased name contains
 * the term. onResume starts or restarts the loader and registers on the bus, and onDetach
 * unregisters. Scroll position is saved and restored under RECYCLER_VIEW_STATE.
 */
package com.torvidor.freedialer.UI.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.ContactDetailActivity;
import com.torvidor.freedialer.adapter.ContactsAdapter;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.event.ContactsSearchEvent;
import com.torvidor.freedialer.view.RecyclerViewFastScroller;

import java.text.Normalizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of this fragment's loader; onResume uses it to decide between initLoader and
     * restartLoader.
     */
    private static final int LOADER_ID = 5;
    public static final int PERMISSION_REQUEST_CODE = 2;

    private static final String RECYCLER_VIEW_STATE = "RECYCLER_VIEW_STATE";

    private RecyclerViewFastScroller mRecyclerViewFastScroller;
    private RecyclerView mRecyclerView;
    private ContactsAdapter mContactsAdapter;
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * null or empty means no filtering; only onEvent sets it.
     */
    private String mSearchTerm = null;
    /**
     * Last bundle written by onSaveInstanceState; while non-null, onResume reapplies the saved
     * scroll state and skips the loader calls.
     */
    private Bundle mSaveInstanceState = null;

    @Subscribe
    public void onEvent(ContactsSearchEvent contactsSearchEvent) {
        mSearchTerm = contactsSearchEvent.getSearchTerm();
        // Restarting runs a fresh query whose result reaches onLoadFinished, where the stored term
        // is applied.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerViewFastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fastscroller);
        mRecyclerViewFastScroller.setViewsToUse(
                R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble,
                R.id.fastscroller_handle
        );
        return v;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(RECYCLER_VIEW_STATE);
            // The layout manager is installed in onActivityCreated, which runs before this
            // callback, so getLayoutManager is set when the saved state is applied.
            mRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(RECYCLER_VIEW_STATE, mRecyclerView.getLayoutManager().onSaveInstanceState());
        mSaveInstanceState = outState;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                // NO_POSITION means nothing is laid out, for example with an empty cursor, so the
                // scroller is hidden.
                final int firstVisibleItemPosition = findFirstVisibleItemPosition();
                switch (firstVisibleItemPosition) {
                    case RecyclerView.NO_POSITION:
                        mRecyclerViewFastScroller.setVisibility(View.GONE);
                        break;
                    // Visibility is decided only while the top of the list is visible. Example:
                    // rows 0 to 9 on screen give itemsShown 10, so 25 contacts show the scroller
                    // and 10 hide it. Other first positions leave it unchanged.
                    case 0:
                        final int lastVisibleItemPosition = findLastVisibleItemPosition();
                        final int itemsShown = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                        if (mContactsAdapter != null) {
                            mRecyclerViewFastScroller.setVisibility(mContactsAdapter.getItemCount() > itemsShown
                                    ? View.VISIBLE
                                    : View.GONE);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerViewFastScroller.setRecyclerView(mRecyclerView);

    }

    @Override
    public void onResume() {

        // With saved state, only the scroll position is restored; the loader is neither started
        // nor restarted on this path.
        if (mSaveInstanceState != null) {
            onViewStateRestored(mSaveInstanceState);
        } else {
            // An existing loader is restarted to force a new query; otherwise initLoader creates
            // it and delivers its first result.
            if (getActivity().getSupportLoaderManager().getLoader(LOADER_ID) != null) {
                getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
            } else {
                getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            }
        }
        // The check prevents a second register call when the fragment resumes again, which
        // EventBus rejects for a subscriber already registered.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventBus.unregister(this);
    }

    public void onListItemClickListener(Contact contact) {
        Intent contactDetailIntent = new Intent(getActivity(), ContactDetailActivity.class);
        // The contact travels as a Parcelable extra under ContactDetailActivity.CONTACT_EXTRA.
        contactDetailIntent.putExtra(ContactDetailActivity.CONTACT_EXTRA, contact);
        getActivity().startActivity(contactDetailIntent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.LOOKUP_KEY};

        // Only contacts flagged as having at least one phone number are queried.
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

        // COLLATE LOCALIZED orders names by the device locale's rules rather than raw character
        // codes.
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        return new CursorLoader(getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("Contacts counter:", " " + String.valueOf(data.getCount()));
        // The first result always builds the adapter from the unfiltered cursor; the search term
        // is applied only to later results.
        if (mContactsAdapter == null) {
            mContactsAdapter = new ContactsAdapter(getActivity(), R.layout.row_contact_list_item, data, this);
        } else {
            if (mSearchTerm == null || mSearchTerm.isEmpty()) {
                mContactsAdapter.swapCursor(data);
            } else {
                mContactsAdapter.swapCursor(getFilteredContacts(data, mSearchTerm));
            }
        }
        mRecyclerView.setAdapter(mContactsAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mContactsAdapter.swapCursor(null);
    }

    /**
     * Remove diacritical marks from Strings
     *
     * @param text
     * @return String without diacritical marks
     */
    public static String removeAccents(String text) {
        // NFD splits accented letters into a base letter plus combining marks, and the regex
        // deletes the marks, so "é" becomes "e".
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private MatrixCursor getFilteredContacts(Cursor c, String filter) {
        // Uses the same column names as the source so the adapter reads the copy exactly as it
        // reads the raw cursor.
        MatrixCursor matrixCursor = new MatrixCursor(c.getColumnNames());

        if (filter != null && !filter.isEmpty()) {
            String lowerCaseFilter = filter.toLowerCase();

            while (c.moveToNext()) {
                // Column indexes follow the projection order in onCreateLoader: 0 _ID, 1
                // DISPLAY_NAME, 2 PHOTO_URI, 3 LOOKUP_KEY.
                String displayName = c.getString(1);
                // Both sides are lowercased and accent-stripped, so the filter "jose" matches
                // "José" and "JOSE".
                if (removeAccents(displayName.toLowerCase()).contains(removeAccents(lowerCaseFilter))) {
                    matrixCursor.addRow(new String[]{
                            c.getString(0),
                            displayName,
                            c.getString(2),
                            c.getString(3)
                    });
                }
            }
        }
        return matrixCursor;
    }

}
