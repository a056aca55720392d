/*
 * Process-wide session that holds app info, mobile base info and a token. Nothing shown changes
 * the token from the empty string. Both info objects stay null until their setters run.
 */
package com.solleza.fresh.mall.common.helper;

import com.solleza.fresh.mall.baen.AppInfo;
import com.solleza.fresh.mall.baen.MobileBaseInfo;

public class AppSession {
    private AppInfo appInfo;
    private MobileBaseInfo mobileBaseInfo;
    private String token = "";

    public String getToken() {
        return this.token;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setMobileBaseInfo(MobileBaseInfo mobileBaseInfo) {
        this.mobileBaseInfo = mobileBaseInfo;
    }

    private AppSession() {
        this.token = "";
    }

    private static volatile AppSession instance = null;

    /**
     * Double-checked locking. The volatile field lets the unlocked first check skip the lock once
     * the instance exists. The second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static AppSession getInstance() {
        if (instance == null) {
            synchronized (AppSession.class) {
                if (instance == null) {
                    instance = new AppSession();
                }
            }
        }
        return instance;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public MobileBaseInfo getMobileBaseInfo() {
        return mobileBaseInfo;
    }
}
