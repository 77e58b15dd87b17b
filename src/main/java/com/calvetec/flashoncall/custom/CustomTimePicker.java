/*
 * Shows a dialog with four wheels for a daily start and end time and seven weekday checkboxes,
 * storing the choices in the preference keys that DataUtil.checkWorkTime reads. The constructor
 * only builds the dialog and finds its views. show() fills the wheels with two-digit strings,
 * attaches listeners and restores the saved values before displaying the dialog. Each wheel
 * selection is written to preferences at once, so the confirm button checks the stored times
 * rather than the wheels. It saves the weekday checkboxes only when the end time is not before the
 * start time.
 */
package com.calvetec.flashoncall.custom;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 选择时间的对话框
 */
public class CustomTimePicker {
    private static final int MIN_MINUTE = 0;
    private static final int MAX_MINUTE = 59;
    private static final int MAX_HOUR = 23;
    private static final int MIN_HOUR = 0;
    private static final int MAX_MONTH = 12;
    /**
     * Never changed in this class, so initTimer always builds the full 00–23 and 00–59 lists.
     */
    private boolean spanHour = true;
    private boolean spanMin = true;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    private ArrayList<String> hour;
    private ArrayList<String> minute;
    private Context mContext;
    private DatePickerView start_hour_pv, end_hour_pv;
    private DatePickerView start_minute_pv, end_minute_pv;
    private Calendar selectedCalendar, endCalendar;
    private Dialog mDialog;
    private Button btnDialogSure;
    private CheckBox checkBoxOne;
    private CheckBox checkBoxTwo;
    private CheckBox checkBoxThree;
    private CheckBox checkBoxFour;
    private CheckBox checkBoxFive;
    private CheckBox checkBoxSix;
    private CheckBox checkBoxSeven;

    /**
     * Bit mask of the units that may scroll; executeScroll tests each wheel's unit against it.
     */
    private int scrollUnits = CustomDatePicker.SCROLL_TYPE.HOUR.value + CustomDatePicker.SCROLL_TYPE.MINUTE.value;


    public CustomTimePicker(Context context) {
        this.mContext = context;
        selectedCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // initData must run first because every view lookup in initView goes through mDialog.
        initData();
        initView();
    }

