/*
 * Shows the user's neighbours as a vertical stack of floors in a FloorView, with the current user
 * placed in the middle and a surface card at each end. fetchNeighbourList requests the list once,
 * handle passes a successful result to fillData, and fillData wraps the list and rebuilds the
 * adapter. The adapter draws the centred floor in detail and lets the user knock on a neighbour's
 * door, open their profile or add friends. A SoundPool for the knock tone exists only between
 * onResume and onPause.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.AddFriendActivity;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.floor.FloorView;
import com.meldarix.app.client.property.widget.floor.FloorViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class NeighbourFragment extends BaseFragment implements SubmissionTask.OnResponse<UserCommand.ListResult>,
        FloorView.OnPositionChangeListener, View.OnClickListener {

    private NeighbourAdapter adapter;
    private FloorView floorView;
    /**
     * Neighbours with the current user in the middle, framed by the TOP_USER and BOTTOM_USER
     * sentinels, so adapter positions 0 and size-1 are always the surface cards.
     */
    private List<UserCommand> wrapData;
    /**
     * True only after a successful fetch, so a failed request can be retried.
     */
    private boolean dataFetched;
    /**
     * Position of the current user in wrapData; the adapter uses it to label other floors as
     * upstairs or downstairs.
     */
    private int selfIndex;
    private SoundPool soundPool;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is kept across view recreation; a view can have only one parent, so it is
        // detached from the old one before it is returned again.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        } else {
            layout = inflater.inflate(R.layout.fragment_neighbour, container, false);
            floorView = (FloorView) layout.findViewById(R.id.floor);
            floorView.setOnPositionChangeListener(this);
            findViewById(R.id.goto_self).setOnClickListener(this);
            wrapData = new ArrayList<>();
        }
        return layout;
    }

    private void fillData(List<UserCommand> data) {
        UserCommand self = PropertyApplication.currentUser;
        // Removing first keeps the user from appearing twice; this relies on UserCommand equality,
        // and it changes the caller's list.
        if (data.contains(self)) {
            data.remove(self);
        }
        // Centres the user: with 4 neighbours the user goes in at index 2, then becomes index 3 in
        // wrapData after TOP_USER is prepended.
        data.add(data.size() / 2, self);
        wrapData.clear();
        wrapData.add(UserCommand.TOP_USER);
        wrapData.addAll(data);
        wrapData.add(UserCommand.BOTTOM_USER);
        selfIndex = wrapData.indexOf(self);
        // A new adapter is built for every fill, so each one starts with its own bitmap cache.
        adapter = new NeighbourAdapter(activity);
        adapter.addAll(wrapData);
        resetAdapter();
    }

    private void resetAdapter() {
        // This local recomputes the index from wrapData and hides the field of the same name.
        int selfIndex = wrapData.indexOf(PropertyApplication.currentUser);
        floorView.setItemSpace(DensityUtil.dip2px(getActivity(), 30));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Screens taller than 800 physical pixels show 4 floors at once, smaller ones 3.
        int maxVisibleCount = dm.heightPixels > 800 ? 4 : 3;
        floorView.setMaxVisibleCount(maxVisibleCount);
        // The current index is set before the adapter so the view opens centred on the user's own
        // floor.
        floorView.setCurrentIndex(selfIndex);
        floorView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        testDebug("neighbour fragment on resume");
        if (soundPool == null) {
            // Created on each resume because onPause releases it; at most one stream plays at a
            // time, on the system stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
            soundPool.load(activity, R.raw.knock_tone, 1);
        }
    }

    public void fetchNeighbourList() {
        // Skips the request once data has arrived; the progress dialog is dismissed in handle.
        if (!dataFetched) {
            showProgressDialog();
            new SubmissionTask.Builder<UserCommand.ListResult>(activity)
                    .setClass(UserCommand.ListResult.class)
                    .setUrl(Urls.NEIGHBOR_LIST)
                    .setOnResponse(this)
                    .setNeedToken(true)
                    .build()
                    .execute();
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void handle(UserCommand.ListResult result) {
        // dismissProgressDialog runs for failures as well as successes; an empty or failed result
        // leaves the current floors unchanged.
        dataFetched = result.isOK();
        dismissProgressDialog();
        if (result.isOK()) {
            List<UserCommand> data = result.getData();
            if (!ListUtils.isEmpty(data)) {
                fillData(data);
            }
        }
    }

    /**
     * Called by FloorView when the top end is reached: only the downstairs control stays visible.
     */
    @Override
    public void top() {
        findViewById(R.id.upstairs).setVisibility(View.GONE);
        findViewById(R.id.downstairs).setVisibility(View.VISIBLE);
    }

    /**
     * At the bottom end, only the upstairs control stays visible.
     */
    @Override
    public void bottom() {
        findViewById(R.id.downstairs).setVisibility(View.GONE);
        findViewById(R.id.upstairs).setVisibility(View.VISIBLE);
    }

    @Override
    public void normal() {
        findViewById(R.id.upstairs).setVisibility(View.VISIBLE);
        findViewById(R.id.downstairs).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (R.id.goto_self == v.getId()) {
            // Does nothing before any data has loaded, or when the centred floor is already the
            // user's own; otherwise resetAdapter scrolls back to it.
            if (!ListUtils.isEmpty(wrapData) && floorView.getmNextAdapterPosition() != wrapData.indexOf(PropertyApplication.currentUser)) {
                resetAdapter();
            }
        }
    }

    private void playSound() {
        // Depends on the knock tone loaded into the new pool in onResume having sound ID 1; it is
        // reached only through a knock click while the fragment is resumed.
        soundPool.play(1, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    private class NeighbourAdapter extends FloorViewAdapter<UserCommand> implements View.OnClickListener {

        private LruCache<String, Bitmap> bitmapCache;

        NeighbourAdapter(BaseActivity context) {
            super(context);
            // Heap limit in kilobytes, with one eighth given to the cache, for example a 256 MB
            // heap gives 262144 KB and a 32768 KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            bitmapCache = ImageUtils.bitmapCache(cacheSize);
        }

        @Override
        protected View getFlowView(int position, View view, ViewGroup parent) {
            // The recycled view argument is ignored, so a fresh layout is inflated for every
            // position.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            UserCommand userCommand = getItem(position);
            // First and last positions are the sentinel surface cards, whose action button opens
            // AddFriendActivity.
            if (position == 0 || position == getCount() - 1) {
                view = inflater.inflate(R.layout.item_floor_surface, parent, false);
                TextView labelView = (TextView) view.findViewById(R.id.notice);
                labelView.setText(position == 0 ? R.string.label_surface_top : R.string.label_surface_bottom);
                view.findViewById(R.id.action).setOnClickListener(this);
            } else if (position == floorView.getmNextAdapterPosition()) {
                view = inflater.inflate(R.layout.item_floor_center, parent, false);
                view.findViewById(R.id.avatar).setOnClickListener(this);
                view.findViewById(R.id.avatar).setTag(userCommand);
                View knockView = view.findViewById(R.id.knock);
                TextView topLabelView = (TextView) view.findViewById(R.id.label_top);
                TextView bottomLabelView = (TextView) view.findViewById(R.id.label_bottom);
                // The user's own floor has no knock control and shows the self label instead.
                if (PropertyApplication.currentUser.equals(userCommand)) {
                    knockView.setVisibility(View.GONE);
                    topLabelView.setVisibility(View.VISIBLE);
                    bottomLabelView.setVisibility(View.INVISIBLE);
                    topLabelView.setText(R.string.label_self);
                } else {
                    knockView.setVisibility(View.VISIBLE);

                    // Lower positions are drawn above the user, so they are labelled upstairs and
                    // higher positions downstairs.
                    if (position < selfIndex) {
                        topLabelView.setVisibility(View.VISIBLE);
                        bottomLabelView.setVisibility(View.INVISIBLE);
                        topLabelView.setText(R.string.label_upstairs);
                    } else if (position > selfIndex) {
                        topLabelView.setVisibility(View.INVISIBLE);
                        bottomLabelView.setVisibility(View.VISIBLE);
                        bottomLabelView.setText(R.string.label_downstairs);
                    }

                    knockView.setOnClickListener(this);
                    // The id is stored as a String because knock casts the tag back to String for
                    // the request parameter.
                    knockView.setTag(String.valueOf(userCommand.getId()));
                }
                setNormalContent(view, userCommand);
            } else {
                view = inflater.inflate(R.layout.item_floor_back, parent, false);
                setNormalContent(view, userCommand);
            }

            return view;
        }

        private void setNormalContent(View convertView, UserCommand userCommand) {
            ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            setAvatar(avatarView, userCommand);
            TextView nameView = (TextView) convertView.findViewById(R.id.title);
            String name = FriendListUtils.getDisplayName(userCommand);
            nameView.setText(name);
            TextView descView = (TextView) convertView.findViewById(R.id.desc);
            String signature = userCommand.getSignature();
            // A missing signature blanks the description text.
            if (StringUtils.hasText(signature)) {
                descView.setText(signature);
            } else {
                descView.setText("");
            }
        }

        private void setAvatar(ImageView avatar, UserCommand userCommand) {
            // Avatar source order: a local file first, then the default picture when no remote
            // path exists, then the cached bitmap, and otherwise an image loader call that is
            // given the cache.
            if (!TextUtils.isEmpty(userCommand.getLocalAvatarPath())) {
                ImageUtils.showLocalImage(avatar, userCommand.getLocalAvatarPath());
            } else if (!StringUtils.hasText(userCommand.getAvatarPath())) {
                avatar.setImageResource(R.drawable.pic_default_avatar);
            } else {
                String path = StringUtils.getPicturePath(userCommand.getAvatarPath());
                if (bitmapCache.get(path) != null) {
                    avatar.setImageBitmap(bitmapCache.get(path));
                } else {
                    ImageUtils.loadImage(bitmapCache, mContext.getImageLoader(), mContext.getAvatarOptions(), avatar, path);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // One listener serves the surface action button, the knock control and the avatar,
            // told apart by view id.
            if (R.id.action == v.getId()) {
                Intent intent = new Intent(activity, AddFriendActivity.class);
                startActivity(intent);
            } else if (R.id.knock == v.getId()) {
                knock(v);
            } else if (R.id.avatar == v.getId()) {
                userDetail(v);
            }
        }
        private void userDetail(View v) {
            UserCommand userCommand = (UserCommand) v.getTag();
            Intent intent = new Intent(activity, UserDetailActivity.class);
            // Only the user id is passed, under the UserCommand class name as the extra key.
            intent.putExtra(UserCommand.class.getName(), userCommand.getId());
            startActivity(intent);
        }

        private void knock(View view) {
            String userId = (String) view.getTag();
            // The tone plays as the request starts, and the dialog is dismissed once a response
            // arrives whatever its outcome.
            showProgressDialog();
            playSound();
            new SubmissionTask.Builder<>(activity)
                    .setClass(HttpModel.class)
                    .setParams("userId", userId)
                    .setUrl(Urls.KNOCK_DOOR)
                    .setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
                        @Override
                        public void handle(HttpModel httpModel) {
                            dismissProgressDialog();
                        }
                    })
                    .setNeedToken(true)
                    .build()
                    .execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (soundPool != null) {
            // Released on every pause and nulled so that onResume builds and loads a new pool.
            soundPool.release();
            soundPool = null;
        }
    }
}
