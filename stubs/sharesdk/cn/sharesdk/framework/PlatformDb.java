// Stand-in for ShareSDK's PlatformDb: the account a platform signed in with (empty until then).
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId, token, userName, userIcon;

    PlatformDb(String userId, String token, String userName, String userIcon) {
        this.userId = userId;
        this.token = token;
        this.userName = userName;
        this.userIcon = userIcon;
    }

    void copy(PlatformDb from) {
        userId = from.userId;
        token = from.token;
        userName = from.userName;
        userIcon = from.userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
