/*
 * Lets the user write text, pick up to four pictures and send them to the server as a demand. The
 * picture helpers are static and take the calling activity; SecondhandAddActivity reuses them with
 * the same REQUEST_PICTURES code and a callback. submit checks the text and compresses the
 * pictures off the UI thread. submission then posts the type, text and files. On success a repair
 * opens its detail page, and the screen always finishes. onCreate reads the PostContent extra's
 * title at once, so that extra must be present.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.StringCommand;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a property request (demand: a repair or a complaint, which then opens in
 * PropertyDetailActivity) or a notice, with up to 4 pictures.
 */
public class PostActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code shared by every screen that calls pickPictures, so their onActivityResult
     * checks this same value.
     */
    static final int REQUEST_PICTURES = 1;
    private PostContent postContent;
    /**
     * Current selection; the grid's result replaces it whole, and it is never edited in place
     * here.
     */
    private ArrayList<String> picturePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postContent = (PostContent) getIntent().getSerializableExtra(PostContent.class.getName());
        setContentView(R.layout.activity_post);
        setTitleBarWithSubmission(postContent.titleRid, this);
        findViewById(R.id.add_picture).setOnClickListener(this);
        // The repair-or-complaint choice is shown only for repairs.
        findViewById(R.id.post_type).setVisibility(postContent == PostContent.repair ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (R.id.title_bar_text_action == v.getId()) {
            submit();
        } else if (R.id.add_picture == v.getId()) {
            pickPictures(this, picturePaths);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_PICTURES == requestCode && RESULT_OK == resultCode) {
            // The grid returns the full new selection, which replaces the old list instead of
            // adding to it.
            picturePaths = data.getStringArrayListExtra(Constant.Send.SELECTED_PICTURES);
            showPictures(this, picturePaths);
        }
    }

    /**
     * Opens the picture grid with the current selection; the result comes back as REQUEST_PICTURES.
     */
    static void pickPictures(BaseActivity activity, List<String> paths) {
        Intent intent = new Intent(activity, GalleryGridActivity.class);
        // A copy is sent so the grid starts from the current selection; 4 is passed as
        // PICTURE_COUNT.
        intent.putStringArrayListExtra(Constant.Send.SELECTED_PICTURES, new ArrayList<>(paths));
        intent.putExtra(Constant.Send.PICTURE_COUNT, 4);
        activity.startActivityForResult(intent, REQUEST_PICTURES);
    }

    /**
     * Shows the chosen pictures in R.id.images before the add button, which hides at 4.
     */
    static void showPictures(BaseActivity activity, List<String> paths) {
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.images);
        View add = activity.findViewById(R.id.add_picture);
        // Clearing also removes the add button, which is put back as the last child after the
        // pictures.
        layout.removeAllViews();
        for (String path : paths) {
            ImageView view = (ImageView) activity.getLayoutInflater().inflate(R.layout.image, null);
            // Each thumbnail copies the add button's size and margins, so pictures and button line
            // up.
            view.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) add.getLayoutParams()));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            activity.getImageLoader().displayImage("file://" + path, view, activity.getDefaultPictureOptions());
            layout.addView(view);
        }
        // Example: three paths keep the button visible for a fourth; four hide it.
        add.setVisibility(paths.size() < 4 ? View.VISIBLE : View.GONE);
        layout.addView(add);
    }

    /**
     * Compresses the pictures to 720 px off the UI thread, then runs onCompressed with the files on
     * the UI thread.
     */
    static void compressPictures(final BaseActivity activity, final List<String> paths, final CompressCallback onCompressed) {
        // The dialog stays up through compression; the caller's response handler dismisses it.
        activity.showProgressDialog();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<File> files = new ArrayList<>();
                for (String path : paths) {
                    File file = FileUtils.compressPicture(new File(path), Constant.CountLimit.UPLOAD_PICTURE_SIZE);
                    // A picture whose compressed file does not exist is dropped, so files can be
                    // shorter than paths.
                    if (file.exists()) {
                        files.add(file);
                    }
                }
                // The callback starts UI work and network tasks, so it is posted back to the main
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCompressed.call(files);
                    }
                });
            }
        });
    }

    interface CompressCallback {
        void call(List<File> files);
    }

    private void submit() {
        final String content = ((EditText) findViewById(R.id.input)).getText().toString();
        // Blank text stops here, before any dialog opens or compression starts.
        if (!StringUtils.hasText(content)) {
            toast(R.string.warn_post_content_empty);
            return;
        }
        compressPictures(this, picturePaths, new CompressCallback() {
            @Override
            public void call(List<File> files) {
                submission(content, files);
            }
        });
    }

    private void submission(String content, List<File> files) {
        // A checked complaint option overrides the PostContent type, sending "COMPLAIN" in place
        // of "REPAIR".
        boolean complain = ((RadioGroup) findViewById(R.id.post_type)).getCheckedRadioButtonId() == R.id.type_complain;
        new SubmissionTask.Builder<StringCommand.ItemResult>(this).setUrl(Urls.DEMAND)
                .setClass(StringCommand.ItemResult.class)
                .setParams("type", complain ? "COMPLAIN" : postContent.type).setParams("content", content).setFiles(files)
                .setOnResponse(new SubmissionTask.OnResponse<StringCommand.ItemResult>() {
                    @Override
                    public void handle(StringCommand.ItemResult result) {
                        dismissProgressDialog();
                        if (result.isOK()) {
                            // The data is the new request's id.
                            if (postContent == PostContent.repair) {
                                Intent intent = new Intent(PostActivity.this, PropertyDetailActivity.class);
                                intent.putExtra(Constant.Send.PROPERTY_ID, result.getData());
                                // PROPERTY_SUBMIT tells the detail screen it was opened right
                                // after posting.
                                intent.putExtra(Constant.Send.PROPERTY_SUBMIT, true);
                                startActivity(intent);
                            }
                            finish();
                        } else {
                            // On failure the screen stays open with the server's message, and the
                            // text and pictures are kept.
                            toast(result.getMessage());
                        }
                    }
                }).build().execute();
    }

    /**
     * What is posted: the title and the demand type sent to the server; a repair may be sent as a
     * complaint instead.
     */
    public enum PostContent {
        repair(R.string.activity_title_repair, "REPAIR"),
        notice(R.string.activity_title_post_notice, "NOTICE");

        /**
         * String resource shown in the title bar.
         */
        final int titleRid;
        /**
         * Sent as the "type" parameter unless the complaint option is checked.
         */
        final String type;

        PostContent(int titleRid, String type) {
            this.titleRid = titleRid;
            this.type = type;
        }
    }
}
