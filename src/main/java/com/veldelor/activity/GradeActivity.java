/*
 * Lets the user pick a grade from a two-level list fetched from the server and returns the choice
 * to the caller as an activity result. onCreate looks up the views, and gradeGetInfo then fetches
 * the data on a worker thread. That thread fills four parallel lists: phase names and ids, plus,
 * for each phase, lists of grade names and ids. When parsing finishes, a message to gradeHandler
 * builds ChoiceGradeAdapter on the main thread and expands the groups; a "{}" response goes
 * instead to theServerLinkHandler, which shows a timeout toast. Tapping a child puts className,
 * classId and phaseId into the result intent and finishes.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.adapter.ChoiceGradeAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 类说明：选择年级列表
 */
public class GradeActivity extends Activity {
	/**
	 * 列表
	 */
	private ExpandableListView expandableListView;
	/**
	 * 返回按钮
	 */
	private ImageView choiceGradeBackBtn;
	private JudgeNetworkIsAvailable available;
	/**
	 * Parallel to groupIdList: index i of each holds the name and id of the same phase.
	 */
	private List<String> groupList;
	private List<String> groupIdList;
	/**
	 * One inner list per phase, in groupList order; itemIdList mirrors it, so
	 * itemList.get(i).get(j) and itemIdList.get(i).get(j) describe the same grade.
	 */
	private List<List<String>> itemList;
	private List<List<String>> itemIdList;
	@SuppressLint("HandlerLeak")
	Handler gradeHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The field is nulled after dismissing, so onDestroy and later messages skip the
			// dismiss.
			if(commonLoading!=null){
				commonLoading.dismiss();
				commonLoading=null;
			}
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				expandableListView.setGroupIndicator(null);
				adapter=new ChoiceGradeAdapter(GradeActivity.this,groupList,groupIdList, itemList, itemIdList);
				expandableListView.setAdapter(adapter);
				// Read before any group is expanded, while the flattened item count still equals
				// the number of groups; for example, two phases give 2, so groups 0 and 1 are
				// opened.
				int groupCount=expandableListView.getCount();
				for(int i=0;i<groupCount;i++){
					expandableListView.expandGroup(i);
				}
				break;
			}
		}
	};
	/**
	 * 操作类
	 */
	private ChoiceGradeAdapter adapter;
	private Handler theServerLinkHandler;
	
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);     
		setContentView(R.layout.choice_grade);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		commonLoading=new CommonLoading();
		available=new JudgeNetworkIsAvailable();
		groupList = new ArrayList<String>();
		groupIdList = new ArrayList<String>();
		itemList = new ArrayList<List<String>>();
		itemIdList = new ArrayList<List<String>>();
		// Must run before the drawable and listener calls below, which use the views it looks up.
		ChoiceGradeGetId();
		choiceGradeBackBtn.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		if(JudgeNetworkIsAvailable.isNetworkAvailable(GradeActivity.this)){ // 当前存在网络
			gradeGetInfo();//获取返回数据
		}else{
			Toast.makeText(GradeActivity.this, "当前没有网络", Toast.LENGTH_SHORT).show();
		}
		theServerLinkHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					if(commonLoading!=null){
						commonLoading.dismiss();
						commonLoading=null;
					}
					Toast.makeText(GradeActivity.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				String className = adapter.getChild(groupPosition, childPosition).toString();//从适配器获取当前childPosition下的值
				String classId = String.valueOf(adapter.getChildId(groupPosition, childPosition));//从适配器上获取当前childPosition的值
				String phaseId = String.valueOf(adapter.getGroupId(groupPosition));//从适配器上获取当前groupPosition的值,即获取对应的篇幅阶段值（小学，初中，高中等）
				Intent i=new Intent();
				i.putExtra("className", className);
				i.putExtra("classId", classId);//年级参数值
				i.putExtra("phaseId", phaseId);//阶段参数值
				// The caller receives RESULT_OK with these three extras; the back button finishes
				// without setting a result.
				GradeActivity.this.setResult(RESULT_OK, i);
				GradeActivity.this.finish();
				return false;
			}
		});
		choiceGradeBackBtn.setOnClickListener(new ChoiceGradeClick());
	}
	
	private class ChoiceGradeClick implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.choice_grade_back_btn:
				GradeActivity.this.finish();
				break;
			}
		}
	}
	/**
	 * 获取ID
	 */
	private void ChoiceGradeGetId(){
		choiceGradeBackBtn=findViewById(R.id.choice_grade_back_btn);
		expandableListView=findViewById(R.id.choice_grade_expendlist);
	}
	private CommonLoading commonLoading;
	/**
	 * 实现功能：获取年级信息
	 */
	private void gradeGetInfo(){
		if(commonLoading!=null){
			commonLoading.createLoading(GradeActivity.this,"获取信息中...");
		}
		new Thread(){
			@Override
			public void run() {
				String url=getResources().getString(R.string.prefix)+"grade/getGradeAll";//声明请求返回数据的地址
				String result=CommanHttpPostOrGet.doGet(url);//声明doGet方法接收
				// Only a body of exactly "{}" is treated as a failure; any other text goes to the
				// JSON parser.
				if("{}".equals(result)){//请求失败
					Message m=new Message();
					m.what=1;
					theServerLinkHandler.sendMessage(m);
				}else{
					JSONArray arr=null;
					try {
						arr=new JSONArray(result);
						// Each phase appends exactly one inner list to itemList and itemIdList, so
						// index i stays aligned with groupList; for example, a second phase with
						// three grades leaves three names in itemList.get(1).
						for(int i=0;i<arr.length();i++){
							JSONObject phase=(JSONObject) arr.get(i);
							groupList.add(phase.get("name").toString());
							groupIdList.add(phase.get("id").toString());
							itemList.add(new ArrayList<String>());
							itemIdList.add(new ArrayList<String>());
							JSONArray grades= (JSONArray) phase.get("grades");
							for(int j=0;j<grades.length();j++){
								JSONObject grade=(JSONObject) grades.get(j);
								itemList.get(i).add(grade.get("name").toString());
								itemIdList.get(i).add(grade.get("id").toString());
							}
						}
						// Sent only after all lists are filled, so the adapter is built from
						// complete data; on a JSONException only the stack trace is printed and no
						// message is sent.
						Message msg=new Message();
						msg.what=1;
						gradeHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		if(commonLoading!=null){
			commonLoading.dismiss();
			commonLoading=null;
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
