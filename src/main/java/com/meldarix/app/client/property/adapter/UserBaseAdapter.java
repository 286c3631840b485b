/*
 * Shows users as grouped rows, reacts to taps according to a Mode, and gives section indexing to a
 * fast-scroll list. setData, addData and clear change the backing list and then call
 * notifyDataSetChanged. getView reuses rows through a ViewHolder and fills each part from one
 * UserCommand. It stores that user as the tag of each clickable view, so onClick can read it back.
 * In friend mode a row tap opens chat and an avatar tap opens details; in knock mode an action
 * button can post an open-door request; in other modes a row tap opens details. getSections builds
 * the two maps that getPositionForSection and getSectionForPosition read, so it must run before
 * either of them.
 */
package com.meldarix.app.client.property.adapter;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.ChatActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.IdToUserHelp;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserBaseAdapter extends BaseAdapter implements SectionIndexer, View.OnClickListener {

    private BaseActivity activity;
    private List<UserCommand> data = new ArrayList<>();
    private DisplayImageOptions avatarOptions;
    private ImageLoader imageLoader;
    private SparseIntArray positionOfSection;
    private SparseIntArray sectionOfPosition;
    private LruCache<String, Bitmap> bitmapCache;
    private Mode mode;

    public UserBaseAdapter(BaseActivity activity, Mode mode) {
        // Heap limit in kilobytes, and one eighth of it becomes the cache size; for example, a 64
        // MB heap gives 65536 KB and a cache size of 8192.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
        this.activity = activity;
        imageLoader = activity.getImageLoader();
        avatarOptions = activity.getAvatarOptions();
        this.mode = mode;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later addData and clear change that same
     * list; a null list makes getCount throw.
     */
    public void setData(List<UserCommand> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addData(List<UserCommand> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public UserCommand getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The adapter is the listener for every clickable child, so listeners are attached
            // once per newly inflated row; onClick tells targets apart by view id and finds the
            // user through the view's tag.
            convertView = activity.getLayoutInflater().inflate(R.layout.item_user, null);
            viewHolder = new ViewHolder();
            viewHolder.header = convertView.findViewById(R.id.layout_header);
            viewHolder.container = convertView.findViewById(R.id.layout_click);
            viewHolder.container.setOnClickListener(this);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            // The avatar gets a listener only in friend mode, so avatar taps reach onClick's
            // avatar branch only in that mode.
            if (Mode.friend == mode) {
                viewHolder.avatar.setOnClickListener(this);
            }
            viewHolder.gender = (ImageView) convertView.findViewById(R.id.gender);
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.name);
            viewHolder.label = (TextView) convertView.findViewById(R.id.label);
            viewHolder.insideDivider = convertView.findViewById(R.id.list_divider_inside);
            viewHolder.outsideDivider = convertView.findViewById(R.id.list_divider_outside);
            viewHolder.action = (TextView) convertView.findViewById(R.id.action);
            viewHolder.action.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        UserCommand user = data.get(position);
        // Only the first user of a group shows the header, which holds that group's text.
        if (user.isGroupStart()) {
            viewHolder.header.setVisibility(View.VISIBLE);
            TextView header = (TextView) viewHolder.header.findViewById(R.id.header_label);
            header.setText(user.getGroup());
        } else {
            viewHolder.header.setVisibility(View.GONE);
        }

        // A reused row still carries the previous user's tag, so the tag is reset on every bind
        // before any tap can read it.
        viewHolder.container.setTag(user);
        setAction(viewHolder, user);
        setAvatar(viewHolder.avatar, user);
        setNickname(viewHolder, user);
        setGender(viewHolder.gender, user);
        setLabel(viewHolder, user);
        setDivider(viewHolder, user);
        return convertView;
    }

    private void setAction(ViewHolder viewHolder, UserCommand user) {
        // The button shows only in knock mode and only while the user has an application id with
        // text; after a successful open-door request that id is cleared, so the next bind hides
        // the button.
        if (Mode.knock == mode && StringUtils.hasText(user.getApplicationId())) {
            viewHolder.action.setVisibility(View.VISIBLE);
            viewHolder.action.setText(R.string.btn_add_friend_add);
            viewHolder.action.setTag(user);
        } else {
            viewHolder.action.setVisibility(View.GONE);
        }
    }

    private void setDivider(ViewHolder viewHolder, UserCommand user) {
        // The last user of a group shows the outside divider and every other user shows the inside
        // divider, so exactly one of the two is visible.
        viewHolder.insideDivider.setVisibility(user.isGroupEnd() ? View.GONE : View.VISIBLE);
        viewHolder.outsideDivider.setVisibility(user.isGroupEnd() ? View.VISIBLE : View.GONE);
    }

    private void setGender(ImageView gender, UserCommand user) {
        // Any gender other than FEMALE, null included, gets the male icon.
        int genderRid = R.drawable.icon_male_item;
        if (UserCommand.Gender.FEMALE == user.getGender()) {
            genderRid = R.drawable.icon_female_item;
        }
        gender.setImageResource(genderRid);
    }

    private void setNickname(ViewHolder viewHolder, UserCommand user) {
        String nickname = FriendListUtils.getDisplayName(user);
        viewHolder.nickname.setText(nickname);
    }

    private void setLabel(ViewHolder viewHolder, UserCommand user) {
        if (!TextUtils.isEmpty(user.getSignature())) {
            viewHolder.label.setVisibility(View.VISIBLE);
            viewHolder.label.setText(user.getSignature());
        } else {
            // With no signature, the label is hidden and the nickname's padding is set to zero.
            viewHolder.nickname.setPadding(0, 0, 0, 0);
            viewHolder.label.setVisibility(View.GONE);
        }
    }

    private void setAvatar(ImageView imageView, UserCommand userCommand) {
        imageView.setTag(userCommand);
        if (Mode.friend == mode) {
            imageView.setTag(userCommand);
        }

        // The resolved picture path is also the cache key; an empty path shows the default avatar,
        // a cached bitmap is shown directly, and otherwise ImageUtils loads the image.
        String avatarPath = StringUtils.getPicturePath(userCommand.getAvatarPath());
        if (!StringUtils.hasText(avatarPath)) {
            imageView.setImageResource(R.drawable.pic_default_avatar);
        } else {
            if (bitmapCache.get(avatarPath) != null) {
                imageView.setImageBitmap(bitmapCache.get(avatarPath));
            } else {
                ImageUtils.loadImage(bitmapCache, imageLoader, avatarOptions, imageView, avatarPath);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A row tap opens chat in friend mode and the detail screen in every other mode; the
        // action button acts only in knock mode.
        if (R.id.layout_click == v.getId()) {
            if (Mode.friend == mode) {
                chat(v);
            } else {
                userDetail(v);
            }
        } else if (R.id.action == v.getId()) {
            if (Mode.knock == mode) {
                openDoor(v);
            }
        } else if (R.id.avatar == v.getId()) {
            userDetail(v);
        }
    }

    private void chat(View view) {
        // Nothing happens unless the Easemob session is logged in; the chat screen gets the first
        // value of the pair built from the user id, plus the whole UserCommand.
        if (PropertyApplication.isEasemobLoggedin()) {
            UserCommand userCommand = (UserCommand) view.getTag();
            final Pair<String, String> pair = IdToUserHelp.encryptionMap(userCommand.getId());
            Intent intentDetail = new Intent(activity, ChatActivity.class);
            intentDetail.putExtra("userId", pair.first);
            intentDetail.putExtra(UserCommand.class.getName(), userCommand);
            activity.startActivity(intentDetail);
        }
    }

    private void userDetail(View view) {
        final UserCommand userCommand = (UserCommand) view.getTag();
        Intent intent = new Intent(activity, UserDetailActivity.class);
        String userCommandId = userCommand.getId();
        // In knock mode the detail screen is given the request id instead of the user id; either
        // way the extra is a String under the UserCommand class name key.
        if (Mode.knock == mode) {
            userCommandId = userCommand.getRequestId();
        }
        intent.putExtra(UserCommand.class.getName(), userCommandId);
        activity.startActivity(intent);
    }

    private void openDoor(View view) {
        final UserCommand userCommand = (UserCommand) view.getTag();
        // Posts the user's application id with a token; on an OK reply it refetches the friend
        // list and clears the id locally, and notifyDataSetChanged then redraws the row without
        // the button.
        new SubmissionTask.Builder<>(activity).setClass(HttpModel.class)
                .setParams("applicationId", userCommand.getApplicationId())
                .setUrl(Urls.OPEN_DOOR)
                .setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel httpModel) {
                        if (httpModel.isOK()) {
                            FriendListUtils.fetchFriendList(activity.progressDialog);
                            userCommand.setApplicationId(null);
                            notifyDataSetChanged();
                        }
                    }
                }).setNeedToken(true).build().execute();
    }

    @Override
    public int getPositionForSection(int section) {
        // SparseIntArray returns 0 for a key it lacks, so an unknown section maps to position 0.
        return positionOfSection.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionOfPosition.get(position);
    }

    @Override
    public Object[] getSections() {
        // Rebuilds both maps on each call, with section 0 as the search header; for groups A, A, B
        // the result is header, A, B, positions 0, 1, 2 map to sections 1, 1, 2, and section 2
        // starts at position 2.
        positionOfSection = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        List<String> list = new ArrayList<>();
        list.add(activity.getString(R.string.search_header));
        positionOfSection.put(0, 0);
        sectionOfPosition.put(0, 0);
        int count = getCount();
        for (int i = 0; i < count; i++) {
            String letter = getItem(i).getGroup();
            int section = list.size() - 1;
            if (list.get(section) != null && !list.get(section).equals(letter)) {
                list.add(letter);
                section++;
                positionOfSection.put(section, i);
            }
            // For a non-empty list this overwrites the earlier entry for position 0, so the first
            // item belongs to its own group's section, not the header's.
            sectionOfPosition.put(i, section);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Holds each row's child views so reused rows skip findViewById.
     */
    class ViewHolder {
        ImageView avatar;
        ImageView gender;
        TextView nickname;
        TextView label;
        TextView action;
        View header;
        View container;
        View outsideDivider;
        View insideDivider;
    }

    /**
     * Each mode carries a string resource id, set through the constructor.
     */
    public enum Mode {
        search(R.string.empty),
        knock(R.string.btn_open_door),
        friend(R.string.empty);

        int actionRid;

        Mode(int actionRid) {
            this.actionRid = actionRid;
        }

    }
}
