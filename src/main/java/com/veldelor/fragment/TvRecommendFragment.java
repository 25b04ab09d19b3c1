/*
 * Shows the recommendation tab of the TV home screen: a slide-show, two highlight-broadcast cards
 * and two course cards. onCreateView injects the views, hands the activity to the slide-show, and
 * calls init, which starts a worker thread that GETs the first page of two hot groups and courses.
 * If the reply has errcode 1, the thread stores both arrays and posts message 1, and the handler
 * fills the cards. Clicks open a details screen with one entry's JSON, or switch the parent
 * TvFragment's pager when one was passed in.
 */
package com.veldelor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.CurriculumDetailsActivity;
import com.veldelor.activity.LiveCourseDetailsActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.IntentUtils;
import com.veldelor.view.TvNewsShowView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电视首页中的推荐界面对应的Fragment
 */
public class TvRecommendFragment extends Fragment implements View.OnClickListener {
	@ViewInject(R.id.slideShowView)
	private TvNewsShowView slideShowView; // 轮播图
	@ViewInject(R.id.ivPreviewOne)
	private ImageView ivPreviewOne; // 精彩直播预览图1
	@ViewInject(R.id.tvTvTotalOne)
	private TextView tvTvTotalOne; // 精彩直播人数1
	@ViewInject(R.id.tvTvTitle)
	private TextView tvTvTitle;// 精彩直播标题1
	@ViewInject(R.id.ivPreviewTow)
	private ImageView ivPreviewTow; // 精彩直播预览图2
	@ViewInject(R.id.tvTvTotalTow)
	private TextView tvTvTotalTow; // 精彩直播人数2
	@ViewInject(R.id.tvTvTitleTow)
	private TextView tvTvTitleTow; // 精彩直播标题2
	@ViewInject(R.id.ivCoursePreviewOne)
	private ImageView ivCoursePreviewOne; // 优质课程预览图1
	@ViewInject(R.id.tvCourseTotalOne)
	private TextView tvCourseTotalOne; // 优质课程人数1
	@ViewInject(R.id.tvCourseTitle)
	private TextView tvCourseTitle;// 优质课程标题1
	@ViewInject(R.id.ivPreviewCourseTow)
	private ImageView ivPreviewCourseTow; // 优质课程预览图2
	@ViewInject(R.id.tvCourseTotalTow)
	private TextView tvCourseTotalTow; // 优质课程人数2
	@ViewInject(R.id.tvCourseTitleTow)
	private TextView tvCourseTitleTow; // 优质课程标题2
	@ViewInject(R.id.rlLiveOne)
	private RelativeLayout rlLiveOne;
	@ViewInject(R.id.rlLiveTow)
	private RelativeLayout rlLiveTow;
	@ViewInject(R.id.rlCourseOne)
	private RelativeLayout rlCourseOne;
	@ViewInject(R.id.rlCourseTow)
	private RelativeLayout rlCourseTow;
	/**
	 * Both arrays are written by the worker thread before it posts message 1; they stay null until
	 * a reply with errcode 1, and are read by the handler and by onClick.
	 */
	private JSONArray groupInfos;
	private JSONArray curriculums;
	private BitmapUtils bitmapUtils;
	/**
	 * Set only by the one-argument constructor; the "more" buttons use it to change the parent's
	 * pager page and do nothing while it is null.
	 */
	private TvFragment tvFragment;
	private View view;
	private String prefix;

