// Stand-in for ShareSDK's platform: authorizes with the account given by System properties "sharesdk.user.id/name/icon/gender" and reports on a background thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final PlatformDb db = new PlatformDb();
    private volatile PlatformActionListener listener;

    public abstract String getName();

    public PlatformDb getDb() {
        return db;
    }

    public boolean isValid() {
        return db.getUserId() != null;
    }

    public void removeAccount() {
        db.removeAccount();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
        // no platform client app to hand the authorization to
    }

    /**
     * account is ignored and nothing is fetched, so the result holds only what putUserInfo adds,
     * where ShareSDK asks the platform for the user's profile.
     */
    public void showUser(String account) {
        perform(ACTION_USER_INFOR, new HashMap<String, Object>());
    }

    /**
     * Nothing is sent anywhere: the parameters come straight back to onComplete, where ShareSDK
     * posts them to the platform.
     */
    public void share(ShareParams params) {
        perform(ACTION_SHARE, new HashMap<>(params.values));
    }

    /** Lets a platform put its own keys for the user profile into the showUser result. */
    protected void putUserInfo(HashMap<String, Object> res) {
    }

    private void perform(final int action, final HashMap<String, Object> res) {
        new Thread() {
            @Override
            public void run() {
                String userId = System.getProperty("sharesdk.user.id");
                if (userId != null) {
                    db.put(userId, System.getProperty("sharesdk.user.name"),
                            System.getProperty("sharesdk.user.icon"), System.getProperty("sharesdk.user.gender"));
                }
                // onCancel is never called in this stub, unlike ShareSDK when the user backs out.
                PlatformActionListener l = listener;
                if (l == null) {
                    return;
                }
                if (!isValid()) {
                    l.onError(Platform.this, action, new IllegalStateException(Platform.this.getName() + ": no authorized account"));
                    return;
                }
                if (action == ACTION_USER_INFOR) {
                    putUserInfo(res);
                }
                l.onComplete(Platform.this, action, res);
            }
        }.start();
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setLatitude(float latitude) {
            values.put("latitude", latitude);
        }

        public void setLongitude(float longitude) {
            values.put("longitude", longitude);
        }
    }
}
