/*
 * Foreground service that keeps NotificationBService bound in this process. Each start command
 * lists running services and looks for NotificationBService with this process's pid. If it is not
 * found, the service disables and re-enables the listener component so the system binds it again.
 * Its foreground notice matches LightingService's: channel id "1", notification id 1 and the same
 * texts.
 */
package com.calvetec.flashoncall.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.calvetec.flashoncall.MainActivity;
import com.calvetec.flashoncall.R;

import java.util.List;

public class NotificationCollectorMonitorService extends Service {
    private static final long WAKE_INTERVAL = (60 * 1000); // 1 minutes
    private static final String TAG = "NotificationCollector";
    public static final int SERVICE_ID = 9510;

    public NotificationCollectorMonitorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Creating channel "1" again when LightingService already made it does not add a second
        // channel.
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
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        ensureCollectorRunning();
        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, which repeats the check.
        return Service.START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ensureCollectorRunning() {
        ComponentName collectorComponent = new ComponentName(this,
                NotificationBService.class);
        Log.e(TAG, "ensureCollectorRunning collectorComponent: " + collectorComponent);
        boolean collectorRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> runningServices = manager
                .getRunningServices(Integer.MAX_VALUE);
        // With no list nothing is toggled, so the listener is not revived on this pass.
        if (runningServices == null) {
            Log.e(TAG, "ensureCollectorRunning() runningServices is NULL");
            return;
        }
        for (RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                // The log reads clientLabel as a string resource only when it is non-zero.
                Log.e(TAG, "ensureCollectorRunning service - pid: " + service.pid
                        + ", currentPID: " + Process.myPid() + ", clientPackage: "
                        + service.clientPackage + ", clientCount: " + service.clientCount
                        + ", clientLabel: "
                        + ((service.clientLabel == 0) ? "0" : "(" + getResources().getString(service.clientLabel) + ")"));
                // A matching record counts only when its pid is this process; a record for another
                // process leaves collectorRunning false and leads to the toggle.
                if (service.pid == Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            Log.e(TAG, "ensureCollectorRunning: collector is running");
            return;
        }
        Log.e(TAG, "ensureCollectorRunning: collector not running, reviving...");
        toggleNotificationListenerService();
    }

    /**
     * Disabling then re-enabling the listener component makes the system drop and re-bind it;
     * DONT_KILL_APP keeps this process alive through both state changes.
     */
    private void toggleNotificationListenerService() {
        Log.e(TAG, "toggleNotificationListenerService() called");
        ComponentName thisComponent = new ComponentName(this, NotificationBService.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
