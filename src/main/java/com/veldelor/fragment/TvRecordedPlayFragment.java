/*
 * Shows recorded courses in three sections, each with up to two preview cards, and opens course
 * detail or course list screens when tapped. On view creation, xUtils injects the views, init sets
 * up the image loader and server prefix, and findHotCurriculum fetches a JSON payload on a worker
 * thread. The worker stores three JSONArrays in fields and signals the handler, which fills the
 * cards. onClick reads those same fields to pass the chosen course, as JSON text, to the detail
 * screen.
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
import com.veldelor.activity.CurriculumListActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.IntentUtils;
import com.veldelor.view.TvNewsShowView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制节目
 */
public class TvRecordedPlayFragment extends Fragment implements View.OnClickListener {
	private BitmapUtils bitmapUtils;
	private View view;
	private String prefix;
	/**
	 * Each array is null until a response with errcode 1 is parsed. The worker thread writes them,
	 * and the handler and onClick later read them.
	 */
	private JSONArray eliteProduction, vip, animation;
	@ViewInject(R.id.slideShowView)
	private TvNewsShowView slideShowView;
	@ViewInject(R.id.ivVIPPreviewOne)
	private ImageView ivVIPPreviewOne;
	@ViewInject(R.id.tvVIPTitle)
	private TextView tvVIPTitle;
	@ViewInject(R.id.tvVIPTotalOne)
	private TextView tvVIPTotalOne;
	@ViewInject(R.id.ivPreviewVIPTow)
	private ImageView ivPreviewVIPTow;
	@ViewInject(R.id.tvVIPTitleTow)
	private TextView tvVIPTitleTow;
	@ViewInject(R.id.tvVIPTotalTow)
	private TextView tvVIPTotalTow;
	@ViewInject(R.id.rlVIPPreviewOne)
	private RelativeLayout rlVIPPreviewOne;
	@ViewInject(R.id.rlVIPPreviewTow)
	private RelativeLayout rlVIPPreviewTow;
	@ViewInject(R.id.ivAnimationPreviewOne)
	private ImageView ivAnimationPreviewOne;
	@ViewInject(R.id.rlAnimationPreviewOne)
	private RelativeLayout rlAnimationPreviewOne;
	@ViewInject(R.id.tvAnimationTitle)
	private TextView tvAnimationTitle;
	@ViewInject(R.id.tvAnimationTotalOne)
	private TextView tvAnimationTotalOne;
	@ViewInject(R.id.ivPreviewAnimationTow)
	private ImageView ivPreviewAnimationTow;
	@ViewInject(R.id.rlAnimationPreviewTow)
	private RelativeLayout rlAnimationPreviewTow;
	@ViewInject(R.id.tvAnimationTitleTow)
	private TextView tvAnimationTitleTow;
	@ViewInject(R.id.tvAnimationTotalTow)
	private TextView tvAnimationTotalTow;
	@ViewInject(R.id.ivFamousSchoolPreviewOne)
	private ImageView ivFamousSchoolPreviewOne;
	@ViewInject(R.id.rlFamousSchoolPreviewOne)
	private RelativeLayout rlFamousSchoolPreviewOne;
	@ViewInject(R.id.ivPreviewTow)
	private ImageView ivPreviewTow;
	@ViewInject(R.id.tvFamousSchoolTvTitleOne)
	private TextView tvFamousSchoolTvTitleOne;
	@ViewInject(R.id.tvFamousSchoolTotalOne)
	private TextView tvFamousSchoolTotalOne;
	@ViewInject(R.id.tvFamousSchoolTvTitleTow)
	private TextView tvFamousSchoolTvTitleTow;
	@ViewInject(R.id.rlFamousSchoolPreviewTow)
	private RelativeLayout rlFamousSchoolPreviewTow;
	@ViewInject(R.id.tvFamousSchoolTotalTow)
	private TextView tvFamousSchoolTotalTow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied. The root is
		// kept in view.
		view = inflater.inflate(R.layout.index_tv_recorded_play_layout, null);
		// Injection fills every @ViewInject field and wires the @OnClick method. It must run
		// before slideShowView or any card is touched, or those fields would still be null.
		ViewUtils.inject(this, view);
		slideShowView.setActivity(getActivity());
		init();
		return view;
	}

	/**
	 * Sets up the image loader and URL prefix, then starts loading, so prefix must be set before
	 * findHotCurriculum reads it.
	 */
	public void init() {
		// The loading and load-failed placeholders use the same drawable, so a thumbnail that
		// failed looks the same as one still loading.
		bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
		prefix = getString(R.string.prefix);
		findHotCurriculum();
	}

	/**
	 * Only the IDs listed here reach onClick. Image taps send the course at index 0 or 1 of their
	 * section. "More" buttons send a fixed category label under "type" to the list screen.
	 */
	@OnClick({ R.id.ivPreviewTow, R.id.ivFamousSchoolPreviewOne, R.id.tvMoreFamousSchoolBtn, R.id.ivVIPPreviewOne, R.id.tvMoreVIPBtn, R.id.ivPreviewVIPTow, R.id.ivAnimationPreviewOne, R.id.tvMoreAnimationBtn, R.id.ivPreviewAnimationTow })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPreviewTow:// 名校出品
			Bundle famousSchoolTow = new Bundle();
			// Index 1 needs at least two entries. With a shorter or null array the bundle stays
			// empty and the detail screen still opens: with one elite course, a tap on the second
			// card passes an empty bundle.
			if (null != eliteProduction && eliteProduction.length() > 1) {
				try {
					famousSchoolTow.putString("curriculum", eliteProduction.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, famousSchoolTow, false);
			break;
		case R.id.ivFamousSchoolPreviewOne:// 名校出品
			Bundle famousSchoolOne = new Bundle();
			if (null != eliteProduction && eliteProduction.length() > 0) {
				try {
					famousSchoolOne.putString("curriculum", eliteProduction.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, famousSchoolOne, false);
			break;
		case R.id.tvMoreFamousSchoolBtn:// 更多
			Bundle typeOne = new Bundle();
			typeOne.putString("type", "名校出品");
			IntentUtils.toActivity(getActivity(), CurriculumListActivity.class, typeOne, false);
			break;
		case R.id.ivVIPPreviewOne:// VIP
			Bundle vipOne = new Bundle();
			if (null != vip && vip.length() > 0) {
				try {
					vipOne.putString("curriculum", vip.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, vipOne, false);
			break;
		case R.id.tvMoreVIPBtn:// 更多
			Bundle typeTow = new Bundle();
			typeTow.putString("type", "VIP专区");
			IntentUtils.toActivity(getActivity(), CurriculumListActivity.class, typeTow, false);
			break;
		case R.id.ivPreviewVIPTow:// VIP
			Bundle vipTow = new Bundle();
			if (null != vip && vip.length() > 1) {
				try {
					vipTow.putString("curriculum", vip.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, vipTow, false);
			break;
		case R.id.ivAnimationPreviewOne:// 动画
			Bundle animationOne = new Bundle();
			if (null != animation && animation.length() > 0) {
				try {
					animationOne.putString("curriculum", animation.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, animationOne, false);
			break;
		case R.id.tvMoreAnimationBtn:// 更多
			Bundle typeThree = new Bundle();
			typeThree.putString("type", "动画主题");
			IntentUtils.toActivity(getActivity(), CurriculumListActivity.class, typeThree, false);
			break;
		case R.id.ivPreviewAnimationTow:// 动画
			Bundle animationTow = new Bundle();
			if (null != animation && animation.length() > 1) {
				try {
					animationTow.putString("curriculum", animation.getJSONObject(1).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			IntentUtils.toActivity(getActivity(), CurriculumDetailsActivity.class, animationTow, false);
			break;
		default:
			break;
		}
	}

	private void findHotCurriculum() {
		// The network call runs off the UI thread, and its results reach the views only through
		// handler.
		new Thread() {
			public void run() {
				String url = prefix + "curriculum/findHotCurriculum";
				String result = CommanHttpPostOrGet.doGet(url);
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Any errcode other than 1 leaves the arrays unchanged and sends no message,
					// so no card is filled. getJSONArray also throws if a key is absent, which
					// skips the message too.
					if (jsonObj.getInt("errcode") == 1) {
						eliteProduction = jsonObj.getJSONArray("eliteProduction");// 名校出品
						vip = jsonObj.getJSONArray("vip");// VIP
						animation = jsonObj.getJSONArray("animation");// 动画
						Message msg = Message.obtain();
						msg.what = 1;
						// All three fields are assigned before sending, so the handler sees the
						// whole set together.
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * handleMessage, and so every view update below, runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what == 1 is the only message sent, by findHotCurriculum after all three arrays
			// are assigned.
			switch (msg.what) {
			case 1:
				// One try covers all three sections, so a missing key in any entry throws and
				// skips every section after it.
				try {
					String pic, hit, title;
					JSONObject curriculum;
					if (null != eliteProduction && eliteProduction.length() > 0) {
						// Every entry's fields are read, but only positions 0 and 1 have cards.
						// With three entries, j=2 reads thumbnails, frequency and name and
						// discards them, yet a missing key there still throws.
						for (int j = 0; j < eliteProduction.length(); j++) {
							curriculum = eliteProduction.getJSONObject(j);
							pic = curriculum.getString("thumbnails");// 课程略缩图
							hit = curriculum.getString("frequency");// 课程播放次数
							title = curriculum.getString("name");// 课程名称
							if (j == 0) {
								// Card containers are made visible only here, once data for that
								// slot exists.
								rlFamousSchoolPreviewOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivFamousSchoolPreviewOne, pic);
								tvFamousSchoolTotalOne.setText(hit);
								tvFamousSchoolTvTitleOne.setText(title);
							} else if (j == 1) {
								rlFamousSchoolPreviewTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewTow, pic);
								tvFamousSchoolTotalTow.setText(hit);
								tvFamousSchoolTvTitleTow.setText(title);
							}
						}
					}
					if (null != vip && vip.length() > 0) {
						for (int j = 0; j < vip.length(); j++) {
							curriculum = vip.getJSONObject(j);
							pic = curriculum.getString("thumbnails");// 课程略缩图
							hit = curriculum.getString("frequency");// 课程播放次数
							title = curriculum.getString("name");// 课程名称
							if (j == 0) {
								rlVIPPreviewOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivVIPPreviewOne, pic);
								tvVIPTotalOne.setText(hit);
								tvVIPTitle.setText(title);
							} else if (j == 1) {
								rlVIPPreviewTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewVIPTow, pic);
								tvVIPTotalTow.setText(hit);
								tvVIPTitleTow.setText(title);
							}
						}
					}
					if (null != animation && animation.length() > 0) {
						for (int j = 0; j < animation.length(); j++) {
							curriculum = animation.getJSONObject(j);
							pic = curriculum.getString("thumbnails");// 课程略缩图
							hit = curriculum.getString("frequency");// 课程播放次数
							title = curriculum.getString("name");// 课程名称
							if (j == 0) {
								rlAnimationPreviewOne.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivAnimationPreviewOne, pic);
								tvAnimationTotalOne.setText(hit);
								tvAnimationTitle.setText(title);
							} else if (j == 1) {
								rlAnimationPreviewTow.setVisibility(View.VISIBLE);
								bitmapUtils.display(ivPreviewAnimationTow, pic);
								tvAnimationTotalTow.setText(hit);
								tvAnimationTitleTow.setText(title);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			// Case 1 has no break and continues into default, which only breaks.
			default:
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the superclass teardown and calls destoryBitmaps on the slideshow set up in
		// onCreateView.
		slideShowView.destoryBitmaps();
	}
}