	/**
	 * Runs on the looper of the thread that created the fragment; only message 1 is handled.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					// Indexes 0 and 1 fill the two broadcast cards, and a card becomes visible
					// only if its entry exists. A missing key throws JSONException and skips the
					// rest, including the course cards.
					if (groupInfos != null && groupInfos.length() > 0) {
						for (int i = 0; i < groupInfos.length(); i++) {
							JSONObject group = groupInfos.getJSONObject(i);
							String poster = group.getString("poster");
							String joinNum = group.getString("joinNum");
							String title = group.getString("title");
							if (i == 0) {
								rlLiveOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewOne, prefix + poster);
								tvTvTotalOne.setText(joinNum);
								tvTvTitle.setText(title);
							} else if (i == 1) {
								rlLiveTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewTow, prefix + poster);
								tvTvTotalTow.setText(joinNum);
								tvTvTitleTow.setText(title);
							}
						}
					}
					if (curriculums != null && curriculums.length() > 0) {
						for (int i = 0; i < curriculums.length(); i++) {
							JSONObject curriculum = curriculums.getJSONObject(i);
							String name = curriculum.getString("name");
							String frequency = curriculum.getString("frequency");
							// Thumbnails are displayed exactly as given, whereas the group posters
							// above are prefixed with the server URL.
							String thumbnails = curriculum.getString("thumbnails");
							if (i == 0) {
								rlCourseOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivCoursePreviewOne, thumbnails);
								// The course card's count field shows the frequency value.
								tvCourseTotalOne.setText(frequency);
								tvCourseTitle.setText(name);
							} else if (i == 1) {
								rlCourseTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewCourseTow, thumbnails);
								tvCourseTotalTow.setText(frequency);
								tvCourseTitleTow.setText(name);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * The system calls this when it recreates the fragment, in which case tvFragment stays null.
	 */
	public TvRecommendFragment() {
		super();
	}

	public TvRecommendFragment(TvFragment tvFragment) {
		super();
		this.tvFragment = tvFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.index_tv_recommend_layout, null);
		ViewUtils.inject(this, view);
		// The slide-show receives the hosting activity right after injection, once slideShowView
		// is set.
		slideShowView.setActivity(getActivity());
		init();
		return view;
	}

	public void init() {
		bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
		prefix = getString(R.string.prefix);
		findRecommendInfo();
	}

	/**
	 * Preview clicks open the details screens, with groups under "group" and courses under
	 * "curriculum"; if the entry is absent, the bundle stays empty and the screen still opens. The
	 * two "more" buttons move the parent pager to page 1 or 2.
	 */
	@Override
	@OnClick({ R.id.ivCoursePreviewOne, R.id.ivPreviewCourseTow, R.id.ivPreviewOne, R.id.ivPreviewTow,
			R.id.tvMoreCourseBtn, R.id.tvMoreTvBtn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPreviewOne:
			Bundle groupOne = new Bundle();
			if (groupInfos != null && groupInfos.length() > 0) {
				try {
					groupOne.putString("group", groupInfos.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, groupOne, false);

			break;
		case R.id.ivPreviewTow:
			Bundle groupTow = new Bundle();
			if (groupInfos != null && groupInfos.length() > 1) {
				try {
					groupTow.putString("group", groupInfos.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, groupTow, false);
			break;
		case R.id.tvMoreTvBtn:
			if (tvFragment != null) {
				tvFragment.vpTv.setCurrentItem(1);
			}
			break;
		case R.id.ivCoursePreviewOne:
			Bundle courseOne = new Bundle();
			if (curriculums != null && curriculums.length() > 0) {
				try {
					courseOne.putString("curriculum", curriculums.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, courseOne, false);
			break;
		case R.id.ivPreviewCourseTow:
			Bundle courseTwo = new Bundle();
			if (curriculums != null && curriculums.length() > 1) {
				try {
					courseTwo.putString("curriculum", curriculums.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, courseTwo, false);
			break;
		case R.id.tvMoreCourseBtn:
			if (tvFragment != null) {
				tvFragment.vpTv.setCurrentItem(2);
			}
			break;
		}
	}

	/**
	 * 获取精彩直播和优质课程信息
	 */
	private void findRecommendInfo() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Asks for page 1 with a page size of 2, matching the two cards per section.
				String url = prefix + "group/findHotGroupInfoByPage?page=1&pageSize=2";
				String result = CommanHttpPostOrGet.doGet(url);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					// Any errcode other than 1 posts nothing and leaves the cards as laid out; a
					// JSONException is only printed.
					if (jsonObj.getInt("errcode") == 1) {
						groupInfos = jsonObj.getJSONArray("groupInfos");
						curriculums = jsonObj.getJSONArray("curriculums");
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes teardown on to the slide-show view after the base class's onDestroy.
		slideShowView.destoryBitmaps();
	}

}
