/*
 * Extends the shared user profile with state kept for the signed-in user: the last community
 * change and whether one happened, whether basic info was submitted, and a third-party avatar.
 * getDefaultUser builds a blank starting profile, and basicInfoCompleted checks whether the
 * profile fields required for basic info are filled. Equality still comes from UserCommand, so it
 * depends on id alone.
 */
package com.meldarix.app.client.property.domain;

import android.text.TextUtils;

import com.meldarix.app.client.property.command.UserCommand;

import java.util.Date;

/**
 * Domain users object
 *
 */
public class CurrentUser extends UserCommand {
    private Date lastCommunityChange;
    //是否提交了基本信息
    private boolean basicInfoSubmitted;
    private boolean communityChanged;
    private String thirdPartyAvatar;

    public CurrentUser() {
    }

    /**
     * Starts from phone login, empty strings, female gender, no community and NONE house status,
     * with id left null. Traced through basicInfoCompleted, the empty localAvatarPath already
     * gives false, and so would the empty nickname, the null community and the empty tag.
     */
    public static CurrentUser getDefaultUser() {
        CurrentUser defaultUser = new CurrentUser();
        defaultUser.loginType = LoginType.PHONE;
        defaultUser.localAvatarPath = "";
        defaultUser.nickname = "";
        defaultUser.gender = Gender.FEMALE;
        defaultUser.community = null;
        defaultUser.tag = "";
        defaultUser.birthDate = null;
        defaultUser.interesting = "";
        defaultUser.lastCommunityChange = null;
        defaultUser.status = HouseCheckStatus.NONE;
        return defaultUser;
    }

    public Date getLastCommunityChange() {
        return lastCommunityChange;
    }

    public void setLastCommunityChange(Date lastCommunityChange) {
        this.lastCommunityChange = lastCommunityChange;
    }

    public boolean isBasicInfoSubmitted() {
        return basicInfoSubmitted;
    }

    public void setBasicInfoSubmitted(boolean basicInfoSubmitted) {
        this.basicInfoSubmitted = basicInfoSubmitted;
    }

    public boolean isCommunityChanged() {
        return communityChanged;
    }

    public void setCommunityChanged(boolean communityChanged) {
        this.communityChanged = communityChanged;
    }


    public String getThirdPartyAvatar() {
        return thirdPartyAvatar;
    }

    public void setThirdPartyAvatar(String thirdPartyAvatar) {
        this.thirdPartyAvatar = thirdPartyAvatar;
    }

    /**
     * Android's TextUtils.isEmpty is true for null or zero-length text, so a nickname of only
     * spaces still counts as filled. The check reads localAvatarPath, not avatarPath, so a user
     * with only a remote avatar is incomplete.
     */
    public boolean basicInfoCompleted() {
        return !TextUtils.isEmpty(localAvatarPath)
                && !TextUtils.isEmpty(nickname)
                && gender != null
                && community != null
                && !TextUtils.isEmpty(tag);
    }
}
