/*
 * Shows the about screen: a header with the installed version name above a list built from a
 * string array, where each tap is handled by comparing the row's text with known string resources.
 * Taps can rate the app in a store, open the introduction or the agreement, share an invite, check
 * for an update or open the feedback screen. Feedback comes back through onActivityResult and is
 * posted to the server with the current user's nickname and mobile number. initAppStores fills the
 * channel-to-store map that checkMarket reads, so it must run before any checkMarket call.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.Authentication;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.AboutAppAdapter;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.command.VersionCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.AutoUpdateTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.value.AboutAppItem;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.InviteCodeFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class AboutAppActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Channel names compared with the manifest channel value; checkMarket compares only gangsh1,
     * which skips the store lookup.
     */
    private enum Version {
        xiaomi, gangsh1
    }

    private View headerView;
    private ListView listView;
    private AboutAppAdapter adapter;
    /**
     * Fallback shown in the header when the package lookup in onCreate fails.
     */
    private String currentVersion = "1.0";
    private VersionCommand versionCommand;

    /**
     * Request code that sends the feedback screen's result on to submitSuggestion.
     */
    private static final int REQUEST_EDIT_SUGGESTION = 1;
    private static final int REQUEST_DIALOG = 2039;
    /**
     * Maps a channel name to a store app's package name; filled by initAppStores during onCreate.
     */
    private Map<String, String> appStores;
    /**
     * Store activity found by the last checkMarket call, or null when none matched.
     */
    private ResolveInfo resolveInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        setTitleBar(R.string.activity_title_about_app);
        try {
            // The installed versionName replaces the default; if the lookup fails, the default
            // stays and only a debug line is logged.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("debug", "package name not found exception");
        }
        headerView = getLayoutInflater().inflate(R.layout.header_app_info, null);
        listView = (ListView) findViewById(R.id.list_view);
        // The header is added before setAdapter and cannot be selected; it shifts every data row
        // down one position, which onItemClick undoes.
        listView.addHeaderView(headerView, null, false);
        TextView textView = (TextView) headerView.findViewById(R.id.app_version);
        textView.setText(getString(R.string.label_version_code) + currentVersion);
        initAppStores();
        // Each string becomes one row; onItemClick matches row text against other string
        // resources, so a row whose text matches none of them does nothing when tapped.
        String[] items = getResources().getStringArray(R.array.about_app_items);
        List<AboutAppItem> data = new ArrayList();
        for (String item : items) {
            final AboutAppItem aboutAppItem = new AboutAppItem();
            aboutAppItem.setContent(item);
            data.add(aboutAppItem);
        }

        adapter = new AboutAppAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Builds one "label packageName" line per installed package, including ones kept with data
     * after uninstall as the flag requests, and writes the text to a fixed file path; write errors
     * are only printed.
     */
    public void getAllAppNames() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        StringBuilder sb = new StringBuilder();
        for (PackageInfo packageInfo : packages) {
            String appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            String packageName = packageInfo.packageName;
            sb.append(appName).append(" ").append(packageName).append("\n");
        }
        try {
            FileUtils.writeByteArrayToFile(new File("/sdcard/dev/app.txt"), sb.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys are channel names as read from the manifest meta-data; values are the package names of
     * the matching store apps.
     */
    private void initAppStores() {
        appStores = new HashMap<>();
        appStores.put("xiaomi", "com.xiaomi.market");
        appStores.put("m360", "com.qihoo.appstore");
        appStores.put("wandoujia", "com.wandoujia.phoenix2");
        appStores.put("baidu", "com.baidu.appsearch");
        appStores.put("m91", "com.dragon.android.pandaspace");
        appStores.put("hiapk", "com.hiapk.marketpho");
        appStores.put("huawei", "com.huawei.appmarket");
        appStores.put("nearme", "com.oppo.market");
        appStores.put("anzhi", "cn.goapk.market");
        appStores.put("qq", "com.tencent.android.qqdownloader");
        appStores.put("gfan", "com.mappn.gfan");
        appStores.put("lenovo", "com.lenovo.leos.appstore");
        appStores.put("appchina", "com.yingyonghui.market");
        appStores.put("aliyun", "com.taobao.appcenter");
    }

    /**
     * Returns true only when the manifest channel maps to a store package and that store has an
     * activity that opens this app's market link. For the gangsh1 channel the search is skipped
     * and the result is false. Any exception, such as missing meta-data or a channel with no map
     * entry once an activity matches, also ends in false.
     */
    private boolean checkMarket() {
        try {
            // Cleared first so a match left by an earlier call cannot make this call return true.
            resolveInfo = null;
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = applicationInfo.metaData.getString("BaiduMobAd_CHANNEL");
            String marketPackage = appStores.get(channel);
            if (!Version.gangsh1.name().equals(channel)) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo each : resolveInfos) {
                    if (marketPackage.equals(each.activityInfo.applicationInfo.packageName)) {
                        resolveInfo = each;
                        break;
                    }
                }
            }
            return resolveInfo != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the market link for this package in whatever app handles it; with no such app the tap
     * has no effect.
     */
    private void rating() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app store on this device handles the market link
        }
    }

    private void introduction() {
        Intent intent = new Intent(this, AppIntroductionActivity.class);
        startActivity(intent);
    }

    /**
     * Started for a result so the typed feedback returns to onActivityResult.
     */
    private void suggestion() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivityForResult(intent, REQUEST_EDIT_SUGGESTION);
    }

    private void agreement() {
        Intent intent = new Intent(this, UserAgreementActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the feedback screen is submitted; its text is read from
        // the feedback_content extra.
        if (requestCode == REQUEST_EDIT_SUGGESTION && resultCode == RESULT_OK) {
            CharSequence charSequence = data.getCharSequenceExtra("feedback_content");
            submitSuggestion(charSequence.toString());
        }
    }

    /**
     * Posts content, author nickname and mobile as form pairs to the suggestion endpoint. An OK
     * response shows the success toast, any other response shows the server's message, and a null
     * response shows nothing.
     */
    private void submitSuggestion(String text) {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList();
        UserCommand user = PropertyApplication.currentUser;
        Authentication authentication = PropertyApplication.authentication;
        basicNameValuePairs.add(new BasicNameValuePair("content", text));
        basicNameValuePairs.add(new BasicNameValuePair("authorName", user.getNickname()));
        basicNameValuePairs.add(new BasicNameValuePair("authorTelephone", authentication.getMobile()));
        SubmissionTask<HttpModel> task = new SubmissionTask(this, Urls.SUGGESTION, HttpModel.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel command) {
                if (command != null && command.isOK()) {
                    toast(R.string.toast_suggestion_success);
                } else if (command != null) {
                    toast(command.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    private void share() {
        // The invite code is derived from the current user's id, so that id string must parse as a
        // long.
        String inviteCode = InviteCodeFactory.code(Long.parseLong(PropertyApplication.currentUser.getId()));
        String textBody = getString(R.string.text_invite, getString(R.string.app_name),
                getString(R.string.apk_address), inviteCode);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, textBody);
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, "陌邻"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has one header row
        int index = position - 1;
        // index is the adapter index: ListView position 1 is data item 0.
        String itemValue = adapter.getItem(index).getContent();
        if (getString(R.string.about_app_rating).equals(itemValue)) {
            rating();
        } else if (getString(R.string.about_app_introduction).equals(itemValue)) {
            introduction();
        } else if (getString(R.string.about_app_check_version).equals(itemValue)) {
            // 检查新版本
            AutoUpdateTask autoTask = new AutoUpdateTask(context, true, "/property", R.drawable.icon);
            autoTask.execute();
        } else if (getString(R.string.about_app_agreement).equals(itemValue)) {
            // 查看用户协议
            agreement();
        } else if (getString(R.string.about_app_private).equals(itemValue)) {
            // 私密设置
        } else if (getString(R.string.label_mine_share).equals(itemValue)) {
            share();
        } else if (getString(R.string.about_app_suggestion).equals(itemValue)) {
            suggestion();
        }
    }
}
