/*
 * Holds the editable profile fields of a user on the client, and ORMLite stores the avatar path,
 * the nickname and an indexed int id. toBasicNameValuePairs compares a saved copy with an edited
 * copy and produces form pairs only for the fields that differ. The copy constructor copies
 * exactly the five fields that method compares. Equality and hash are built from gender, birth
 * date, signature and interest, so they ignore tag, nickname, avatar, mobile and id. Birth date is
 * kept as a String here, unlike the Date in UserCommand.
 */
package com.meldarix.app.client.property.domain;

import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.utils.StringUtils;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Domain users object
 *
 */
public class User extends HttpModel implements Serializable {

    @DatabaseField
    private String avatarPath;
    private int avatarRid;
    @DatabaseField
    private String nickname;
    private String mobile;
    private String houseAddress;
    private String tag;
    //用户本地保存
    @DatabaseField(index = true)
    private int id;

    //需要提交给后台
    private UserCommand.Gender gender;
    private String signature;
    private String interesting;
    private String birthDate;

    public User() {

    }

    /**
     * Copies only tag, gender, signature, interest and birth date, which are the inputs to
     * toBasicNameValuePairs. Avatar, nickname, mobile, house address and id keep their defaults.
     */
    public User(User another) {
        this.tag = another.tag;
        this.gender = another.gender;
        this.signature = another.signature;
        this.interesting = another.interesting;
        this.birthDate = another.birthDate;
    }

    public User(UserCommand userCommand) {

    }

    /**
     * Emits pairs in the fixed order gender, birthDate, signature, interesting, tag, each taking
     * its value from currentUser. Example: if saved has gender MALE and signature "a", current has
     * gender FEMALE and signature "b", and the other fields match, the result is [gender=FEMALE,
     * signature=b]. If nothing changed, the list is empty. Gender is compared and sent by its enum
     * name.
     */
    public static List<BasicNameValuePair> toBasicNameValuePairs(User savedUser, User currentUser) {
        List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
        if (!StringUtils.equal(savedUser.gender.name(), currentUser.gender.name()))
            pairList.add(new BasicNameValuePair("gender", currentUser.gender.name()));
        if (!StringUtils.equal(savedUser.birthDate, currentUser.birthDate))
            pairList.add(new BasicNameValuePair("birthDate", currentUser.birthDate));
        if (!StringUtils.equal(savedUser.signature, currentUser.signature))
            pairList.add(new BasicNameValuePair("signature", currentUser.signature));
        if (!StringUtils.equal(savedUser.interesting, currentUser.interesting))
            pairList.add(new BasicNameValuePair("interesting", currentUser.interesting));
        if (!StringUtils.equal(savedUser.tag, currentUser.tag))
            pairList.add(new BasicNameValuePair("tag", currentUser.tag));
        return pairList;
    }

    /**
     * Hashes the same four fields that equals compares, seeded with 17 and 31, so equal users get
     * equal hashes; tag is left out of both.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(this.gender).
                append(this.birthDate).
                append(this.signature).
                append(this.interesting).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test runs first, so a null argument returns false before any cast.
        if (!(obj instanceof User))
            return false;
        if (obj == this)
            return true;

        User rhs = (User) obj;
        return new EqualsBuilder().
                append(this.gender, rhs.gender).
                append(this.birthDate, rhs.birthDate).
                append(this.signature, rhs.signature).
                append(this.interesting, rhs.interesting).
                isEquals();
    }


    public UserCommand.Gender getGender() {
        return gender;
    }

    public void setGender(UserCommand.Gender gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getInteresting() {
        return interesting;
    }

    public void setInteresting(String interesting) {
        this.interesting = interesting;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getAvatarRid() {
        return avatarRid;
    }

    public void setAvatarRid(int avatarRid) {
        this.avatarRid = avatarRid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHouseAddress() {
        return houseAddress;
    }

    public void setHouseAddress(String houseAddress) {
        this.houseAddress = houseAddress;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
