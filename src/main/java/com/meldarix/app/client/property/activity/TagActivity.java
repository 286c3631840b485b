/*
 * Lets the user choose tags from a suggested set plus tags they type in, and returns the chosen
 * set as a comma-separated string. Suggested tags come from a preference cache, or from the server
 * when the cache is empty. Either way, displaySuggestTags merges them with the tags passed in
 * through the Constant.Send.TAG_EDIT extra. allTags holds every tag shown and userTags the
 * selected subset, and updateTags rebuilds the tag views from both. Tapping a tag toggles it
 * within the count limit, the custom button opens EditTextActivity, and the title bar action
 * returns the result.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.StringCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.ui.value.EditableText;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TagActivity extends BaseActivity implements View.OnClickListener {

    private List<String> userTags;

    private String savedTagString;
    private String editTagString;

    private List<String> allTags;
    private List<TextView> suggestTagViews;

    private LinearLayout.LayoutParams tagLayoutParams;

    private final int REQUEST_EDIT = 0;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化标签尺寸
        initTagSize();
        setContentView(R.layout.tag_activity);
        setTitleBar(false, R.string.activity_title_tag, RightAction.TEXT, R.string.btn_submit, this);

        userTags = new ArrayList<>();
        allTags = new ArrayList<>();

        findViewById(R.id.btn_custom_tag).setOnClickListener(this);

        // 建议标签(常用)
        final String suggestTags = getPreferences().getString(Constant.Pref.SUGGEST_USER_TAGS, "");
        // Only a cached string with text skips the network fetch.
        if (StringUtils.hasText(suggestTags)) {
            displaySuggestTags(suggestTags);
        } else {
            fetchSuggestTags();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 从网络读取 所有标签
     */
    private void fetchSuggestTags() {
        progressDialog.show();
        SubmissionTask<StringCommand.ListResult> task = new SubmissionTask<StringCommand.ListResult>(this, Urls.OBTAIN_TAG_SYSTEM
                , StringCommand.ListResult.class
                , new ArrayList<>()
                , null
                , new SubmissionTask.OnResponse<StringCommand.ListResult>() {
            @Override
            public void handle(StringCommand.ListResult result) {
                progressDialog.dismiss();
                // On failure the list is still built from an empty server list, so the tags passed
                // in by the caller stay visible and selectable.
                if (result.isDataReturned()) {
                    List<String> tags = result.getData();
                    String tagString = StringUtils.listToCommaString(tags);
                    // The server list is cached as one comma-separated string, which is the same
                    // format displaySuggestTags parses back.
                    getPreferences().edit().putString(Constant.Pref.SUGGEST_USER_TAGS, tagString).commit();
                    displaySuggestTags(tagString);
                } else {
                    toast(result.getMessage());
                    displaySuggestTags("");
                }
            }
        }, true);
        task.execute();
    }

    /**
     * Computes a width for four tags per row: the screen width minus four edge margins and three
     * gaps, divided by 4.
     */
    private void initTagSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int gapWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);// 横向间距
        int edgeWidth = getResources().getDimensionPixelSize(R.dimen.ui_margin_d);// 两侧间距
        // For example, a width of 1080, an edge of 16 and a gap of 8 give (1080 - 64 - 24) / 4 =
        // 248 pixels.
        int width = (int) ((maxWidth - edgeWidth * 4 - gapWidth * (4 - 1)) / 4f);
        tagLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * This method appends to userTags and allTags rather than replacing them, so each call adds
     * its tags on top of what is already there.
     */
    private void displaySuggestTags(String tagString) {
        savedTagString = getIntent().getStringExtra(Constant.Send.TAG_EDIT);
        // 接收传入的初始字符串
        editTagString = "";
        if (StringUtils.hasText(savedTagString)) {
            // 初始化用户数组
            userTags.addAll(StringUtils.commaStringToList(savedTagString));
        }

        if (StringUtils.hasText(tagString)) {
            // 服务端返回的可选标签数组
            allTags.addAll(StringUtils.commaStringToList(tagString));
        }
        // 用户数组合并至可选标签数组
        for (String tag : userTags) {
            // User tags missing from the server list go at the end: a server list of a,b and
            // passed tags b,c give allTags a,b,c, with b and c selected.
            if (!allTags.contains(tag)) allTags.add(tag);
        }

        // 更新标签内容
        updateTags();
    }

    private void updateTags() {
        // The view list is recreated on each call from the current allTags, in that order.
        suggestTagViews = new ArrayList<>();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.tags_suggestion);

        int paddingHorizon = getResources().getDimensionPixelSize(R.dimen.ui_margin_d) ;
        int paddingVertical = getResources().getDimensionPixelSize(R.dimen.ui_margin_b);

        // 加载可选标签视图
        for (String tag : allTags) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.item_suggest_tag_register, null);
            textView.setText(tag);
            // The view tag stores the tag text, which checkTag reads back to update userTags.
            textView.setTag(tag);
            textView.setPadding(paddingHorizon, paddingVertical, paddingHorizon, paddingVertical);
            textView.setOnClickListener(this);
            // A view's selected state mirrors whether its tag is in userTags.
            textView.setSelected(userTags.contains(tag));
            suggestTagViews.add(textView);
        }

        // 加载标签视图
        int gapWidth = getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);
        int otherViewWidth = getResources().getDimensionPixelOffset(R.dimen.ui_margin_e) * 2;
        // The views are handed to ViewUtils.addViews together with the gap between them and twice
        // ui_margin_e as width taken by other views.
        ViewUtils.addViews(this, linearLayout, suggestTagViews, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT, gapWidth, otherViewWidth);
    }

    /**
     * Each tag from the extra goes through addTag, so a null extra counts as no tags and
     * duplicates trigger the same-tag toast.
     */
    private void initUserTags() {
        // 接收传入的初始字符串
        savedTagString = getIntent().getStringExtra(Constant.Send.TAG_EDIT);
        editTagString = "";
        if (savedTagString == null) savedTagString = "";
        List<String> userTags = StringUtils.commaStringToList(savedTagString);
        for (String tag : userTags) {
            addTag(tag);
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.tag == v.getId()) {
            checkTag(v);
        } else if (R.id.title_bar_text_action == v.getId()) {
            // The selection is joined in userTags order, so a reordered but otherwise equal set
            // counts as changed.
            editTagString = StringUtils.listToCommaString(userTags);
            // An empty selection only shows a warning and keeps the screen open; an unchanged one
            // closes without setting a result.
            if (!StringUtils.hasText(editTagString)) toast(getString(R.string.warn_label_none));
            else if (!StringUtils.equal(editTagString, savedTagString)) {
                // 传入编辑后的字符串
                Intent intent = new Intent();
                intent.putExtra(Constant.Send.TAG_EDIT, editTagString);
                setResult(RESULT_OK, intent);
                this.finish();
            } else this.finish();
        } else if (R.id.btn_custom_tag == v.getId()) {
            // The limit is checked before the editor opens, because addTag itself does not check
            // the count.
            if (userTags.size() >= Constant.CountLimit.MAX_TAG_COUNT) {
                toast(R.string.toast_tag_size_limit);
            } else {
                Intent intent = new Intent(this, EditTextActivity.class);
                EditableText editableText = new EditableText();
                editableText.setTagRid(R.string.tag_button_custom);
                editableText.setMax(Constant.CountLimit.TAG_CONTENT_MAX);
                intent.putExtra(EditableText.class.getName(), editableText);
                // The typed text comes back in onActivityResult under REQUEST_EDIT.
                startActivityForResult(intent, REQUEST_EDIT);
            }
        }
    }

    private void checkTag(View v) {
        String tag = (String) v.getTag();
        // Deselecting is always allowed; selecting is refused once userTags holds MAX_TAG_COUNT
        // entries.
        if (v.isSelected()) {
            // 取消选中
            v.setSelected(false);
            if (userTags.contains(tag)) userTags.remove(tag);
        } else {
            // 选中
            if (userTags.size() < Constant.CountLimit.MAX_TAG_COUNT) {
                v.setSelected(true);
                if (!userTags.contains(tag)) userTags.add(tag);
            } else toast(R.string.toast_tag_size_limit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT
                && resultCode == RESULT_OK) {
            EditableText editableText = (EditableText) data.getSerializableExtra(EditableText.class.getName());
            // data is read only after RESULT_OK, and the edited value is handed to addTag.
            addTag(editableText.getValue());
        }
    }

    private boolean addTag(String tag) {
        // A tag that is already selected shows a toast. A new tag is added to both lists and the
        // views are rebuilt. A tag that is shown but not selected changes nothing here.
        if (userTags.contains(tag)) {
            toast(R.string.warn_same_tag);
        } else {
            // 增加可选
            if (!allTags.contains(tag)) {
                allTags.add(tag);
                userTags.add(tag);
                updateTags();
            }
        }
        // The return value is always false.
        return false;
    }

}
