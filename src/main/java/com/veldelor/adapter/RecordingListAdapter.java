/*
 * Shows one row per RecordingBean with the teacher and student names and the recording date. Each
 * row's button builds a download address and hands it to RecordingListActivity.downLoadVideo. The
 * address is the prefix string resource followed by the bean's recording URL, encoded so that
 * spaces become %20 while ':' and '/' stay literal.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.activity.RecordingListActivity;
import com.veldelor.bean.RecordingBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RecordingListAdapter extends BaseAdapter {

	/**
	 * Caches a row's three child views in the row's tag, so a recycled row does not look them up
	 * again.
	 */
	class RecordingListItem{

		TextView teacherAndStudentName;
		TextView recordingDate;
		ImageButton updateBtn;
		
	}

	private Activity activity;
	private List<RecordingBean> recordingList;

	public RecordingListAdapter(Activity activity, List<RecordingBean> recordingList) {
		this.activity = activity;
		this.recordingList = recordingList;
	}

	@Override
	public int getCount() {
		return recordingList.size();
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
		RecordingListItem recording;

		if (convertView == null) {
			// Inflates a new row only when the list has no recycled view to offer; otherwise the
			// cached holder is reused.
			convertView = LinearLayout.inflate(activity, R.layout.recording_list_item, null);

			recording = new RecordingListItem();
			recording.teacherAndStudentName = (TextView) convertView.findViewById(R.id.recording_name_tv);
			recording.recordingDate = (TextView) convertView.findViewById(R.id.recording_date_tv);
			recording.updateBtn = (ImageButton) convertView.findViewById(R.id.recording_icon_ib);
			convertView.setTag(recording);

		} else {
			recording = (RecordingListItem) convertView.getTag();
		}
		
		recording.teacherAndStudentName.setText("老师姓名:"+recordingList.get(point).getTeacherName()+"  学生姓名:"+recordingList.get(point).getStudentName());
		recording.recordingDate.setText(recordingList.get(point).getRecordingDate());
		// The listener is set again on every bind, so a recycled row's button acts on the row's
		// current position rather than on the one it first showed.
		recording.updateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String url = null;
				try {
					// URLEncoder applies form encoding, which turns spaces into '+' and escapes
					// ':' and '/'. The replacements that follow undo this for path use. For
					// example, "a b/c" becomes "a+b%2Fc", then "a%20b%2Fc", then "a%20b/c". A
					// literal '+' in the source is encoded as %2B, so the '+' replacement only
					// affects spaces.
					url = URLEncoder.encode(activity.getString(R.string.prefix)
							+ recordingList.get(point).getRecordingUrl(), "utf-8").replaceAll("\\+", "%20");					
					url=url.replaceAll("%3A", ":");
					url=url.replaceAll("%2F", "/");					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// If encoding throws, url is still null when it is passed here.
				RecordingListActivity.downLoadVideo(activity, url);
			
			}
		});
		
		return convertView;
	}

}
