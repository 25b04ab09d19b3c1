/*
 * Looks up a teacher by the typed ID and opens TeacherDetailsActivity with that teacher's profile.
 * The search button builds an intent holding the ID. openTeacher then fetches the user record on a
 * worker thread and copies its fields into that same intent as extras. The worker always posts one
 * message to teacherHandler, which starts the detail screen on the main thread when the intent is
 * filled and otherwise shows a not-found toast. Touches that no view takes hide the keyboard.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTeacherActivity extends Activity {

	@ViewInject(R.id.search_btn)
	private Button btnSearch;
	@ViewInject(R.id.search_teacher_back_btn)
	private ImageButton imgBtnSearchTeacherBack;
	@ViewInject(R.id.teacher_id)
	private EditText edtTeacherId;
	@ViewInject(R.id.delete_id)
	private Button btnDeleteId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_teacher_layout);
		ViewUtils.inject(SearchTeacherActivity.this);
		ScreenStopManager.getScreenStopManager().pushActivity(SearchTeacherActivity.this);
		
		imgBtnSearchTeacherBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
	}

	@OnClick({ R.id.search_btn////搜索老师
			, R.id.search_teacher_back_btn////返回键
			, R.id.delete_id////清空
	})
	public void viewOnclice(View v) {
		// All three buttons reach this method through the xUtils OnClick binding, and changeTab
		// picks the action by view id.
		changeTab(v.getId());

	}

	private void changeTab(int id) {
		switch (id) {
		case R.id.search_teacher_back_btn:// 返回
			SearchTeacherActivity.this.finish();
			break;
		case R.id.search_btn: // 搜索老师
			   // Only an exactly empty field is rejected. The text is sent untrimmed, so input
			   // that is only spaces is looked up as it is.
			   if(!"".equals(edtTeacherId.getText().toString())){
			       Intent intent = new Intent();
				   intent.setClass(SearchTeacherActivity.this, TeacherDetailsActivity.class);
				   intent.putExtra("teacherId", edtTeacherId.getText().toString());
				   openTeacher(intent);
			   }else{
				   Toast.makeText(SearchTeacherActivity.this, "请输入老师ID", Toast.LENGTH_SHORT).show();
			   }
			break;
		case R.id.delete_id://清空
			edtTeacherId.setText("");
			break;
		}
	}
	
	
	// 按ID查询老师，带上老师详情页要读的资料打开
	private void openTeacher(final Intent intent) {
		// msg.obj stays null unless every field below was read. One missing key, or a reply that
		// is not a JSON object, turns the whole lookup into the not-found case.
		new Thread() {
			public void run() {
				String prefix = getString(R.string.prefix);
				Message msg = Message.obtain();
				try {
					JSONObject teacher = new JSONObject(CommanHttpPostOrGet.doGet(prefix + "user/findUserById?id=" + intent.getStringExtra("teacherId")));
					JSONObject subject = teacher.getJSONObject("curriculumPhase");
					intent.putExtra("uname", teacher.getString("uname"));
					intent.putExtra("score", teacher.getString("combinedScore"));
					intent.putExtra("onLineStatus", teacher.getString("onLineStatus"));
					intent.putExtra("friendTotal", teacher.getString("friendTotal"));
					intent.putExtra("answerLongTime", teacher.getString("totalDuration"));
					// headUrl is relative, so the server prefix is put in front of it to form the
					// image address.
					intent.putExtra("headImg", prefix + teacher.getString("headUrl"));
					intent.putExtra("brief", teacher.getString("brief"));
					intent.putExtra("courseId", subject.getString("courseId"));
					intent.putExtra("subjectId", subject.getString("id"));
					// title and subjectName both receive the subject's name.
					intent.putExtra("title", subject.getString("name"));
					intent.putExtra("price", subject.getString("price"));
					// phaseName comes from the separate curriculum object, not from
					// curriculumPhase.
					intent.putExtra("phaseName", teacher.getJSONObject("curriculum").getString("name"));
					intent.putExtra("subjectName", subject.getString("name"));
					msg.obj = intent;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent on every path, so the user always gets either the detail screen or the
				// toast.
				teacherHandler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler teacherHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null obj means the reply could not be read as a full teacher record.
			if (msg.obj == null) {
				Toast.makeText(SearchTeacherActivity.this, "没有该老师", Toast.LENGTH_SHORT).show();
			} else {
				startActivity((Intent) msg.obj);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes this activity from the stack it joined in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(SearchTeacherActivity.this);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity receives only touches that no child view consumed, so tapping empty space
		// hides the soft keyboard. The event is still passed on to the superclass.
		Utils.closeSoftInput(SearchTeacherActivity.this);
		return super.onTouchEvent(event);
	}
}
