package com.torvidor.freedialer.store.data;

/**
 * A pack of credits the store sells: its store id, the credits it adds and its display price.
 */
public class Product {

    private String mId;

    private int mCredits;

    private String mPrice;

    public Product(String id, int credits, String price) {
        mId = id;
        mCredits = credits;
        mPrice = price;
    }

    public String getId() {
        return mId;
    }

    public int getCredits() {
        return mCredits;
    }

    public String getPrice() {
        return mPrice;
    }
}
