/*
 * Lists recording file names held in a Vector. Each name without its extension is split on
 * underscores to produce a title, a formatted time and a thumbnail address. The play button
 * reopens the same name, without its extension, in AnswerRecordingPlaybackActivity, marked with a
 * fixed source label.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.AnswerRecordingPlaybackActivity;
import com.veldelor.xutils.BitmapHelp;

import java.util.Vector;

public class ShakeAShakeAdapter extends BaseAdapter{

    class ShakeListItem{

        TextView tvVideoName;

        TextView tvVideoTime;

        Button btnStartPlay;
        ImageView ivRecordingImg;

    }

   private Activity activity;
   private BitmapUtils bitmapUtils;
   /**
    * Read once in the constructor and used as the base of every thumbnail URL.
    */
   private String prefix;
    private Vector<String> vecFile;

    public ShakeAShakeAdapter(Activity activity, Vector<String> vecFile) {
        this.activity = activity;
        this.vecFile = vecFile;
        bitmapUtils = BitmapHelp.getBitmapUtils(activity);
        bitmapUtils.configDefaultLoadingImage(R.drawable.icon_teacher_info_bg);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_teacher_info_bg);
        prefix=activity.getString(R.string.prefix);
    }

	@Override
	public int getCount() {
		return vecFile.size();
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
    public View getView(final int point, View convertView, ViewGroup parent) {

        ShakeListItem listItem;
        if(convertView==null) {
            convertView = LinearLayout.inflate(activity, R.layout.shake_a_shake_item, null);
            listItem = new ShakeListItem();
            listItem.tvVideoName = (TextView) convertView.findViewById(R.id.video_name_tv);
            listItem.tvVideoTime = (TextView) convertView.findViewById(R.id.video_time_tv);
            listItem.btnStartPlay = (Button) convertView.findViewById(R.id.startPlay);
            listItem.ivRecordingImg=(ImageView)convertView.findViewById(R.id.ivRecordingImg);

            convertView.setTag(listItem);
        }else{
            listItem = (ShakeListItem) convertView.getTag();
        }

        //视频名字
        String sVideoName = vecFile.get(point);
        //去除后缀名
        sVideoName = sVideoName.substring(0,sVideoName.indexOf("."));
        // The extension is cut at the first '.'. A name with no '.' makes indexOf return -1, and
        // substring then throws.
        if(sVideoName!=null) {

            // The fields are used by position: field 0 is a timestamp, fields 1 and 2 form the
            // title, and field 4 names the thumbnail.
            String []sVideoNames = sVideoName.split("_");

            if(sVideoNames!=null && sVideoNames.length>2) {
                // For example, "T_B_C" shows "C(B)".
                String name = sVideoNames[2] + "(" + sVideoNames[1] + ")";
                listItem.tvVideoName.setText(name);
                String time = sVideoNames[0];
                StringBuilder sb = new StringBuilder(time);
                // The inserts run from the highest offset down, so each one leaves the earlier
                // offsets in place. For example, "1234567890123456" becomes "1234567890 12:34:56".
                // A timestamp shorter than 14 characters throws StringIndexOutOfBoundsException.
                sb.insert(14, ":");
                sb.insert(12, ":");
                sb.insert(10, " ");
                listItem.tvVideoTime.setText(sb.toString());
                listItem.tvVideoTime.setVisibility(View.VISIBLE);

                // Only names with exactly five fields get a downloaded thumbnail, and hyphens in
                // field 4 become underscores in the file name. Four or six fields fall back to the
                // default image.
                if(sVideoNames.length==5 && sVideoNames[4]!=null ) {
                    bitmapUtils.display(listItem.ivRecordingImg,prefix + "upLoadImg/" + sVideoNames[4].replaceAll("-", "_") + ".png");
                } else {
                    listItem.ivRecordingImg.setImageResource(R.drawable.icon_teacher_info_bg);
                }

            }else{
                // With fewer than three fields, the raw name is shown and the time row is hidden,
                // so a recycled row does not keep another file's time.
                listItem.tvVideoName.setText(sVideoName);
                listItem.tvVideoTime.setVisibility(View.GONE);
                listItem.ivRecordingImg.setImageResource(R.drawable.icon_teacher_info_bg);
            }

        }

        //开始播放
        listItem.btnStartPlay.setOnClickListener(new View.OnClickListener() {
            // The name is read from vecFile again when the button is clicked, using the position
            // captured for this bind.
            @Override
            public void onClick(View view) {
                String sVideoName = vecFile.get(point);
                sVideoName = sVideoName.substring(0, sVideoName.indexOf("."));
                Intent intent = new Intent(activity, AnswerRecordingPlaybackActivity.class);
                intent.putExtra("videoName", sVideoName);
                // A fixed label is passed under the "video" key next to the base name.
                intent.putExtra("video", "摇一摇");
                activity.startActivity(intent);
            }
        });
        return convertView;
    }
}
