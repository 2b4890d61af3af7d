/*
 * Supplies the main screen's pager with a new fragment per page and a title from the same array,
 * so the page count and the titles stay in step.
 */
package com.torvidor.freedialer.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.fragment.ContactsFragment;
import com.torvidor.freedialer.UI.fragment.FavouriteContactsFragment;
import com.torvidor.freedialer.UI.fragment.RecentsCallsFragment;

/**
 * The three pages of the main screen: 0 favourites, 1 recent calls, 2 contacts.
 */
public class PagerViewAdapter extends FragmentPagerAdapter {

    /**
     * Its order defines the page order that getItem's switch follows.
     */
    private static final int[] PAGE_TITLES = {R.string.tab_title_favourites, R.string.tab_title_recents,
            R.string.tab_title_contacts};

    private final Context mContext;

    public PagerViewAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position past 1 yields the contacts page; FragmentPagerAdapter calls getItem only
        // when that page's fragment is not already held by the fragment manager.
        switch (position) {
            case 0:
                return new FavouriteContactsFragment();
            case 1:
                return new RecentsCallsFragment();
            default:
                return new ContactsFragment();
        }
    }

    @Override
    public int getCount() {
        return PAGE_TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return mContext.getString(PAGE_TITLES[position]);
    }
}
