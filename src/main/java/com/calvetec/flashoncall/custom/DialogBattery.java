/*
 * Dialog for choosing a battery percentage, stored under the preference key batteryPercent.
 * onCreate inflates the layout and finds the bar and label. It then loads the saved value and
 * attaches listeners. The label follows the bar as it moves, and the value is saved only when the
 * confirm button is pressed.
 */
package com.calvetec.flashoncall.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.PreferenceUtil;

/**
 * 电量显示设置对话框
 */
public class DialogBattery extends Dialog {
    private Context context;
    private View inflate;
    private TextView tvBatteryPercent;
    private SeekBar sbBatteryPercent;
    private Button btnDialogSure;

    public DialogBattery(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because initView looks up its views through it.
        inflate = View.inflate(context, R.layout.dialog_battery, null);
        setContentView(inflate);
        // initView must run before viewOnClick, which uses the views it finds.
        initView();
        viewOnClick();
    }

    private void viewOnClick() {
        // Reads as 30 when unset.
        int batteryPercent = PreferenceUtil.getInt("batteryPercent", 30);
        tvBatteryPercent.setText(batteryPercent + "%");
        // A stored 0 also puts the bar at 30.
        if (batteryPercent != 0) {
            sbBatteryPercent.setProgress(batteryPercent);
        } else {
            sbBatteryPercent.setProgress(30);
        }

        btnDialogSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar's progress is saved as the percentage with no scaling, unlike the alarm
                // dialog's 100 ms steps.
                PreferenceUtil.putInt("batteryPercent", sbBatteryPercent.getProgress());
                dismiss();
            }
        });

        sbBatteryPercent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shows the percentage live while dragging, before anything is saved.
                tvBatteryPercent.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initView() {
        btnDialogSure = (Button) inflate.findViewById(R.id.btn_dialog_sure);
        tvBatteryPercent = (TextView) inflate.findViewById(R.id.tv_battery_percent);
        sbBatteryPercent = (SeekBar) inflate.findViewById(R.id.sb_battery_percent);
    }

}
