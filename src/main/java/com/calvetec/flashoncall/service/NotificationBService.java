/*
 * Listens to posted notifications and makes the torch flash for chosen apps. For each posted
 * notification it reloads the package list stored under CLICK_ITEM and, on a match, starts
 * LightingService with notification=notification, which runs the notice flash sequence. The other
 * callbacks only log.
 */
package com.calvetec.flashoncall.service;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.calvetec.flashoncall.Utils.ListDataSave;

import java.util.List;

public class NotificationBService extends NotificationListenerService {

    public NotificationBService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("NotificationBService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("NotificationBService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        Log.e("NotificationBService", "onNotificationPosted");
        // The list is loaded on every notification, so changes to the chosen apps apply at once.
        List<String> list = ListDataSave.getDataList("CLICK_ITEM", String.class);
        Log.e("list_data_save", list.toString());
        for (int i = 0; i < list.size(); i++) {
            // Each matching entry starts the service again, so a package listed twice flashes
            // twice over.
            if (list.get(i).equals(sbn.getPackageName())) {
                Intent intent = new Intent(this, LightingService.class);
                intent.putExtra("notification", "notification");
                startService(intent);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Log.e("NotificationBService", "onNotificationRemoved");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.e("NotificationBService", "onConnected");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
