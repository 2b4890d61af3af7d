/*
 * Holds one transaction record with public string fields for id, name, type, status and date, a
 * credit count and the linked Product. The full constructor fills everything except the status.
 * getTransactionStatus normalises the status against the TransactionStatus names.
 */
package com.torvidor.freedialer.data;

import com.torvidor.freedialer.store.data.Product;

/**
 * Class to hold information about Transaction
 *
 */
public class Transaction {

    public enum TransactionStatus{
        TRANSACTION_SUCCESS,
        TRANSACTION_FAIL,
        TRANSACTION_PENDING,
    }

    public String mTransactionId;
    public String mTransactionName;
    public String mTransactionType;
    public String mTransactionStatus;
    public String mTransactionDate;
    public int mTransactionCredits;
    public Product mTransactionProduct;

    public Transaction() {
        // Do nothing
    }

    public Transaction(String transactionId, String transactionType, String date, String name, int credits, Product transactionProduct) {

        this.mTransactionId = transactionId ;
        this.mTransactionName = name ;
        this.mTransactionType = transactionType ;
        this.mTransactionDate = date ;
        this.mTransactionCredits = credits;
        this.mTransactionProduct = transactionProduct;

    }

    /**
     * Matches the stored text ignoring case and returns the canonical constant name, so
     * "transaction_pending" gives "TRANSACTION_PENDING" and any other text gives an empty string.
     * A null status throws NullPointerException.
     */
    public String getTransactionStatus() {
        return  mTransactionStatus.equalsIgnoreCase(TransactionStatus.TRANSACTION_SUCCESS.name()) ? TransactionStatus.TRANSACTION_SUCCESS.name() :
                (mTransactionStatus.equalsIgnoreCase(TransactionStatus.TRANSACTION_FAIL.name()) ? TransactionStatus.TRANSACTION_FAIL.name() :
                        (mTransactionStatus.equalsIgnoreCase(TransactionStatus.TRANSACTION_PENDING.name()) ? TransactionStatus.TRANSACTION_PENDING.name() : ""));
    }

    public void setCredits(int value) {
        mTransactionCredits = value;
    }

    public int getCredits() {
        return mTransactionCredits;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    /**
     * Returns the stored date string; no parsing or formatting happens here.
     */
    public String getTimestamp() {
        return mTransactionDate;
    }

    public void setTransactionProduct(Product transactionProduct) {
        this.mTransactionProduct = transactionProduct;
    }

    public Product getTransactionProduct() {
        return mTransactionProduct;
    }
}
