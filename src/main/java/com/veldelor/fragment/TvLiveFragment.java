/*
 * Shows the live-broadcast tab: a grid of teacher groups sized to scroll sideways, plus two
 * classroom cards and two highlight cards. onCreateView injects the annotated views, then init
 * sets up image loading and starts a worker thread that GETs the group lists. If the reply has
 * errcode 1, the thread stores the three arrays in fields and posts message 1, and the handler
 * then fills the grid and cards. The click handlers later read the same arrays, either to pass one
 * group's JSON to the details screen or to open the list screen.
 */
package com.veldelor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.LiveCourseDetailsActivity;
import com.veldelor.activity.LiveCourseListActivity;
import com.veldelor.adapter.TvLIveFamousTeachAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonDpToPxOrPxToDp;
import com.veldelor.utils.IntentUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播界面对应的Fragment
 */
public class TvLiveFragment extends Fragment implements View.OnClickListener {
	@ViewInject(R.id.gvTeacherLive)
	private GridView gvTeacherLive; // 名师直播祝
	@ViewInject(R.id.ivCourseStatusPreviewOne)
	private ImageView ivCourseStatusPreviewOne; // 课堂实况预览图1
	@ViewInject(R.id.tvCourseStatusTotalOne)
	private TextView tvCourseStatusTotalOne; // 课堂实况人数1
	@ViewInject(R.id.tvCourseStatusTitle)
	private TextView tvCourseStatusTitle;// 课堂实况标题1
	@ViewInject(R.id.ivPreviewCourseStatusTow)
	private ImageView ivPreviewCourseStatusTow; // 课堂实况预览图2
	@ViewInject(R.id.tvCourseStatusTotalTow)
	private TextView tvCourseStatusTotalTow; // 课堂实况人数2
	@ViewInject(R.id.tvCourseStatusTitleTow)
	private TextView tvCourseStatusTitleTow; // 课堂实况标题2
	@ViewInject(R.id.ivWonderfulPreviewOne)
	private ImageView ivWonderfulPreviewOne; // 精彩直播预览图1
	@ViewInject(R.id.tvWonderfulTotalOne)
	private TextView tvWonderfulTotalOne; // 精彩直播人数1
	@ViewInject(R.id.tvWonderfulTvTitleOne)
	private TextView tvWonderfulTvTitleOne;// 精彩直播标题1
	@ViewInject(R.id.ivPreviewTow)
	private ImageView ivPreviewTow; // 精彩直播预览图2
	@ViewInject(R.id.tvWonderfulTotalTow)
	private TextView tvWonderfulTotalTow; // 精彩直播人数2
	@ViewInject(R.id.tvWonderfulTvTitleTow)
	private TextView tvWonderfulTvTitleTow; // 精彩直播标题2
	@ViewInject(R.id.rlCourseStatusOne)
	private RelativeLayout rlCourseStatusOne; // 课堂实况1
	@ViewInject(R.id.rlCourseStatusTow)
	private RelativeLayout rlCourseStatusTow; // 课堂实况2
	@ViewInject(R.id.rlWonderfulOne)
	private RelativeLayout rlWonderfulOne; // 精彩直播1
	@ViewInject(R.id.rlWonderfulTow)
	private RelativeLayout rlWonderfulTow; // 精彩直播2
	/**
	 * Loads posters asynchronously; init gives it one placeholder for both loading and failure.
	 */
	private BitmapUtils bitmapUtils;
	private View view;
	private TvLIveFamousTeachAdapter tvLIveFamousTeachAdapter;
	/**
	 * The three arrays are written by the worker thread before it posts message 1, and read
	 * afterwards by the handler and the click handlers; they stay null until a reply with errcode
	 * 1 arrives.
	 */
	private JSONArray teachGroupInfos;
	private JSONArray classroomGroupInfos;
	private JSONArray wonderfulGroupInfos;
	/**
	 * Server base URL from a string resource; the request URL and every poster path are appended
	 * to it.
	 */
	private String prefix;

