package com.torvidor.freedialer.event;

/**
 * Filter text for the contacts list; null or empty means no filter.
 */
public class ContactsSearchEvent {
    private String mSearchTerm;

    public ContactsSearchEvent() {
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
    }
}
