/*
 * Supplies the three tabs of a view pager: favourites, recent calls and contacts, in that order,
 * with titles from tabTitles. For the first tab, getItem gives the favourites fragment a
 * recent-calls fragment and remembers it, so fillUpRecentList can later ask it to refill its
 * recent log.
 */
package com.soldato.whocalled.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.soldato.whocalled.ui.fragment.ContactFragment;
import com.soldato.whocalled.ui.fragment.FavouriteFragment;
import com.soldato.whocalled.ui.fragment.RecentFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;
    private String [] tabTitles = new String[]{"Favorite","Recent", "Contacts"};
    private Context context;
    private FavouriteFragment favouriteFragment;
    public TabPagerAdapter(FragmentManager fm, Context context) {
        // With this behaviour only the visible tab's fragment is resumed; the other tabs stay at
        // most started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void setFavouriteFragment(FavouriteFragment favouriteFragment) {
        this.favouriteFragment = favouriteFragment;
    }

    /**
     * Does nothing until getItem has built position 0 or setFavouriteFragment has been called.
     */
    public void fillUpRecentList(){
        if (favouriteFragment!=null){
            favouriteFragment.fillRecentLog();
        }
    }


    @Override
    public Fragment getItem(int position) {
        RecentFragment recentFragment = RecentFragment.getInstance("Recent", context);
        Fragment fragment = null;
        if(position ==0){
            fragment = FavouriteFragment.getInstance("Favorite",recentFragment);
            favouriteFragment = (FavouriteFragment)fragment;
            return fragment;
        }else if (position == 1) {
            fragment = recentFragment;
            return fragment;
        }else if (position == 2) {
            fragment = ContactFragment.getInstance(tabTitles[position]);
            return fragment;
        }
        // Positions beyond 2 give null; getCount keeps the pager within 0 to 2, matching the three
        // titles.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
