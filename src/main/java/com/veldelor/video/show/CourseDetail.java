/*
 * Shows one course, passed in the launching Intent as a serialized VideoShowInfo under "info": it
 * fills the title, price, view count and favourite count, loads the cover image, and hosts either
 * the catalogue or the detail fragment in one frame. Each network call runs on a plain background
 * thread and reports back through the single Handler, keyed by the GETCOURSEINFO,
 * COLLECTIONTEACHER and ISCOLLECTION codes, so views are only touched on the main thread. onCreate
 * starts the favourite-status lookup. Tapping enter fetches the live state and opens VideoShow
 * only when lessonstate is 1. Tapping the favourite area adds the teacher unless isFriend is
 * already true.
 */
package com.veldelor.video.show;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.xutils.BitmapHelp;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程详情页面
 */
public class CourseDetail extends FragmentActivity {

	@ViewInject(R.id.clipping_back_btn)
	private ImageView back;

	@ViewInject(R.id.video_detail_catalog)
	private TextView catalog;

	@ViewInject(R.id.video_detail_detail)
	private TextView detail;

	@ViewInject(R.id.ivTvCourse)
	private ImageView ivTvCourse;

	@ViewInject(R.id.course_collection)
	private LinearLayout collect;

	@ViewInject(R.id.course_enter)
	private TextView enter;

	@ViewInject(R.id.course_collection_status)
	private TextView coolectionStatus;

	@ViewInject(R.id.course_price)
	private TextView price;

	@ViewInject(R.id.course_join_nums)
	private TextView joinNums;

	@ViewInject(R.id.course_subscribe)
	private TextView subscribe;

	@ViewInject(R.id.course_titel)
	private TextView titel;

	@ViewInject(R.id.video_image)
	private ImageView video_image;

	@ViewInject(R.id.video_detail_sign)
	private TextView sign;

	/**
	 * One instance is built in onCreate and reused each time the catalogue tab is picked, while
	 * the detail tab builds a new fragment on every tap.
	 */
	private CourseCatalog catalogFragment;

	private BitmapUtils bitmapUtils;
	private VideoShowInfo info;

	/**
	 * The handler switches on these codes. GETCOURSEINFO is handed to GetCourseInfo, and the other
	 * two are set by the threads in this class.
	 */
	private final int GETCOURSEINFO = 1;
	private final int COLLECTIONTEACHER = 2;
	private final int ISCOLLECTION = 3;

	/**
	 * Starts from the count in info and grows by one for each successful add, so the shown total
	 * is kept locally rather than fetched again.
	 */
	private int friendTotal;

	private UserInfoApplication application;

	private CommonLoading commonLoading;

