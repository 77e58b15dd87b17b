/*
 * Plain holder for one launcher app's name, icon and package name, plus a checked flag that starts
 * false and is the only field that can change after construction.
 */
package com.calvetec.flashoncall.entity;

import android.graphics.drawable.Drawable;

/**
 * 可选择通知闪光的应用
 */
public class AppEntity {

    private String appName;
    private Drawable appIcon;
    private String appPackageName;
    private boolean checked;

    public AppEntity(String appName, Drawable appIcon, String appPackageName) {
        this.appName = appName;
        this.appIcon = appIcon;
        this.appPackageName = appPackageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
