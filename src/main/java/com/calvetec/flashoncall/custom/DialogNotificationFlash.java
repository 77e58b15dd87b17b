/*
 * Lets the user set the notification flash count and interval and pick which apps' notifications
 * are included, using the AppEntity list given to the constructor. initView marks entities whose
 * package names were saved under "CLICK_ITEM", shows them in a two-column grid and binds the other
 * widgets. viewOnClick then fills the bars from PreferenceUtil and attaches listeners. Confirm
 * writes both settings, rebuilds the shared App.packageNames from the checked entities, persists
 * it and dismisses. show() widens the window to the full screen width.
 */
package com.calvetec.flashoncall.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetec.flashoncall.App;
import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.Utils.ListDataSave;
import com.calvetec.flashoncall.Utils.PreferenceUtil;
import com.calvetec.flashoncall.Utils.SeekBarUtils;
import com.calvetec.flashoncall.adapter.RecyclerAdapter;
import com.calvetec.flashoncall.entity.AppEntity;

import java.util.List;

public class DialogNotificationFlash extends Dialog {

    private Context context;
    private View inflate;
    private Button btnDialogSure;
    private TextView tvNotifiFlashCounts;
    private TextView tvNotifiFlashTime;
    private SeekBar sbCountDialog;
    private SeekBar sbTimeDialog;
    private RecyclerView recyclerView;
    /**
     * The same list object is passed to the RecyclerAdapter. initView sets checked flags on these
     * entities, and confirm reads the flags back from them.
     */
    private List<AppEntity> appEntities;
    private RecyclerAdapter recyclerAdapter;

    public DialogNotificationFlash(@NonNull Context context, List<AppEntity> appEntities) {
        super(context);
        this.context = context;
        this.appEntities = appEntities;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflate = View.inflate(context, R.layout.dialog_notifacation_falsh, null);
        setContentView(inflate);

        initView();
        viewOnClick();

    }

    private void viewOnClick() {
        // The count defaults to 2 when unset, but a stored 0 is put on the bar as 5. The label
        // shows the stored number either way.
        int notifiCounts = PreferenceUtil.getInt("noticeFlickerNumber", 2);
        tvNotifiFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, notifiCounts));
        if (notifiCounts != 0) {
            sbCountDialog.setProgress(notifiCounts);
        } else {
            sbCountDialog.setProgress(5);

        }

        // The interval is stored in bar steps and shown ×100, so the default 10 labels as 1000. A
        // stored 0 puts 10 on the bar.
        int notifiTime = PreferenceUtil.getInt("noticeFlickerFrequency", 10);
        tvNotifiFlashTime.setText(context.getResources().getString(R.string.seekbar_time, (notifiTime * 100)));
        if (notifiTime != 0) {
            sbTimeDialog.setProgress(notifiTime);
        } else {
            sbTimeDialog.setProgress(10);
        }

        btnDialogSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.putInt("noticeFlickerNumber", sbCountDialog.getProgress());
                PreferenceUtil.putInt("noticeFlickerFrequency", sbTimeDialog.getProgress());
                // App.packageNames is rebuilt from scratch, so apps unchecked in the grid drop out
                // of the saved selection. Checked entities are added in list order.
                App.packageNames.clear();
                Log.e("size", App.packageNames.size() + "");

                for (int i = 0; i < appEntities.size(); i++) {

                    if (appEntities.get(i).isChecked()) {
                        App.packageNames.add(appEntities.get(i).getAppPackageName());
                    }
                }
                Log.e("size_end", App.packageNames.size() + "");
                // Persists the rebuilt selection under the same key initView reads, so the next
                // dialog restores these checks.
                ListDataSave.setDataList("CLICK_ITEM", App.packageNames);

                dismiss();
            }
        });
        sbCountDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvNotifiFlashCounts.setText(context.getResources().getString(R.string.seekbar_counts, i));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // As with the count bar, this listener is attached after the setProgress calls above, so
        // those calls leave the label as set from the stored value.
        sbTimeDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                tvNotifiFlashTime.setText(context.getResources().getString(R.string.seekbar_time, i * 100));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, calls SeekBarUtils.startFlicker with the label's ×100 value and a
                // fixed 5 as a preview. The setting is not saved here.
                SeekBarUtils.startFlicker(sbTimeDialog.getProgress() * 100, 5);
            }
        });

    }

    private void initView() {
        // Found through the dialog rather than through inflate. Both lookups work only because
        // onCreate called setContentView before initView.
        recyclerView = (RecyclerView) findViewById(R.id.app_recycler);
        //设置布局管理器
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));


        //读取已保存的选中包名

        List<String> dataList = ListDataSave.getDataList("CLICK_ITEM", String.class);

        Log.e("刚进入时的size", dataList.size() + "");

        // This loop only adds checks: each saved package name marks every entity with an equal
        // package name, and entities already checked stay checked. Saved names with no matching
        // entity are ignored, and the loop makes saved names × entities comparisons.
        if (dataList.size() != 0) {
            for (int i = 0; i < dataList.size(); i++) {
                for (int j = 0; j < appEntities.size(); j++) {
                    if (dataList.get(i).equals(appEntities.get(j).getAppPackageName())) {
                        appEntities.get(j).setChecked(true);
                    }
                }

            }
        }

        recyclerAdapter = new RecyclerAdapter(context, appEntities);
        recyclerView.setAdapter(recyclerAdapter);


        btnDialogSure = (Button) inflate.findViewById(R.id.btn_dialog_sure);
        tvNotifiFlashCounts = (TextView) inflate.findViewById(R.id.tv_notification_flash_counts);
        tvNotifiFlashTime = (TextView) inflate.findViewById(R.id.tv_notification_flash_time);
        sbCountDialog = (SeekBar) inflate.findViewById(R.id.sb_count_dialog);
        sbTimeDialog = (SeekBar) inflate.findViewById(R.id.sb_time_dialog);


    }

    @Override
    public void show() {
        // On the first show, super.show() runs onCreate, so the content exists before the window
        // attributes are changed.
        super.show();
        //设置宽度为屏宽
        final Window window = getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();

        // Sets full screen width with content height. The attributes are changed in place and then
        // applied again with setAttributes.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wlp);
    }

}
