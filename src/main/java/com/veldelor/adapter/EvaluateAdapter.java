/*
 * Shows Evaluate records as rows with a rating bar, name, date and content, replacing blank names
 * and contents with fixed placeholder text. The row count comes from size, set through setSize,
 * rather than from the list's length. The caller must therefore set it after supplying the list
 * and keep it no larger than the list, or evaluates.get in getView goes past the end.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.bean.Evaluate;

import java.util.List;

public class EvaluateAdapter extends BaseAdapter {

    private Activity activity;
    private List<Evaluate> evaluates;
    /**
     * Row count reported to the list; it starts at 0, so the list is empty until setSize is
     * called.
     */
    private int size;
    private int[] iTool;

    public EvaluateAdapter(Activity activity, List<Evaluate> evaluates) {
        this.activity = activity;
        this.evaluates = evaluates;
    }

    @Override
    public int getCount() {
        return size;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        Evaluate evaluate = evaluates.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.evaluate_item, null);
            viewHolder.evaluate_ratingBar = (RatingBar) convertView
                    .findViewById(R.id.evaluate_ratingBar);
            viewHolder.evaluate_name_text = (TextView) convertView
                    .findViewById(R.id.evaluate_name_text);
            viewHolder.evaluate_date_text = (TextView) convertView
                    .findViewById(R.id.evaluate_date_text);
            viewHolder.evaluate_content_text = (TextView) convertView
                    .findViewById(R.id.evaluate_content_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The score is stored as a string and parsed here, so "4.5" sets a rating of 4.5; a
        // non-numeric score makes parseFloat throw, and nothing catches it in this method.
        viewHolder.evaluate_ratingBar.setRating(Float.parseFloat(evaluate
                .getScore()));
        String name = evaluate.getName();
        // The text is trimmed before the length test, so a name made only of spaces also gets the
        // placeholder.
        if (name == null || name.trim().length() == 0) {
            name = "无昵称";
        }
        viewHolder.evaluate_name_text.setText(name);
        viewHolder.evaluate_date_text.setText(evaluate.getDate());
        String content = evaluate.getContent();
        if (content == null || content.trim().length() == 0) {
            content = "无评论内容";
        }
        viewHolder.evaluate_content_text.setText(content);
        return convertView;
    }

    private class ViewHolder {
        RatingBar evaluate_ratingBar;
        TextView evaluate_name_text;
        TextView evaluate_date_text;
        TextView evaluate_content_text;
    }

    public int getSize() {
        return size;
    }

    /**
     * The list is not notified here; for a visible list to pick up the new count, the caller has
     * to call notifyDataSetChanged.
     */
    public void setSize(int size) {
        this.size = size;
    }
}
