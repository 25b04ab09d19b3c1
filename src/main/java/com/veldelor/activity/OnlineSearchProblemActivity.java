/*
 * Builds a question from text, an optional photo and a grade/subject choice, then posts it to the
 * server. The photo comes from the gallery or the camera screen, is shown in problemImgView, and
 * is kept as Base64 JPEG in base64Img. The subject dialog fills classId and courseId. On submit
 * the inputs are checked and the post runs on a background thread. submitHandler then shows the
 * outcome on the main thread and closes the screen only on success.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ChoicePhotoDialog;
import com.veldelor.dialog.ClassSubjectDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.ClassSubjectListener;
import com.veldelor.listener.MyListener;
import com.veldelor.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 提问：文字描述、图片和年级学科，提交到 problem/saveProblem
 */
public class OnlineSearchProblemActivity extends Activity {
	@ViewInject(R.id.problemInfo)
	private EditText problemInfo;
	@ViewInject(R.id.problemImgView)
	private ImageView problemImgView;
	@ViewInject(R.id.userClass)
	private TextView userClass;
	private UserInfoApplication application;
	private CommonLoading commonLoading;
	/**
	 * Starts empty, so a question without a photo sends an empty base64 value, and the
	 * text-or-image check can compare against "".
	 */
	private String base64Img = "";
	private String classId;
	private String courseId;
	private String errMsg;

	private MyListener photoListener = new MyListener() {
		public void refreshActivity(String tag, int choice) {
			// choice 0 opens the gallery and any other value opens the camera. The choice is also
			// the request code, though onActivityResult does not look at it.
			Intent intent = new Intent(OnlineSearchProblemActivity.this, choice == 0 ? ImgMainActivity.class
					: CameraActivity.class);
			startActivityForResult(intent, choice);
		}
	};

	private ClassSubjectListener classSubjectListener = new ClassSubjectListener() {
		public void refreshActivity(String classId, String courseId) {
			// The ids are stored even if no course matches; in that case the label keeps its old
			// text.
			OnlineSearchProblemActivity.this.classId = classId;
			OnlineSearchProblemActivity.this.courseId = courseId;
			for (CourseBean bean : application.getCourseBeans()) {
				for (CoursePhase phase : bean.getCoursePhases()) {
					// Shows the course name followed by the phase name for the course and phase
					// whose ids both match.
					if (bean.getCourseId().equals(classId) && phase.getId().equals(courseId)) {
						userClass.setText(bean.getCourseName() + phase.getName());
					}
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			switch (msg.what) {
			case 1:
				Toast.makeText(OnlineSearchProblemActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case -1:
				Toast.makeText(OnlineSearchProblemActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(OnlineSearchProblemActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_serach_problem);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		application = (UserInfoApplication) getApplicationContext();
		commonLoading = new CommonLoading();
	}

	@OnClick({ R.id.back_btn, R.id.search_problem_camera_ib, R.id.problemImgView, R.id.userClass, R.id.search_btn })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.search_problem_camera_ib:
		case R.id.problemImgView:
			new ChoicePhotoDialog(this, photoListener).show();
			break;
		case R.id.userClass:
			new ClassSubjectDialog(this, classSubjectListener).show();
			break;
		case R.id.search_btn:
			// A question needs either text or a photo. A grade/subject choice and a network
			// connection are also required, checked in that order.
			if ("".equals(problemInfo.getText().toString().trim()) && "".equals(base64Img)) {
				Toast.makeText(this, "请填写问题描述", Toast.LENGTH_SHORT).show();
			} else if (classId == null) {
				Toast.makeText(this, "请选择年级学科", Toast.LENGTH_SHORT).show();
			} else if (!JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
				Toast.makeText(this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
			} else {
				submitProblem();
			}
			break;
		}
	}

	private void submitProblem() {
		commonLoading.createLoading(this, "提交中...");
		// The text is sent untrimmed, even though the empty check above trims it.
		final String describe = problemInfo.getText().toString();
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", application.getsUserId()));
				params.add(new BasicNameValuePair("describe", describe));
				params.add(new BasicNameValuePair("base64", base64Img));
				params.add(new BasicNameValuePair("classId", classId));
				params.add(new BasicNameValuePair("courseId", courseId));
				params.add(new BasicNameValuePair("createDate", String.valueOf(System.currentTimeMillis())));
				String result = CommanHttpPostOrGet.doPost(getString(R.string.prefix) + "problem/saveProblem", params);
				Message msg = new Message();
				// "{}" from doPost means the server did not answer.
				if ("{}".equals(result)) {
					msg.what = -1;
				} else {
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg");
					// Any errcode other than 1 becomes 0, so the handler shows the server's
					// message and keeps the screen open.
					msg.what = Integer.valueOf(map.get("errcode")) == 1 ? 1 : 0;
				}
				submitHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns without any change if the picker was cancelled or gave no image path.
		if (data == null || data.getStringExtra("imgPath") == null) {
			return;
		}
		Bitmap bmp = BitmapUtil.imgToBitmap2(data.getStringExtra("imgPath"));
		if (bmp != null) {
			problemImgView.setImageBitmap(bmp);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compressed to JPEG at quality 80. Base64.DEFAULT wraps lines in the encoded text.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
