/*
 * Runs a house-verification screen whose layout is chosen from the status in the launching intent.
 * A missing or NONE status shows an editable form, PENDING a waiting screen, THROUGH a
 * confirmation screen, and REFUSE a screen whose refill button reopens the form. In the form the
 * user types four address fields and takes a camera photo, which is compressed on a background
 * task and previewed. The title-bar action validates the fields and uploads them with the photo.
 * The entries and the photo path are then stored on the shared current user as pending. From the
 * waiting screen the stored house is shown read-only, decoded from a local file if one exists, or
 * else fetched from the server and its picture saved locally.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.House;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.domain.CurrentUser;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CheckHouseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that pairs the camera launch in capture() with onActivityResult; only this code
     * leads to displayPicture().
     */
    private static final int REQUEST_PHOTO = 1;
    /**
     * File the camera app writes the full-size photo into. It is kept in the instance state so the
     * path survives if the activity is recreated while the camera is in front.
     */
    private File originPhoto;
    /**
     * Set only by the background compression after a successful capture. Null means no photo yet,
     * which checkInput() rejects; otherwise it is the file uploaded and cached as the picture
     * path.
     */
    private File compressedPhoto;
    private EditText buildingInput;
    private EditText cellInput;
    private EditText floorInput;
    private EditText roomInput;
    /**
     * Snapshots taken by checkInput() and read later by submit() and saveHouseInfo(), so a submit
     * must follow a passing checkInput().
     */
    private String buildingString;
    private String cellString;
    private String floorString;
    private String roomString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only on recreation, when the camera may still be returning a
        // result for the restored file.
        if (savedInstanceState != null) {
            originPhoto = (File) savedInstanceState.getSerializable("originPhoto");
        }
        // Each status handler calls setContentView itself, so the layout is chosen here rather
        // than set directly in onCreate.
        checkHouseStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("originPhoto", originPhoto);
    }

    private void checkHouseStatus() {
        // A missing extra yields null, which handleHouseStatus treats the same as NONE.
        UserCommand.HouseCheckStatus houseStatus = (UserCommand.HouseCheckStatus) getIntent().getSerializableExtra(Constant.Send.HOUSE_STATUS);
        handleHouseStatus(houseStatus);
    }

    private void handleHouseStatus(UserCommand.HouseCheckStatus houseStatus) {
        // Null falls in with NONE, so launching without a status still shows the empty form.
        if (null == houseStatus || UserCommand.HouseCheckStatus.NONE == houseStatus) {
            onStatusNone();
        } else if (UserCommand.HouseCheckStatus.PENDING == houseStatus) {
            onStatusChecking();
        } else if (UserCommand.HouseCheckStatus.THROUGH == houseStatus) {
            onStatusValid();
        } else if (UserCommand.HouseCheckStatus.REFUSE == houseStatus) {
            onStatusInvalid();
        }
    }

    private void onStatusNone() {
        setContentView(R.layout.activity_verification_none);
        // This activity is passed as the title-bar action listener; onClick routes the
        // title_bar_text_action click to checkInput() and submit().
        setTitleBar(false, R.string.activity_title_verification, RightAction.TEXT, R.string.btn_submit, this);
        enableRightAction(true);
        Button btnUploadVerification = (Button) findViewById(R.id.btn_upload_verification);
        btnUploadVerification.setOnClickListener(this);
        Button btnShowExample = (Button) findViewById(R.id.btn_show_example);
        btnShowExample.setOnClickListener(this);
        buildingInput = (EditText) findViewById(R.id.input_building);
        cellInput = (EditText) findViewById(R.id.input_cell);
        floorInput = (EditText) findViewById(R.id.input_floor);
        roomInput = (EditText) findViewById(R.id.input_room);
        // Each watcher carries its own field's unit text, which it keeps as a suffix on whatever
        // the user types.
        buildingInput.addTextChangedListener(new InputTextChange(buildingInput, getString(R.string.unit_house_building)));
        cellInput.addTextChangedListener(new InputTextChange(cellInput, getString(R.string.unit_house_cell)));
        floorInput.addTextChangedListener(new InputTextChange(floorInput, getString(R.string.unit_house_floor)));
        roomInput.addTextChangedListener(new InputTextChange(roomInput, getString(R.string.unit_house_room)));

    }

    private void onStatusChecking() {
        setContentView(R.layout.activity_verification_checking);
        setTitleBar(R.string.activity_title_verification);
        // The check_house button leads to checkLocalHouseInfo(), which shows the house already on
        // record.
        findViewById(R.id.check_house).setOnClickListener(this);
    }

    private void onStatusValid() {
        setContentView(R.layout.activity_verification_valid);
        setTitleBar(R.string.activity_title_verification);
    }

    private void onStatusInvalid() {
        setContentView(R.layout.activity_verification_invalid);
        setTitleBar(R.string.activity_title_verification);
        // Refill rebuilds the empty, editable form so a refused user can submit again.
        findViewById(R.id.refill).setOnClickListener(this);
    }

    private void capture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app can handle the capture intent, and then nothing happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // If createImageFile throws, originPhoto keeps whatever it held before; when that
                // is null the camera is not launched.
                originPhoto = FileUtils.createImageFile();
            } catch (IOException ioe) {
            }
            if (originPhoto != null) {
                // With EXTRA_OUTPUT the camera writes the full image into this file, which is why
                // the result Intent's data is never read.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(originPhoto));
                startActivityForResult(takePictureIntent, REQUEST_PHOTO);
            }
        }
    }

    private void showSamples() {
        // Builds a one-element path list for GalleryActivity, opened at index 0 with the LOCAL
        // flag set.
        String[] pictures = new String[] {""};
        ArrayList<String> picturePaths = new ArrayList<String>();
        for (String pic : pictures) picturePaths.add(pic);
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(Constant.Send.IMAGE_PATHS, picturePaths);
        intent.putExtra(Constant.Send.INDEX, 0);
        intent.putExtra(Constant.Send.LOCAL, true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request is handled; the picture is read from originPhoto, not from data.
        if (REQUEST_PHOTO == requestCode) {
            displayPicture(resultCode);
        }
    }

    private void displayPicture(int resultCode) {
        /** --------------  Cancel  ---------------  */
        if (resultCode == RESULT_CANCELED) {
            // On cancel the file pre-created in capture() holds no photo, so it is deleted. Result
            // codes other than CANCELED and OK do nothing.
            originPhoto.delete();
        } else if (resultCode == RESULT_OK) {
            new AsyncTask<Object, Object, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Object... params) {
                    // Compression runs off the main thread, limited by
                    // Constant.CountLimit.UPLOAD_PICTURE_SIZE. compressedPhoto is assigned here,
                    // so it stays null until this task has run.
                    compressedPhoto = FileUtils.compressPicture(originPhoto, Constant.CountLimit.UPLOAD_PICTURE_SIZE);
                    // The preview is decoded from the compressed file, so it shows what will be
                    // uploaded.
                    return BitmapFactory.decodeFile(compressedPhoto.getAbsolutePath());
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgressDialog();
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    dismissProgressDialog();
                    ImageView showPicture = (ImageView)findViewById(R.id.show_verification_picture);
                    int side = getResources().getDimensionPixelSize(R.dimen.picture_height);
                    // The picture view is forced to a square whose side is the picture_height
                    // dimension.
                    showPicture.setLayoutParams(new LinearLayout.LayoutParams(side, side));
                    // INVISIBLE hides the capture placeholder but keeps its layout space while the
                    // picture container is shown.
                    findViewById(R.id.get_picture).setVisibility(View.INVISIBLE);
                    findViewById(R.id.picture).setVisibility(View.VISIBLE);
                    showPicture.setImageBitmap(bitmap);
                }
            }.execute();

        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves views from several layouts; each branch matches a view id and
        // returns.
        if (R.id.btn_upload_verification == view.getId()) {
            capture();
            return;
        }
        if (R.id.btn_show_example == view.getId()) {
            showSamples();
            return;
        }
        if (R.id.title_bar_text_action == view.getId()) {
            if (checkInput()) submit();
            return;
        }
        if (R.id.refill == view.getId()) {
            refill();
            return;
        }
        if (R.id.check_house == view.getId()) {
            checkLocalHouseInfo();
            return;
        }
    }

    private void refill() {
        // Calling onStatusNone() inflates a fresh layout, so the fields start empty and get new
        // watchers and bindings.
        onStatusNone();
    }

    /**
     * A picture path naming a local file means the house info was cached earlier, so the picture
     * is decoded from disk and no request is made.
     */
    private void checkLocalHouseInfo() {
        CurrentUser user = PropertyApplication.currentUser;
        // All three checks must pass. A path saved from the server, or one pointing at a deleted
        // file, fails isFile(), and the house is fetched again.
        if (null != user.getHouse() && StringUtils.hasText(user.getHouse().getPicPath())
                && new File(user.getHouse().getPicPath()).isFile()) {
            retrieveBitmap();
            return;
        }
        fetchHouseInfo();
    }

    private void retrieveBitmap() {
        // The path is read on the main thread before the task starts and captured as final for the
        // background decode.
        final String housePicturePath = PropertyApplication.currentUser.getHouse().getPicPath();
        final AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the
                // info is then shown without a picture.
                return BitmapFactory.decodeFile(housePicturePath);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                dismissProgressDialog();
                displayHouseInfo(bitmap);
            }
        };
        task.execute();
    }

    private void displayHouseInfo(Bitmap housePicture) {
        // Reuses the form layout in read-only form. The fields are disabled, the title bar has no
        // action, and the freshly inflated inputs have no watchers, so the setText calls below add
        // no suffixes.
        setContentView(R.layout.activity_verification_none);
        setTitleBar(R.string.activity_title_verification);
        House house = PropertyApplication.currentUser.getHouse();
        buildingInput = (EditText) findViewById(R.id.input_building);
        cellInput = (EditText) findViewById(R.id.input_cell);
        floorInput = (EditText) findViewById(R.id.input_floor);
        roomInput = (EditText) findViewById(R.id.input_room);
        buildingInput.setEnabled(false);
        cellInput.setEnabled(false);
        floorInput.setEnabled(false);
        roomInput.setEnabled(false);
        buildingInput.setBackgroundResource(R.drawable.input_house_filled);
        cellInput.setBackgroundResource(R.drawable.input_house_filled);
        floorInput.setBackgroundResource(R.drawable.input_house_filled);
        roomInput.setBackgroundResource(R.drawable.input_house_filled);
        // Values appear as stored. Those saved by this form already contain the unit suffixes the
        // watchers appended.
        buildingInput.setText(house.getBuildNo());
        cellInput.setText(house.getUnitNo());
        floorInput.setText(house.getFloorNo());
        roomInput.setText(house.getHouseNo());
        findViewById(R.id.verification_tip).setVisibility(View.INVISIBLE);
        ImageView showPicture = (ImageView)findViewById(R.id.show_verification_picture);
        int side = getResources().getDimensionPixelSize(R.dimen.picture_height);
        showPicture.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        findViewById(R.id.get_picture).setVisibility(View.INVISIBLE);
        findViewById(R.id.picture).setVisibility(View.VISIBLE);
        // With a null bitmap the square picture area is shown empty.
        showPicture.setImageBitmap(housePicture);
    }

    private boolean checkInput() {
        // Checks run in a fixed order and only the first failure is reported. For example, a
        // filled building and an empty cell toast the cell hint and return false. A field that
        // held only its unit would already have been cleared by the watcher, so having text means
        // the user typed something.
        boolean valid = false;
        buildingString = buildingInput.getText().toString();
        cellString = cellInput.getText().toString();
        floorString = floorInput.getText().toString();
        roomString = roomInput.getText().toString();
        if (!StringUtils.hasText(buildingString)) {
            warnInputEmpty(R.string.hint_house_building);
        } else if (!StringUtils.hasText(cellString)) {
            warnInputEmpty(R.string.hint_house_cell);
        } else if (!StringUtils.hasText(floorString)) {
            warnInputEmpty(R.string.hint_house_floor);
        } else if (!StringUtils.hasText(roomString)) {
            warnInputEmpty(R.string.hint_house_room);
        } else if (null == compressedPhoto) {
            toast(R.string.warn_house_pic_empty);
        } else {
            valid = true;
        }
        return valid;
    }

    private void warnInputEmpty(int content) {
        // The field's hint text is inserted into the warn_input_empty format string to name the
        // empty field.
        String toast = String.format(getString(R.string.warn_input_empty), getString(content));
        toast(toast);
    }

    /**
     * On the success path with a picture, the progress dialog stays open through the image
     * download. It is dismissed in saveHousePicture(), or when the download fails.
     */
    private void fetchHouseInfo() {
        showProgressDialog();
        // No text parameters or files are sent; the reply is parsed as House.HouseInfoResult.
        SubmissionTask<House.HouseInfoResult> fetchTask = new SubmissionTask<>(this, Urls.HOUSE_INFORMATION,
                House.HouseInfoResult.class, null, null, new SubmissionTask.OnResponse<House.HouseInfoResult>() {

            @Override
            public void handle(House.HouseInfoResult result) {
                // On failure the server's message is shown and no local data changes.
                if (!result.isOK()) {
                    dismissProgressDialog();
                    // error.
                    toast(result.getMessage());

                } else {
                    House house = result.getData();
                    // The house is stored and persisted before any download. Its picPath is still
                    // the server path here, so checkLocalHouseInfo() would fetch again until
                    // saveHousePicture() replaces it with a local file.
                    PropertyApplication.currentUser.setHouse(house);
                    getPropertyApplication().saveCurrentUser();
                    // 有房间信息而无图片
                    if (!StringUtils.hasText(house.getPicPath())) {
                        dismissProgressDialog();
                        displayHouseInfo(null);
                        return;
                    }

                    // 下载图片
                    getImageLoader().loadImage(StringUtils.getPicturePath(house.getPicPath()), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // A failed download still shows the house fields, only without a
                            // picture.
                            dismissProgressDialog();
                            displayHouseInfo(null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                            // The dialog stays open here; saveHousePicture() closes it after the
                            // file is written.
                            saveHousePicture(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            // Cancellation is handled like failure: close the dialog and show the
                            // info without a picture.
                            dismissProgressDialog();
                            displayHouseInfo(null);
                        }
                    });
                }
            }
        }, true);
        fetchTask.execute();
    }

    private void saveHousePicture(final Bitmap loadedImage) {
        new AsyncTask<Object, Object, File>() {
            @Override
            protected File doInBackground(Object... params) {
                // The downloaded bitmap is written to a file off the main thread; its path becomes
                // the cached picture path.
                return FileUtils.convertBitmapToFile(CheckHouseActivity.this, loadedImage);
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                dismissProgressDialog();
                // Replacing the server path with this local absolute path makes the next
                // checkLocalHouseInfo() take the local-file branch.
                PropertyApplication.currentUser.getHouse().setPicPath(file.getAbsolutePath());
                getPropertyApplication().saveCurrentUser();
                displayHouseInfo(loadedImage);
            }
        }.execute();
    }

    private void submit() {
        List<BasicNameValuePair> textParams = new ArrayList<BasicNameValuePair>();
        // The values are the snapshots from checkInput(), unit suffixes included, because the
        // watchers wrote them into the fields.
        textParams.add(new BasicNameValuePair("buildNo", buildingString));
        textParams.add(new BasicNameValuePair("unitNo", cellString));
        textParams.add(new BasicNameValuePair("floorNo", floorString));
        textParams.add(new BasicNameValuePair("houseNo", roomString));
        List<File> files = new ArrayList<File>();
        // checkInput() guarantees compressedPhoto is non-null, so exactly one file is uploaded.
        files.add(compressedPhoto);
        showProgressDialog();
        SubmissionTask<HttpModel> submitTask = new SubmissionTask<>(this, Urls.SUBMIT_USER_HOUSE_INFORMATION,
                HttpModel.class, textParams, files, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                // The dialog is closed before either outcome is shown.
                dismissProgressDialog();
                if (!result.isOK()) {
                    toast(result.getMessage());
                } else {
                    toast(R.string.toast_submit_house_success);
                    // The house is saved before switching screens, so the pending screen's check
                    // button finds it locally.
                    saveHouseInfo();
                    onStatusChecking();
                }
            }
        }, true);
        submitTask.execute();
    }

    private void saveHouseInfo() {
        House house = new House();
        house.setBuildNo(buildingString);
        house.setUnitNo(cellString);
        house.setFloorNo(floorString);
        house.setHouseNo(roomString);
        // Points at the compressed upload file, so checkLocalHouseInfo() can decode it without a
        // request while that file exists.
        house.setPicPath(compressedPhoto.getAbsolutePath());
        CurrentUser user = PropertyApplication.currentUser;
        user.setHouse(house);
        // The local status is set to PENDING to match the screen that onStatusChecking() shows
        // next.
        user.setStatus(UserCommand.HouseCheckStatus.PENDING);
        getPropertyApplication().saveCurrentUser();
    }

    /**
     * Watcher that keeps a unit suffix on one field and colours its background by whether it holds
     * text.
     */
    class InputTextChange implements TextWatcher {

        private EditText input;
        private String unit;

        public InputTextChange(EditText input, String unit) {
            this.input = input;
            this.unit = unit;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        // Appends the unit suffix to non-empty input and clears input that holds only the unit
        @Override
        public void afterTextChanged(Editable editable) {
            String text = input.getText().toString();
            // The background is chosen before any rewrite below. When the field held only the
            // unit, it is first set to filled, then the clearing setText re-enters this method and
            // sets it to not filled.
            input.setBackgroundResource(StringUtils.hasText(text)
                    ? R.drawable.input_house_filled
                    : R.drawable.input_house_not_filled);
            // Trace with unit U: typing "3" gives "3", which lacks U, so it becomes "3U". That
            // setText re-enters here, finds U and not equal to U, and stops. Deleting the "3"
            // leaves "U", which equals the unit and is cleared to "".
            if (StringUtils.hasText(text)) {
                if (!text.contains(unit)) {
                    input.setText(text + unit);
                    // The cursor is placed after the typed text and before the suffix, so further
                    // typing lands ahead of the unit.
                    input.setSelection(text.length());
                } else if (text.equals(unit)) {
                    input.setText("");
                }
            }
        }


    }
}
