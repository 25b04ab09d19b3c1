/*
 * Shows and edits the signed-in user's profile. On creation it fills the views from values held in
 * UserInfoApplication. Child activities started with request codes 0 to 4 return a new head image,
 * name, province or grade, which onActivityResult keeps only in the views and fields. The save
 * button posts the edits on a worker thread, and personalInfoHandler receives the result on the
 * main thread. When a new head image was picked, a successful profile save is followed by
 * submitUserHead, and only that upload's success copies every edited value back into the
 * application. The isLoading flag is set before a save starts and cleared by the handler, so taps
 * made while a request is pending are dropped.
 */
package com.veldelor.fragment;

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
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.AreaActivity;
import com.veldelor.activity.GradeActivity;
import com.veldelor.activity.ModifyUserNameActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.dialog.ChoiceUserHeadDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.ChoiceUserHeadListener;
import com.veldelor.uri.ExpressionUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.utils.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonalInforFragment extends Fragment{
	private ImageButton btnInfoBack;
	private ImageView userHead;
	private TextView userName;
	private TextView userAddress;
	private TextView userGrade;
	/**
	 * Bound by ViewUtils.inject rather than findViewById, so it is null until onCreateView has run
	 * the injection.
	 */
	@ViewInject(R.id.info_user_time_word_tv)
	private TextView tvRemainingTime;
	@ViewInject(R.id.info_user_id_tv)
	private TextView userId;
	private CommonLoading commonLoading;
	
	/**
	 * Last head image decoded in onActivityResult for request code 0 or 1. The handler stores it
	 * in the application after a successful save.
	 */
	private Bitmap bmp = null;
	
	/**
	 * Written on the worker threads from the server's "errmsg" field and read by the handler to
	 * build its toast.
	 */
	private String errMsg = "";
	private String prefix;
	private UserInfoApplication application;
	/**
	 * provinceId, classId and phaseId start from the application's values and are replaced by
	 * picker results. They are sent with the update request and copied back to the application
	 * only after the server accepts the change.
	 */
	private String provinceId;
	private String classId;
	private String className;
	private String phaseId;
	
	/**
	 * An empty string means no new head image has been encoded. Any other value makes a successful
	 * profile save continue with submitUserHead.
	 */
	private String imgBase64 = "";

	/**
	 * True from the moment a save is accepted until the handler receives any result, or until the
	 * no-network branch resets it.
	 */
	private boolean isLoading = false;
	
	@ViewInject(R.id.info_user_package_month_tv)
	private TextView info_user_package_month_tv;
	@ViewInject(R.id.user_junior_package_month_tv)
	private TextView user_junior_package_month_tv;
	@ViewInject(R.id.user_senior_package_month_tv)
	private TextView user_senior_package_month_tv;
	
	/*
	 * 判断网络是否能够使用
	 */
	private JudgeNetworkIsAvailable available;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root layout parameters are not resolved
		// against the container.
		View view = inflater.inflate(R.layout.personal_information, null);
		// Must run before any @ViewInject field is used. It also binds the @OnClick method
		// tabClick to its buttons.
		ViewUtils.inject(this, view);
		prefix = getString(R.string.prefix);
		available = new JudgeNetworkIsAvailable();
		commonLoading=new CommonLoading();
		// Must run before btnInfoBack, userName, userAddress, userGrade and userHead are used
		// below.
		PersonalInfoGetId(view);
		// 返回按钮的背景图片
		btnInfoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		
		// 保存数据的对象
		application = (UserInfoApplication) getActivity().getApplicationContext();
		// Working copies are taken here, so picker results can change them without touching the
		// application until the server accepts the save.
		provinceId = application.getUserProvinceId();
		classId = application.getUserClassId();
		phaseId = application.getPhaseId();
		
		// 给相关控件设置数据
		userId.setText("ID:" + application.getsUserId());
		userName.setText(application.getUserName());
		userAddress.setText(application.getUserInTheProvince());
		userGrade.setText(application.getUserClassName());
		// Depends on phaseId having been read just above.
		setPackageMonthInfo();
		
		// Draws a head only when the application holds one, as a circular crop. Otherwise the
		// layout's default head image stays.
		if(!"".equals(application.getUserHeadBtmp()) && application.getUserHeadBtmp() != null) {
			userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(application.getUserHeadBtmp()));
		}
		// 初始化监听器
		userHead.setOnClickListener(new InfoOnClickListener());
		return view;
	}
	
	@Override
	public void onResume() {
		// Re-read from the application on every resume, so a balance changed while this fragment
		// was hidden is shown when it returns.
		tvRemainingTime.setText(application.getUserSurplusTime()+ "e币");
		super.onResume();
	}

	/**
	 * Chooses one of three stored end dates by phaseId "1", "2" or "3". Any other phaseId leaves
	 * the text unchanged. A null, blank or literal "null" date shows the not-purchased text.
	 * Otherwise DateUtil.getDiffDays is given the current time and the end date, and a negative
	 * result, such as -3, is shown as 0 days. The method runs again after a save so that a changed
	 * phase switches which date is shown.
	 */
	public void setPackageMonthInfo() {
		String packageMonthEndDate = application.getPackageMonthEndDate();
		String juniorPackageMonthEndDat = application.getJuniorPackageMonthEndDate();
		String seniorPackageMonthEndDate = application.getSeniorPackageMonthEndDate();
		
		if("1".equals(phaseId)) {
			if(packageMonthEndDate == null || packageMonthEndDate.trim().length() == 0 || packageMonthEndDate.equals("null")) {
				info_user_package_month_tv.setText("未购买");
			} else {
				int day = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), packageMonthEndDate);
				if(day < 0) {
					day = 0;
				}
				info_user_package_month_tv.setText("小学包月剩余" + day + "天");
			}
		} else if("2".equals(phaseId)) {
			if(juniorPackageMonthEndDat == null || juniorPackageMonthEndDat.trim().length() == 0 || juniorPackageMonthEndDat.equals("null")) {
				info_user_package_month_tv.setText("未购买");
			} else {
				int day = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), juniorPackageMonthEndDat);
				if(day < 0) {
					day = 0;
				}
				info_user_package_month_tv.setText("初中包月剩余" + day + "天");
			}
		} else if("3".equals(phaseId)) {
			if(seniorPackageMonthEndDate == null || seniorPackageMonthEndDate.trim().length() == 0 || seniorPackageMonthEndDate.equals("null")) {
				info_user_package_month_tv.setText("未购买");
			} else {
				int day = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), seniorPackageMonthEndDate);
				if(day < 0) {
					day = 0;
				}
				info_user_package_month_tv.setText("高中包月剩余" + day + "天");
			}
		}
	}
	
	/**
	 * ViewUtils routes clicks from all eight listed ids here, and changeTab dispatches on the id.
	 */
	@OnClick(value={R.id.btnUserName,R.id.btnUserAddress,R.id.btnUserClass,R.id.btnUserTimeLength,
			R.id.junior_package_month_btn,R.id.senior_package_month_btn,
			R.id.package_month_btn,R.id.person_info_save_btn})
	public void tabClick(View v){
		changeTab(v.getId());
	}
	
	/**
	 * Public entry that applies the same guards as the save button: the fragment must be attached,
	 * no request may be pending, and the network must be available.
	 */
	public void updatepersonalInfo(){
		if (getActivity()!=null) {
			if (!isLoading) {
				isLoading = true;
				if (JudgeNetworkIsAvailable.isNetworkAvailable(getActivity())) {
					savePersonalInfo();
				} else {
					isLoading = false;
					Toast.makeText(getActivity(), "当前没有可用网络",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Request codes 2, 3 and 4 must match the cases in onActivityResult. The four recharge-style
	 * buttons call the static homeActivity and do nothing while it is null.
	 */
	private void changeTab(int tabId) {
		if (getActivity() != null) {
			switch (tabId) {
			case R.id.btnUserName:
				Intent it = new Intent();
				it.setClass(getActivity(), ModifyUserNameActivity.class);
				startActivityForResult(it, 2);
				break;
			case R.id.btnUserAddress:
				Intent addressIntent = new Intent();
				addressIntent.setClass(getActivity(), AreaActivity.class);
				startActivityForResult(addressIntent, 3);
				break;
			case R.id.btnUserClass:
				Intent gradeIntent = new Intent();
				gradeIntent.setClass(getActivity(), GradeActivity.class);
				startActivityForResult(gradeIntent, 4);
				break;
			case R.id.btnUserTimeLength:
				// 跳转到充值界面
				if(UserInfoApplication.homeActivity != null) {
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			case R.id.person_info_save_btn:
				// 提交修改后的用户信息到服务器
				if (!isLoading) {
					isLoading = true;
					if (JudgeNetworkIsAvailable.isNetworkAvailable(getActivity())) {
						savePersonalInfo();
					} else {
						isLoading = false;
						Toast.makeText(getActivity(), "当前没有可用网络",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.package_month_btn:
				// 跳转到充值界面
				if(UserInfoApplication.homeActivity != null) {
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			case R.id.junior_package_month_btn:
				if(UserInfoApplication.homeActivity != null) {
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			case R.id.senior_package_month_btn:
				if(UserInfoApplication.homeActivity != null) {
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			default:
				break;
			}
		}
	}
	
	// 初始化控件的对象引用
	private void PersonalInfoGetId(View view){
		userHead = view.findViewById(R.id.info_user_head_iv);
		userGrade = view.findViewById(R.id.info_user_grade_word_tv);
		userAddress = view.findViewById(R.id.info_user_address_word_tv);
		userName = view.findViewById(R.id.info_user_name_word_tv);
		btnInfoBack = view.findViewById(R.id.info_back_btn);
	}
	
	/**
	 * Receives the choice from ChoiceUserHeadDialog. Point 0 opens ImgMainActivity with request
	 * code 0, point 1 opens CameraActivity with request code 1, and any other value is ignored.
	 * Both results are decoded in onActivityResult.
	 */
	private ChoiceUserHeadListener choiceUserHeadListener = new ChoiceUserHeadListener() {
		
		@Override
		public void choiceEquipment(int point) {
			if (PersonalInforFragment.this.getActivity() != null) {
				switch (point) {
				case 0:
					Intent intent = new Intent(
							PersonalInforFragment.this.getActivity(), ImgMainActivity.class);
					PersonalInforFragment.this.startActivityForResult(intent, 0);
					break;
				case 1:
					Intent intent2 = new Intent(
							PersonalInforFragment.this.getActivity(), CameraActivity.class);
					PersonalInforFragment.this.startActivityForResult(intent2, 1);
					break;
				}
			}
		}
	};
	
	/**
	 * Attached only to the head image. It opens the head-choice dialog docked at the bottom of the
	 * window.
	 */
	private class InfoOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (PersonalInforFragment.this.getActivity() != null) {
				switch (arg0.getId()) {
				case R.id.info_user_head_iv:
					Dialog headDialog = new ChoiceUserHeadDialog(
							PersonalInforFragment.this.getActivity(), choiceUserHeadListener);
					headDialog.getWindow().setGravity(Gravity.BOTTOM);
					headDialog.show();
					break;

				default:
					break;
				}
			}
		}

	}
	
	/**
	 * Result codes come from the worker threads: -1 when the POST returns "{}", 0 for any server
	 * errcode other than 1, 1 when the profile is saved, and 2 when the head upload succeeds. The
	 * loading dialog and isLoading are reset first for every message, including messages that
	 * arrive after the fragment has detached.
	 */
	@SuppressLint("HandlerLeak")
	 private Handler personalInfoHandler = new Handler() {   
	        public void handleMessage(Message msg) {
	        	commonLoading.dismiss();
	        	isLoading = false;
	        	super.handleMessage(msg);
	        	if (PersonalInforFragment.this.getActivity() != null) {
	        		switch (msg.what) {
	    			case -1:
	    				Toast.makeText(PersonalInforFragment.this.getActivity(),
								"无法连接服务器", Toast.LENGTH_SHORT).show();
	    				break;
	    			case 0:
	    				Toast.makeText(PersonalInforFragment.this.getActivity(), errMsg,
								Toast.LENGTH_SHORT).show();
	    				break;
	    			case 1:
	    				Toast.makeText(PersonalInforFragment.this.getActivity(), errMsg,
	    						Toast.LENGTH_SHORT).show();
	    				// With a new image pending, the edited name, province and grade are not
	    				// committed here. They are committed only in case 2 after the upload
	    				// succeeds, so a failed upload leaves the application with its old text
	    				// values but the new bitmap.
	    				if(!"".equals(imgBase64)) {
	    					application.setUserHeadBtmp(bmp);
	    					submitUserHead();
							
	    				} else {
	    					// No image was picked, so the accepted edits are copied to the
	    					// application now. The package text is then recomputed because the
	    					// phase may have changed.
	    					application.setUserName(userName.getText().toString());
	    					application.setUserInTheProvince(userAddress.getText().toString());
	    					application.setUserProvinceId(provinceId);
	    					application.setUserClassName(userGrade.getText().toString());
	    					application.setUserClassId(classId);
	    					application.setPhaseId(phaseId);
	    					setPackageMonthInfo();
	    				}
	    				break;
	    			case 2:
	    				Toast.makeText(PersonalInforFragment.this.getActivity(), errMsg,
	    						Toast.LENGTH_SHORT).show();
	    				// The upload succeeded, so every edited value is committed, including bmp.
	    				application.setUserName(userName.getText().toString());
        				application.setUserInTheProvince(userAddress.getText().toString());
        				application.setUserProvinceId(provinceId);
        				application.setUserClassName(userGrade.getText().toString());
        				application.setUserClassId(classId);
        				application.setPhaseId(phaseId);
        				application.setUserHeadBtmp(bmp);
        				
	    				break;
	    			default:
	    				break;
				}
	        	}
	    	
	        }   
	    };
	    
	    /**
    	 * 保存个人资料
    	 */
    	private void savePersonalInfo() {
    		// The loading dialog is created on the calling thread, while the request and the reads
    		// of the view text run on a new thread. cityId is always sent as "0". A missing or
    		// non-numeric errcode makes Integer.valueOf throw on the worker thread, so no message
    		// is sent.
    		if (PersonalInforFragment.this.getActivity() != null) {
    			commonLoading.createLoading(getActivity(), "提交信息中...");
    			new Thread(){
    				public void run() {
    					final String url = prefix + "user/updateUser";
    					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    					pairs.add(new BasicNameValuePair("userId", application.getsUserId()));
    					pairs.add(new BasicNameValuePair("uname", userName.getText().toString()));
    					pairs.add(new BasicNameValuePair("provinceId", provinceId));
    					pairs.add(new BasicNameValuePair("cityId", "0"));
    					pairs.add(new BasicNameValuePair("phaseId", phaseId));
    					pairs.add(new BasicNameValuePair("classGradeId", classId));
    					final String result = CommanHttpPostOrGet.doPost(url, pairs);
    					System.out.println(result + "----result------");
    					Message msg = new Message();
    					// "{}" is the response treated as a failed connection. Any other body is
    					// parsed as JSON with errmsg and errcode.
    					if ("{}".equals(result)) {
    						msg.what = -1;
    						personalInfoHandler.sendMessage(msg);
    					} else {
    						Map<String, String> map = CommomJson.jsonToMap(result);
    						errMsg = map.get("errmsg");
    						int resultCode = Integer.valueOf(map.get("errcode"));
    						switch (resultCode) {
    						case 1:
    							/*
    							 * 1 修改成功
    							 * 0 修改失败
    							 */
    							msg.what = 1;
    							personalInfoHandler.sendMessage(msg);
    							break;
    						default:
    							msg.what = 0;
    							personalInfoHandler.sendMessage(msg);
    						}
    					}
    				}
    			}.start();
    			
    		}
    		
    	}
    	
    	/**
    	 * 提交头像
    	 */
    	private void submitUserHead() {
    		// Called from the handler, so it checks the network itself. With no network it only
    		// shows a toast and sends no message. The id and the Base64 image are posted. An
    		// errcode of 1 becomes message 2, and any other value becomes message 0.
    		if (PersonalInforFragment.this.getActivity() != null) {
    			if (JudgeNetworkIsAvailable.isNetworkAvailable(PersonalInforFragment.this
    						.getActivity())) {
    				commonLoading.createLoading(getActivity(), "提交用户头像中...");
    				new Thread() {
    					public void run() {
    						List<NameValuePair> params = new ArrayList<NameValuePair>();
    						params.add(new BasicNameValuePair("id", application.getsUserId()));
    						params.add(new BasicNameValuePair("base64", imgBase64));
    						final String result = CommanHttpPostOrGet.doPost(prefix
    								+ "user/upLoadImg", params);
    						if ("{}".equals(result)) {
    							Message msg = new Message();
    							msg.what = -1;
    							personalInfoHandler.sendMessage(msg);
    						} else {
    							System.out.println(result);
    							Map<String, String> map = CommomJson.jsonToMap(result);
    							errMsg = map.get("errmsg").toString();
    							int errcode = Integer.valueOf(map.get("errcode")
    									.toString());
    							Message msg = new Message();
    							switch (errcode) {
    							case 1:
    								msg.what = 2;
    								personalInfoHandler.sendMessage(msg);
    								break;
    							default:
    								msg.what = 0;
    								personalInfoHandler.sendMessage(msg);
    							}
    						}
    					}
    				}.start();
    			} else {
    				Toast.makeText(PersonalInforFragment.this.getActivity(),
    						"当前没有网络", Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("PersonalInforFragment", "--------------onActivityResult-------------");
        if(data != null) {
        	switch(requestCode) {
        	case 2:
        		if (resultCode == Activity.RESULT_OK) {
    				String name = data.getExtras().getString("nameResult");
    				userName.setText(name);
    			}
        		break;
        	case 3:
        		if (resultCode == Activity.RESULT_OK) {
    				String areaResult = data.getExtras().getString("provinceName");
    				provinceId = data.getExtras().getString("provinceId");
    				userAddress.setText(areaResult);
    			}
        		break;
        	case 4:
        		if (resultCode == Activity.RESULT_OK) {
    				className = data.getExtras().getString("className");
    				classId = data.getExtras().getString("classId");
    				phaseId = data.getExtras().getString("phaseId");
    				userGrade.setText(className);
    			}
        		break;
        	// The gallery result is used only if the file exists. It is decoded at the view's
        	// size, or at 100 by 100 while the view has not been laid out and reports zero size.
        	case 0:
    			if(data != null) {
    				String imgPath2 = data.getStringExtra("imgPath");
    				File file = new File(imgPath2);
    				if(file.exists()) {
    					if(userHead.getWidth() > 0 && userHead.getHeight() > 0) {
    						bmp = ExpressionUtil.convertToBitmap(imgPath2, userHead.getWidth(), userHead.getHeight());
    					} else {
    						bmp = ExpressionUtil.convertToBitmap(imgPath2, 100, 100);
    					}
						// Clears the background so only the circular bitmap shows.
						userHead.setBackgroundResource(0);
						userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
					    // Re-encoded as JPEG at quality 100 and then as Base64 with DEFAULT flags,
					    // which insert line breaks into the string sent to user/upLoadImg.
					    if (bmp != null) {
					        ByteArrayOutputStream baos = new ByteArrayOutputStream();
					        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					        byte[] bytes = baos.toByteArray();
					        imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
					    }
    				}
    			}
        		break;
        	// The camera result is decoded straight at the view's current width and height, then
        	// encoded the same way as in case 0.
        	case 1:
        		String imgPath = data.getStringExtra("imgPath");
        		bmp = ExpressionUtil.convertToBitmap(imgPath, userHead.getWidth(), userHead.getHeight());
				userHead.setBackgroundResource(0);
				userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
				if (bmp != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// 压缩成JPEG格式
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bytes = baos.toByteArray();
					imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
				}
        		break;
        	default:break;
        	}
        }
	}
	
	/**
	 * Returns the DATA column of the first row for the given content Uri. It returns null when the
	 * fragment is detached or the query has no rows.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String res = null;
		if (this.getActivity() != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getActivity().getContentResolver().query(contentUri, proj,
					null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				res = cursor.getString(column_index);
			}
			cursor.close();
		}
		return res;
	}

	@Override
	public void onDestroy() {
		// Closes any open loading dialog when the fragment is destroyed.
		if(commonLoading != null) {
			commonLoading.dismiss();
		}
		super.onDestroy();
	}
}
