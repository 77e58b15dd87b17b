/*
 * Edits the SMS flash settings: the "startMessageFlicker" switch, the flash count and the flash
 * interval, all held in PreferenceUtil. onCreate inflates and sets the layout, initView binds the
 * widgets from it, and viewOnClick loads the stored values and attaches listeners; each step
 * relies on the one before. Values are written only when the confirm button is pressed. Releasing
 * the interval bar plays a preview through SeekBarUtils.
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
 * 短信闪烁弹出的对话框。
 */
public class DialogSmsFlash extends Dialog {

    private Context context;
    private View inflate;
    private Button btnDialogSure;
    private Switch switchSmsFlash;
    private SeekBar sbCountDialog;
    private SeekBar sbTimeDialog;
    private TextView tvSmsFlashCounts;
    private TextView tvSmsFlashTime;

    public DialogSmsFlash(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflate = View.inflate(context, R.layout.dialog_sms_falsh, null);
        setContentView(inflate);
        initView();
        viewOnClick();
    }

    private void viewOnClick() {

        // The count defaults to 5. The label shows the stored value directly, while a stored 0
        // sets the bar to 5.
        int smsCounts = PreferenceUtil.getInt("messageFlickerNumber", 5);
        tvSmsFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, smsCounts));
        if (smsCounts != 0) {

            sbCountDialog.setProgress(smsCounts);

        } else {
            sbCountDialog.setProgress(5);

        }

        // The interval is kept in bar steps and displayed ×100, so a stored 4 labels as 400. A
        // stored 0 puts 10 on the bar.
        int smsTime = PreferenceUtil.getInt("messageFlickerFrequency", 10);
        tvSmsFlashTime.setText(context.getResources().getString(R.string.seekbar_time, smsTime * 100));

        if (smsTime != 0) {
            sbTimeDialog.setProgress(smsTime);
        } else {
            sbTimeDialog.setProgress(10);
        }


        // The switch defaults to on when nothing is stored.
        boolean switchSms = PreferenceUtil.getBool("startMessageFlicker", true);
        switchSmsFlash.setChecked(switchSms);


        btnDialogSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存开关数据
                PreferenceUtil.putBool("startMessageFlicker", switchSmsFlash.isChecked());
                // The count and interval are saved as raw bar positions, matching how they are
                // read back above, and the dialog then dismisses.
                PreferenceUtil.putInt("messageFlickerNumber", sbCountDialog.getProgress());
                PreferenceUtil.putInt("messageFlickerFrequency", sbTimeDialog.getProgress());
                dismiss();
            }
        });
        // Attached after the initial setProgress calls, so those calls leave the labels as set
        // from the stored values.
        sbCountDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                tvSmsFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, progress));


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

                tvSmsFlashTime.setText(context.getResources().getString(R.string.seekbar_time, i * 100));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Plays a preview on release with the displayed ×100 interval and a fixed 5.
                // Nothing is saved here.
                SeekBarUtils.startFlicker(sbTimeDialog.getProgress() * 100, 5);
            }
        });

    }

    private void initView() {
        // All lookups go through the inflated view, so this must run after onCreate has inflated
        // it.
        btnDialogSure = (Button) inflate.findViewById(R.id.btn_dialog_sure);
        switchSmsFlash = (Switch) inflate.findViewById(R.id.switch_sms_flash);
        tvSmsFlashCounts = (TextView) inflate.findViewById(R.id.tv_sms_flash_counts);
        tvSmsFlashTime = (TextView) inflate.findViewById(R.id.tv_sms_flash_time);
        sbCountDialog = (SeekBar) inflate.findViewById(R.id.sb_count_dialog);
        sbTimeDialog = (SeekBar) inflate.findViewById(R.id.sb_time_dialog);


    }

}
