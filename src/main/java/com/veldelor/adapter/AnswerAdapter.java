/*
 * Shows a fixed two-cell strip of tool icons on the answer screen and darkens each cell whose flag
 * is set for the page held in AnswerActivity.page. Icons come from iTool and flags from
 * recordTool, both indexed by cell position, so a changed flag shows on the next redraw.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bradedex.tutor.R;
import com.veldelor.activity.AnswerActivity;

import java.util.List;
import java.util.Map;

/**
 * 答疑的适配器，跟答疑布局的题目选择个数有关
 */
public class AnswerAdapter extends BaseAdapter {

    private Activity activity;
    private int[] iTool;
    /**
     * Keyed by the page number as a decimal string; each list holds one flag per cell and needs at
     * least two entries.
     */
    private Map<String,List<Boolean>> recordTool;

    public AnswerAdapter(Activity activity, int[] iTool,Map<String,List<Boolean>> recordTool) {
        this.activity = activity;
        this.iTool = iTool;
        this.recordTool=recordTool;
    }

    @Override
    public int getCount() {
        // Always two cells, so iTool and each flag list must have indices 0 and 1.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AreaParameters areaParameters;
        // Read on every bind so the highlight follows the current page; a missing page key throws
        // NullPointerException.
        boolean check=recordTool.get(String.valueOf(AnswerActivity.page)).get(position);
        if (convertView == null) {
            areaParameters = new AreaParameters();
            convertView = LayoutInflater.from(activity).inflate(R.layout.answer_tool_item, null);
            areaParameters.toolItemIv = (ImageView) convertView.findViewById(R.id.answer_tool_item_iv);

            convertView.setTag(areaParameters);
        } else {
            areaParameters = (AreaParameters) convertView.getTag();
        }
        areaParameters.toolItemIv.setImageResource(iTool[position]);
        // Both branches set a colour so a recycled cell drops the previous cell's highlight:
        // mostly opaque black when selected, fully transparent otherwise.
        if (check) {//根据选中设置背景
            convertView.setBackgroundColor(Color.parseColor("#e0000000"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
        }


        return convertView;
    }


    private class AreaParameters {
        ImageView toolItemIv;
    }
}
