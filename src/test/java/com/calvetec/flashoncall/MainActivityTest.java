/*
 * Robolectric tests that start MainActivity and drive its buttons, dialogs and switches, then
 * check the effects in PreferenceUtil, ListDataSave, the started services and intents, and the
 * FlashUtil camera. Robolectric creates the App instance before each test runs, so PreferenceUtil
 * is ready before any activity starts, and saved values can be seeded first. Helpers start the
 * activity, open a dialog by clicking its entry button, register fake launcher apps and find app
 * rows by their label.
 */
package com.calvetec.flashoncall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calvetec.flashoncall.Utils.FlashUtil;
import com.calvetec.flashoncall.Utils.ListDataSave;
import com.calvetec.flashoncall.Utils.PreferenceUtil;
import com.calvetec.flashoncall.service.LightingService;
import com.calvetec.flashoncall.service.NotificationCollectorMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // setup() runs create, start and resume, so App.isRunning is already true when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog open(MainActivity activity, int entry) {
        activity.findViewById(entry).performClick();
        // Running posted main-thread work makes sure the dialog is shown, and getLatestDialog
        // returns the most recent dialog in the test.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchStartsBothServicesAndTracksTheForeground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // getNextStartedService returns intents in start order, so LightingService comes first
        // because onCreate starts it first.
        assertEquals(LightingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationCollectorMonitorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Robolectric grants no runtime permissions unless told to, so onCreate asks for them.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECEIVE_SMS));
        // No notification listener is enabled here, so the settings screen is the next activity
        // started.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(App.isRunning);
        controller.pause();
        assertFalse(App.isRunning);
    }

    @Test
    public void switchesShowAndSaveTheServiceSettings() {
        // Seeded before start, so this one switch must come up off while the rest fall back to the
        // default of true.
        PreferenceUtil.putBool("SHACK_IT_OFF", false);
        MainActivity activity = start();
        int[] ids = {R.id.switch_notice_flicker, R.id.switch_on_the_line_stop, R.id.switch_shake_it_off, R.id.switch_screen_on_stop,
                R.id.switch_ring_mode_normal, R.id.switch_ring_mode_silent, R.id.switch_ring_mode_vibrate};
        String[] keys = {"startNoticeFlicker", "ON_THE_LINE_STOP", "SHACK_IT_OFF", "SCREEN_ON_STOP",
                "RING_MODE_NORMAL", "RING_MODE_SILENT", "RING_MODE_VIBRATE"};
        for (int i = 0; i < ids.length; i++) {
            Switch switchView = activity.findViewById(ids[i]);
            // The key is the failure message, so a failure names the switch.
            assertEquals(keys[i], !keys[i].equals("SHACK_IT_OFF"), switchView.isChecked());
            switchView.performClick();
            // The fallback is the opposite of the new state, so this passes only if the click
            // really saved a value.
            assertEquals(keys[i], switchView.isChecked(), PreferenceUtil.getBool(keys[i], !switchView.isChecked()));
        }
    }

    /**
     * The flash dialogs share their bars; each has its own labels and switch or box.
     */
    private Dialog checkFlashDialog(int entry, int countsId, int timeId, int boxId, String numberKey, String frequencyKey, String boxKey) {
        // Seeds count 3, frequency 4 and box off, so the dialog must show saved values rather than
        // defaults.
        PreferenceUtil.putInt(numberKey, 3);
        PreferenceUtil.putInt(frequencyKey, 4);
        PreferenceUtil.putBool(boxKey, false);
        MainActivity activity = start();
        Dialog dialog = open(activity, entry);
        TextView counts = dialog.findViewById(countsId);
        TextView time = dialog.findViewById(timeId);
        SeekBar countBar = dialog.findViewById(R.id.sb_count_dialog);
        SeekBar timeBar = dialog.findViewById(R.id.sb_time_dialog);
        CompoundButton box = dialog.findViewById(boxId);
        assertEquals(activity.getString(R.string.seekbar_counts, 3), counts.getText().toString());
        // Frequency is shown in 100 ms steps, so a saved 4 reads 400, and progress 2 below reads
        // 200.
        assertEquals(activity.getString(R.string.seekbar_time, 400), time.getText().toString());
        // The time bar's progress is the stored frequency itself.
        assertEquals(4, timeBar.getProgress());
        assertFalse(box.isChecked());

        countBar.setProgress(7);
        timeBar.setProgress(2);
        box.setChecked(true);
        // The labels follow the bars at once, before anything is confirmed.
        assertEquals(activity.getString(R.string.seekbar_counts, 7), counts.getText().toString());
        assertEquals(activity.getString(R.string.seekbar_time, 200), time.getText().toString());
        // The sure button saves all three values and dismisses the dialog.
        dialog.findViewById(R.id.btn_dialog_sure).performClick();
        assertEquals(7, PreferenceUtil.getInt(numberKey, 0));
        assertEquals(2, PreferenceUtil.getInt(frequencyKey, 0));
        assertTrue(PreferenceUtil.getBool(boxKey, false));
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void callFlashDialogSavesAndReleasingTheTimeBarPreviews() {
        // The call dialog reuses the SMS label ids and has a CheckBox where the others have a
        // switch.
        Dialog dialog = checkFlashDialog(R.id.btn_call_flash, R.id.tv_sms_flash_counts, R.id.tv_sms_flash_time, R.id.checkbox,
                "callingFlickerNumber", "callingFlickerFrequency", "callingUntilRingOff");
        dialog.show();
        shadowOf(getMainLooper()).idle();
        SeekBar timeBar = dialog.findViewById(R.id.sb_time_dialog);
        long now = SystemClock.uptimeMillis();
        float y = timeBar.getHeight() / 2f;
        timeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, timeBar.getWidth() / 2f, y, 0));
        // A down and an up at the bar's middle make a full tap; releasing the bar starts the
        // preview flash.
        timeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, timeBar.getWidth() / 2f, y, 0));
        // FlashUtil keeps its camera in a private static field, read here by reflection; a camera
        // in torch mode means the flash is lit.
        Camera camera = ReflectionHelpers.getStaticField(FlashUtil.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Advancing by progress × 100 ms, the on-time shown in the label, lets the flash turn off,
        // which releases the camera and sets the field to null.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(timeBar.getProgress() * 100L));
        assertNull(ReflectionHelpers.getStaticField(FlashUtil.class, "camera"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void smsFlashDialogShowsAndSaves() {
        checkFlashDialog(R.id.btn_sms_flash, R.id.tv_sms_flash_counts, R.id.tv_sms_flash_time, R.id.switch_sms_flash,
                "messageFlickerNumber", "messageFlickerFrequency", "startMessageFlicker");
    }

    @Test
    public void alarmFlashDialogShowsAndSaves() {
        checkFlashDialog(R.id.btn_alarm_flash, R.id.tv_alarm_flash_counts, R.id.tv_alarm_flash_time, R.id.switch_alarm_flash,
                "alarmFlickerNumber", "alarmFlickerFrequency", "startAlarmFlicker");
    }

    @Test
    public void batteryDialogShowsAndSaves() {
        // A saved 40 shows as "40%" and as progress 40, so the bar's progress is the percentage
        // itself.
        PreferenceUtil.putInt("batteryPercent", 40);
        Dialog dialog = open(start(), R.id.btn_battery);
        TextView percent = dialog.findViewById(R.id.tv_battery_percent);
        SeekBar bar = dialog.findViewById(R.id.sb_battery_percent);
        assertEquals("40%", percent.getText().toString());
        assertEquals(40, bar.getProgress());
        bar.setProgress(55);
        // The label follows the bar at once, while the saved value waits for the sure button.
        assertEquals("55%", percent.getText().toString());
        dialog.findViewById(R.id.btn_dialog_sure).performClick();
        assertEquals(55, PreferenceUtil.getInt("batteryPercent", 0));
    }

    /**
     * Registers a fake launcher activity for the same MAIN and LAUNCHER intent that MainActivity
     * queries; nonLocalizedLabel makes the shown name equal the package name.
     */
    private void installLauncherApp(MainActivity activity, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Searches only the rows the RecyclerView has attached, and returns null when no label
     * matches.
     */
    private CheckBox appBox(Dialog dialog, String label) {
        RecyclerView recycler = dialog.findViewById(R.id.app_recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View item = recycler.getChildAt(i);
            if (label.equals(((TextView) item.findViewById(R.id.tv_app_name)).getText().toString())) {
                return item.findViewById(R.id.cb_app);
            }
        }
        return null;
    }

    @Test
    public void notificationDialogSavesTheCheckedAppsAndShowsThemAgain() {
        MainActivity activity = start();
        // Installed after the activity starts, which works because the app list is built when the
        // button is clicked.
        installLauncherApp(activity, "com.chat");
        installLauncherApp(activity, "com.mail");
        Dialog dialog = open(activity, R.id.btn_notification_flash);
        // Confirms the second app is listed before the first is ticked.
        assertNotNull(appBox(dialog, "com.mail"));
        appBox(dialog, "com.chat").performClick();
        dialog.findViewById(R.id.btn_dialog_sure).performClick();
        // Only ticked apps are saved, as package names under CLICK_ITEM.
        assertEquals(Collections.singletonList("com.chat"), ListDataSave.getDataList("CLICK_ITEM", String.class));

        // Reopening builds new entities, so the tick can only come back from the saved list.
        dialog = open(activity, R.id.btn_notification_flash);
        assertTrue(appBox(dialog, "com.chat").isChecked());
        assertFalse(appBox(dialog, "com.mail").isChecked());
    }

    @Test
    public void listsKeepTheirElementTypeAndEmptyIsStoredAsNull() {
        // A round trip with an Integer list shows that the stored form keeps the element type.
        ListDataSave.setDataList("NUMBERS", Collections.singletonList(7));
        int seven = ListDataSave.getDataList("NUMBERS", Integer.class).get(0);
        assertEquals(7, seven);

        ListDataSave.setDataList("CLICK_ITEM", Collections.singletonList("com.chat"));
        // Saving an empty list removes the stored string, and reading it back gives an empty list
        // rather than null.
        ListDataSave.setDataList("CLICK_ITEM", Collections.emptyList());
        assertNull(PreferenceUtil.getString("CLICK_ITEM", null));
        assertTrue(ListDataSave.getDataList("CLICK_ITEM", String.class).isEmpty());
    }
}