	/**
	 * Set true by the lookup thread or by a successful add. While it is true, the favourite tap
	 * only shows a toast and sends no request.
	 */
	private boolean isFriend;
	/**
	 * Cleared when enter is tapped and set back only when a GETCOURSEINFO message is handled, so
	 * repeated taps start at most one request at a time.
	 */
	private boolean isGetCourseInfo = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_detail);
		// Must run after setContentView, because the annotated fields are looked up in the
		// inflated layout; every view field used below depends on it.
		ViewUtils.inject(this);

		// Every line below dereferences info, so the launching Intent has to carry it.
		info = (VideoShowInfo) getIntent().getSerializableExtra("info");

		// The catalogue is shown first; after this, the frame content changes only through
		// changeFragment.
		catalogFragment = new CourseCatalog(info);
		changeFragment(catalogFragment);
		commonLoading = new CommonLoading();

		titel.setText(info.getTitel());
		// A price of "0" is shown as free in green; any other value gets a yuan sign in orange, so
		// "99" becomes "￥99".
		if ("0".equals(info.getPrice())) {
			price.setText("免费");
			price.setTextColor(Color.parseColor("#72B276"));
		} else {
			price.setTextColor(Color.parseColor("#FF6600"));
			price.setText("￥" + info.getPrice());
		}
		joinNums.setText(info.getJoinNum() + "人观看");
		friendTotal = info.getFriendTotal();
		subscribe.setText(friendTotal + "人收藏");

		bitmapUtils = BitmapHelp.getBitmapUtils(CourseDetail.this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.teacher_info_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.teacher_info_bg);
		// 加载网络图片
		bitmapUtils.display(video_image, info.getImage());
		// Set before findisFriend, because its thread reads the user id from application.
		application = (UserInfoApplication) getApplicationContext();
		findisFriend(info.getTeacherId());

	}

	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may update
	 * views; the worker threads only send messages to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			// The reply is read as a JSON array, and only its first element is used. An empty
			// array changes nothing, and a reply that is not an array is only logged. Either way,
			// enter is re-armed first.
			case GETCOURSEINFO:
				isGetCourseInfo = true;
				String data = b.getString("data");
				try {
					JSONArray jsonAry = new JSONArray(data);
					if(jsonAry.length() > 0){
						JSONObject jsonObj = jsonAry.getJSONObject(0);
						joinNums.setText(jsonObj.getString("joinNum") + "人观看");
						// lessonstate 1 opens the classroom. 0, 2 and 3 each show their own toast,
						// and any other value is treated like 0.
						if(jsonObj.getInt("lessonstate") == 0){
							Toast.makeText(CourseDetail.this, "直播未开始", Toast.LENGTH_SHORT).show();
						}else if(jsonObj.getInt("lessonstate") == 1){
							toClassroom(info.getId());
						}else if(jsonObj.getInt("lessonstate") == 2){
							Toast.makeText(CourseDetail.this, "直播已结束", Toast.LENGTH_SHORT).show();
						}else if(jsonObj.getInt("lessonstate") == 3){
							Toast.makeText(CourseDetail.this, "课间休息", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(CourseDetail.this, "直播未开始", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Code "1" means added: the icon and text switch to the favourited look, the count
			// goes up (12 becomes 13) and isFriend is set. "2" means already favourited, and any
			// other code, including a missing one, shows failure.
			case COLLECTIONTEACHER:
				commonLoading.hide();
				if (b != null) {
					String code = b.getString("code");
					if ("2".equals(code)) {
						Toast.makeText(CourseDetail.this, "已经收藏过了", Toast.LENGTH_SHORT)
								.show();
					} else if ("1".equals(code)) {
						Toast.makeText(CourseDetail.this, "收藏成功", Toast.LENGTH_SHORT)
								.show();
						ivTvCourse.setImageResource(R.drawable.course_like);
						coolectionStatus.setTextColor(Color.parseColor("#3399CC"));
						friendTotal += 1;
						subscribe.setText(friendTotal + "人收藏");
						isFriend = true;
					} else {
						Toast.makeText(CourseDetail.this, "收藏失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			case ISCOLLECTION:
				// Closes the dialog opened by findisFriend. The dialog is cancelable, so the
				// user can dismiss it if this message never arrives.
				commonLoading.hide();
				if(isFriend){
					ivTvCourse.setImageResource(R.drawable.course_like);
					coolectionStatus.setTextColor(Color.parseColor("#3399CC"));
				}
				break;
			default:
				break;
			}
		}
	};

	@OnClick({ 2131558628, 2131558637, 2131558638, 2131558629, 2131558641, 2131558632 })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.clipping_back_btn:
			finish();
			break;
		case R.id.video_detail_catalog:
			// The tab styling is switched before the frame content is swapped.
			changeBack(1);
			changeFragment(catalogFragment);
			break;
		case R.id.video_detail_detail:
			changeBack(2);
			
			 changeFragment(new CourseDetailFragment(info));
			break;
		case R.id.course_enter:
			// Blocks a second request while one is still pending.
			if(isGetCourseInfo){
				isGetCourseInfo = false;
				GetCourseInfo.getCourseInfoById(CourseDetail.this, info.getId(), handler, GETCOURSEINFO);	
			}
			break;
		case R.id.course_collection:
			if(isFriend){
				Toast.makeText(CourseDetail.this, "已经收藏过了", Toast.LENGTH_SHORT)
				.show();
			}else{
				addFriends();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a cancelable loading dialog, then calls friend/addFriend on a worker thread with the
	 * user id and the teacher id. A reply of exactly "{}" sends no message. Otherwise errcode and
	 * errmsg are copied into the bundle as "code" and "msg" and posted as COLLECTIONTEACHER, where
	 * the dialog is closed.
	 */
	private void addFriends() {
		commonLoading.createLoading(this, "收藏老师中...");
		commonLoading.setCancelable(true);

		new Thread() {
			public void run() {
				// The prefix resource forms the start of the request URL; getString is called here
				// on the worker thread.
				String url = getString(R.string.prefix)
						+ "friend/addFriend?" + "userId="
						+ application.getsUserId() + "&" + "friendId="
						+ info.getTeacherId();
				String s = CommanHttpPostOrGet.doGet(url);
				if (!"{}".equals(s)) {
					Map<String, String> map = CommomJson.jsonToMap(s);
					Bundle bundle = new Bundle();
					bundle.putString("msg", map.get("errmsg"));
					bundle.putString("code", map.get("errcode"));

					Message msg = Message.obtain();
					msg.setData(bundle);
					msg.what = COLLECTIONTEACHER;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Builds the stream path as the rtspIp resource, then the course id, then ".sdp", so id "42"
	 * ends in "42.sdp". It also forwards info to VideoShow.
	 */
	public void toClassroom(String id) {
		Intent intent = new Intent(this, VideoShow.class);
		intent.putExtra("path", getString(R.string.rtspIp) + id + ".sdp");
		intent.putExtra("info", info);
		startActivity(intent);
	}

	/**
	 * Replaces whatever is in video_detail_frame. The transaction is not added to the back stack,
	 * so Back leaves the activity instead of returning to the earlier tab.
	 */
	public void changeFragment(Fragment f) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction ft = fManager.beginTransaction();
		ft.replace(R.id.video_detail_frame, f);
		ft.commit();
	}

	/**
	 * 1 highlights the catalogue tab (bg_1, white text) and dims the detail tab; 2 does the
	 * reverse; any other value changes nothing.
	 */
	private void changeBack(int i) {
		switch (i) {
		case 1:
			catalog.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			catalog.setTextColor(Color.WHITE);
			detail.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
			detail.setTextColor(Color.BLACK);
			break;
		case 2:
			catalog.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
			catalog.setTextColor(Color.BLACK);
			detail.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			detail.setTextColor(Color.WHITE);
			break;
		}
	}
	
	

	// 查询是否已收藏该老师
	private void findisFriend(final String teaId) {
		// Shows a cancelable dialog, then queries friend/findisFriend on a worker thread. The
		// handler closes the dialog when ISCOLLECTION arrives.
		commonLoading.createLoading(this, "获取信息中...");
		commonLoading.setCancelable(true);

		new Thread() {
			public void run() {
				try {
					String url = getString(R.string.prefix)
							+ "friend/findisFriend?" + "userId="
							+ application.getsUserId()+ "&" + "friendId="
							+ teaId;
					String s = CommanHttpPostOrGet.doGet(url);
					JSONObject json = new JSONObject(s);
					String code = json.getString("errcode");
					// isFriend is written before the message is sent, so the handler sees the new
					// value when it applies the favourited look.
					if("1".equals(code)){
						isFriend = true;
					}
					handler.sendEmptyMessage(ISCOLLECTION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a loading dialog that is still open when the activity goes away, for example when
		// a request never answered.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
	}
}
