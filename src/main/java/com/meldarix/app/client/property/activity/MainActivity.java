/*
 * Holds the tab bar and content area, with a full-screen ViewPager cover over them. showTab is the
 * single switch. Index 0 shows the cover on page 0; any other index swaps the fragment in
 * R.id.main_content and hides the cover. Swiping the cover to page 1 calls showTab(current) once
 * the scroll settles. A broadcast receiver turns push messages into toasts, unread marks on live
 * fragments and badge counts read from PushMessageType. The static instance lets other code reach
 * this screen while it exists.
 */
package com.meldarix.app.client.property.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.fragment.FriendContainerFragment;
import com.meldarix.app.client.property.activity.fragment.FriendFragment;
import com.meldarix.app.client.property.activity.fragment.MineFragment;
import com.meldarix.app.client.property.activity.fragment.PropertyFragmentEx;
import com.meldarix.app.client.property.activity.fragment.ShareFragment;
import com.meldarix.app.client.property.adapter.MainCoverFragmentAdapter;
import com.meldarix.app.client.property.command.PushMessage;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * The home screen. The functions page (MoreFunctionsFragment) is a cover over the whole screen;
 * swiping it away to its transparent page uncovers the tabs below, and the home tab brings it
 * back. The other tabs are property, share, friends and mine.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older screen leaves a newer one's reference alone.
     */
    public static MainActivity instance;

    private static final int[] TABS = {R.id.main_tab_home, R.id.main_tab_property, R.id.main_tab_share,
            R.id.main_tab_friend, R.id.main_tab_mine};

    /**
     * Indexes match TABS. Slot 0 is null because the home tab is the cover, not a fragment.
     * showTab never touches fragments[0], since current is never 0.
     */
    private final Fragment[] fragments = {null, new PropertyFragmentEx(), new ShareFragment(),
            new FriendContainerFragment(), new MineFragment()};
    /**
     * Index of the fragment now in the content area; it starts at 1 and only showTab changes it,
     * to 1 through 4.
     */
    private int current;
    private ViewPager cover;
    /**
     * Guards against unregistering twice, since the public unregisterReceiver can run before
     * onDestroy calls it again.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(PushMessage.class.getName());
            PushMessageType type = pushMessage.getPushMessageType();
            if (type == PushMessageType.knock_door) {
                toast(R.string.notify_knock_door);
                if (FriendFragment.isActive()) {
                    FriendFragment.instance.showUnreadKnock();
                }
            } else if (type == PushMessageType.open_door) {
                toast(R.string.notify_open_door);
            } else if (type == PushMessageType.reply) {
                if (ShareFragment.isActive()) {
                    ShareFragment.instance.showUnreadReply();
                }
                if (MineFragment.isActive()) {
                    MineFragment.instance.showUnreadReply();
                }
            } else if (type == PushMessageType.community_notification && cover.getVisibility() != View.VISIBLE) {
                findViewById(R.id.main_badge_home).setVisibility(View.VISIBLE);
            }
            // Redraws the share, friend and mine badges for every message, including share, which
            // has no branch above.
            showBadges();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tabs and cover are built anew, so no saved fragments are restored beside them.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        instance = this;
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }
        cover = (ViewPager) findViewById(R.id.main_cover);
        cover.setAdapter(new MainCoverFragmentAdapter(getSupportFragmentManager()));
        cover.addOnPageChangeListener(this);
        // The property fragment is added first so showTab has a current fragment to detach later;
        // showTab(0) then puts the cover over it.
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragments[1]).commit();
        current = 1;
        showTab(0);

        IntentFilter filter = new IntentFilter();
        for (PushMessageType type : new PushMessageType[]{PushMessageType.knock_door, PushMessageType.open_door,
                PushMessageType.community_notification, PushMessageType.reply, PushMessageType.share}) {
            // Each action is the enum constant's name; only these five types reach the receiver.
            filter.addAction(type.name());
        }
        registerReceiver(pushReceiver, filter);
        receiverRegistered = true;

        // Each time the screen is created it registers the device for push, logs into the chat
        // helper and loads the friend list.
        MiPushClient.registerPush(this, PropertyApplication.XIAOMI_PUSH_APP_ID, PropertyApplication.XIAOMI_PUSH_APP_KEY);
        PropertyApplication.hxSDKHelper.login();
        FriendListUtils.loadFriendList(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badges are redrawn on every resume, so counts that changed while the screen was hidden
        // show at once.
        showBadges();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(pushReceiver);
        }
    }

    /**
     * Stops push for this device, before logging out.
     */
    public void unsetXiaomi() {
        MiPushClient.unregisterPush(this);
    }

    /**
     * Brings this screen to the front on the share list.
     */
    public void start() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // showTab runs right away on this object. With CLEAR_TOP and SINGLE_TOP, the intent
        // returns to an existing MainActivity on top of the stack instead of making a new one.
        showTab(2);
    }

    public void clearUnreadShareCount() {
        // Zeroes the share count and redraws, so the share badge hides at once.
        PushMessageType.share.clearCount();
        showBadges();
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked view's id to its tab index.
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == v.getId()) {
                showTab(i);
            }
        }
    }

    /**
     * Tab 0 slides the cover in; the others swap the fragment under it and put the cover away.
     */
    private void showTab(int index) {
        if (index == 0) {
            findViewById(R.id.main_badge_home).setVisibility(View.GONE);
            cover.setVisibility(View.VISIBLE);
            cover.setCurrentItem(0);
        } else {
            // Reselecting the tab already shown skips the transaction and only puts the cover
            // away.
            if (index != current) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.detach(fragments[current]);
                // A fragment shown before was detached, not removed, so it is attached again; one
                // never shown is added. Example: the first visit to share adds it; returning to
                // property detaches share and re-attaches property.
                if (fragments[index].isDetached()) {
                    transaction.attach(fragments[index]);
                } else {
                    transaction.add(R.id.main_content, fragments[index]);
                }
                transaction.commit();
                current = index;
            }
            // The cover moves to page 1 without animation before hiding, so the next showTab(0)
            // slides it from page 1 to page 0.
            cover.setCurrentItem(1, false);
            cover.setVisibility(View.GONE);
        }
        for (int i = 0; i < TABS.length; i++) {
            // While the cover shows, the home tab is marked; otherwise current's tab is. Example:
            // showTab(3) sets current to 3, so only TABS[3] gets the first colour.
            boolean selected = i == (index == 0 ? 0 : current);
            ((TextView) findViewById(TABS[i])).setTextColor(selected ? 0xFF3F8FD2 : 0xFF888888);
        }
    }

    private void showBadges() {
        showBadge(R.id.main_badge_share, PushMessageType.share.getCount());
        showBadge(R.id.main_badge_friend, PushMessageType.knock_door.getCount());
        showBadge(R.id.main_badge_mine, PushMessageType.reply.getCount());
    }

    private void showBadge(int badgeId, int count) {
        TextView badge = (TextView) findViewById(badgeId);
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when hidden; a count of 0 or less hides the badge.
        badge.setText(String.valueOf(count));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Once the cover rests on its transparent page it is hidden, so touches reach the tabs.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // Here index equals current, so showTab hides the cover and recolours the tabs without
        // touching the content fragment.
        if (state == ViewPager.SCROLL_STATE_IDLE && cover.getCurrentItem() == 1) {
            showTab(current);
        }
    }
}
