/*
 * Robolectric tests of LightingService, the notification listener NotificationBService, the
 * watchdog NotificationCollectorMonitorService and DataUtil.checkWorkTime. Each test stores
 * preferences, starts a service and drives it with shadow call states, broadcasts, accelerometer
 * events or posted notifications. It then moves the main-looper clock on and reads the torch mode
 * of camera "0". setUp adds that camera and an accelerometer before any service starts, and clears
 * the static App.isRunning flag that the call test sets.
 */
package com.calvetec.flashoncall.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.calvetec.flashoncall.App;
import com.calvetec.flashoncall.Utils.DataUtil;
import com.calvetec.flashoncall.Utils.ListDataSave;
import com.calvetec.flashoncall.Utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LightingServiceTest {

    private Application app;
    private CameraManager cameraManager;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The torch state is read through this camera id, so it has to exist before a service
        // tries to switch it.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registered so that the service finds an accelerometer to listen to for shake events.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // This is a static field that outlives a test, so it is reset here so a true value cannot
        // suppress flashing in the next test.
        App.isRunning = false;
    }

    private boolean torch() {
        // Reads the last torch mode set on camera "0" through the shadow CameraManager.
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private void advance(long millis) {
        // Runs every main-looper task due within the given time and moves the clock on by that
        // amount, which is how delayed flicker steps fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void callState(int state) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow notifies registered call-state listeners. The following advance(0) runs
        // anything those listeners posted.
        shadowOf(tm).setCallState(state);
        advance(0);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        advance(0);
    }

    private void shake(float x) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9.8f}).build());
        advance(0);
    }

    @Test
    public void ringingCallFlickersAtStoredIntervalUntilOffHook() {
        // A frequency of 3 gives 300 ms on and 300 ms off: the torch is on when ringing starts,
        // off at 300 ms and on again at 600 ms.
        PreferenceUtil.putInt("callingFlickerFrequency", 3);
        Robolectric.setupService(LightingService.class);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(torch());
        advance(300);
        assertFalse(torch());
        advance(300);
        assertTrue(torch());
        // Going off hook turns the torch off at once, and no further flicker appears over the next
        // 3 s.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(torch());
        advance(3000);
        assertFalse(torch());
    }

    @Test
    public void callFlashStopsAfterStoredCountUnlessUntilRingOff() {
        PreferenceUtil.putBool("callingUntilRingOff", false);
        // Two flickers at 100 ms each: on from 0 to 100 ms, off from 100 to 200 ms, on from 200 to
        // 300 ms, and then off for good.
        PreferenceUtil.putInt("callingFlickerNumber", 2);
        PreferenceUtil.putInt("callingFlickerFrequency", 1);
        Robolectric.setupService(LightingService.class);
        callState(TelephonyManager.CALL_STATE_RINGING);
        advance(200);
        assertTrue(torch());
        advance(100);
        assertFalse(torch());
        advance(1000);
        assertFalse(torch());
    }

    @Test
    public void callFlashNeedsItsRingerModeAndTheAppOutOfFront() {
        Robolectric.setupService(LightingService.class);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        PreferenceUtil.putBool("RING_MODE_SILENT", false);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(torch());

        callState(TelephonyManager.CALL_STATE_IDLE);
        PreferenceUtil.putBool("RING_MODE_SILENT", true);
        // Silent mode is now allowed, but App.isRunning being true still blocks the flash.
        App.isRunning = true;
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(torch());
    }

    @Test
    public void smsFlickersUnlessSwitchedOffOrDuringACall() {
        Robolectric.setupService(LightingService.class);
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertTrue(torch());
        // The SMS flash is on at once and off by 1000 ms. The following 10 s let the rest of that
        // sequence finish before the next case.
        advance(1000);
        assertFalse(torch());
        advance(10000);

        PreferenceUtil.putBool("startMessageFlicker", false);
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertFalse(torch());

        PreferenceUtil.putBool("startMessageFlicker", true);
        // While a call is off hook, an SMS gives no flash.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertFalse(torch());
    }

    private StatusBarNotification posted(String packageName) {
        // Uses the package name for both the package and op package, with id 1, a null tag and
        // user 0. Only the package name matters to the listener in these tests.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0,
                new Notification(), UserHandle.getUserHandleForUid(0), 0);
    }

    @Test
    public void notificationFromChosenAppStartsFlashing() {
        // Only com.chat is stored in the CLICK_ITEM list of chosen apps.
        ListDataSave.setDataList("CLICK_ITEM", Collections.singletonList("com.chat"));
        NotificationBService listener = Robolectric.setupService(NotificationBService.class);
        listener.onNotificationPosted(posted("com.other"));
        assertNull(shadowOf(app).getNextStartedService());

        listener.onNotificationPosted(posted("com.chat"));
        // A chosen app makes the listener start LightingService with the extra "notification" set
        // to "notification".
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LightingService.class.getName(), intent.getComponent().getClassName());
        assertEquals("notification", intent.getStringExtra("notification"));

        LightingService service = Robolectric.setupService(LightingService.class);
        PreferenceUtil.putBool("startNoticeFlicker", false);
        // The same intent is delivered twice with different start ids. Only the delivery made
        // after startNoticeFlicker is turned back on lights the torch.
        service.onStartCommand(intent, 0, 1);
        assertFalse(torch());
        PreferenceUtil.putBool("startNoticeFlicker", true);
        service.onStartCommand(intent, 0, 2);
        assertTrue(torch());
    }

    @Test
    public void shakePastThresholdStopsFlashingWhenShakeItOff() {
        Robolectric.setupService(LightingService.class);
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        shake(9f);
        assertTrue(torch());
        PreferenceUtil.putBool("SHACK_IT_OFF", false);
        // With shaking switched off, a strong shake leaves the flash running.
        shake(30f);
        assertTrue(torch());

        PreferenceUtil.putBool("SHACK_IT_OFF", true);
        shake(30f);
        // With shaking switched on, a strong shake stops the flash, and it does not come back
        // within 5 s.
        assertFalse(torch());
        advance(5000);
        assertFalse(torch());
    }

    @Test
    public void batteryBelowThresholdStopsFlashing() {
        PreferenceUtil.putInt("batteryPercent", 40);
        Robolectric.setupService(LightingService.class);
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // A level equal to the threshold of 40 keeps flashing, and 39 stops it, so only a level
        // strictly below the threshold stops.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40));
        assertTrue(torch());
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 39));
        assertFalse(torch());
        advance(5000);
        assertFalse(torch());
    }

    @Test
    public void foregroundNotificationsHaveAnIconAndReuseOneChannel() {
        LightingService service = Robolectric.setupService(LightingService.class);
        NotificationCollectorMonitorService monitor = Robolectric.setupService(NotificationCollectorMonitorService.class);
        // Starting LightingService a second time checks that the channel is reused rather than
        // added, which leaves exactly one channel across three service starts.
        Robolectric.setupService(LightingService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        assertNotNull(shadowOf(monitor).getLastForegroundNotification().getSmallIcon());
        assertEquals(1, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
    }

    @Test
    public void destroyedServiceNoLongerFlashesForCalls() {
        // The service is created and destroyed without ever starting. A ring afterwards must light
        // nothing, so destroy has to detach the call listener.
        Robolectric.buildService(LightingService.class).create().destroy();
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(torch());
    }

    @Test
    public void watchdogRevivesTheListenerOnlyWhenNotRunningHere() {
        ComponentName listener = new ComponentName(app, NotificationBService.class);
        PackageManager pm = app.getPackageManager();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = listener;
        info.pid = Process.myPid();
        // Reports the listener as running in this process. After this the monitor leaves the
        // component setting at DEFAULT, and once the pid is changed to another process it sets the
        // component to ENABLED.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        NotificationCollectorMonitorService monitor = Robolectric.setupService(NotificationCollectorMonitorService.class);

        monitor.onStartCommand(null, 0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(listener));
        info.pid = Process.myPid() + 1;
        monitor.onStartCommand(null, 0, 2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
    }

    private void workTime(int startHour, int startMinute, int endHour, int endMinute) {
        PreferenceUtil.putInt("START_HOUR", startHour);
        PreferenceUtil.putInt("START_MINUTE", startMinute);
        PreferenceUtil.putInt("END_HOUR", endHour);
        PreferenceUtil.putInt("END_MINUTE", endMinute);
    }

    @Test
    public void workTimeIsInclusiveAndFollowsWeekdays() {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now about noon keeps the windows below inside one day.
        long sinceMidnight = System.currentTimeMillis() % Duration.ofDays(1).toMillis();
        // sinceMidnight counts milliseconds into the current UTC day, so an offset of 12 h minus
        // that puts local time near noon. For example, at 03:00 UTC the offset is +9 h, and at
        // 20:00 UTC it is -8 h. The offset always stays within ±12 h, which fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (Duration.ofHours(12).toMillis() - sinceMidnight), "noon"));
        try {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            // A window that starts and ends on the current minute counts as inside, so both ends
            // are inclusive.
            workTime(hour, minute, hour, minute);
            assertTrue(DataUtil.checkWorkTime());
            now.add(Calendar.MINUTE, -1);
            // now is moved back one minute, so this window runs from the previous hour up to one
            // minute ago and must be outside. Near noon this never crosses midnight.
            workTime(hour - 1, 0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            assertFalse(DataUtil.checkWorkTime());

            workTime(0, 0, 23, 59);
            // Weekday keys are Calendar DAY_OF_WEEK values from 1 (Sunday) to 7. Turning today's
            // key off makes even a whole-day window fail.
            PreferenceUtil.putBool(String.valueOf(now.get(Calendar.DAY_OF_WEEK)), false);
            assertFalse(DataUtil.checkWorkTime());
        } finally {
            // The previous zone is restored so later tests do not run in the shifted "noon" zone.
            TimeZone.setDefault(zone);
        }
    }
}