    private void initView() {
        start_hour_pv = (DatePickerView) mDialog.findViewById(R.id.start_hour);
        start_minute_pv = (DatePickerView) mDialog.findViewById(R.id.start_minute);
        end_hour_pv = (DatePickerView) mDialog.findViewById(R.id.end_hour);
        end_minute_pv = (DatePickerView) mDialog.findViewById(R.id.end_minute);
        btnDialogSure = (Button) mDialog.findViewById(R.id.btn_dialog_sure);
        checkBoxOne = (CheckBox) mDialog.findViewById(R.id.cb_one);
        checkBoxTwo = (CheckBox) mDialog.findViewById(R.id.cb_two);
        checkBoxThree = (CheckBox) mDialog.findViewById(R.id.cb_three);
        checkBoxFour = (CheckBox) mDialog.findViewById(R.id.cb_four);
        checkBoxFive = (CheckBox) mDialog.findViewById(R.id.cb_five);
        checkBoxSix = (CheckBox) mDialog.findViewById(R.id.cb_six);
        checkBoxSeven = (CheckBox) mDialog.findViewById(R.id.cb_seven);

        btnDialogSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int h1 = 0;
                int h2 = 23;
                int m1 = 0;
                int m2 = 59;
                h1 = PreferenceUtil.getInt("START_HOUR", 0);
                h2 = PreferenceUtil.getInt("END_HOUR", 23);

                m1 = PreferenceUtil.getInt("START_MINUTE", 0);
                m2 = PreferenceUtil.getInt("END_MINUTE", 59);
                // Rejects an end before the start, such as 18:00–08:00 or 09:30–09:15, so
                // overnight windows can't be set. Equal times pass and give a one-minute window in
                // the time check.
                if (h2 >= h1 && !(h2 == h1 && m2 < m1)) {
                    checkBoxChoose();
                    mDialog.dismiss();
                } else {
                    // On rejection the dialog stays open and the weekdays are not saved, but the
                    // times picked on the wheels are already stored.
                    Toast.makeText(mContext, R.string.work_time_set_false, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * 保存选中的星期，键值对应 Calendar.DAY_OF_WEEK（周日为 "1"）
     */
    private void checkBoxChoose() {
        // By Calendar numbering, checkBoxOne is Monday through checkBoxSix as Saturday, and
        // checkBoxSeven is Sunday.
        if (checkBoxOne.isChecked()) {
            PreferenceUtil.putBool("2", true);
        } else {
            PreferenceUtil.putBool("2", false);
        }

        if (checkBoxTwo.isChecked()) {
            PreferenceUtil.putBool("3", true);
        } else {
            PreferenceUtil.putBool("3", false);
        }

        if (checkBoxThree.isChecked()) {
            PreferenceUtil.putBool("4", true);
        } else {
            PreferenceUtil.putBool("4", false);
        }

        if (checkBoxFour.isChecked()) {
            PreferenceUtil.putBool("5", true);
        } else {
            PreferenceUtil.putBool("5", false);
        }

        if (checkBoxFive.isChecked()) {
            PreferenceUtil.putBool("6", true);
        } else {
            PreferenceUtil.putBool("6", false);
        }

        if (checkBoxSix.isChecked()) {
            PreferenceUtil.putBool("7", true);
        } else {
            PreferenceUtil.putBool("7", false);
        }

        if (checkBoxSeven.isChecked()) {
            PreferenceUtil.putBool("1", true);
        } else {
            PreferenceUtil.putBool("1", false);
        }
    }

    private void initData() {
        // The guard keeps one dialog per picker. The no-title feature must be requested before
        // setContentView.
        if (mDialog == null) {
            mDialog = new Dialog(mContext, R.style.time_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.custom_time_picker);
        }
    }

    /**
     * The lists are rebuilt on every show(), and list index equals the numeric value (index 7 is
     * "07"). setSelectedTime relies on this.
     */
    private void initTimer() {
        initArrayList();
        if (spanHour) {
            for (int i = MIN_HOUR; i <= MAX_HOUR; i++) {
                hour.add(formatTimeUnit(i));
            }
        }
        if (spanMin) {
            for (int i = MIN_MINUTE; i <= MAX_MINUTE; i++) {
                minute.add(formatTimeUnit(i));
            }
        }
        loadComponent();
    }

    private void loadComponent() {
        start_hour_pv.setData(hour);
        start_minute_pv.setData(minute);
        end_hour_pv.setData(hour);
        end_minute_pv.setData(minute);
        // Resets every wheel to its first entry; show() then moves them to the saved values
        // through setSelectedTime.
        start_hour_pv.setSelected(0);
        start_minute_pv.setSelected(0);
        end_hour_pv.setSelected(0);
        end_minute_pv.setSelected(0);
        executeScroll();
    }

    private void executeScroll() {
        // A wheel scrolls only if it has more than one entry and its unit's bit is present in
        // scrollUnits.
        start_hour_pv.setCanScroll(hour.size() > 1 && (scrollUnits & CustomDatePicker.SCROLL_TYPE.HOUR.value) == CustomDatePicker.SCROLL_TYPE.HOUR.value);
        start_minute_pv.setCanScroll(minute.size() > 1 && (scrollUnits & CustomDatePicker.SCROLL_TYPE.MINUTE.value) == CustomDatePicker.SCROLL_TYPE.MINUTE.value);
        end_hour_pv.setCanScroll(hour.size() > 1 && (scrollUnits & CustomDatePicker.SCROLL_TYPE.HOUR.value) == CustomDatePicker.SCROLL_TYPE.HOUR.value);
        end_minute_pv.setCanScroll(minute.size() > 1 && (scrollUnits & CustomDatePicker.SCROLL_TYPE.MINUTE.value) == CustomDatePicker.SCROLL_TYPE.MINUTE.value);
    }

    /**
     * Lists are created once and cleared, so repeated show() calls don't append duplicate entries.
     */
    private void initArrayList() {
        if (hour == null) hour = new ArrayList<>();
        if (minute == null) minute = new ArrayList<>();
        hour.clear();
        minute.clear();
    }

    private String formatTimeUnit(int unit) {
        // Pads single digits, so 5 becomes "05"; Integer.parseInt in the listeners reads it back
        // as 5.
        return unit < 10 ? "0" + String.valueOf(unit) : String.valueOf(unit);
    }

    /**
     * Each selection is saved straight away rather than on confirm, which is why the confirm
     * handler reads the times back from preferences.
     */
    private void addListener() {
        start_hour_pv.setOnSelectListener(new DatePickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                PreferenceUtil.putInt("START_HOUR", Integer.parseInt(text));
                Log.e("start_hour", "" + Integer.parseInt(text));
            }
        });

        start_minute_pv.setOnSelectListener(new DatePickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                PreferenceUtil.putInt("START_MINUTE", Integer.parseInt(text));
            }
        });

        end_hour_pv.setOnSelectListener(new DatePickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                PreferenceUtil.putInt("END_HOUR", Integer.parseInt(text));
            }
        });

        end_minute_pv.setOnSelectListener(new DatePickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                PreferenceUtil.putInt("END_MINUTE", Integer.parseInt(text));
            }
        });
    }

    public void show() {
        // The lists must exist before setSelectedTime indexes them, and the dialog is shown last,
        // with the restored values.
        initTimer();
        addListener();
        setSelectedTime();
        mDialog.show();
    }

    /**
     * 设置之前设置过的时间
     */
    private void setSelectedTime() {
        // Stored numbers are used directly as list indices. The defaults 00:00–23:59 match
        // DataUtil's, so an unset window covers the whole day.
        start_hour_pv.setSelected(hour.get(PreferenceUtil.getInt("START_HOUR", 0)));
        start_minute_pv.setSelected(minute.get(PreferenceUtil.getInt("START_MINUTE", 0)));
        end_hour_pv.setSelected(hour.get(PreferenceUtil.getInt("END_HOUR", 23)));
        end_minute_pv.setSelected(minute.get(PreferenceUtil.getInt("END_MINUTE", 59)));

        // Unset weekdays appear checked, matching DataUtil's default of enabled.
        checkBoxOne.setChecked(PreferenceUtil.getBool("2", true));
        checkBoxTwo.setChecked(PreferenceUtil.getBool("3", true));
        checkBoxThree.setChecked(PreferenceUtil.getBool("4", true));
        checkBoxFour.setChecked(PreferenceUtil.getBool("5", true));
        checkBoxFive.setChecked(PreferenceUtil.getBool("6", true));
        checkBoxSix.setChecked(PreferenceUtil.getBool("7", true));
        checkBoxSeven.setChecked(PreferenceUtil.getBool("1", true));
    }
}
