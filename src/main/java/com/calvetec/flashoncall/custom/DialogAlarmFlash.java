/*
 * Dialog for the alarm flash settings: an on/off switch, a flash count and a blink interval,
 * loaded from and saved to preferences. onCreate inflates the layout, finds the views, then fills
 * them and installs the listeners. Values are saved only when the confirm button is pressed.
 * Releasing the interval bar previews five flashes at the chosen speed through SeekBarUtils.
 */
package com.calvetec.flashoncall.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.PreferenceUtil;
import com.calvetec.flashoncall.Utils.SeekBarUtils;

/**
 * 报警闪光灯设置对话框
 */
public class DialogAlarmFlash extends Dialog {
    private Context context;
    private View inflate;
    private TextView tvAlarmFlashTime;
    private TextView tvAlarmFlashCounts;
    private SeekBar sbTimeDialog;
    private SeekBar sbCountDialog;
    private Button btnDialogSure;
    private Switch switchAlarmFlash;

    public DialogAlarmFlash(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because initView finds every child through it.
        inflate = View.inflate(context, R.layout.dialog_alarm_flash, null);
        setContentView(inflate);
        // initView must run before viewOnClick, which reads and wires the views it finds.
        initView();
        viewOnClick();
    }

    private void viewOnClick() {
        int alarmCounts = PreferenceUtil.getInt("alarmFlickerNumber", 5);
        tvAlarmFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, alarmCounts));
        // A stored count of 0 falls back to a bar position of 5.
        if (alarmCounts != 0) {
            sbCountDialog.setProgress(alarmCounts);
        } else {
            sbCountDialog.setProgress(5);
        }
        // The interval is stored in 100 ms steps: the default 10 means 1000 ms, which is why the
        // label multiplies by 100.
        int alarmTime = PreferenceUtil.getInt("alarmFlickerFrequency", 10);
        tvAlarmFlashTime.setText(context.getResources().getString(R.string.seekbar_time, alarmTime * 100));
        if (alarmTime != 0) {
            sbTimeDialog.setProgress(alarmTime);
        } else {
            sbTimeDialog.setProgress(10);
        }
        // Alarm flashing counts as on until the user saves otherwise.
        boolean switchAlarm = PreferenceUtil.getBool("startAlarmFlicker", true);
        switchAlarmFlash.setChecked(switchAlarm);


        btnDialogSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.putBool("startAlarmFlicker", switchAlarmFlash.isChecked());
                // Raw bar positions are saved, so the interval stays in 100 ms steps; progress 3
                // means 300 ms.
                PreferenceUtil.putInt("alarmFlickerNumber", sbCountDialog.getProgress());
                PreferenceUtil.putInt("alarmFlickerFrequency", sbTimeDialog.getProgress());
                dismiss();
            }
        });


        sbCountDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvAlarmFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbTimeDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows the bar in milliseconds while dragging; nothing is saved until
                // confirm.
                tvAlarmFlashTime.setText(context.getResources().getString(R.string.seekbar_time, i * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Preview on release: progress 4 gives 400 ms steps, so five flashes are nine
                // toggles, the last one 3600 ms later.
                SeekBarUtils.startFlicker(sbTimeDialog.getProgress() * 100, 5);
            }
        });
    }

    private void initView() {
        btnDialogSure = (Button) inflate.findViewById(R.id.btn_dialog_sure);
        tvAlarmFlashCounts = (TextView) inflate.findViewById(R.id.tv_alarm_flash_counts);
        tvAlarmFlashTime = (TextView) inflate.findViewById(R.id.tv_alarm_flash_time);
        sbCountDialog = (SeekBar) inflate.findViewById(R.id.sb_count_dialog);
        sbTimeDialog = (SeekBar) inflate.findViewById(R.id.sb_time_dialog);
        switchAlarmFlash = (Switch) inflate.findViewById(R.id.switch_alarm_flash);
    }


}
