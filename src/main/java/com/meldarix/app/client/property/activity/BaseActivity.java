/*
 * Shared base for the app's screens. onCreate registers the activity in a static list, builds its
 * progress dialog and sets up the image loader and two display presets. onResume and onPause
 * bracket a broadcast receiver so only the front screen reacts. The title bar helpers expect a
 * layout with the shared title bar ids, so setContentView must come before them. Sharing needs
 * createShareDialog before share, and call both dials and reports the call to the server.
 */
package com.meldarix.app.client.property.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.domain.ShareApp;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.DialogUtils;
import com.meldarix.app.client.property.utils.LogUtil;
import com.meldarix.app.client.property.utils.LoginUtils;
import com.meldarix.app.client.property.widget.dialog.NoTitleListViewDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of every screen: title bar, toasts, progress dialog, images, sharing and calls. While an
 * activity is in front it handles the TOKEN_INVALID and TOAST broadcasts.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Holds every BaseActivity from onCreate to onDestroy; finishAll walks a copy of it. Being
     * static, it lives as long as the process.
     */
    private static final List<BaseActivity> activities = new ArrayList<>();

    /**
     * Lets anonymous inner classes in subclasses refer to the activity; set first thing in
     * onCreate.
     */
    public BaseActivity context;
    public DialogUtils.Dialog progressDialog;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions defaultPictureOptions;
    protected DisplayImageOptions avatarOptions;
    protected Dialog shareDialog;
    protected ShareContent shareContent;

    public enum RightAction {
        NONE, ICON, TEXT
    }

    public enum CallType {
        SHOP, CONVENIENCE_PHONE
    }

    public static class ShareContent {
        public String text;
        public String path;
        public String url;
    }

    /**
     * Registered only while the activity is resumed. TOKEN_INVALID drops the progress dialog,
     * warns and logs out with false. Any other action, and only TOAST is in the filter, toasts the
     * string extra keyed by String's class name.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.Action.TOKEN_INVALID.equals(intent.getAction())) {
                dismissProgressDialog();
                toast(R.string.toast_token_invalid);
                LoginUtils.logout(BaseActivity.this, false);
            } else {
                toast(intent.getStringExtra(String.class.getName()));
            }
        }
    };

    /**
     * Fallback share listener for activities that do not implement PlatformActionListener. Cancel
     * shows nothing, and the other toasts go through shareToast so they reach the UI thread.
     */
    private final PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            shareToast(R.string.toast_share_third_success);
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            shareToast(R.string.toast_share_third_failure);
        }

        @Override
        public void onCancel(Platform platform, int action) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activities.add(this);
        progressDialog = new DialogUtils.Dialog(this);
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton: only the first activity configures it, later
        // ones reuse it.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        defaultPictureOptions = options(R.drawable.pic_loading);
        avatarOptions = options(R.drawable.pic_default_avatar);
    }

    /**
     * One placeholder covers loading, empty URI and failure; images are cached in memory and on
     * disk.
     */
    private DisplayImageOptions options(int placeholder) {
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder).showImageOnFail(placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constant.Action.TOKEN_INVALID);
        filter.addAction(Constant.Action.TOAST);
        // Paired with unregisterReceiver in onPause. Registering on every resume keeps the two
        // calls balanced.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is torn down, so a showing dialog is not left attached to
        // a finished window.
        progressDialog.dismiss();
        activities.remove(this);
        super.onDestroy();
    }

    public static void finishAll() {
        // Iterates a copy because finishing leads to onDestroy removing entries from activities.
        for (BaseActivity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public void setTitleBar(int titleRid) {
        setTitleBar(getString(titleRid));
    }

    public void setTitleBar(String title) {
        setTitleBar(false, title, RightAction.NONE, 0, null);
    }

    public void setTitleBar(boolean hideBack, int titleRid, RightAction rightAction, int actionRes, View.OnClickListener listener) {
        setTitleBar(hideBack, getString(titleRid), rightAction, actionRes, listener);
    }

    /**
     * actionRes is a drawable for ICON and a string for TEXT. Back goes through onBackPressed
     * unless hideBack hides it.
     */
    public void setTitleBar(boolean hideBack, String title, RightAction rightAction, int actionRes, View.OnClickListener listener) {
        View back = findViewById(R.id.btn_title_back);
        // With back hidden the title gets ui_margin_d of left padding to make up for the missing
        // arrow.
        if (hideBack) {
            back.setClickable(false);
            findViewById(R.id.image_back).setVisibility(View.GONE);
            int padding = getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
            findViewById(R.id.text_title).setPadding(padding, 0, 0, 0);
        } else {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        ((TextView) findViewById(R.id.text_title)).setText(title);
        View iconAction = findViewById(R.id.title_bar_icon_action);
        View textAction = findViewById(R.id.title_bar_text_action);
        // At most one right action shows: ICON the icon, TEXT the text, NONE neither. The listener
        // is attached only to the visible one, so with NONE it is unused.
        iconAction.setVisibility(RightAction.ICON == rightAction ? View.VISIBLE : View.GONE);
        textAction.setVisibility(RightAction.TEXT == rightAction ? View.VISIBLE : View.GONE);
        if (RightAction.ICON == rightAction) {
            ((ImageView) findViewById(R.id.title_bar_action_image)).setImageResource(actionRes);
            iconAction.setOnClickListener(listener);
        } else if (RightAction.TEXT == rightAction) {
            ((TextView) findViewById(R.id.title_bar_action_text)).setText(actionRes);
            textAction.setOnClickListener(listener);
        }
    }

    public void setTitleBarWithSubmission(int titleRid, View.OnClickListener listener) {
        // The submit button is a TEXT action labelled btn_submit; the listener must check the view
        // id title_bar_text_action.
        setTitleBar(false, titleRid, RightAction.TEXT, R.string.btn_submit, listener);
    }

    /**
     * Sets both the clickable container and its inner text view.
     */
    public void enableRightAction(boolean enabled) {
        findViewById(R.id.title_bar_text_action).setEnabled(enabled);
        findViewById(R.id.title_bar_action_text).setEnabled(enabled);
    }

    public void hideTitleBarDivider() {
        findViewById(R.id.title_bar_divider).setVisibility(View.GONE);
    }

    public void toast(int resId) {
        LogUtil.toast(this, resId);
    }

    public void toast(String s) {
        LogUtil.toast(this, s);
    }

    private void shareToast(final int resId) {
        // Share callbacks may come from another thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(resId);
            }
        });
    }

    public void goActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /**
     * The app-wide preferences, the same file as PropertyApplication.preferences.
     */
    public SharedPreferences getPreferences() {
        return PropertyApplication.preferences;
    }

    public PropertyApplication getPropertyApplication() {
        return (PropertyApplication) getApplication();
    }

    public void showProgressDialog() {
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Takes a dimension resource id and returns it as a pixel offset through
     * getDimensionPixelOffset.
     */
    public int dpToPx(int dimenRid) {
        return getResources().getDimensionPixelOffset(dimenRid);
    }

    public void testDebug(String s) {
        Log.d("test", s);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public DisplayImageOptions getDefaultPictureOptions() {
        return defaultPictureOptions;
    }

    public DisplayImageOptions getAvatarOptions() {
        return avatarOptions;
    }

    public void emptyResultNotice(HttpModel result) {
        // Toasts only when the result reports no data; a result with data does nothing.
        if (!result.isDataReturned()) {
            toast(R.string.toast_content_empty);
        }
    }

    /**
     * Asks ShareFragment to refresh its list on its next resume.
     */
    public void refreshShareList(boolean refresh) {
        getPreferences().edit().putBoolean(Constant.Pref.SHARE_LIST_REFRESH_ON_RESUME, refresh).apply();
    }

    /**
     * Lists the share platforms; a pick listens for the outcome and calls share.
     */
    protected void createShareDialog() {
        // Labels are built in ShareApp.values() order, so a list position indexes straight into
        // apps.
        final ShareApp[] apps = ShareApp.values();
        List<String> labels = new ArrayList<>();
        for (ShareApp app : apps) {
            labels.add(getString(app.getLabelRid()));
        }
        shareDialog = new NoTitleListViewDialog.Builder(this)
                .setWrapContent(true)
                .setTitle(R.string.action_share)
                .setAdapter(new ArrayAdapter<>(this, R.layout.item_list_dialog, labels))
                .setOnItemSelected(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The listener is set before share runs. A subclass that implements
                        // PlatformActionListener receives the outcome itself, and others get the
                        // shareListener toasts.
                        ShareSDK.getPlatform(BaseActivity.this, apps[position].getPlatformName())
                                .setPlatformActionListener(BaseActivity.this instanceof PlatformActionListener
                                        ? (PlatformActionListener) BaseActivity.this : shareListener);
                        share(apps[position]);
                    }
                })
                .create();
    }

    /**
     * Subclasses send their content to the platform, then call this.
     */
    protected void share(ShareApp shareApp) {
        shareDialog.dismiss();
    }

    /**
     * Opens the dialer and records the call on the server.
     */
    protected void call(String id, String type, String phone) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call
        // itself.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        // The count request is sent at once, whether or not the user goes on to call, and its
        // response is ignored.
        new SubmissionTask.Builder<HttpModel>(this)
                .setUrl(Urls.COUNT_CALL)
                .setClass(HttpModel.class)
                .setParams("id", id)
                .setParams("type", type)
                .setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel httpModel) {
                    }
                })
                .build()
                .execute();
    }
}
