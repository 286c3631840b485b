/*
 * Supplies a two-page pager in which page 0 holds the more-functions fragment and page 1 holds a
 * transparent fragment.
 */
package com.meldarix.app.client.property.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meldarix.app.client.property.activity.fragment.MoreFunctionsFragment;
import com.meldarix.app.client.property.activity.fragment.TransparentFragment;

public class MainCoverFragmentAdapter extends FragmentPagerAdapter {
    public MainCoverFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Any position other than 0 yields a transparent fragment, although getCount never asks
        // for more than two pages.
        if (position == 0) {
            fragment = MoreFunctionsFragment.newInstance();
        } else {
            fragment = TransparentFragment.newInstance();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
