/*
 * Shows and edits the signed-in user's profile (nickname, province, grade, avatar, coin balance
 * and remaining package days), reading from and writing back to the UserInfoApplication object.
 * onCreate fills the views from the application; tapping a row opens a picker activity, and
 * onActivityResult copies its result into the views and the provinceId, classId and phaseId
 * fields. Saving posts the profile on a worker thread, and personalInfoHandler handles the reply
 * on the main thread. If a new avatar was encoded into imgBase64, it is uploaded after the profile
 * succeeds and the fields are committed on the second reply; otherwise they are committed at once.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ChoiceUserHeadDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.ChoiceUserHeadListener;
import com.veldelor.uri.ExpressionUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonalInformationActivity extends Activity {
	/**
	 * These annotated views are bound by ViewUtils.inject in onCreate and stay null until then;
	 * the unannotated views below are bound by PersonalInfoGetId.
	 */
	@ViewInject(R.id.info_head_bg_rl)
	private RelativeLayout info_head_bg_rl;
	@ViewInject(R.id.rlUserInfoHead)
	private RelativeLayout rlUserInfoHead;
	@ViewInject(R.id.info_user_id_tv)
	private TextView tvUserId;
	@ViewInject(R.id.info_user_time_word_tv)
	private TextView tvRemainingTime;
	@ViewInject(R.id.info_package_month_tv)
	private TextView info_package_month_tv;
	@ViewInject(R.id.info_user_package_month_tv)
	private TextView info_user_package_month_tv;
	@ViewInject(R.id.user_junior_package_month_tv)
	private TextView user_junior_package_month_tv;
	@ViewInject(R.id.user_senior_package_month_tv)
	private TextView user_senior_package_month_tv;

	// 用户头像
	private ImageView userHead;
	// 年级
	private TextView userGrade;
	// 地址信息
	private TextView userAddress;
	// 名字
	private TextView userName;
	// 返回按钮
	private ImageView btnInfoBack;

	/**
	 * classId, provinceId and phaseId start from the application values in onCreate and are
	 * replaced by picker results. savePersonalInfo sends them, and they are copied back to the
	 * application only after the server reports success.
	 */
	private String classId;
	// 获取网络状态
	private JudgeNetworkIsAvailable available;
	// 应用级别控制
	private UserInfoApplication application;
	// 加载进度条
	private CommonLoading commonLoading;
	private String provinceId;
	/**
	 * Set from the grade picker result; the application is given the grade view's text, not this
	 * field.
	 */
	private String className;
	// 手机头像的bmp
	private Bitmap bmp = null;
	// 提示信息
	private String errMsg = "";
	// 用户头像base64位元租
	private String imgBase64 = "";
	// 下载用户头像
	private BitmapUtils bitmapUtils;

	/**
	 * Set before a save request starts and cleared by the handler on any reply, so repeated taps
	 * on save are ignored until the first reply arrives.
	 */
	private boolean isLoading = false;

	@SuppressLint("HandlerLeak")
	private Handler personalInfoHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// Every reply, success or failure, closes the dialog opened by savePersonalInfo or
			// submitUserHead.
			commonLoading.dismiss();
			// Each reply lets the next save tap through.
			isLoading = false;
			super.handleMessage(msg);
			// -1 means either request got "{}" back, 0 means the server sent an errcode other than
			// 1, 1 means the profile was saved, and 2 means the avatar was uploaded.
			switch (msg.what) {
			case -1:
				Toast.makeText(PersonalInformationActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(PersonalInformationActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(PersonalInformationActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				// A non-empty imgBase64 means an image was picked on this screen. The avatar
				// bitmap is stored now, but the text fields are committed only when the upload
				// reply arrives as case 2.
				if (!"".equals(imgBase64)) {
					application.setUserHeadBtmp(bmp);
					submitUserHead();
				} else {
					application.setUserName(userName.getText().toString());
					application.setUserInTheProvince(userAddress.getText().toString());
					application.setUserProvinceId(provinceId);
					// 设置年级
					application.setUserClassName(userGrade.getText().toString());
					application.setUserClassId(classId);
					application.setPhaseId(phaseId);

					// Recomputes the package text because the grade picker may have changed
					// phaseId.
					setPackageMonthInfo();
				}
				break;
			// Upload succeeded: commits the same profile fields as the no-avatar branch, plus the
			// new bitmap.
			case 2:
				Toast.makeText(PersonalInformationActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				application.setUserName(userName.getText().toString());
				application.setUserInTheProvince(userAddress.getText().toString());
				application.setUserProvinceId(provinceId);
				// 设置年级
				application.setUserClassName(userGrade.getText().toString());
				application.setUserClassId(classId);
				application.setPhaseId(phaseId);
				application.setUserHeadBtmp(bmp);

				break;
			}
		};
	};
	/**
	 * The avatar dialog reports a choice. Point 0 starts ImgMainActivity under request code 0 and
	 * point 1 starts CameraActivity under request code 1; onActivityResult reads the "imgPath"
	 * extra from either one.
	 */
	private ChoiceUserHeadListener choiceUserHeadListener = new ChoiceUserHeadListener() {

		@Override
		public void choiceEquipment(int point) {
			switch (point) {
			case 0:
				Intent intent = new Intent(PersonalInformationActivity.this, ImgMainActivity.class);
				startActivityForResult(intent, 0);
				break;

			case 1:
				Intent intent2 = new Intent(PersonalInformationActivity.this, CameraActivity.class);
				startActivityForResult(intent2, 1);
				break;
			}
		}
	};
	/**
	 * "1", "2" and "3" select which package end date setPackageMonthInfo reads; blank or "0"
	 * leaves the grade text empty in onCreate.
	 */
	private String phaseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_information);
		// Must run before any annotated view is touched; PersonalInfoGetId must also run before
		// userHead is used a few lines below.
		ViewUtils.inject(this);
		// Registers this screen with the shared activity stack; onDestroy pops it again.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		bitmapUtils = BitmapHelp.getBitmapUtils(PersonalInformationActivity.this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.two);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.two);
		// 访问是否从home界面点下来的
		String home = getIntent().getStringExtra("home");
		// Any non-null "home" extra, whatever its value, makes the header background visible.
		if (home != null) {
			info_head_bg_rl.setVisibility(View.VISIBLE);
		}

		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		PersonalInfoGetId();
		application = (UserInfoApplication) getApplicationContext();
		// Starts loading the avatar from its URL; if the application already holds a bitmap, the
		// block at the end of onCreate replaces it with a circular copy.
		bitmapUtils.display(userHead, application.getUserHeadUrl());

		provinceId = application.getUserProvinceId();
		classId = application.getUserClassId();
		phaseId = application.getPhaseId();

		tvUserId.setText(application.getsUserId());// 设置用户id
		// The name is wrapped in a colored font tag; getText().toString() later yields only the
		// plain name, so the tag is not saved.
		userName.setText(Html.fromHtml("<font color='#FF6601'>" + application.getUserName() + "</font>"));
		userAddress.setText(application.getUserInTheProvince());

		// Shows the stored grade name only for a real phase, e.g. phaseId "2" shows it, while "0"
		// or "  " shows nothing.
		if (phaseId != null && phaseId.trim().length() > 0 && !"0".equals(phaseId))
			userGrade.setText(application.getUserClassName());
		else
			userGrade.setText("");

		// 设置用户头像
		if (!"".equals(application.getUserHeadBtmp()) && application.getUserHeadBtmp() != null) {
			userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(application.getUserHeadBtmp()));
		}

	}

	/**
	 * Picks the end date for the current phase. A date that is missing, blank or the literal
	 * "null" shows 未购买; otherwise the day difference from now is shown, floored at 0, so a date 3
	 * days past gives "小学包月剩余0天" for phaseId "1". Any other phaseId leaves the text as it was.
	 */
	public void setPackageMonthInfo() {
		String packageMonthEndDate = application.getPackageMonthEndDate();
		String juniorPackageMonthEndDat = application.getJuniorPackageMonthEndDate();
		String seniorPackageMonthEndDate = application.getSeniorPackageMonthEndDate();

		if ("1".equals(phaseId)) {
			if (packageMonthEndDate == null || packageMonthEndDate.trim().length() == 0
					|| packageMonthEndDate.equals("null")) {
				info_user_package_month_tv.setText("未购买");
			} else {
				int day = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), packageMonthEndDate);
				if (day < 0) {
					day = 0;
				}
				info_user_package_month_tv.setText("小学包月剩余" + day + "天");
			}
		} else if ("2".equals(phaseId)) {
			if (juniorPackageMonthEndDat == null || juniorPackageMonthEndDat.trim().length() == 0
					|| juniorPackageMonthEndDat.equals("null")) {
				info_user_package_month_tv.setText("未购买");
			} else {
				int day = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), juniorPackageMonthEndDat);
				if (day < 0) {
					day = 0;
				}
				info_user_package_month_tv.setText("初中包月剩余" + day + "天");
			}
		} else if ("3".equals(phaseId)) {
			if (seniorPackageMonthEndDate == null || seniorPackageMonthEndDate.trim().length() == 0
					|| seniorPackageMonthEndDate.equals("null")) {
				info_user_package_month_tv.setText("未购买");
			} else {
				int day = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), seniorPackageMonthEndDate);
				if (day < 0) {
					day = 0;
				}
				info_user_package_month_tv.setText("高中包月剩余" + day + "天");
			}
		}

	}

	@Override
	protected void onResume() {
		// Pads a one-digit fraction to two digits: "12.5" has its dot at index 2, the fraction "5"
		// has length 1, so it becomes "12.50". "12" and ".5" (dot at index 0) are left unchanged.
		String money = application.getUserSurplusTime();
		if (money.lastIndexOf(".") > 0) {
			String decimal = money.substring(money.lastIndexOf(".") + 1, money.length());
			if (decimal.length() == 1) {
				money += "0";
			}
		}
		tvRemainingTime.setText(Html.fromHtml("剩余<font color='#FF6601'>" + money + "</font>e币"));

		// Writes the same TextView as setPackageMonthInfo, so whichever runs last decides the
		// text. A missing date or a difference of zero days or less shows 0.
		String vipDate = application.getVipDate();
		if (vipDate == null || "null".equals(vipDate) || vipDate.trim().length() == 0) {
			info_user_package_month_tv.setText(Html.fromHtml("剩余<font color='#FF6601'>0</font>天"));
		} else {
			String nowDate = DateUtil.getStringCurrentDateTime();
			int days = DateUtil.getDiffDays(nowDate, vipDate);
			if (days > 0) {
				info_user_package_month_tv.setText(Html.fromHtml("剩余<font color='#FF6601'>" + days + "</font>天"));
			} else {
				info_user_package_month_tv.setText(Html.fromHtml("剩余<font color='#FF6601'>0</font>天"));
			}
		}
		super.onResume();
	}

	/**
	 * The listed view ids are routed to tabClick; changeTab matches them against R.id constants.
	 */
	@OnClick({ 2131559221, 2131559231, 2131559236, 2131559241, 2131559246, 2131559180, 2131559251, 2131559254,
			2131559223, 2131559219, 2131559255 })
	public void tabClick(View v) {
		changeTab(v.getId());
	}

	@SuppressWarnings("deprecation")
	private void changeTab(int tabId) {
		switch (tabId) {
		case R.id.package_month_btn:
			Intent intent = new Intent(this, OnlineRechargeActivity.class);
			startActivity(intent);
			break;
		case R.id.info_back_btn:
			finish();
			break;
		case R.id.rlUserInfoHead:// 修改头像
			Dialog headDialog = new ChoiceUserHeadDialog(this, choiceUserHeadListener);
			headDialog.getWindow().setGravity(Gravity.BOTTOM);
			headDialog.show();
			break;
		case R.id.btnUserName:// 用户昵称

			Intent nameIntent = new Intent();
			nameIntent.setClass(PersonalInformationActivity.this, ModifyUserNameActivity.class);

			startActivityForResult(nameIntent, 2);
			break;
		case R.id.btnUserAddress:// 所在地区
			Intent addressIntent = new Intent();
			addressIntent.setClass(PersonalInformationActivity.this, AreaActivity.class);
			startActivityForResult(addressIntent, 3);
			break;
		case R.id.btnUserClass:// 所在年级
			Intent gradeIntent = new Intent();
			gradeIntent.setClass(PersonalInformationActivity.this, GradeActivity.class);
			startActivityForResult(gradeIntent, 4);
			break;
		// Switches the home screen to its recharge page if one is registered, closes this screen,
		// and still opens OnlineRechargeActivity on top.
		case R.id.btnUserTimeLength:// 剩余时间长，点击后跳转到充值界面
			if (UserInfoApplication.homeActivity != null)
				UserInfoApplication.homeActivity.toRechargeFragment();
			finish();
			Intent tileIntent = new Intent(this, OnlineRechargeActivity.class);
			startActivity(tileIntent);
			break;
		// Unlike the time-length row, these two only switch the home screen and close; they start
		// nothing.
		case R.id.junior_package_month_btn:
			if (UserInfoApplication.homeActivity != null)
				UserInfoApplication.homeActivity.toRechargeFragment();
			finish();
			break;
		case R.id.senior_package_month_btn:
			if (UserInfoApplication.homeActivity != null)
				UserInfoApplication.homeActivity.toRechargeFragment();
			finish();
			break;
		case R.id.btnUserInfoSave: // 提交按钮
			// The flag is raised before the network check, so the offline branch must lower it
			// again or every later tap would be ignored.
			if (!isLoading) {
				isLoading = true;
				if (JudgeNetworkIsAvailable.isNetworkAvailable(PersonalInformationActivity.this)) {
					savePersonalInfo();
				} else {
					Toast.makeText(PersonalInformationActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
					isLoading = false;
				}
			}

			break;
		}
	}

	/**
	 * 用户个人信息获取ID
	 */
	private void PersonalInfoGetId() {
		userHead = findViewById(R.id.info_user_head_iv);
		userGrade = findViewById(R.id.info_user_grade_word_tv);
		userAddress = findViewById(R.id.info_user_address_word_tv);
		userName = findViewById(R.id.info_user_name_word_tv);
		btnInfoBack = findViewById(R.id.info_back_btn);

	}

	/**
	 * 保存用户个人信息
	 */
	private void savePersonalInfo() {
		// The handler dismisses this dialog when the worker thread posts its reply.
		commonLoading.createLoading(PersonalInformationActivity.this, "提交信息中...");
		new Thread() {
			public void run() {

				// cityId is always sent as "0". The name comes from the view, so an edit returned
				// by ModifyUserNameActivity is included even though it has not been committed yet.
				String url = getString(R.string.prefix) + "user/updateUser";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", application.getsUserId()));
				params.add(new BasicNameValuePair("uname", userName.getText().toString()));
				params.add(new BasicNameValuePair("provinceId", provinceId));
				params.add(new BasicNameValuePair("cityId", "0"));
				params.add(new BasicNameValuePair("phaseId", phaseId));
				params.add(new BasicNameValuePair("classGradeId", classId));

				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result + "----result------");
				Message msg = new Message();
				// A "{}" reply from doPost is treated as an unreachable server and mapped to
				// message -1.
				if ("{}".equals(result)) {
					msg.what = -1;
					personalInfoHandler.sendMessage(msg);
				} else {
					// errMsg is written on this thread before sendMessage; the handler reads it on
					// the main thread for its toast.
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg");
					int resultCode = Integer.valueOf(map.get("errcode"));
					switch (resultCode) {
					case 1:
						msg.what = 1;
						personalInfoHandler.sendMessage(msg);
						break;
					default:
						msg.what = 0;
						personalInfoHandler.sendMessage(msg);
						break;
					}
				}
			};
		}.start();
	}

	/**
	 * 上传用户头像
	 */
	private void submitUserHead() {

		// 获取网络状态
		if (JudgeNetworkIsAvailable.isNetworkAvailable(PersonalInformationActivity.this)) {
			// Called from the handler on the main thread after the profile save. It checks the
			// network again; when offline it only shows a toast, and imgBase64 keeps its value.
			commonLoading.createLoading(PersonalInformationActivity.this, "提交用户头像中...");
			new Thread() {
				public void run() {
					String prefix = PersonalInformationActivity.this.getResources().getString(R.string.prefix);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// This endpoint takes the user id under the key "id", not "userId" as in
					// updateUser.
					params.add(new BasicNameValuePair("id", application.getsUserId()));
					params.add(new BasicNameValuePair("base64", imgBase64));
					String result = CommanHttpPostOrGet.doPost(prefix + "user/upLoadImg", params);
					if ("{}".equals(result)) {
						Message msg = new Message();
						msg.what = -1;
						personalInfoHandler.sendMessage(msg);
					} else {
						System.out.println(result);
						Map<String, String> map = CommomJson.jsonToMap(result);
						errMsg = map.get("errmsg").toString();
						int errcode = Integer.valueOf(map.get("errcode").toString());
						Message msg = new Message();
						// errcode 1 becomes message 2, which commits the profile and bitmap; any
						// other code becomes 0 and only shows errMsg.
						switch (errcode) {
						case 1:
							msg.what = 2;
							personalInfoHandler.sendMessage(msg);
							break;
						default:
							msg.what = 0;
							personalInfoHandler.sendMessage(msg);
							break;
						}
					}

				};
			}.start();
		} else {
			Toast.makeText(PersonalInformationActivity.this, "当前没有网络", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	@SuppressWarnings("static-access")
	@SuppressLint("SimpleDateFormat")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result, e.g. a picker closed with back, leaves every field unchanged whatever the
		// request code was.
		if (data == null) {
			return;
		} else {
			switch (requestCode) {
			case 0:
				// Only an existing file is decoded. It is decoded at the view's size, or at
				// 100x100 when the view has not been measured yet.
				if (data != null) {
					String imgPath2 = data.getStringExtra("imgPath");
					File file = new File(imgPath2);
					if (file.exists()) {
						if (userHead.getWidth() > 0 && userHead.getHeight() > 0) {
							bmp = ExpressionUtil.convertToBitmap(imgPath2, userHead.getWidth(), userHead.getHeight());
						} else {
							bmp = ExpressionUtil.convertToBitmap(imgPath2, 100, 100);
						}
						// Clears the placeholder background so that only the circular bitmap
						// shows.
						userHead.setBackgroundResource(0);
						userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));

						// Encodes the bitmap as JPEG at quality 100 and then as Base64.DEFAULT,
						// which wraps the text into lines. The string is sent only when the next
						// profile save succeeds.
						if (bmp != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							byte[] bytes = baos.toByteArray();
							imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
						}
					}

				}
				break;
			// The camera result is decoded at the view's current measured size.
			case 1:
				String imgPath = data.getStringExtra("imgPath");
				bmp = ExpressionUtil.convertToBitmap(imgPath, userHead.getWidth(), userHead.getHeight());
				userHead.setBackgroundResource(0);
				userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
				if (bmp != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bytes = baos.toByteArray();
					imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
				}
				break;
			case 2:
				// The name, area and grade results are applied only on RESULT_OK. They change the
				// screen alone until save succeeds.
				if (resultCode == Activity.RESULT_OK) {
					String nameResult = data.getExtras().getString("nameResult");
					userName.setText(nameResult);
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					String areaResult = data.getExtras().getString("provinceName");
					// provinceId is replaced together with the shown name, so the pair sent by
					// savePersonalInfo stays consistent.
					provinceId = data.getExtras().getString("provinceId");
					userAddress.setText(areaResult);
				}
				break;
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					className = data.getExtras().getString("className");
					classId = data.getExtras().getString("classId");
					// A new phaseId changes which end date setPackageMonthInfo reads after the
					// next successful save.
					phaseId = data.getExtras().getString("phaseId");
					userGrade.setText(className);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 从uri返回路径
	 * 
	 * @param contentUri
	 *            : uri
	 * @return 文件路径，查不到时为null
	 */
	private String getRealPathFromURI(Uri contentUri) {
		// Queries the MediaStore DATA column for the uri and returns the first row's path, or null
		// when the cursor has no rows.
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	@Override
	protected void onDestroy() {
		// Closes a loading dialog left open by a request still in flight before the activity's
		// window goes away.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		// Balances the pushActivity call made in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}

}
