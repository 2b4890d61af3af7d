/*
 * Shows a transaction history list, newest first, with an empty-state container when there is
 * nothing to show. Data arrives only through TransactionHistoryEvent on EventBus. The handler
 * replaces the list, clears the adapter, sorts by timestamp descending and adds everything back.
 * The fragment registers in onResume and unregisters in onDetach, so events posted before the
 * first resume are not received. onResume sets the empty view from what the adapter already holds.
 */
package com.torvidor.freedialer.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.adapter.TransactionHistoryAdapter;
import com.torvidor.freedialer.data.Transaction;
import com.torvidor.freedialer.event.TransactionHistoryEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HistoryFragment extends Fragment {
    public static final String FRAGMENT_TAG = "HistoryFragment";
    private ListView mListView;
    private RelativeLayout mEmptyRelative;
    private TransactionHistoryAdapter mHistoryAdapter;
    private ArrayList<Transaction> mTransactionList = new ArrayList<>();
    private EventBus mEventBus = EventBus.getDefault();
    private Context mContext;

    @Subscribe
    public void onEvent(TransactionHistoryEvent transactionHistoryEvent) {
        // An event with a null list is ignored and the rows already shown stay.
        if (transactionHistoryEvent.getTransactionList() != null) {
            mTransactionList = transactionHistoryEvent.getTransactionList();
            // Clearing first makes the adapter mirror only the latest event instead of appending
            // to earlier ones.
            mHistoryAdapter.clear();
            if (mTransactionList.size() == 0) {
                showEmptyView();
            } else {
                hideEmptyView();
                sortTransactions();
            }
            mHistoryAdapter.addAll(mTransactionList);
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        mEmptyRelative = (RelativeLayout) v.findViewById(R.id.empty_transaction_history_container);
        mListView = (ListView) v.findViewById(R.id.trasaction_history_listview);
        // The adapter is created with the view, so onEvent and onResume rely on onCreateView
        // having run first.
        mHistoryAdapter = new TransactionHistoryAdapter(getActivity(), android.R.id.list);
        mListView.setAdapter(mHistoryAdapter);
        return v;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void sortTransactions() {
        Collections.sort(mTransactionList, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                // Comparing rhs to lhs reverses natural order, so timestamps 5 and 9 come out as 9
                // then 5.
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        });
    }

    @Override
    public void onResume() {
        // On return to the screen, the empty view reflects the rows the adapter already holds from
        // earlier events.
        if (mHistoryAdapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
        mHistoryAdapter.notifyDataSetChanged();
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

    private void showEmptyView() {
        mEmptyRelative.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mEmptyRelative.setVisibility(View.GONE);
    }



}
