// Stand-in for ShareSDK: the authorized account of one platform, kept in memory.
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String userName;
    private String userIcon;
    private String userGender;

    /**
     * The account is held only in memory and is lost when the process ends, unlike ShareSDK, which
     * saves it on the device.
     */
    synchronized void put(String userId, String userName, String userIcon, String userGender) {
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.userGender = userGender;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String getUserIcon() {
        return userIcon;
    }

    public synchronized String getUserGender() {
        return userGender;
    }

    public void removeAccount() {
        put(null, null, null, null);
    }
}
