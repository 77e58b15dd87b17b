/*
 * Main screen that starts the two background services and asks for phone-state and SMS permissions
 * and for notification access. It then wires seven buttons to the settings dialogs and the
 * heart-rate screen. Seven switches show and save boolean preferences through PreferenceUtil, each
 * defaulting to on. The notification dialog gets a fresh list of launcher apps each time it opens.
 * onResume and onPause set App.isRunning, so the flag follows whether this screen is in the
 * foreground.
 */
package com.calvetec.flashoncall;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.calvetec.flashoncall.Utils.PreferenceUtil;
import com.calvetec.flashoncall.custom.CustomTimePicker;
import com.calvetec.flashoncall.custom.DialogAlarmFlash;
import com.calvetec.flashoncall.custom.DialogBattery;
import com.calvetec.flashoncall.custom.DialogCallFlash;
import com.calvetec.flashoncall.custom.DialogNotificationFlash;
import com.calvetec.flashoncall.custom.DialogSmsFlash;
import com.calvetec.flashoncall.entity.AppEntity;
import com.calvetec.flashoncall.heartrate.HeartRateActivity;
import com.calvetec.flashoncall.service.LightingService;
import com.calvetec.flashoncall.service.NotificationCollectorMonitorService;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * 主界面：打开各设置对话框，开关 LightingService 读取的设置
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * 来电闪烁间隔的默认值（单位 100 ms）
     */
    public static final int CALLING_FLICKER_FREQUENCY = 10;

    /**
     * Both permissions are checked and requested together, so a single missing one triggers a
     * request for both.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both services are started on every onCreate; startService on a service that is already
        // running delivers another start command rather than creating a second instance.
        startService(new Intent(this, LightingService.class));
        startService(new Intent(this, NotificationCollectorMonitorService.class));
        // The request is asynchronous, so setup below goes on whether or not the user grants it.
        if (!PermissionUtils.hasSelfPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
        // This secure setting lists the components allowed to read notifications; if it contains
        // the package name, the app is taken to have access already.
        String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (listeners == null || !listeners.contains(getPackageName())) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }

        // Each id here needs a matching case in onClick, and a view not listed here gets no click
        // listener.
        int[] entries = {R.id.btn_call_flash, R.id.btn_sms_flash, R.id.btn_alarm_flash, R.id.btn_notification_flash,
                R.id.btn_battery, R.id.btn_work_time, R.id.btn_heart_rate};
        for (int entry : entries) {
            findViewById(entry).setOnClickListener(this);
        }
        // Keys are stored exactly as written, so renaming one orphans the saved value and that
        // switch comes back on.
        initSwitch(R.id.switch_notice_flicker, "startNoticeFlicker");
        initSwitch(R.id.switch_on_the_line_stop, "ON_THE_LINE_STOP");
        initSwitch(R.id.switch_shake_it_off, "SHACK_IT_OFF");
        initSwitch(R.id.switch_screen_on_stop, "SCREEN_ON_STOP");
        initSwitch(R.id.switch_ring_mode_normal, "RING_MODE_NORMAL");
        initSwitch(R.id.switch_ring_mode_silent, "RING_MODE_SILENT");
        initSwitch(R.id.switch_ring_mode_vibrate, "RING_MODE_VIBRATE");
    }

    /**
     * 开关显示保存的设置（默认开），切换时保存
     */
    private void initSwitch(int id, final String key) {
        Switch switchView = (Switch) findViewById(id);
        // With no saved value the switch shows on, so a fresh install shows every option enabled.
        switchView.setChecked(PreferenceUtil.getBool(key, true));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceUtil.putBool(key, isChecked);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_call_flash:
                new DialogCallFlash(this).show();
                break;
            case R.id.btn_sms_flash:
                new DialogSmsFlash(this).show();
                break;
            case R.id.btn_alarm_flash:
                new DialogAlarmFlash(this).show();
                break;
            case R.id.btn_notification_flash:
                // The app list is rebuilt on every click, so apps installed since the last open
                // appear, and every label and icon loads on the main thread.
                new DialogNotificationFlash(this, getLauncherApps()).show();
                break;
            case R.id.btn_battery:
                new DialogBattery(this).show();
                break;
            case R.id.btn_work_time:
                new CustomTimePicker(this).show();
                break;
            case R.id.btn_heart_rate:
                startActivity(new Intent(this, HeartRateActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 已安装且有启动入口的应用
     */
    private List<AppEntity> getLauncherApps() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppEntity> appEntities = new ArrayList<>();
        // queryIntentActivities returns one entry per launcher activity, so a package with two
        // launcher activities appears twice in the list.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            appEntities.add(new AppEntity(info.loadLabel(pm).toString(), info.loadIcon(pm), info.activityInfo.packageName));
        }
        return appEntities;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.isRunning = false;
    }
}
