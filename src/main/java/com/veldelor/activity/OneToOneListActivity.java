/*
 * Shows the teachers available for one-to-one sessions in the current phase, filtered by a chosen
 * subject and by typed search text. onCreate binds the views, then getDate fetches teachers and
 * setSubjectList fetches or reuses the subject list, each on its own worker thread. Both hand
 * their results to the handler, which rebuilds the rows on the main thread. The query fields
 * subjectId, serchTeacherName and flag are set by the subject click, SubjectCallBack or serch
 * before getDate runs. The back key and back press offer to cancel a pending answer request
 * through the application's shared chat sender.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.OneToOneListAdapter;
import com.veldelor.adapter.SubjectAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.dialog.GetSubjectDialog;
import com.veldelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:老师列表一对一界面
 */
public class OneToOneListActivity extends Activity implements View.OnClickListener{
	private UserInfoApplication application;
	/**
	 * Static so it outlives the activity and is reused by later instances. onCreate clears it when
	 * the application's phase differs from phaseId. It is filled from a worker thread in
	 * setSubjectList.
	 */
	private static List<CourseBean> subjectList = new ArrayList<CourseBean>();
	@ViewInject(R.id.one_to_one_list_back_btn)private ImageButton one_to_one_list_back_btn;
	@ViewInject(R.id.one_to_one_teacher_list)private ListView one_to_one_teacher_list;
	@ViewInject(R.id.one_to_one_subject_list)private ListView one_to_one_subject_list;
	@ViewInject(R.id.one_to_one_serch_edit)private EditText one_to_one_serch_edit;
	@ViewInject(R.id.one_to_one_select_subject)private Button one_to_one_select_subject;
	/**
	 * Message codes that the handler switches on: teachHttp carries a teacher reply and
	 * subjectInfo signals that subjectList is filled.
	 */
	private final int teachHttp = 1;
	private final int subjectInfo = 2;
	private List<OneToOne> lists = new ArrayList<OneToOne>();
	private OneToOneListAdapter oneToOneListAdapter;
	/**
	 * The phase that the cached subjectList was built for, compared in onCreate with the
	 * application's current phase.
	 */
	public static String phaseId= "";
	private SubjectAdapter subjectAdapter;
	public String phaseName = "";
	private String prefix;
	public String subjectId = "";
	private String serchTeacherName = "";
	/**
	 * Becomes 1 when the search text is all digits and is sent as the flag query parameter; the
	 * handler resets it to 0 after every teacher reply.
	 */
	private int flag;
	public String select_subject = "全部科目";
	private GetSubjectDialog getSubjectDialog;
	/**
	 * Created while the activity is constructed, so it handles messages on that thread, where
	 * views may be changed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data  = msg.getData();
			switch (msg.what) {
			case teachHttp:
				// Cleared on every reply, so a later subject change lists all teachers rather than
				// repeating the last search.
				serchTeacherName = "";
				flag = 0;
				if(data != null){
					String result = data.getString("result");
					try {
						// The rows are cleared only after the reply parses as an array, so a reply
						// that is not a JSON array only prints the exception and leaves the
						// previous rows shown.
						JSONArray json = new JSONArray(result);
						lists.clear();
						//统计所有科目下的老师总数，为0时提示没有查到
						int userTeaCount = 0;
						for (int i = 0; i < json.length(); i++) {
							JSONObject jsonObj = json.getJSONObject(i);
							// True only for the first teacher of each subject, so the adapter can
							// mark a header row: a subject with three teachers gives true, false,
							// false. A subject with no teachers adds no rows.
							boolean isTitle = true;
							JSONArray userTeacher = jsonObj.getJSONArray("userTeacher");
							userTeaCount += userTeacher.length();
							for (int j = 0; j < userTeacher.length(); j++) {
								JSONObject singleTeTeacher = userTeacher.getJSONObject(j);
								OneToOne oneToOne = new OneToOne();
								// The subject's price, name and ids are copied onto every teacher
								// row under it.
								oneToOne.setPrice(jsonObj.getString("price"));
								oneToOne.setTitle(jsonObj.getString("name"));
								oneToOne.setCourseId(jsonObj.getString("courseId"));
								oneToOne.setSubjectId(jsonObj.getString("id"));
								oneToOne.setTitle(isTitle);
								oneToOne.setHeadImg(prefix + singleTeTeacher.getString("headUrl"));
								oneToOne.setUserId(singleTeTeacher.getString("id"));
								String uname = singleTeTeacher.getString("uname");
								// Keeps only the text before the first backslash, so "Wang\x"
								// becomes "Wang".
								if(uname.contains("\\")){
									int firstBackslash = uname.indexOf("\\");
									uname = uname.substring(0, firstBackslash);
								}
								oneToOne.setUname(uname);
								oneToOne.setBrief(singleTeTeacher.getString("brief"));
								oneToOne.setScore(singleTeTeacher.getString("combinedScore"));
								oneToOne.setAnswerLongTime(singleTeTeacher.getString("totalDuration"));
								oneToOne.setFriendTotal(singleTeTeacher.getString("friendTotal"));
								//当前老师在线状态
								oneToOne.setOnLineStatus(singleTeTeacher.getString("onLineStatus"));
								lists.add(oneToOne);
								isTitle = false;
							}
						}
						// Summed over all subjects, so it is zero for an empty array or when every
						// subject has no teachers. The list is still refreshed afterwards, so it
						// shows empty.
						if(userTeaCount == 0){
							Toast.makeText(OneToOneListActivity.this, "没有查到", Toast.LENGTH_SHORT).show();
						}
						oneToOneListAdapter.notifyDataSetChanged();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				break;
			case subjectInfo:
				subjectAdapter = new SubjectAdapter(OneToOneListActivity.this, subjectList);
				one_to_one_subject_list.setAdapter(subjectAdapter);
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.one_to_one_list_layout);
		ViewUtils.inject(this);
		// Publishes this instance through a static field; onDestroy sets it back to null.
		UserInfoApplication.myTeacherListview = OneToOneListActivity.this;
		application = (UserInfoApplication) getApplicationContext();
		String pid = application.getPhaseId();
		// A changed phase invalidates the cached subjects, and the emptied list makes
		// setSubjectList below fetch them again.
		if(!pid.equals(phaseId)){
			phaseId = pid;
			subjectList.clear();
		}
		phaseName = application.getPhaseName();
		prefix = getString(R.string.prefix);
		oneToOneListAdapter = new OneToOneListAdapter(OneToOneListActivity.this,lists);
		one_to_one_teacher_list.setAdapter(oneToOneListAdapter);
		//EditText  搜索框监听回车键
		one_to_one_serch_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL  || actionId == EditorInfo.IME_ACTION_SEARCH ) {
					// The keyboard's search action brings no key event; of a key, only its press
					// searches. Returning false leaves default handling in place.
					if(event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						serch();
				}
				return false;
			}
		});
		one_to_one_subject_list.setOnItemClickListener(subjectListOnItemClick);
		// The two requests run at the same time on separate threads, and their replies may arrive
		// in either order.
		getDate();
		setSubjectList();
	}
	
	/**
	 * Sets the button label at once, then builds the query from the fields as they stand when the
	 * thread runs. For phaseId "3" with no subject, no name and flag 0, it requests prefix +
	 * "user/findTeacher?phaseId=3&coursePhaseId=&teacherName=&flag=0". Only the teacher name is
	 * URI-encoded.
	 */
	public void getDate(){
		one_to_one_select_subject.setText(select_subject);
		new Thread(){
			public void run() {
				String url = prefix + "user/findTeacher?phaseId=" + phaseId + "&coursePhaseId=" + subjectId+"&teacherName="+Uri.encode(serchTeacherName)+ "&flag="+flag;
				String result = CommanHttpPostOrGet.doGet(url);
				Message msg = Message.obtain();
				msg.what = teachHttp;
				Bundle data = new Bundle();
				data.putString("result", result);
				msg.setData(data);
				// The reply goes through the handler because the list adapter may only be touched
				// on the main thread.
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * {@inheritDoc}
	 * 视图上按钮点击事件
	 */
	@OnClick({R.id.one_to_one_list_back_btn,R.id.one_to_one_serch_btn,R.id.one_to_one_select_subject})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one_to_one_list_back_btn:
			finish();
			break;
		case R.id.one_to_one_select_subject:
			// Each press toggles the subject list between hidden and shown.
			if(one_to_one_subject_list.getVisibility() == View.GONE){
				one_to_one_subject_list.setVisibility(View.VISIBLE);
			}else{
				one_to_one_subject_list.setVisibility(View.GONE);
			}
			break;
		case R.id.one_to_one_serch_btn:
			serch();
			break;
		}
	}
/**
 * 	设置科目
 */
	public void setSubjectList() {
		// A filled cache is bound straight away. An empty one is fetched on a worker thread and
		// bound later through the subjectInfo message.
		if(subjectList.size() != 0){
			subjectAdapter = new SubjectAdapter(OneToOneListActivity.this, subjectList);
			one_to_one_subject_list.setAdapter(subjectAdapter);
		}else{
			new Thread() {
			public void run() {
				String result = CommanHttpPostOrGet.doGet(prefix + "course/courseAll");
				System.out.println(result);
				// A reply of exactly "{}" adds nothing and sends no message, so the subject list
				// gets no adapter.
				boolean noData = "{}".equals(result);
				try {
					if(!noData)
					{
						// The first entry has child id "0", which both selection paths turn into
						// an empty subjectId, meaning no subject filter.
						CourseBean courseBean = new CourseBean();
						courseBean.setCourseChildId("0");
						courseBean.setCourseChildName("全部科目");
						subjectList.add(courseBean);
						
						JSONArray jArray = new JSONArray(result);
						for(int i=0;i<jArray.length();i++)
						{
							JSONObject jObject = new JSONObject(jArray.get(i).toString());
							JSONArray jArrayChild = new JSONArray(jObject.get("phases").toString());
							// Only the course whose id equals the current phaseId contributes
							// entries; its phases become the selectable subjects.
							if(!phaseId.equals(jObject.get("id").toString()))
								continue;
							for(int j=0;j<jArrayChild.length();j++)
							{
								CourseBean entityCourseBean = new CourseBean();
								JSONObject jObjectChild = new JSONObject(jArrayChild.get(j).toString());
								entityCourseBean.setCourseName(jObject.get("name").toString());
								entityCourseBean.setCourseId(jObject.get("id").toString());
								entityCourseBean.setCourseChildId(jObjectChild.get("id").toString());
								entityCourseBean.setCourseChildName(jObjectChild.get("name").toString());
								// An empty price is stored as "1".
								if(jObjectChild.get("price").toString().equals(""))
									entityCourseBean.setCourseChildPrice("1");
								else
									entityCourseBean.setCourseChildPrice(jObjectChild.get("price").toString());
								subjectList.add(entityCourseBean);
							}
						}
						// The handler then builds the adapter on the main thread from the
						// now-filled static list.
						Message msg = new Message();
						msg.what = subjectInfo;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Nothing is cached from a bad reply, so the next screen asks again.
					subjectList.clear();
				}
			};
			}.start();
		}
	}
	
	/** 
	 * 搜索框搜索
	 */
	public void serch() {
		// Reads the text before getDate starts its thread. The field is cleared afterwards, but
		// the query uses the stored serchTeacherName.
		Utils.closeSoftInput(OneToOneListActivity.this);
		serchTeacherName = one_to_one_serch_edit.getText().toString();
		// Empty text also matches, since the pattern allows zero digits, so an empty search sends
		// flag 1 as well.
		if(isNumeric(serchTeacherName))
			flag = 1;
		getDate();
		one_to_one_serch_edit.setText("");
	}
	
	@Override
	public void onBackPressed() {
		System.out.println("********操作取消********");
		if(UserInfoApplication.isRequestAnswer){
			new AlertDialog.Builder(this).setTitle("确认取消答疑吗？").setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					byte[] message = CommandHeader.GetMessageString((byte) 32, application.getsUserId(),UserInfoApplication.requestAnswerTeacherId, "");
					if (UserInfoApplication.sendChat != null) {
						UserInfoApplication.sendChat.sendDataWrap(message);
					}
					UserInfoApplication.isRequestAnswer = false;
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	            }  
			}).show();
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if(UserInfoApplication.isRequestAnswer)
        		return false;
        	else
        		finish();
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
		}
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		// The release of the back key calls cancel, which offers to cancel a pending
	    		// answer request, then passes the event on.
	    		System.out.println("********取消键********");
	    		cancel();
	    		break;
	    }
		return super.onKeyUp(keyCode, event);
	}
	
	/** 
	 * 取消请求
	 */
	private void cancel()
	{
		if(UserInfoApplication.isRequestAnswer){
			new AlertDialog.Builder(this).setTitle("确认取消答疑吗？").setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// The message is sent on a new thread, while the pending state is cleared at
					// once without waiting for the send.
					new Thread(){
						public void run() {
							byte[] message = CommandHeader.GetMessageString((byte) 32, application.getsUserId(),UserInfoApplication.requestAnswerTeacherId, "");
							if (UserInfoApplication.sendChat != null) {
								UserInfoApplication.sendChat.sendDataWrap(message);
							}
						}
					}.start();

					UserInfoApplication.isRequestAnswer = false;
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
	
	/** 
	 * 判断输入框输入是都为数字
	 */
	public static boolean isNumeric(String str){
		   Pattern pattern = Pattern.compile("[0-9]*");
		   return pattern.matcher(str).matches();   
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference set in onCreate.
		UserInfoApplication.myTeacherListview = null;
		if(getSubjectDialog != null){
			getSubjectDialog.dismiss();
		}
	}
	
	/**
	 *Listview item事件监听
	 */
	private AdapterView.OnItemClickListener subjectListOnItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selectId = subjectList.get(position).getCourseChildId();
				String selectName = subjectList.get(position).getCourseChildName();
				select_subject = selectName;
				if("0".equals(selectId)){
					subjectId = "";
				}else{
					subjectId = selectId;
				}
				getDate();
				one_to_one_subject_list.setVisibility(View.GONE); 
			}
	};
	
	/**
	 * 加载科目回调接口
	 */
	public  class SubjectCallBack{
		public void callBack(String selectId,String selectName){
			select_subject = selectName;
			if("0".equals(selectId)){
				subjectId = "";
			}else{
				subjectId = selectId;
			}
			getDate();
		}
	}
}
