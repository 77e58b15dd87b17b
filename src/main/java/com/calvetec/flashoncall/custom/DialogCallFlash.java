/*
 * Lets the user edit the incoming-call flash settings in a dialog: flash count, flash interval and
 * the "callingUntilRingOff" flag, all kept in PreferenceUtil. onCreate inflates the layout,
 * initView binds the widgets from it, then viewOnClick loads the stored values into them and
 * attaches listeners. Nothing is written back until the confirm button is pressed, which stores
 * all three values and dismisses. Releasing the interval bar only updates its label and plays a
 * preview through SeekBarUtils.
 */
package com.calvetec.flashoncall.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetec.flashoncall.MainActivity;
import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.PreferenceUtil;
import com.calvetec.flashoncall.Utils.SeekBarUtils;

public class DialogCallFlash extends Dialog {

    private Context context;
    private View inflate;
    private Button btnDialogSure;
    private TextView tvCallFlashCounts;
    private TextView tvCallFlashTime;
    private SeekBar sbCountDialog;
    private SeekBar sbTimeDialog;
    private CheckBox checkBox;

    public DialogCallFlash(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because initView looks its widgets up in this view, so initView must run
        // after this line and viewOnClick after initView.
        inflate = View.inflate(context, R.layout.dialog_call_falsh, null);
        setContentView(inflate);
        initView();
        viewOnClick();

    }

    private void viewOnClick() {
        // The count defaults to 5 when unset. The label shows the stored number as is, while a
        // stored 0 is put on the bar as 5.
        int callCounts = PreferenceUtil.getInt("callingFlickerNumber", 5);
        tvCallFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, callCounts));

        if (callCounts != 0) {
            sbCountDialog.setProgress(callCounts);

        } else {
            sbCountDialog.setProgress(5);

        }


        // The interval is stored in bar steps and shown multiplied by 100, so a stored 3 labels as
        // 300 and sets the bar to 3. A stored 0 falls back to
        // MainActivity.CALLING_FLICKER_FREQUENCY on the bar only.
        int callTime = PreferenceUtil.getInt("callingFlickerFrequency", MainActivity.CALLING_FLICKER_FREQUENCY);
        tvCallFlashTime.setText(context.getResources().getString(R.string.seekbar_time, (callTime * 100)));
        if (callTime != 0) {
            sbTimeDialog.setProgress(callTime);
        } else {
            sbTimeDialog.setProgress(MainActivity.CALLING_FLICKER_FREQUENCY);
        }

        boolean isChecked = PreferenceUtil.getBool("callingUntilRingOff", true);
        checkBox.setChecked(isChecked);


        // Saves the checkbox, the count bar and the interval bar together, the interval in raw
        // steps rather than the ×100 value. Closing the dialog any other way keeps nothing.
        btnDialogSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存checkBox
                PreferenceUtil.putBool("callingUntilRingOff", checkBox.isChecked());
                PreferenceUtil.putInt("callingFlickerNumber", sbCountDialog.getProgress());
                PreferenceUtil.putInt("callingFlickerFrequency", sbTimeDialog.getProgress());
                dismiss();
            }
        });
        // The listeners are attached after the initial setProgress calls above, so those calls do
        // not rewrite the labels.
        sbCountDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                tvCallFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, progress));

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
                tvCallFlashTime.setText(context.getResources().getString(R.string.seekbar_time, i * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, calls SeekBarUtils.startFlicker with the same ×100 value the label
                // shows and a fixed 5 as a preview. The setting itself is not saved here.
                SeekBarUtils.startFlicker(sbTimeDialog.getProgress() * 100, 5);
            }
        });
    }

    private void initView() {
        btnDialogSure = (Button) inflate.findViewById(R.id.btn_dialog_sure);
        tvCallFlashCounts = (TextView) inflate.findViewById(R.id.tv_sms_flash_counts);
        tvCallFlashTime = (TextView) inflate.findViewById(R.id.tv_sms_flash_time);
        sbCountDialog = (SeekBar) inflate.findViewById(R.id.sb_count_dialog);
        sbTimeDialog = (SeekBar) inflate.findViewById(R.id.sb_time_dialog);
        checkBox = (CheckBox) inflate.findViewById(R.id.checkbox);


    }
}
