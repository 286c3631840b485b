/*
 * Runs the second registration step, where the user picks an avatar, nickname, gender and
 * community and may enter an invite code before the profile is uploaded. Each edit is written
 * straight onto the shared current user and persisted with saveUser, so partial input survives a
 * restart. A location result from the base class starts a community search: the first hit is
 * preselected, and an empty result offers to add a community. The avatar comes either from a
 * download of the third-party avatar or from a gallery or camera pick followed by a square crop.
 * Submit runs checkInput, then a multipart upload that also sends the location, and on success
 * opens the main screen.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.util.LatLng;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.domain.CurrentUser;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.CustomTextView;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Registration step two screen; it relies on LocationActivity for bdLocation and for the onLocated
 * and onLocateFailure callbacks.
 */
public class RegisterStep2Activity extends LocationActivity implements View.OnClickListener {

  private static final int REQUEST_SELECT_PICTURE = 232;
  private static final int REQUEST_CROP = 4;
  private static final int REQUEST_COMMUNITY = 2038;

  private CurrentUser user;
  private ImageView avatar;
  private EditText nicknameView;
  private CustomTextView communityView;
  private View layoutFemale;
  private View layoutMale;
  private File avatarFile;

  /**
   * Static and also saved in onSaveInstanceState, so the camera's target file is still known when
   * the activity is recreated while the camera app is in front.
   */
  private static Uri outputFileUri;
  private LinearLayout.LayoutParams tagLayoutParams;
  /**
   * Tag state is kept in selectedTags; handleTagTouch toggles entries there and mirrors them onto
   * the user as a comma-separated string.
   */
  private List<TextView> suggestTagViews;

  private List<String> selectedTags;
  /**
   * Both flags must be true before the community search response dismisses the progress dialog.
   */
  private boolean communityFetched;
  private boolean tagFetched;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the camera temp Uri so a result that arrives after recreation can still be cropped
    // or cleaned up.
    if (savedInstanceState != null) {
      outputFileUri = savedInstanceState.getParcelable("outputFileUri");
    }
    selectedTags = new ArrayList<String>();
    setContentView(R.layout.activity_register_step2);
    setTitleBar(true, R.string.activity_title_register, RightAction.TEXT, R.string.btn_submit, this);

    avatar = (ImageView) findViewById(R.id.avatar);

    layoutFemale = findViewById(R.id.layout_female);
    layoutMale = findViewById(R.id.layout_male);
    communityView = (CustomTextView) findViewById(R.id.community);

    nicknameView = (EditText) findViewById(R.id.input_nickname);
    nicknameView.addTextChangedListener(new InputTextChange());

    avatar.setOnClickListener(this);
    layoutFemale.setOnClickListener(this);
    layoutMale.setOnClickListener(this);

    findViewById(R.id.invite_code).setOnClickListener(this);
    communityView.setOnClickListener(this);

