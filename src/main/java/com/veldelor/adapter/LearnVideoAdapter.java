/*
 * Lists VideoInfoBean records with a name, creation date and thumbnail, plus a button that
 * downloads the row's video. The adapter is built either around a LearnVideoActivity or around a
 * plain Activity together with a StudyVideoFragment. Each constructor sets only one of activity
 * and context, and getView and the click handler test activity for null to choose the inflation
 * context and which downLoadVideo to call.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.LearnVideoActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.VideoInfoBean;
import com.veldelor.fragment.StudyVideoFragment;
import com.veldelor.xutils.BitmapHelp;

import java.util.List;

public class LearnVideoAdapter extends BaseAdapter {

	private List<VideoInfoBean> videoInfoBeans;
	private UserInfoApplication application;
	private BitmapUtils bitmapUtils;
	private StudyVideoFragment studyVideo;
	private LearnVideoActivity activity;
	private Activity context;

	/**
	 * Activity mode: context and studyVideo stay null, so inflation and downloads both go through
	 * the activity.
	 */
	public LearnVideoAdapter(LearnVideoActivity activity, List<VideoInfoBean> videoInfoBeans) {
		this.activity = activity;
		application = (UserInfoApplication) activity.getApplicationContext();
		this.videoInfoBeans = videoInfoBeans;
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
	}
	
	/**
	 * Fragment mode: activity stays null, so rows inflate with context and clicks call
	 * studyVideo.downLoadVideo.
	 */
	public LearnVideoAdapter(Activity context, StudyVideoFragment studyVideo, List<VideoInfoBean> videoInfoBeans) {
		this.studyVideo = studyVideo;
		this.context = context;
		application = (UserInfoApplication) context.getApplicationContext();
		this.videoInfoBeans = videoInfoBeans;
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
	}

	@Override
	public int getCount() {
		return videoInfoBeans.size();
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
	public View getView(final int point, View convertView, ViewGroup parent) {
		LearnVideoList list;
		// Views are inflated and looked up only for new rows; recycled views reuse the holder
		// stored in their tag.
		if (convertView == null) {
			if (activity == null) {
				convertView = LinearLayout.inflate(context, R.layout.learning_video_item, null);
			} else {
				convertView = LinearLayout.inflate(activity, R.layout.learning_video_item, null);
			}
			list = new LearnVideoList();
			list.tvVideoName = (TextView) convertView.findViewById(R.id.video_name_tv);
			list.tvVideoCreateDate = (TextView) convertView.findViewById(R.id.video_details_tv);
			list.ibVideoIcon = convertView.findViewById(R.id.video_lcon_ib);
			list.btnLookVideo = (Button) convertView.findViewById(R.id.look_video);
			convertView.setTag(list);
		} else {
			list = (LearnVideoList) convertView.getTag();
		}
		
		list.tvVideoName.setText(videoInfoBeans.get(point).getVideoName());
		list.tvVideoCreateDate.setText(videoInfoBeans.get(point).getVideoCreateDate());
		// The thumbnail is fetched from the row's image URL through xUtils BitmapUtils.
		bitmapUtils.display(list.ibVideoIcon, videoInfoBeans.get(point).getVideoImgUrl()); 
		
		// The listener is replaced on every bind and captures this row's position, so a recycled
		// button acts on the row it currently shows.
		list.btnLookVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The video URL is looked up by position when the button is clicked, not when the
				// row is bound.
				if (activity == null) {
					studyVideo.downLoadVideo(context, videoInfoBeans.get(point).getVideoUrl());
				} else {
					activity.downLoadVideo(activity, videoInfoBeans.get(point).getVideoUrl());
				}
			}
		});
		return convertView;
	}

	class LearnVideoList {
		TextView tvVideoName;
		TextView tvVideoCreateDate;
		View ibVideoIcon;
		Button btnLookVideo;
	}

}
