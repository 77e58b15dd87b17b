/*
 * Application class that sets up the preference store before any activity or service runs, and
 * holds two static values that other components share.
 */
package com.calvetec.flashoncall;

import android.app.Application;

import com.calvetec.flashoncall.Utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    /**
     * 通知闪光选中的应用包名，DialogNotificationFlash 确认时清空并重新填充
     */
    public static List<String> packageNames = new ArrayList<>();

    /**
     * MainActivity 在前台时为 true，LightingService.isFlash 读取
     */
    public static boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceUtil.init(this);
    }
}