    // initUser must run after the views are bound, because display and onAvatarFetched write into
    // them.
    initUser();
    setInvitePoint();
  }

  private void setInvitePoint() {
      // Formats a fixed value into the invite-code label text.
      String text = String.format(getString(R.string.label_invite_code_), 10);
      ((TextView) findViewById(R.id.invite_code_point)).setText(text);
  }


  private void initUser() {
    user = getPropertyApplication().getCurrentUser();
    // Clears any stored community so checkInput passes only after this screen sets one, either
    // from the location search or from the picker.
    user.setCommunity(null);
    // Downloads the avatar only for a non-phone login that has a remote avatar and no local copy
    // yet; otherwise it shows the saved state directly.
    if (user.getLoginType() != UserCommand.LoginType.PHONE && StringUtils.hasText(user.getThirdPartyAvatar()) && !StringUtils.hasText(user.getLocalAvatarPath())) {
      initThirdPartyUser();
    } else {
      display();
    }
  }

  private void initThirdPartyUser() {
    progressDialog.show();
    // Each loader outcome other than start dismisses the progress dialog; only a completed load
    // fills in the form.
    imageLoader.loadImage(user.getThirdPartyAvatar(), new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        progressDialog.dismiss();
        toast(R.string.warn_load_picture_fail);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        progressDialog.dismiss();
        onAvatarFetched(loadedImage);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        progressDialog.dismiss();
      }
    });
  }


  private void onAvatarFetched(Bitmap loadedImage) {
    if (loadedImage != null) {
      // Storing a local path means a later initUser takes the display branch and does not download
      // again.
      avatarFile = FileUtils.convertBitmapToFile(this, loadedImage);
      user.setLocalAvatarPath(avatarFile.getAbsolutePath());
      saveUser();
      avatar.setImageBitmap(loadedImage);
      if (StringUtils.hasText(user.getNickname())) {
        nicknameView.setText(user.getNickname());
        nicknameView.setSelection(nicknameView.length());
      }
      // Nickname and gender are applied here as well, because on this path display is not called.
      setGender(user.getGender());
    }
  }

  private void display() {
    // A saved local path also becomes avatarFile, so a returning user passes the avatar check
    // without picking a new image.
    if (StringUtils.hasText(user.getLocalAvatarPath())) {
      ImageUtils.showLocalImage(avatar, user.getLocalAvatarPath());
      avatarFile = new File(user.getLocalAvatarPath());
    } else {
      avatar.setImageResource(R.drawable.pic_default_avatar);
    }


    if (StringUtils.hasText(user.getNickname())) {
      nicknameView.setText(user.getNickname());
      nicknameView.setSelection(nicknameView.length());
    }
    setGender(user.getGender());
  }


  @Override
  public void onClick(View v) {
    // Dispatches on view id; the title bar's text action is the submit button.
    if (R.id.tag == v.getId()) {
      handleTagTouch(v);
    } else if (R.id.layout_female == v.getId()) {
      setGender(UserCommand.Gender.FEMALE);
    } else if (R.id.layout_male == v.getId()) {
      setGender(UserCommand.Gender.MALE);
    } else if (R.id.avatar == v.getId()) {
      selectPicture();
    } else if (R.id.title_bar_text_action == v.getId()) {
      if (checkInput()) {
        submit();
      }
    } else if (R.id.invite_code == v.getId()) {
      // Only reveals the invite-code field; updateUser later sends its text if it is not blank.
      findViewById(R.id.input_invite_code).setVisibility(View.VISIBLE);
    } else if (R.id.community == v.getId()) {
      Intent intent = new Intent(this, CommunityActivity.class);
      startActivityForResult(intent, REQUEST_COMMUNITY);
    }
  }


  private boolean checkInput() {
    boolean result = false;
    // Reads the field itself rather than the user object, so an emptied field fails the length
    // check.
    String nickname = ((EditText) findViewById(R.id.input_nickname)).getText().toString();

    // Checks run in order and only the first failure is reported: avatar, nickname length, a
    // forbidden substring, then community.
    if (avatarFile == null) {
      toast(R.string.warn_register_avatar);
    } else if (!StringUtils.checkLength(nickname, Constant.CountLimit.NICKNAME)) {
      toast(R.string.warn_signature_invalid);
    } else if (nickname.contains("\u90bb\u59b9\u59b9")) {
      toast("\u5305\u542b\u975e\u6cd5\u5b57\u7b26\u4e32");
    } else if (user.getCommunity() == null || user.getCommunity().getCommunityId() < 1) {
      toast(R.string.warn_register_community);
    } else {
      result = true;
    }
    return result;
  }

  private void submit() {
    updateUser();
  }


  private void updateUser() {
    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    progressDialog.show();
    List<File> files = new ArrayList<File>();
    // The avatar is the only file in the multipart upload; checkInput has already ensured it is
    // not null.
    files.add(avatarFile);
    // The nickname comes from the user object, which the text watcher updates only with non-blank
    // text.
    params.add(new BasicNameValuePair("nickname", String.valueOf(user.getNickname())));
    params.add(new BasicNameValuePair("userId", String.valueOf(user.getId())));
    params.add(new BasicNameValuePair("gender", user.getGender().name()));
    params.add(new BasicNameValuePair("communityId", String.valueOf(user.getCommunity().getCommunityId())));

    String inviteCode = ((EditText) findViewById(R.id.input_invite_code)).getText().toString();
    if (StringUtils.hasText(inviteCode)) {
      params.add(new BasicNameValuePair("inviteCode", inviteCode));
    }

    // Without a location fix both coordinates go out as "0.0".
    String latitude = "0.0";
    String longitude = "0.0";
    if (bdLocation != null) {
      latitude = String.valueOf(bdLocation.getLatitude());
      longitude = String.valueOf(bdLocation.getLongitude());
    }
    params.add(new BasicNameValuePair("lat", latitude));
    params.add(new BasicNameValuePair("lng", longitude));

    SubmissionTask<UserCommand.ItemResult> task = new SubmissionTask<UserCommand.ItemResult>(this, Urls.USER_INFO_UPDATE, UserCommand.ItemResult.class, params, files, new SubmissionTask.OnResponse<UserCommand.ItemResult>() {
      @Override
      public void handle(UserCommand.ItemResult result) {
        progressDialog.dismiss();

        if (result.isOK()) {
          UserCommand userCommand = result.getData();
          // After a successful upload the local avatar path points at the submitted file, and the
          // server's avatar path and experience are stored next to it.
          user.setLocalAvatarPath(avatarFile.getAbsolutePath());
          user.setAvatarPath(userCommand.getAvatarPath());
          user.setExperience(userCommand.getExperience());
          saveUser();
          gotoMain();
        } else {
          toast(result.getMessage());
        }
      }
    }, true);
    task.execute();
  }

  private void gotoMain() {
    // Marks basic info as submitted and records step two in preferences before the main screen
    // opens.
    user.setBasicInfoSubmitted(true);
    getPropertyApplication().saveCurrentUser();
    getPreferences().edit().putInt(Constant.Pref.REGISTER_STEP, Constant.REGISTER_STEP_TWO).commit();
    Intent intent = new Intent(this, MainActivity.class);
    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the task.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

  }

  /**
   * The tag string comes from the view's tag. A selected tag is removed; an unselected one is
   * added only while fewer than MAX_TAG_COUNT are selected.
   */
  private void handleTagTouch(View v) {
    String tag = (String) v.getTag();
    if (selectedTags.contains(tag)) {
      selectedTags.remove(tag);
      v.setSelected(false);
      saveTags();
    } else {
      if (selectedTags.size() < Constant.CountLimit.MAX_TAG_COUNT) {
        selectedTags.add(tag);
        v.setSelected(true);
        saveTags();
      } else {
        toast(R.string.toast_tag_size_limit);
      }
    }
  }

  private void saveTags() {
    // Every toggle rewrites the user's full tag string and persists it.
    String tags = StringUtils.listToCommaString(selectedTags);
    user.setTag(tags);
    saveUser();
  }

  @Override
  protected void onLocated() {
    // Hook from LocationActivity; the fixed location becomes the centre of the community search.
    LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
    fetchCommunity(latLng);
  }

  @Override
  protected void onLocateFailure() {
    toast("\u5b9a\u4f4d\u5931\u8d25\uff0c\u8bf7\u5141\u8bb8\u964c\u90bb\u83b7\u53d6\u4f4d\u7f6e\u4fe1\u606f");
    // The search still runs with zero coordinates, so the user is still offered a community after
    // a failed fix.
    LatLng latLng = new LatLng(0.0, 0.0);

    fetchCommunity(latLng);
  }

  private void setGender(UserCommand.Gender gender) {
    // Any value other than MALE, including null, shows the female styling, and the value itself is
    // stored on the user.
    if (UserCommand.Gender.MALE == gender) {
      layoutFemale.setBackgroundResource(android.R.color.transparent);
      layoutMale.setBackgroundResource(R.drawable.ui_gender_male);
      ((TextView) findViewById(R.id.male)).setTextColor(getResources().getColor(R.color.ui_font_c));
      ((TextView) findViewById(R.id.female)).setTextColor(getResources().getColor(R.color.ui_font_f));
    } else {
      layoutMale.setBackgroundResource(android.R.color.transparent);
      layoutFemale.setBackgroundResource(R.drawable.ui_gender_female);
      ((TextView) findViewById(R.id.male)).setTextColor(getResources().getColor(R.color.ui_font_f));
      ((TextView) findViewById(R.id.female)).setTextColor(getResources().getColor(R.color.ui_font_c));
    }
    user.setGender(gender);
    saveUser();
  }

  private void selectPicture() {
    // A null temp file ends the pick with a storage warning and leaves outputFileUri unchanged.
    File file = FileUtils.createTempFile();

    if (file == null) {
      toast(getString(R.string.warn_sdcard_unmounted));
      return;
    }

    outputFileUri = Uri.fromFile(file);

    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The camera writes its photo into the temp file; a gallery pick returns its own Uri instead.
    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    // set MIME type to filter
    galleryIntent.setType("image/*");

    Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image");
    // The gallery intent is the chooser's main target, and the camera is added as an extra initial
    // choice.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
    startActivityForResult(chooserIntent, REQUEST_SELECT_PICTURE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("outputFileUri", outputFileUri);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Flow: selection result goes to cropPicture, crop result goes to handleCroppedPicture, and
    // picker or add-community results go to handleCommunity.
    if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
      handleCroppedPicture(data);
    } else if (requestCode == REQUEST_SELECT_PICTURE) {
      // Runs for every selection result, including a cancel, because a gallery pick or a cancelled
      // camera leaves the temp file empty.
      deleteEmptyFile();
      if (resultCode == RESULT_OK) {
        cropPicture(data);
      }
    } else if (requestCode == REQUEST_COMMUNITY && resultCode == RESULT_OK) {
      CommunityCommand community = (CommunityCommand) data.getSerializableExtra(CommunityCommand.class.getName());
      // A community with an id of 0 or less is ignored, matching the rule in checkInput.
      if (community != null && community.getCommunityId() > 0) {
        handleCommunity(community);
      }
    }
  }


  private void handleCommunity(CommunityCommand community) {
    communityView.setText(community.getName());
    user.setCommunity(community);
    saveUser();
  }


  private void saveUser() {
    getPropertyApplication().saveCurrentUser();
  }

  private void deleteEmptyFile() {
    if (outputFileUri != null) {
      File file = new File(outputFileUri.getPath());
      // Only an existing zero-length file is removed, so a photo the camera actually wrote is kept
      // for cropping.
      if (file.exists() && file.length() == 0) {
        file.delete();
      }
    }
  }

  /**
   * The bitmap comes from the "data" extra that "return-data" asks for. It is written into
   * LOCAL_AVATAR, which then becomes avatarFile.
   */
  private void handleCroppedPicture(Intent data) {
    Bundle bundle = data.getExtras();
    if (bundle != null) {
      Bitmap photo = bundle.getParcelable("data");
      // The returned bitmap is shown and written to LOCAL_AVATAR, and that file becomes the one
      // uploaded.
      avatar.setImageBitmap(photo);
      avatarFile = FileUtils.convertBitmapToFile(this, photo, new File(FileUtils.LOCAL_AVATAR));
    }
  }


  /**
   * A gallery pick supplies its Uri in data. With no Uri in data, the camera temp file held in
   * outputFileUri is cropped instead.
   */
  private void cropPicture(Intent data) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    if (data != null && data.getData() != null) {
      // Replaces the camera Uri with the gallery Uri when data carries one.
      outputFileUri = data.getData();
    }

    intent.setDataAndType(outputFileUri, "image/*");
    intent.putExtra("crop", "true");
    // A 1:1 aspect with equal outputX and outputY gives a square AVATAR_SIZE image.
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", Constant.CountLimit.AVATAR_SIZE);
    intent.putExtra("outputY", Constant.CountLimit.AVATAR_SIZE);
    // return-data makes the crop activity put the bitmap in the "data" extra that
    // handleCroppedPicture reads.
    intent.putExtra("return-data", true);
    intent.putExtra("noFaceDetection", true);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.LOCAL_AVATAR)));
    intent.putExtra("outputFormat", "JPEG");
    startActivityForResult(intent, REQUEST_CROP);
  }


  private void fetchCommunity(LatLng latLng) {
    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    // Empty keyword and page 1 ask for the first page of communities near the given coordinates.
    params.add(new BasicNameValuePair("keyword", ""));
    params.add(new BasicNameValuePair("page", "1"));
    params.add(new BasicNameValuePair("lat", String.valueOf(latLng.latitude)));
    params.add(new BasicNameValuePair("lng", String.valueOf(latLng.longitude)));


    SubmissionTask<CommunityCommand.ListResult> task = new SubmissionTask<CommunityCommand.ListResult>(this, Urls.SEARCH_COMMUNITY, CommunityCommand.ListResult.class, params, null, new SubmissionTask.OnResponse<CommunityCommand.ListResult>() {
      @Override
      public void handle(CommunityCommand.ListResult result) {
        communityFetched = true;
        if (tagFetched && communityFetched) {
          progressDialog.dismiss();
        }
        if (result.isOK()) {
          List<CommunityCommand> communityCommands = result.getData();
          if (communityCommands != null && communityCommands.size() > 0) {
            // The first community in the list is preselected and persisted; the user can still
            // change it through the community view.
            handleCommunity(communityCommands.get(0));
          }
          else{
            // An OK response with a null or empty list opens the add-community dialog.
            handleEmpty();
          }
        } else {
          toast(result.getMessage());
        }
      }
    }, true);

    task.execute();
  }

  private void handleEmpty() {
    final MessageDialog dialog = new MessageDialog.Builder(context).setText(R.string.toast_community_none).setTitle(R.string.dialog_title_add_community).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(RegisterStep2Activity.this, AddCommunityActivity.class);
        // Uses REQUEST_COMMUNITY, so a community created there is handled just like one chosen in
        // the picker.
        startActivityForResult(intent, REQUEST_COMMUNITY);
      }
    }).setNegativeButton("\u53d6\u6d88", null).create();

    // Showing is posted to the decor view so the dialog opens after the current callback has
    // returned.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        dialog.show();
      }
    });
  }

  /**
   * Super is not called, so back leaves the screen only when the quit dialog is confirmed.
   */
  @Override
  public void onBackPressed() {
    final MessageDialog dialog = new MessageDialog.Builder(context).setText(R.string.dialog_message_quit_register).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
            finish();
      }
    }).setNegativeButton("\u53d6\u6d88", null).create();

    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        dialog.show();
      }
    });
  }

  private class InputTextChange implements TextWatcher {
    public InputTextChange() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      String nickname = nicknameView.getText().toString();
      if (StringUtils.hasText(nickname)) {
        user.setNickname(nickname);
        saveUser();
      }
    }
  }


}