	/**
	 * Created during field initialisation, so it runs messages on the looper of the thread that
	 * builds the fragment; the view updates below rely on that being the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The reply can arrive after the fragment is detached; the dp conversions and the
				// adapter below need an activity, so the update is dropped.
				if (getActivity() == null) return;
				try {
					if (teachGroupInfos != null && teachGroupInfos.length() > 0) {
						// A list of exactly 7 gets an extra item named 更多 appended at position 7,
						// which the item click handler sends to the list screen.
						if (teachGroupInfos.length() == 7) {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("name", "更多");
							teachGroupInfos.put(jsonObj);
						}
						// The widths grow with the item count so the grid can extend past the
						// screen. For 7 teachers plus 更多, size is 8: spacing is 30dp*9-60dp =
						// 210dp and width is 50dp*9+210dp+50dp = 710dp, with each dp term rounded
						// to pixels separately.
						int size = teachGroupInfos.length();
						int spacingW = CommonDpToPxOrPxToDp.dip2px(getActivity(), 30) * (size + 1);
						spacingW = spacingW - CommonDpToPxOrPxToDp.dip2px(getActivity(), 60);
						int gridviewWidth = CommonDpToPxOrPxToDp.dip2px(getActivity(), 50) * (size + 1);
						gridviewWidth = gridviewWidth + spacingW + CommonDpToPxOrPxToDp.dip2px(getActivity(), 50);
						tvLIveFamousTeachAdapter = new TvLIveFamousTeachAdapter(getActivity(), teachGroupInfos);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
								LinearLayout.LayoutParams.MATCH_PARENT);
						gvTeacherLive.setLayoutParams(params);
						gvTeacherLive.setStretchMode(GridView.NO_STRETCH);
						// There is one more column than there are items, matching the (size + 1)
						// factor used in the width.
						gvTeacherLive.setNumColumns(size + 1);
						gvTeacherLive.setAdapter(tvLIveFamousTeachAdapter);
					}

					// Only the first two entries fill cards; later entries are read but shown
					// nowhere. A card is made visible here only when its entry exists.
					if (classroomGroupInfos != null && classroomGroupInfos.length() > 0) {
						for (int i = 0; i < classroomGroupInfos.length(); i++) {
							JSONObject group = classroomGroupInfos.getJSONObject(i);
							// A missing key throws JSONException, which skips every update after
							// it, including the whole highlight section.
							String poster = group.getString("poster");
							String joinNum = group.getString("joinNum");
							String title = group.getString("title");
							if (i == 0) {
								rlCourseStatusOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivCourseStatusPreviewOne, prefix + poster);
								tvCourseStatusTotalOne.setText(joinNum);
								tvCourseStatusTitle.setText(title);
							} else if (i == 1) {
								rlCourseStatusTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewCourseStatusTow, prefix + poster);
								tvCourseStatusTotalTow.setText(joinNum);
								tvCourseStatusTitleTow.setText(title);
							}
						}
					}
					if (wonderfulGroupInfos != null && wonderfulGroupInfos.length() > 0) {
						for (int i = 0; i < wonderfulGroupInfos.length(); i++) {
							JSONObject group = wonderfulGroupInfos.getJSONObject(i);
							String poster = group.getString("poster");
							String joinNum = group.getString("joinNum");
							String title = group.getString("title");
							if (i == 0) {
								rlWonderfulOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivWonderfulPreviewOne, prefix + poster);
								tvWonderfulTotalOne.setText(joinNum);
								tvWonderfulTvTitleOne.setText(title);
							} else if (i == 1) {
								rlWonderfulTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewTow, prefix + poster);
								tvWonderfulTotalTow.setText(joinNum);
								tvWonderfulTvTitleTow.setText(title);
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.index_tv_live_layout, null);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	/**
	 * Must run after ViewUtils.inject, because it touches gvTeacherLive and starts a fetch whose
	 * handler writes to the injected views.
	 */
	public void init() {
		bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
		// Read before the fetch starts because the worker thread builds its URL from it.
		prefix = getString(R.string.prefix);
		findGroupInfoByType();
		gvTeacherLive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Positions 0-6 are teacher groups and open the details screen with that
					// group's JSON under "group". Any later position, such as the appended 更多 at
					// 7, opens the list screen with no extras.
					if (position < 7) {
						Bundle data = new Bundle();
						data.putString("group", teachGroupInfos.getJSONObject(position).toString());
						IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, data, false);
					} else {
						IntentUtils.toActivity(getActivity(), LiveCourseListActivity.class, null, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	@OnClick({ R.id.ivWonderfulPreviewOne, R.id.ivPreviewTow, R.id.ivCourseStatusPreviewOne,
			R.id.ivPreviewCourseStatusTow, R.id.tvMoreWonderfulBtn, R.id.tvMoreCourseStatusBtn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivWonderfulPreviewOne:
			Bundle wonderfulOne = new Bundle();
			if (wonderfulGroupInfos != null && wonderfulGroupInfos.length() > 0) {
				try {
					wonderfulOne.putString("group", wonderfulGroupInfos.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, wonderfulOne, false);
			break;
		case R.id.ivPreviewTow:
			Bundle wonderfulTow = new Bundle();
			if (wonderfulGroupInfos != null && wonderfulGroupInfos.length() > 1) {
				try {
					wonderfulTow.putString("group", wonderfulGroupInfos.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, wonderfulTow, false);
			break;
		case R.id.ivCourseStatusPreviewOne:
			Bundle courseStatusOne = new Bundle();
			if (classroomGroupInfos != null && classroomGroupInfos.length() > 0) {
				try {
					courseStatusOne.putString("group", classroomGroupInfos.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, courseStatusOne, false);
			break;
		case R.id.ivPreviewCourseStatusTow:
			Bundle courseStatusTow = new Bundle();
			if (classroomGroupInfos != null && classroomGroupInfos.length() > 1) {
				try {
					courseStatusTow.putString("group", classroomGroupInfos.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), LiveCourseDetailsActivity.class, courseStatusTow, false);
			break;
		case R.id.tvMoreWonderfulBtn:
			Bundle typeOne = new Bundle();
			typeOne.putString("type", "精彩直播");
			IntentUtils.toActivity(getActivity(), LiveCourseListActivity.class, typeOne, false);
			break;
		case R.id.tvMoreCourseStatusBtn:
			Bundle typeTow = new Bundle();
			typeTow.putString("type", "课堂实况");
			IntentUtils.toActivity(getActivity(), LiveCourseListActivity.class, typeTow, false);
			break;
		}
	}

	/**
	 * 根据group类型获取组织信息集合
	 */
	private void findGroupInfoByType() {
		// Runs the blocking GET off the UI thread. Any errcode other than 1 posts nothing, so the
		// grid stays empty and the cards keep their layout visibility; a JSONException is only
		// printed.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String url = prefix + "group/findGroupInfoByType";
				String result = CommanHttpPostOrGet.doGet(url);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					if (jsonObj.getInt("errcode") == 1) {
						teachGroupInfos = jsonObj.getJSONArray("teachGroupInfos");
						classroomGroupInfos = jsonObj.getJSONArray("classroomGroupInfos");
						wonderfulGroupInfos = jsonObj.getJSONArray("wonderfulGroupInfos");
						// Message.obtain takes a pooled message; what = 1 is the only case the
						// handler acts on.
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
	}

}
