/*
 * Feeds a FragmentPagerAdapter from a list of fragments, each paired with a title string resource
 * and an icon resource, in the order they were added. getItem returns the stored fragment instance
 * rather than creating a new one. getPageTitle resolves the title string through the context given
 * at construction.
 */
package com.zalrafen.phone.ride.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrafen.phone.ride.BaseFragment;

import java.util.ArrayList;

public class TabbedFragmentAdapter extends FragmentPagerAdapter {

    public ArrayList<FragmentItem> itemsList = new ArrayList<FragmentItem>();
    public Context context;

    public TabbedFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * A tab's position is the order in which addFragment was called.
     */
    public void addFragment(BaseFragment fragment, int stringId, int iconId) {
        itemsList.add(new FragmentItem(fragment, stringId, iconId));
    }

    @Override
    public Fragment getItem(int position) {
        return itemsList.get(position).getFragment(context);
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = context.getResources();
        return resources.getString(itemsList.get(position).stringResId);
    }

    public FragmentItem getFragmentItem(int position) {
        // Returns null for an out-of-range position, whereas getItem and getPageTitle let
        // ArrayList.get throw IndexOutOfBoundsException.
        if (position < 0 || position >= itemsList.size())
            return null;
        return itemsList.get(position);
    }

    public static class FragmentItem {
        public BaseFragment fragment;
        public final int stringResId;
        public final int drawableResId;

        public FragmentItem(BaseFragment fragment, int stringResId, int drawableResId) {
            this.fragment = fragment;
            this.stringResId = stringResId;
            this.drawableResId = drawableResId;
        }

        /**
         * Returns the fragment stored in this item.
         */
        public BaseFragment getFragment(Context context) {
            return fragment;
        }
    }
}
