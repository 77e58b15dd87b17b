/*
 * Runs as a foreground service that flashes the camera torch for incoming calls, received SMS and
 * forwarded app notifications. It stops the torch when a call is answered or ends, the phone is
 * shaken, the battery drops below a set level, or the service is destroyed. Every flash sequence
 * is a series of delayed messages on mHandler that toggle the torch through lightSwitch, and
 * closeFlicker cancels whatever is still queued. onTheLine, written by the call listener, lets the
 * SMS receiver skip flashing during a call, and all choices are read from PreferenceUtil on each
 * event.
 */
package com.calvetec.flashoncall.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calvetec.flashoncall.App;
import com.calvetec.flashoncall.MainActivity;
import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.DataUtil;
import com.calvetec.flashoncall.Utils.FlashUtil;
import com.calvetec.flashoncall.Utils.PreferenceUtil;
import com.calvetec.flashoncall.Utils.ShakeUtils;

public class LightingService extends Service {

    public Camera camera = null;
    private TelephonyManager tm;
    private MyReceiver myReceiver;
    private ShakeUtils shakeUtils;
    private CallPhoneListener callPhoneListener;
    private CameraManager manager;
    private String TAG = "LightingService";
    private static final int START_FLICKER_WHAT = 1000;
    private static final int CLOSE_FLICKER_WHAT = 1001;
    private static final int RELEASE_FLICKER_WHAT = 1002;
    /**
     * True from off-hook until idle; only consulted for SMS when ON_THE_LINE_STOP is enabled.
     */
    private boolean onTheLine = false;

    /**
     * Bound to the looper of the thread that creates the service. START_FLICKER_WHAT switches the
     * torch on and CLOSE_FLICKER_WHAT switches it off, because lightSwitch takes true for off;
     * other codes fall to default.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case START_FLICKER_WHAT:
                    lightSwitch(false);
                    break;
                case CLOSE_FLICKER_WHAT:
                    lightSwitch(true);
                    break;
                default:
                    break;
            }
        }
    };


    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                // Frequency settings are stored in tenths of a second: the default 10 becomes a
                // 1000 ms interval, with 5 flashes by default.
                if (PreferenceUtil.getBool("startMessageFlicker", true)) {
                    if (DataUtil.checkWorkTime()) {
                        // With ON_THE_LINE_STOP on (the default), an SMS that arrives during a
                        // call does not flash.
                        if (PreferenceUtil.getBool("ON_THE_LINE_STOP", true)) {
                            if (!onTheLine) {
                                startFlicker(PreferenceUtil.getInt("messageFlickerFrequency", 10) * 100, PreferenceUtil.getInt("messageFlickerNumber", 5));
                            }
                        } else {
                            startFlicker(PreferenceUtil.getInt("messageFlickerFrequency", 10) * 100, PreferenceUtil.getInt("messageFlickerNumber", 5));
                        }
                    }
                }
            }
            //电量监控，当电量低于设置电量，关闭闪光
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int currLevel = intent.getIntExtra("level", 0);
                // A level below batteryPercent (default 30) only cancels the current sequence;
                // later events can still start new ones.
                if (currLevel < PreferenceUtil.getInt("batteryPercent", 30)) {
                    closeFlicker();
                }
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            }
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // 解锁
            }

            if (intent.getAction().equals("android.intent.action.PACKAGE_CHANGED")) {
                Log.e(TAG, "disable");
            }
        }

    }

    @Override
    public void onCreate() {
        // Order matters: onPhoneShakeListener creates shakeUtils, which onRegister needs; manager
        // is set last and is what lightSwitch uses on Android M and later.
        createStartForeground();
        registerPhoneStateReceiver();
        onPhoneShakeListener();
        shakeUtils.onRegister();
        registerMyReceiver();
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    private void createStartForeground() {
        // Android O and later need a channel before posting; both branches post notification id 1
        // so the service stays in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "1";
            String CHANNEL_ONE_NAME = "channel_name";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationChannel.setSound(null, null);
            manager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(getApplication(), 0, notificationIntent, 0);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ONE_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentText(getResources().getString(R.string.notification_running));
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            builder.setChannelId(CHANNEL_ONE_ID);
            Notification notification = builder.build();
            startForeground(1, notification);
            Log.e("createStartForeground", "26");
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(getApplication(), 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(
                    getApplication()).setAutoCancel(true)
                    // 设置点击之后notification消失
                    .setSmallIcon(R.mipmap.ic_launcher).setTicker(

                            getResources().getString(R.string.foreground_start))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(
                            getResources().getString(R.string.notification_running))
                    .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
                    .build();
            startForeground(1, notification);
            Log.e("createStartForeground", "19");
        }
    }

    /*注册并激活广播接收器*/
    private void registerMyReceiver() {
        myReceiver = new MyReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mFilter.addAction(Intent.ACTION_USER_PRESENT);
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery status at
        // once, and a level already under the threshold calls closeFlicker right away.
        registerReceiver(myReceiver, mFilter);
    }

