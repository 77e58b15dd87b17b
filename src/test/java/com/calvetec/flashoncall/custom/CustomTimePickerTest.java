/*
 * Robolectric tests of the work-time dialog that MainActivity opens from btn_work_time. setUp
 * stores a start, an end and one weekday flag before the activity is built, so the dialog finds
 * those values when it opens. The tests check four things: the wheels and boxes show the stored
 * values, dragging a wheel writes a new value back, confirming saves the weekday boxes and closes
 * the dialog, and an end before the start is refused.
 */
package com.calvetec.flashoncall.custom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.calvetec.flashoncall.MainActivity;
import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomTimePickerTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Stores a window of 08:30 to 17:15. Key "3" is the only weekday flag turned off, and the
        // first test expects that to leave cb_two unchecked while cb_one stays checked.
        PreferenceUtil.putInt("START_HOUR", 8);
        PreferenceUtil.putInt("START_MINUTE", 30);
        PreferenceUtil.putInt("END_HOUR", 17);
        PreferenceUtil.putInt("END_MINUTE", 15);
        PreferenceUtil.putBool("3", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog open() {
        activity.findViewById(R.id.btn_work_time).performClick();
        // The click only queues the dialog on the main looper, so the looper is run before the
        // latest dialog is fetched.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the wheel, moves it by dy and lets go.
     */
    private void drag(View wheel, float dy) {
        // All three events share one timestamp, so the wheel sees no speed or fling and only the
        // distance moved counts.
        long now = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void wheelsAndBoxesShowTheStoredTimeAndADragStoresIt() {
        Dialog dialog = open();
        assertFalse(((CheckBox) dialog.findViewById(R.id.cb_two)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_one)).isChecked());
        // A press and release with no movement still writes the value shown, which leaves
        // END_MINUTE at its stored 15.
        drag(dialog.findViewById(R.id.end_minute), 0);
        assertEquals(15, PreferenceUtil.getInt("END_MINUTE", -1));

        View startHour = dialog.findViewById(R.id.start_hour);
        // A third of the wheel's height is one step here: moving up by two thirds takes the hour
        // from 8 to 10, and then moving down by one third brings it back to 9.
        drag(startHour, -startHour.getHeight() * 2 / 3f);
        assertEquals(10, PreferenceUtil.getInt("START_HOUR", -1));
        drag(startHour, startHour.getHeight() / 3f);
        assertEquals(9, PreferenceUtil.getInt("START_HOUR", -1));
    }

    @Test
    public void confirmSavesTheWeekdaysAndCloses() {
        Dialog dialog = open();
        ((CheckBox) dialog.findViewById(R.id.cb_seven)).setChecked(false);
        dialog.findViewById(R.id.btn_dialog_sure).performClick();
        assertFalse(PreferenceUtil.getBool("1", true));
        assertTrue(PreferenceUtil.getBool("2", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        // 08:29 is one minute before the stored start of 08:30, so confirming shows the
        // work_time_set_false toast and the dialog stays open.
        PreferenceUtil.putInt("END_HOUR", 8);
        PreferenceUtil.putInt("END_MINUTE", 29);
        Dialog dialog = open();
        dialog.findViewById(R.id.btn_dialog_sure).performClick();
        assertEquals(activity.getString(R.string.work_time_set_false), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
