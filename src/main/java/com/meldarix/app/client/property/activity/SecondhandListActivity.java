/*
 * Shows the secondhand posts of the current user's community as a list, loaded page by page by
 * creation timestamp. onCreate sets up the list, the type filter dialog and a bitmap cache, then
 * fetchData(false, 0) loads the first page. When scrolling stops at the bottom, the scroll
 * listener calls fetchData with the last row's timestamp. Each response replaces or extends the
 * shared data list through MyAdapter.addData, and getView draws each row, using fillImages for
 * thumbnails. searchType, page and timestamps are reset together whenever the filter changes or a
 * child screen returns RESULT_OK.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.SecondhandCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.dialog.NoTitleListViewDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SecondhandListActivity extends BaseActivity {

    /**
     * Request codes for the post editor and the detail screen; onActivityResult only checks for
     * REQUEST_NEW_SECONDHAND, and a RESULT_OK from either screen reloads the list.
     */
    private final static int REQUEST_NEW_SECONDHAND = 1;
    private final static int REQUEST_DETAIL = 2;

    /**
     * Backing list read by MyAdapter by position; a refresh clears it and a forward load appends
     * to it.
     */
    private List<SecondhandCommand> data;
    private MyAdapter adapter;
    /**
     * Number of non-empty pages received since the last reset; fetchData uses it to find the first
     * row of the page it has just appended.
     */
    private int page;
    private View holder;
    private LruCache<String, Bitmap> bitmapCache;
    private LinearLayout.LayoutParams imageParams;
    /**
     * Index, as a string, into the secondhand_list_type array; "0" shows all posts, and
     * onActivityResult sets "3" or "4" after the user posts.
     */
    private String searchType;

    // for load data divide
    private List<Long> timestamps;
    /**
     * Set on every successful response when the page was null or shorter than PAGE_SIZE; while
     * true, the scroll listener stops requesting further pages.
     */
    private boolean end;
    /**
     * Set after the end-of-list toast is shown, so that scrolling to the bottom again does not
     * repeat it.
     */
    private boolean warnLast;
    private ListView listView;
    private Dialog selectionDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondhand_list);
        setTitleBar(false, R.string.secondhand, RightAction.ICON, R.drawable.ui_icon_action_add, onClickListener);

        initDialog();

        initImageSize();

        // maxMemory is in kilobytes and the cache gets one eighth of it; for example, a 256 MB
        // heap gives 262144 and a cache size of 32768.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory()/1024);
        final int cacheSize = maxMemory/8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);

        data = new ArrayList<>();
        adapter = new MyAdapter();

        listView = (ListView)findViewById(R.id.list_view);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(R.drawable.bg_list);
        listView.setDivider(getResources().getDrawable(R.color.ui_divider_bg));
        listView.setDividerHeight(dpToPx(R.dimen.ui_size_one_dp));

        // With normal transcript mode the list follows newly added rows only when it is already
        // scrolled to the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setOnScrollListener(onScrollListener);
        listView.setAdapter(adapter);
        holder = findViewById(R.id.holder);

        findViewById(R.id.add_shop).setOnClickListener(onClickListener);

        findViewById(R.id.type).setOnClickListener(onClickListener);

        // The first load uses the "all" filter, which is the case where getView adds a sell or buy
        // label to each name.
        searchType = "0";

        timestamps = new ArrayList<>();
        page = 0;
        // forward false with timestamp 0 asks for the newest page and replaces any existing rows.
        fetchData(false, 0);
    }

    /**
     * Builds the filter dialog from the string array; the position of the chosen row becomes the
     * new searchType.
     */
    private void initDialog() {
        final String[] types = getResources().getStringArray(R.array.secondhand_list_type);
        DialogAdapter adapter = new DialogAdapter(types);
        selectionDialog = new NoTitleListViewDialog.Builder(context).
                setWrapContent(true).
                setOnItemSelected(new AdapterView.OnItemClickListener() {
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectionDialog.dismiss();
                        String selection = types[position];
                        String newSearchType = position + "";
                        // Choosing the current type again only closes the dialog, so no reload
                        // happens.
                        if (!searchType.equals(newSearchType)) {
                            searchType = newSearchType;
                            ((TextView)findViewById(R.id.type)).setText(selection);
                            // Paging state is reset before the refresh so the first page of the
                            // new filter starts at row 0 and earlier boundaries are forgotten.
                            page = 0;
                            timestamps.clear();
                            fetchData(false, 0);
                        }
                    }
                }).setAdapter(adapter).setTitle(R.string.phone_type_title).create();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * @param forward 后去数据
     * @param timestamp 初始时间
     * */
    private void fetchData(boolean forward, long timestamp) {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        // The community id comes from the logged-in user and is sent with every page request.
        Integer communityId = PropertyApplication.currentUser.getCommunity().getCommunityId();
        basicNameValuePairs.add(new BasicNameValuePair("communityId", String.valueOf(communityId)));
        basicNameValuePairs.add(new BasicNameValuePair("forward", String.valueOf(forward)));
        basicNameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
        basicNameValuePairs.add(new BasicNameValuePair("searchType", searchType));

        showProgressDialog();
        SubmissionTask<SecondhandCommand.ListResult> task = new SubmissionTask<>(this,
                Urls.SECONDHAND_LIST,
                SecondhandCommand.ListResult.class,  basicNameValuePairs, null,
                new SubmissionTask.OnResponse<SecondhandCommand.ListResult>() {
                    @Override public void handle(final SecondhandCommand.ListResult result) {
                        dismissProgressDialog();
                        // Any response, successful or not, clears the refresh-on-resume
                        // preference.
                        getPreferences().edit().putBoolean(Constant.Pref.SECONDHAND_LIST_REFRESH_ON_RESUME, false).apply();
                        if (result.isOK()) {
                            List<SecondhandCommand> pageData = result.getData();
                            // For example, with a PAGE_SIZE of 20, a page of 12 posts marks the
                            // end and a page of 20 does not.
                            end = pageData == null || pageData.size() < Constant.CountLimit.PAGE_SIZE;//已经到底了

                            // The empty placeholder is only switched on a refresh; a forward load
                            // that returns nothing leaves the list as it is.
                            if (!forward) {
                                if (!ListUtils.isEmpty(pageData)) {
                                    holder.setVisibility(View.INVISIBLE);
                                    listView.setVisibility(View.VISIBLE);
                                } else {
                                    holder.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.INVISIBLE);
                                }
                            }

                            // A null page becomes an empty list, so addData and the emptiness
                            // check below do not have to handle null.
                            if (pageData == null) pageData = new ArrayList<>();
                            // refresh is !forward, so a first-page load clears old rows before
                            // adding new ones.
                            adapter.addData(pageData, !forward);
                            if (!ListUtils.isEmpty(pageData)) {
                                // index is the first row of the page just added; for example, on
                                // the third page (page 2) with a PAGE_SIZE of 20 it is 40, and
                                // page then becomes 3. After a refresh it is 0, so the list
                                // scrolls to the top.
                                int index = page * Constant.CountLimit.PAGE_SIZE;
                                ++page;
                                if (index >= 0 && index < listView.getCount()) {
                                    listView.smoothScrollToPosition(index);
                                }
                            }
                        } else {
                            toast(result.getMessage());
                        }
                    }
                },true);
        task.execute();
    }

    /**
     * Rebuilds the thumbnail row of a recycled list item, so existing children are removed first.
     */
    private void fillImages(LinearLayout linearLayout, List<String> paths) {
        List<ImageView> views = new ArrayList<>();

        linearLayout.removeAllViews();

        if (paths == null) paths = new ArrayList<>();

        for (String path : paths) {
            // Blank paths are skipped. Each image is tagged with the whole path list and its index
            // for the gallery click; indexOf gives the first match, so duplicate paths open at the
            // same index.
            if (StringUtils.hasText(path)) {
                ImageView view = (ImageView)getLayoutInflater().inflate(R.layout.image, null);
                view.setLayoutParams(imageParams);
                view.setTag(R.id.tag_key_first, paths);
                view.setTag(R.id.tag_key_second, paths.indexOf(path));
                view.setOnClickListener(onClickListener);
                String imagePath = StringUtils.getPicturePath(path);
                // A cache hit sets the bitmap at once; otherwise ImageUtils loads it into the view
                // using the same cache.
                if (bitmapCache.get(imagePath) != null) {
                    view.setImageBitmap(bitmapCache.get(imagePath));
                } else {
                    ImageUtils.loadImage(bitmapCache, imageLoader, defaultPictureOptions, view, imagePath);
                }
                views.add(view);
            }
        }

        // The row is hidden when no path had text.
        if (ListUtils.isEmpty(views)) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            ViewUtils.addViews(this, linearLayout, views, imageParams.width, Gravity.LEFT);
        }
    }

    /**
     * Splits the width left over after the avatar, the spacing, both paddings and the right margin
     * into four square cells. For example, a width of 1080, avatar 144, spacing 12, padding 30 and
     * margin 24 gives (1080-144-36-60-24)/4 = 204.
     */
    private void initImageSize() {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int maxWidth = dm.widthPixels;
        final int paddings = getResources().getDimensionPixelOffset(R.dimen.ui_margin_e);// ui padding
        final int marginRight = getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);// the right margin
        final int spacing = getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        final int avatarSize = dpToPx(R.dimen.ui_size_avatar_large);
        final int columns = 4;
        final int imageSize = (int)((maxWidth - avatarSize - spacing * (columns - 1) - paddings * 2 - marginRight )/ (float)columns);
        imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
    }

    /**
     * Opens the post editor in BUY mode when the filter is "2" or "4", and in SELL mode otherwise;
     * the mode is passed under the String class name key.
     */
    private void addSecondhand() {
        Intent intent = new Intent(this, SecondhandAddActivity.class);
        String addType = "SELL";
        if (searchType.equals("2") || searchType.equals("4")) {
            addType = "BUY";
        }

        intent.putExtra(String.class.getName(), addType);
        startActivityForResult(intent, REQUEST_NEW_SECONDHAND);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_NEW_SECONDHAND) {
                // The editor returns whether the new post is a sale, defaulting to true; the list
                // then switches to the user's own sales ("3") or wanted posts ("4").
                boolean sell = data.getBooleanExtra(Boolean.class.getName(), true);

                searchType = sell ? "3" : "4";//我发布的
                int titleRes = sell ? R.string.secondhand_list_my_sell : R.string.secondhand_list_my_buy;
                ((TextView)findViewById(R.id.type)).setText(titleRes);
            }
            // Whichever request returned OK, paging is reset and the first page is reloaded.
            page = 0;
            timestamps.clear();
            fetchData(false, 0);
        }
    }

    /**
     * Places a call of type CONVENIENCE_PHONE using the post id and its contact number.
     */
    private void call(SecondhandCommand secondhandCommand) {
        String id = secondhandCommand.getId();
        String type = CallType.CONVENIENCE_PHONE.name();
        String phoneNumber = secondhandCommand.getContact();
        call(id, type, phoneNumber);
    }

    /**
     * Opens the detail screen with the post id; when it returns OK, onActivityResult reloads the
     * list.
     */
    private void toDetail(SecondhandCommand secondhandCommand) {
        Intent intent = new Intent(this, SecondhandDetailActivity.class);
        intent.putExtra(String.class.getName(), secondhandCommand.getId());
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    /**
     * Caches the subviews of one row; it is stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView messageView;
        TextView moneyView;
        LinearLayout imagesLayout;
        View containerView;
    }

    /**
     * Positions map straight into data, and the item id is the position itself.
     */
    @SuppressWarnings("all") private class MyAdapter extends BaseAdapter {

        @Override public int getCount() {
            return data.size();
        }

        @Override public SecondhandCommand getItem(int position) {
            return data.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the rows when refresh is true and appends them otherwise; pageData must not be
         * null.
         */
        public void addData(List<SecondhandCommand> pageData, boolean refresh) {
            if(refresh) data.clear();
            data.addAll(pageData);
            notifyDataSetChanged();
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_secondhand, null);
                viewHolder = new ViewHolder();
                viewHolder.containerView = convertView.findViewById(R.id.item_secondhand_container);
                viewHolder.avatarView = (ImageView)convertView.findViewById(R.id.avatar);
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.poster);
                viewHolder.timeView = (TextView)convertView.findViewById(R.id.time);
                viewHolder.messageView = (TextView)convertView.findViewById(R.id.message);
                viewHolder.moneyView = (TextView)convertView.findViewById(R.id.money);
                viewHolder.imagesLayout = (LinearLayout)convertView.findViewById(R.id.images);

                // The listener is attached only when the row is first inflated; the post is
                // re-tagged on every bind below because rows are recycled.
                viewHolder.containerView.setOnClickListener(onClickListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            SecondhandCommand secondhandCommand = getItem(position);
            viewHolder.containerView.setTag(secondhandCommand);
            String avatarPath = StringUtils.getPicturePath(secondhandCommand.getAuthorAvatarPath());
            if(StringUtils.hasText(avatarPath)) {
                imageLoader.displayImage(avatarPath,viewHolder.avatarView, avatarOptions);
            } else {
                viewHolder.avatarView.setImageResource(R.drawable.pic_default_avatar);
            }

            // Only the "all" filter adds a type label; a type equal to "sell" in any case counts
            // as a sale, and any other value counts as a wanted post.
            if (searchType.equals("0")) {// 所有信息
                String typeName = secondhandCommand.getType().equalsIgnoreCase("sell") ? "转卖" : "求购";
                String content = getString(R.string.secondhand_type, typeName, secondhandCommand.getName());
                viewHolder.nameView.setText(Html.fromHtml(content));
            } else {
                viewHolder.nameView.setText(secondhandCommand.getName());
            }

            if (StringUtils.hasText(secondhandCommand.getDescription())) {
                viewHolder.messageView.setVisibility(View.VISIBLE);
                viewHolder.messageView.setText(secondhandCommand.getDescription());
            } else {
                viewHolder.messageView.setVisibility(View.GONE);
            }

            // The price string is converted by StringUtils.getMoney and shown with two decimals; a
            // blank price shows the negotiable label.
            if (StringUtils.hasText(secondhandCommand.getPrice())) {
                String money = String.format("￥:%.2fRMB", StringUtils.getMoney(secondhandCommand.getPrice()));
                viewHolder.moneyView.setText(money);
            } else {
                viewHolder.moneyView.setText("面议");
            }

            // A closed deal shows the deal label in place of the posting time.
            if (secondhandCommand.isDeal()) {
                viewHolder.timeView.setText(R.string.secondhand_deal);
            } else {
                String time = TimeUtil.formatTime(SecondhandListActivity.this, secondhandCommand.getDateCreated().getTime());
                viewHolder.timeView.setText(time);
            }

            fillImages(viewHolder.imagesLayout, secondhandCommand.getImgPath());

            return convertView;
        }
    }

    /**
     * Sends each click by view id; the tags carry the payload, which is the post for rows and the
     * path list with its index for images.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (R.id.item_secondhand_container == v.getId()) {
                toDetail((SecondhandCommand)v.getTag());
            } else if (R.id.call == v.getId()) {
                call((SecondhandCommand)v.getTag());
            } else if (R.id.title_bar_icon_action == v.getId() || R.id.add_shop == v.getId()) {
                addSecondhand();
            } else if (R.id.type == v.getId()) {
                selectionDialog.show();
            } else if (R.id.image == v.getId()) {
                Intent intent = new Intent(SecondhandListActivity.this, GalleryActivity.class);
                // The tagged list is copied into an ArrayList so it can be placed in the Intent.
                intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<>((List<String>) v.getTag(R.id.tag_key_first)));
                intent.putExtra(Constant.Send.INDEX, (Integer) v.getTag(R.id.tag_key_second));
                intent.putExtra(Constant.Send.LOCAL, false);
                startActivity(intent);

            }
        }
    };

    /**
     * Dialog rows show the type strings in array order, so a row's position matches the searchType
     * value.
     */
    public class DialogAdapter extends BaseAdapter {

        private String[] items;

        public DialogAdapter(String[] items) {
            this.items = items;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public String getItem(int position) {
            return items[position];
        }

        @Override public int getCount() {
            return items.length;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_list_dialog, null);
            }
            // Each inflated item_list_dialog row is used directly as the TextView.
            TextView text = (TextView)convertView;
            String item = getItem(position);
            text.setText(item);
            return convertView;
        }
    }

    /**
     * Paging happens only when scrolling stops, the list has at least PAGE_SIZE rows and the last
     * row is visible.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if (absListView.getCount() >= Constant.CountLimit.PAGE_SIZE &&
                        absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    if (end) {
                        if (!warnLast) {
                            toast(R.string.toast_list_end);
                            warnLast = true;
                        }
                    } else {
                        // Here the last visible position is the last row, so its creation time
                        // marks where the next page starts.
                        long timestamp = adapter.getItem(absListView.getLastVisiblePosition()).getDateCreated().getTime();
                        // Each boundary timestamp is requested only once until the next reset. The
                        // timestamp is recorded before the request, so a failed request for it is
                        // not retried by scrolling.
                        if (!timestamps.contains(timestamp)) {
                            timestamps.add(timestamp);
                            fetchData(true, timestamp);
                        }
                    }
                }
            }
        }

        // Scroll positions during movement are ignored; paging waits for the idle state.
        @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
}