    /**
     * 手机摇一摇关闭闪光灯
     */
    private void onPhoneShakeListener() {
        shakeUtils = new ShakeUtils(LightingService.this);
        shakeUtils.setOnShakeListener(new ShakeUtils.OnShakeListener() {

            @Override
            public void onShake() {
                // SHACK_IT_OFF defaults to true, so shaking stops flashing unless the user turned
                // it off.
                if (PreferenceUtil.getBool("SHACK_IT_OFF", true)) {
                    // 手机摇一摇，关闭。。。
                    closeFlicker();
                    Log.e(TAG, "摇一摇关闭闪光灯");
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NotificationBService starts this service with notification=notification; the notice
        // defaults give 500 ms intervals and 3 flashes.
        if (intent.getStringExtra("notification") != null) {
            if (intent.getStringExtra("notification").equals("notification")) {
                if (PreferenceUtil.getBool("startNoticeFlicker", true)) {
                    startFlicker(PreferenceUtil.getInt("noticeFlickerFrequency", 5) * 100, PreferenceUtil.getInt("noticeFlickerNumber", 3));
                }
            }
        }
        // Asks the system to recreate the service after it is killed, without promising a fresh
        // onStartCommand.
        return Service.START_STICKY_COMPATIBILITY;
    }

    private void checkPhoneMode2(int ringerMode) {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (PreferenceUtil.getBool("RING_MODE_NORMAL", true)) {
                    closeFlicker();
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                if (PreferenceUtil.getBool("RING_MODE_SILENT", true)) {
                    closeFlicker();
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (PreferenceUtil.getBool("RING_MODE_VIBRATE", true)) {
                    closeFlicker();
                }
                break;
            default:
                break;
        }
    }

    private void checkPhoneMode(int ringerMode) {
        // Each ringer mode has its own enable setting (default on); the three branches are
        // otherwise identical.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (PreferenceUtil.getBool("RING_MODE_NORMAL", true)) {
                    // callingUntilRingOff swaps the configured count for 30 flashes, which
                    // answering or ending the call stops early. For example, a stored frequency of
                    // 3 gives 300 ms steps and 59 toggles, the last at 17700 ms.
                    if (PreferenceUtil.getBool("callingUntilRingOff", true)) {
                        startFlicker(PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY) * 100, 30);
                    } else {
                        startFlicker(PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY) * 100, PreferenceUtil.getInt("callingFlickerNumber", 5));
                    }

                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                if (PreferenceUtil.getBool("RING_MODE_SILENT", true)) {
                    if (PreferenceUtil.getBool("callingUntilRingOff", true)) {
                        startFlicker(PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY) * 100, 30);
                    } else {
                        startFlicker(PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY) * 100, PreferenceUtil.getInt("callingFlickerNumber", 5));
                    }

                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (PreferenceUtil.getBool("RING_MODE_VIBRATE", true)) {
                    if (PreferenceUtil.getBool("callingUntilRingOff", true)) {
                        startFlicker(PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY) * 100, 30);
                    } else {
                        startFlicker(PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY) * 100, PreferenceUtil.getInt("callingFlickerNumber", 5));
                    }

                }

                break;
            default:
                break;
        }
    }

    private void registerPhoneStateReceiver() {
        // The listener is created before registration and is removed in onDestroy with
        // LISTEN_NONE.
        callPhoneListener = new CallPhoneListener();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // 注册通信服务,监听电话状态
        tm.listen(callPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CallPhoneListener extends PhoneStateListener {

        /**
         * These fields are set when the listener is built during onCreate; mode is read again on
         * each ring, so a ringer change after startup is honoured.
         */
        AudioManager audioManager = (AudioManager) LightingService.this.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        KeyguardManager mKeyguardManager = (KeyguardManager) LightingService.this.getSystemService(Context.KEYGUARD_SERVICE);
        boolean keyguardLocked = mKeyguardManager.inKeyguardRestrictedInputMode();

        // 呼叫状态改变时调用
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Both idle and off-hook stop the torch; only onTheLine tells an active call
                    // apart from no call.
                    onTheLine = false;
                    closeFlicker();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    onTheLine = true;
                    closeFlicker();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // A ring flashes only when isFlash allows it, and then only as the ringer mode
                    // read at that moment permits.
                    if (isFlash()) {
                        // 来电时读取当前的铃声模式
                        mode = audioManager.getRingerMode();
                        checkPhoneMode(mode);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isFlash() {
        // True only inside DataUtil's work-time window and, when SCREEN_ON_STOP is on (default),
        // only while App.isRunning is false.
        return DataUtil.checkWorkTime() && !(PreferenceUtil.getBool("SCREEN_ON_STOP", true) && App.isRunning);
    }

    /**
     * 开启闪光灯
     *
     * @param time   间隔时间
     * @param number 闪光次数
     */
    private void startFlicker(int time, int number) {
        // n flashes need 2n - 1 on/off steps; each step is scheduled (i + 1) * time ms from now,
        // alternating off and on. With time 1000 and number 5: off at 1000, on at 2000, and so on,
        // ending off at 9000 ms.
        int totalNum = number * 2 - 1;
        boolean start = true;
        // A zero or negative interval or count does nothing. Earlier queued steps are not cleared
        // here, so a second sequence interleaves with the first until closeFlicker runs.
        if (time > 0 && number > 0) {
            for (int i = 0; i < totalNum; i++) {
                // The torch goes on immediately; this call repeats on every pass of the loop.
                lightSwitch(false);
                if (start) {
                    start = false;
                    mHandler.sendEmptyMessageDelayed(CLOSE_FLICKER_WHAT, (i + 1) * time);
                } else {
                    start = true;
                    mHandler.sendEmptyMessageDelayed(START_FLICKER_WHAT, (i + 1) * time);
                }
            }
        }
    }

    /**
     * true turns the torch off and false turns it on. On Android M and later the torch of camera
     * id "0" is driven through CameraManager and any exception is only printed; older versions go
     * through FlashUtil.
     */
    private void lightSwitch(boolean lightStatus) {
        if (lightStatus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    manager.setTorchMode("0", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                FlashUtil.closeLighting();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    manager.setTorchMode("0", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PackageManager pm = getPackageManager();
                FeatureInfo[] features = pm.getSystemAvailableFeatures();
                // Below M the torch is lit only when the device reports a camera flash feature.
                for (FeatureInfo f : features) {
                    if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) { // 判断设备是否支持闪光灯
                        FlashUtil.startLighting();
                    }
                }
            }
        }
    }


    /**
     * 关闭闪光灯
     */
    private void closeFlicker() {
        // Drops every queued on/off step, then queues an off step so the torch ends dark even if
        // it was on.
        mHandler.removeMessages(START_FLICKER_WHAT);
        mHandler.removeMessages(CLOSE_FLICKER_WHAT);
        mHandler.sendEmptyMessage(CLOSE_FLICKER_WHAT);
        mHandler.sendEmptyMessage(RELEASE_FLICKER_WHAT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeFlicker();
        unregisterReceiver(myReceiver);
        tm.listen(callPhoneListener, PhoneStateListener.LISTEN_NONE);
        // 取消监听手机摇晃
        shakeUtils.onUnregister();
        Log.e("onDestroy", "onDestroy");
        // Starting itself again from onDestroy brings up a new instance that repeats the whole
        // onCreate setup.
        Intent restartIntent = new Intent();
        restartIntent.setClass(this, LightingService.class); // 销毁时重新启动Service
        this.startService(restartIntent);
        Log.e("onDestroy", "onDestroy");
    }

}
