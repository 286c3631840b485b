/*
 * Hosts two swipeable pages, friends and neighbours, under a title bar with an add-friend action.
 * The tab views and the ViewPager are kept in sync both ways. Tab clicks move the pager, and
 * selecting a page updates which tab is marked and asks the neighbour page to fetch its list.
 */
package com.meldarix.app.client.property.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.AddFriendActivity;

public class FriendContainerFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    /**
     * Created lazily by the adapter's getItem and kept here so that onPageSelected can reach the
     * neighbour page directly.
     */
    private FriendFragment friendFragment;
    private NeighbourFragment neighbourFragment;
    private FriendPagerAdapter adapter;

    @Override
    protected void refresh() {

    }

    public void onResume() {
        super.onResume();
        testDebug("friend container fragment on resume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called first so that BaseFragment stores the host activity used for the add-friend
        // launch.
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated once; on later calls it is detached from its old parent and
        // reused.
        if (layout != null) {
            ViewGroup viewGroup = (ViewGroup) layout.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(layout);
            }
            return layout;
        }
        layout = inflater.inflate(R.layout.fragment_container_friend, container, false);
        findViewById(R.id.title_bar_icon_action).setOnClickListener(this);
        findViewById(R.id.tab_friend).setOnClickListener(this);
        findViewById(R.id.tab_neighbour).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new FriendPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // Marks the friend tab so it matches the starting page at position 0.
        findViewById(R.id.tab_friend).setSelected(true);
        return layout;
    }

    @Override
    public void onClick(View view) {
        if (R.id.tab_friend == view.getId()) {
            viewPager.setCurrentItem(0);
        } else if (R.id.tab_neighbour == view.getId()) {
            viewPager.setCurrentItem(1);
        } else if (R.id.title_bar_icon_action == view.getId()) {
            startActivity(new Intent(activity, AddFriendActivity.class));
        }
    }

    private void setTab(boolean friend) {
        findViewById(R.id.tab_friend).setSelected(friend);
        findViewById(R.id.tab_neighbour).setSelected(!friend);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 is the neighbour list and is refreshed on each selection; this relies on the
        // adapter already having created neighbourFragment.
        if (position == 1) {
            neighbourFragment.fetchNeighbourList();
        }
        setTab(position == 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Position 0 maps to the friend page and every other position to the neighbour page; getCount
     * limits positions to 0 and 1.
     */
    public class FriendPagerAdapter extends FragmentStatePagerAdapter {

        public FriendPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (friendFragment == null) {
                    friendFragment =new FriendFragment();
                }
                return friendFragment;
            } else {
                if (neighbourFragment == null) {
                    neighbourFragment =new NeighbourFragment();
                }
                return neighbourFragment;
            }

        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * POSITION_NONE tells the pager that every item has changed whenever the data set is
         * notified, so pages are rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }
}
