// Stand-in for ShareSDK's Platform (a sign-in and share service): WeChat is not authorised here, so
// sign-in and share end in onError, unless a test's own ShareSDK.setAuthorisedUser call says who signs in.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_WEBPAGE = 4;
    static final int ACTION_USER_INFOR = 8;
    static final int ACTION_SHARE = 9;

    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<>();

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }
    }

    private final String name;
    private final PlatformDb db = new PlatformDb(null, null, null, null);
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    // There is no WeChat client to choose between its app and web sign-in.
    public void SSOSetting(boolean disabled) {
    }

    public void showUser(String account) {
        answer(ACTION_USER_INFOR);
    }

    /**
     * The params are not used in this stub, and the outcome depends only on
     * ShareSDK.authorisedUser at the time of the call; ShareSDK sends them to the platform.
     */
    public void share(ShareParams params) {
        answer(ACTION_SHARE);
    }

    public void removeAccount(boolean removeCookie) {
        db.copy(new PlatformDb(null, null, null, null));
    }

    private void answer(final int action) {
        final PlatformDb user = ShareSDK.authorisedUser;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user != null) db.copy(user);
            if (listener == null) return;
            if (user != null) listener.onComplete(this, action, new HashMap<>());
            else listener.onError(this, action, new IllegalStateException(name + " is not authorised on this device"));
        });
    }
}
