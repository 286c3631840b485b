/*
 * Carries a user's profile through the app: identity, avatar paths, nickname, mobile, gender,
 * birth date, community and house, login type, friend relation, house-check status and
 * contact-list grouping data. It implements Serializable, so instances can go through Java
 * serialization. Equality and hash depend only on id, so two copies with different profile fields
 * still match in sets and maps. The nested enums fix the allowed values for gender, login type,
 * relation and house-check status. ItemResult and ListResult bind HttpModel to one user or to a
 * list of users, and subclasses such as CurrentUser read and write the protected fields directly.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UserCommand implements Serializable {

    /**
     * Shared static instances marked only by the ids "-1" and "-2". Because equals compares ids
     * alone, any UserCommand built with one of those ids equals the matching instance. The fields
     * are public static and not final, so reassigning one changes what every caller sees.
     */
    public static UserCommand TOP_USER = new UserCommand("-1");
    public static UserCommand BOTTOM_USER = new UserCommand("-2");

    protected String id;
    protected String localAvatarPath;
    protected String avatarPath;
    protected String nickname;

    protected String mobile;

    protected Gender gender;
    protected Date birthDate;
    protected String signature;
    //兴趣
    protected String interesting;
    protected String tag;

    /**
     * Community and house start as fresh empty objects rather than null, so their getters return
     * non-null until a setter or subclass replaces them. CurrentUser.getDefaultUser sets community
     * back to null.
     */
    protected CommunityCommand community = new CommunityCommand();
    protected House house = new House();

    protected String applicationId;
    //是否修改过
    private boolean changed;
    //登录类型
    protected LoginType loginType;

    private String requestId;
    protected Relation relation;

    protected String nicknamePinyin; //字符串拼音
    protected String group;

    /**
     * Starts as null until set; isHouseChecked treats null like any status other than THROUGH.
     */
    protected HouseCheckStatus status;

    private String honor;

    private boolean groupStart; //标识是否为组的开始
    private boolean groupEnd;   //标识是否为组的结束

    private Long experience;

    private String communityName;

    private int rank;
    private String remarksName;//设置备注名
    private int knockSize;
    private String easemobId;//环信的标识

    private String contactName;
    private String inviteCode;

    public UserCommand() {}

    public String getEasemobId() {
        return easemobId;
    }

    public void setEasemobId(String easemobId) {
        this.easemobId = easemobId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Goes through setId, so an override of setId in a subclass also runs here.
     */
    public UserCommand(String id) {
        setId(id);
    }
    public boolean isGroupStart() {
        return groupStart;
    }

    public void setGroupStart(boolean groupStart) {
        this.groupStart = groupStart;
    }

    public boolean isGroupEnd() {
        return groupEnd;
    }

    public void setGroupEnd(boolean groupEnd) {
        this.groupEnd = groupEnd;
    }
    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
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

    public House getHouse() {
        return house;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public CommunityCommand getCommunity() {
        return community;
    }

    public void setCommunity(CommunityCommand community) {
        this.community = community;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getLocalAvatarPath() {
        return localAvatarPath;
    }

    public void setLocalAvatarPath(String localAvatarPath) {
        this.localAvatarPath = localAvatarPath;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public HouseCheckStatus getStatus() {
        return status;
    }

    public void setStatus(HouseCheckStatus status) {
        this.status = status;
    }

    /**
     * True only for THROUGH; NONE, PENDING, REFUSE and an unset null status all give false.
     */
    public boolean isHouseChecked() {
        return status == HouseCheckStatus.THROUGH;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    /**
     * Derived from mobile rather than stored, so it follows every setMobile call with no separate
     * flag to keep in step.
     */
    public boolean isBoundPhone() {
        return StringUtils.hasText(mobile);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Long getExperience() {
        return experience;
    }

    public void setExperience(Long experience) {
        this.experience = experience;
    }

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getHonor() {
        return honor;
    }

    public void setHonor(String honor) {
        this.honor = honor;
    }

    public String getRemarksName() {
        return remarksName;
    }

    public void setRemarksName(String remarksName) {
        this.remarksName = remarksName;
    }

    public int getKnockSize() {
        return knockSize;
    }

    public void setKnockSize(int knockSize) {
        this.knockSize = knockSize;
    }

    public String getNicknamePinyin() {
        return nicknamePinyin;
    }

    public void setNicknamePinyin(String nicknamePinyin) {
        this.nicknamePinyin = nicknamePinyin;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check lets a subclass such as CurrentUser equal a plain UserCommand with
        // the same id.
        if (!(o instanceof UserCommand)) return false;
        UserCommand that = (UserCommand) o;
        // Two null ids count as equal, so every instance left without an id matches every other
        // such instance.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return true;
    }



    public enum Gender {
        /**
         * Each constant pairs display text with a drawable resource id used as its icon.
         */
        MALE("男", R.drawable.ui_icon_male), FEMALE("女", R.drawable.ui_icon_female);
        private String description;
        private int iconId;
        Gender(String description, int iconId) {
            this.description = description;
            this.iconId = iconId;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Enum constants are single shared instances, so this setter changes the description for
         * every user holding that gender, for the rest of the process; setIconId behaves the same
         * way.
         */
        public void setDescription(String description) {
            this.description = description;
        }

        public int getIconId() {
            return iconId;
        }

        public void setIconId(int iconId) {
            this.iconId = iconId;
        }
    }

    /**
     * Concrete subclasses that fix HttpModel's type argument to a single user or a list of users.
     */
    public static class ItemResult extends HttpModel<UserCommand> {}

    public static class ListResult extends HttpModel<List<UserCommand>> {}

    public enum LoginType {PHONE, TENCENT_QQ, SINA_BLOG,WECHAT}

    public enum Relation {STRANGER, REQUEST, RESPONSE, FRIEND}

    public enum HouseCheckStatus {NONE, PENDING, THROUGH,REFUSE}

    @Override
    public int hashCode() {
        // Follows the same id rule as equals, with a null id hashing to 0, so equal objects always
        // get equal hashes.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints only a subset of fields. The interesting field appears under the label hobby, and
        // community and house print through their own toString.
        return "UserCommand{" +
                "id=" + id +
                ", localAvatarPath='" + localAvatarPath + '\'' +
                ", avatarPath='" + avatarPath + '\'' +
                ", nickname='" + nickname + '\'' +
                ", gender=" + gender +
                ", birthDate=" + birthDate +
                ", signature='" + signature + '\'' +
                ", hobby='" + interesting + '\'' +
                ", tag='" + tag + '\'' +
                ", community=" + community +
                ", house=" + house +
                '}';
    }
}
