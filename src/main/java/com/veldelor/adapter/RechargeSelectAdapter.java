/*
 * Renders a list of strings as selectable text cells and highlights exactly one of them. The
 * caller picks the highlighted row by passing its position to changedData, which stores it and
 * asks the list to redraw. getView then compares each row's position with that stored index and
 * styles the row as selected or unselected.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;

import java.util.List;

public class RechargeSelectAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Defaults to 0, so the first row is highlighted until changedData is called. A value outside
     * 0..size-1 highlights no row.
     */
    private int selectIndex;
    private List<String> rechargeSelectItem;

    public RechargeSelectAdapter(Activity activity, List<String> rechargeSelectItem) {
        super();
        this.activity = activity;
        this.rechargeSelectItem = rechargeSelectItem;
    }

    @Override
    public int getCount() {
        return rechargeSelectItem.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int point, View view, ViewGroup arg2) {
        final String selectItem = rechargeSelectItem.get(point);

        // Reuses the recycled row's cached TextView so findViewById runs only when a row is first
        // inflated.
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.recharge_select_item, null);
            holder.tvRechargeSelect = (TextView) view.findViewById(R.id.tvRechargeSelect);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.tvRechargeSelect.setText(selectItem);
        // Both branches set the text colour and the background, because a recycled view keeps
        // whatever style it was last given.
        if (selectIndex == point) {
            holder.tvRechargeSelect.setTextColor(Color.parseColor("#ffffff"));
            holder.tvRechargeSelect.setBackgroundResource(R.drawable.round_5_bg_47b0dd);
        }else{
            holder.tvRechargeSelect.setTextColor(Color.parseColor("#47B0DD"));
            holder.tvRechargeSelect.setBackgroundResource(R.drawable.round_5_frame_47b0dd);
        }

        return view;
    }

    private class ViewHolder {
        TextView tvRechargeSelect;
    }

    /**
     * Calling notifyDataSetChanged after storing the index makes getView run again for the visible
     * rows, so the old and new selections are restyled together.
     */
    public void changedData(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();

    }

}
