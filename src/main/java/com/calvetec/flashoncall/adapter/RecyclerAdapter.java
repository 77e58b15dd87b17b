/*
 * Binds a list of AppEntity objects to rows that show an icon, a name and a checkbox. Each
 * checkbox change is written straight into its entity, so the caller reads the selection back from
 * the same list it passed in. The list is kept by reference, not copied, so changes to it show
 * only after a notify call.
 */
package com.calvetec.flashoncall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetec.flashoncall.R;
import com.calvetec.flashoncall.entity.AppEntity;

import java.util.List;

/**
 * 通知闪光对话框中的应用列表，勾选状态写回 AppEntity
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    private Context context;
    private List<AppEntity> appEntities;

    public RecyclerAdapter(Context context, List<AppEntity> appEntities) {
        this.context = context;
        this.appEntities = appEntities;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the row the RecyclerView's layout
        // params without adding it to the parent twice.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AppEntity appEntity = appEntities.get(position);
        holder.ivAppIcon.setImageDrawable(appEntity.getAppIcon());
        holder.tvAppName.setText(appEntity.getAppName());
        // The listener is cleared first, so a recycled holder doesn't write into the new entity.
        holder.cbApp.setOnCheckedChangeListener(null);
        // The state is restored while no listener is attached, so showing the saved value doesn't
        // echo back into any entity.
        holder.cbApp.setChecked(appEntity.isChecked());
        holder.cbApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // appEntity is final and captured at each bind, so this listener updates the
                // entity of the row it was bound for.
                appEntity.setChecked(isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return appEntities.size();
    }

    /**
     * Being static, the holder keeps no reference to the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAppIcon;
        TextView tvAppName;
        CheckBox cbApp;

        ViewHolder(View itemView) {
            super(itemView);
            ivAppIcon = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            tvAppName = (TextView) itemView.findViewById(R.id.tv_app_name);
            cbApp = (CheckBox) itemView.findViewById(R.id.cb_app);
        }
    }
}
