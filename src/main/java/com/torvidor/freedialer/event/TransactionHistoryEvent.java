/*
 * Carries the transaction list from the history request to whoever receives the event.
 */
package com.torvidor.freedialer.event;

import com.torvidor.freedialer.data.Transaction;

import java.util.ArrayList;

/**
 * The user's credit history as the server sent it.
 */
public class TransactionHistoryEvent {
    /**
     * Null until setTransactionList is called.
     */
    private ArrayList<Transaction> mTransactionList;

    public TransactionHistoryEvent() {
    }

    public ArrayList<Transaction> getTransactionList() {
        return mTransactionList;
    }

    public void setTransactionList(ArrayList<Transaction> transactionList) {
        mTransactionList = transactionList;
    }
}
