// Stand-in for ShareSDK's entry point: keeps the app key and platform settings it is given and hands out the platforms.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();
    private static final HashMap<String, HashMap<String, Object>> devInfo = new HashMap<>();
    private static String appKey;
    static volatile PlatformDb authorisedUser;

    /**
     * The context is ignored and only the key is kept, whereas ShareSDK sets itself up with the
     * context it is given here.
     */
    public static void initSDK(Context context, String key) {
        appKey = key;
    }

    public static void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
        devInfo.put(platform, info);
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    /** For tests only: from now on sign-in and share complete as this user (null: not authorised again). */
    public static void setAuthorisedUser(String userId, String token, String userName, String userIcon) {
        authorisedUser = userId == null ? null : new PlatformDb(userId, token, userName, userIcon);
    }
}
