/*
 * Shows a paged grid of courses loaded from the server, filtered by grade and subject. Tapping the
 * grade or subject button opens a shared drop-down grid that setCheckSelectItem fills. Choosing an
 * entry stores the filter, closes the panel and calls findCurriculum(true) to reload from page 1,
 * while a footer pull calls findCurriculum(false) for the next page. findCurriculum fetches on a
 * worker thread, replaces or appends to the shared curriculums array and posts message 1. The
 * handler then hands that array to the adapter, stops the pull spinners and handles empty pages,
 * and tapping a course opens its details with that course's JSON.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.CurriculumListAdapter;
import com.veldelor.adapter.RechargeSelectAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.IntentUtils;
import com.veldelor.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumListActivity extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Index 0 "全部" matches any subject: the item click shows it on the button but sends an empty
	 * subject. Grade has no such entry, so once a grade is chosen stage can't go back to "".
	 */
	private String[] subjects = new String[]{"全部", "语文", "数学", "英语", "物理", "化学", "生物", "政治", "历史", "地理", "其他"};
	private String[] grade = new String[]{"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一", "初二", "初三", "高一", "高二", "高三"};
	
	@ViewInject(R.id.main_pull_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	@ViewInject(R.id.ivSubjectsBtn)
	private ImageView ivSubjectsBtn;
	@ViewInject(R.id.tvSubjectsBtn)
	private TextView tvSubjectsBtn;
	@ViewInject(R.id.ivGradeBtn)
	private ImageView ivGradeBtn;
	@ViewInject(R.id.tvGradeBtn)
	private TextView tvGradeBtn;
	@ViewInject(R.id.gvCourseList)
	private GridView gvCourseList;
	@ViewInject(R.id.gvGradeSubjects)
	private GridView gvGradeSubjects;
	@ViewInject(R.id.rlGradeSubjectsSelect)
	private RelativeLayout rlGradeSubjectsSelect;
	@ViewInject(R.id.my_course_title_tv)
	private TextView my_course_title_tv;
	private RechargeSelectAdapter selectAdapter;
	/**
	 * Id of the filter button whose list is open (tvGradeBtn or tvSubjectsBtn), 0 until either is
	 * tapped; the item click reads it to decide which filter the chosen position sets.
	 */
	private int nowSelect;
	/**
	 * Positions of the chosen subject and grade, -1 until a choice is made; passed to
	 * selectAdapter.changedData so the adapter can mark the entry when the list reopens.
	 */
	private int subjectsIndex = -1;
	private int gradeIndex = -1;
	/**
	 * Backing list of selectAdapter; setCheckSelectItem refills it with the grade or subject
	 * names.
	 */
	private List<String> selectItem;
	private CurriculumListAdapter curriculumListAdapter;
	private String prefix;
	private String type;
	/**
	 * Sent as the grade and subject query parameters; an empty value sends no filter.
	 */
	private String stage = "";
	private String subject = "";
	/**
	 * 1-based page number sent with pageSize=10; a reload resets it to 1, a footer pull raises it,
	 * and the handler lowers it again when that page comes back empty.
	 */
	private int page = 1;
	/**
	 * True while a request is running, so findCurriculum drops footer pulls; a filter change
	 * still runs. Only the handler's case 1 sets it back to false.
	 */
	private boolean isLoad;
	// Number of the latest request; the reply to an earlier one is dropped.
	private volatile int loads;
	/**
	 * Set by the worker when an extra page is empty, when errcode isn't 1, or when the reply fails
	 * to parse; the handler clears it after its toast.
	 */
	private boolean isNotDate; // 判断数据是否真为空 
	/**
	 * Course list for all loaded pages; the worker thread writes it, then the adapter shows it and
	 * the course click reads it.
	 */
	private JSONArray curriculums;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.famous_teacher_course_layout);
		ViewUtils.inject(this);
		// Registers with ScreenStopManager; onDestroy pops it again.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}
	
	private void init() {
		// type is only set when the intent has extras; a missing "type" key becomes an empty
		// string.
		Bundle b = getIntent().getExtras();
		if(b != null){
			type = b.getString("type");
			if(type == null){ type =""; }			
		}
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setEnablePullTorefresh(false);
		prefix = getString(R.string.prefix);
		my_course_title_tv.setText("名师课程");
		curriculumListAdapter = new CurriculumListAdapter(this);
		gvCourseList.setAdapter(curriculumListAdapter);
		selectItem = new ArrayList<String>();
		selectAdapter = new RechargeSelectAdapter(this, selectItem);
		gvGradeSubjects.setAdapter(selectAdapter);
		gvGradeSubjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes grade or subjects depending on which button opened the
				// panel.
				if(nowSelect == R.id.tvGradeBtn){
					gradeIndex = position;
					setCheckSelectItem(nowSelect, gradeIndex);
					stage = grade[position];
					tvGradeBtn.setText(stage);				
				}else if(nowSelect == R.id.tvSubjectsBtn){
					subjectsIndex = position;
					setCheckSelectItem(nowSelect, subjectsIndex);
					subject = subjects[position];
					tvSubjectsBtn.setText(subject);
					// For example, position 0 shows "全部" on the button but sends subject="", so
					// courses of every subject come back.
					if(position == 0) subject = "";
				}
				// setCheckSelectItem has just shown the panel, so this closes it and resets both
				// buttons' arrows and colours before the reload.
				if(rlGradeSubjectsSelect.getVisibility() == View.VISIBLE){
					rlGradeSubjectsSelect.setVisibility(View.GONE);	
					ivSubjectsBtn.setImageResource(R.drawable.close2);
					ivGradeBtn.setImageResource(R.drawable.close2);
					tvSubjectsBtn.setTextColor(Color.parseColor("#000000"));
					tvGradeBtn.setTextColor(Color.parseColor("#000000"));
				}
				// A filter change always reloads from page 1, even while an earlier request is
				// still running.
				findCurriculum(true);
			}
		});
		
		gvCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Bundle data = new Bundle();
				// With no loaded courses the details screen still opens, with an empty bundle; a
				// position outside the array only logs the JSONException and opens it the same
				// way.
				if(curriculums != null && curriculums.length() > 0){
					try {
						data.putString("curriculum",  curriculums.getJSONObject(position).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				IntentUtils.toActivity(CurriculumListActivity.this, CurriculumDetailsActivity.class, data, false);
			}
		});
		// First load: page 1 with empty grade and subject.
		findCurriculum(true);
	}
	
	/**
	 * Shows the drop-down panel, fills selectItem with the grade or subject names for flag, and
	 * passes index to the adapter to mark the chosen entry. Any other flag only shows the panel.
	 */
	public void setCheckSelectItem(int flag, int index){
		if(rlGradeSubjectsSelect.getVisibility() == View.GONE){
			rlGradeSubjectsSelect.setVisibility(View.VISIBLE);								
		}
		switch (flag) {
		case R.id.tvGradeBtn:
			if(nowSelect != R.id.tvRechargeE){
				selectItem.clear();
				for(int i = 0; i < grade.length; i++){
					selectItem.add(grade[i]);
				}
			}
			selectAdapter.changedData(index);
			break;
		case R.id.tvSubjectsBtn:
			if(nowSelect != R.id.tvRechargeVip){
				selectItem.clear();
				for(int i = 0; i < subjects.length; i++){
					selectItem.add(subjects[i]);
				}						
			}
			selectAdapter.changedData(index);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs on the main thread. Message 1 is posted by the worker in findCurriculum after a
	 * reply with errcode 1 has been parsed, or with isNotDate set after a failed request.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				isLoad = false;
				// The adapter gets the same array the worker appends to, so later pages extend
				// what it holds.
				curriculumListAdapter.setCurriculums(curriculums);
				hideLoad();
				// An empty extra page or an empty list shows a toast and undoes the page++ from
				// findCurriculum. For example, an empty page 3 sets page back to 2, so the next
				// footer pull asks for page 3 again.
				if(isNotDate || curriculums == null || curriculums.length() == 0){
					isNotDate = false;
					Toast.makeText(CurriculumListActivity.this, "没有数据了", Toast.LENGTH_SHORT).show();
					if(page > 1){
						page--;
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles the back button, the two filter buttons and taps on the panel's backdrop.
	 */
	@OnClick({R.id.my_course_back_btn, R.id.tvGradeBtn, R.id.tvSubjectsBtn, R.id.rlGradeSubjectsSelect}) 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_course_back_btn:
			finish();
			break;
		// Opening the grade list highlights its button and arrow and resets the subject button;
		// the list opens with the last chosen grade marked.
		case R.id.tvGradeBtn:
			if(nowSelect != R.id.tvGradeBtn){
				nowSelect = R.id.tvGradeBtn;
			}
			ivGradeBtn.setImageResource(R.drawable.arrow_up);
			ivSubjectsBtn.setImageResource(R.drawable.close2);
			tvGradeBtn.setTextColor(Color.parseColor("#47B0DD"));
			tvSubjectsBtn.setTextColor(Color.parseColor("#000000"));
			setCheckSelectItem(R.id.tvGradeBtn, gradeIndex);
			break;
		case R.id.tvSubjectsBtn:
			if(nowSelect != R.id.tvSubjectsBtn){
				nowSelect = R.id.tvSubjectsBtn;
			}
			ivSubjectsBtn.setImageResource(R.drawable.arrow_up);
			ivGradeBtn.setImageResource(R.drawable.close2);
			tvSubjectsBtn.setTextColor(Color.parseColor("#47B0DD"));
			tvGradeBtn.setTextColor(Color.parseColor("#000000"));
			setCheckSelectItem(R.id.tvSubjectsBtn, subjectsIndex);
			break;
		// A tap on the panel outside the grid closes it without changing the filters or reloading.
		case R.id.rlGradeSubjectsSelect:
			if(rlGradeSubjectsSelect.getVisibility() == View.VISIBLE){
				rlGradeSubjectsSelect.setVisibility(View.GONE);	
				ivSubjectsBtn.setImageResource(R.drawable.close2);
				ivGradeBtn.setImageResource(R.drawable.close2);
				tvSubjectsBtn.setTextColor(Color.parseColor("#000000"));
				tvGradeBtn.setTextColor(Color.parseColor("#000000"));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * isclear true reloads page 1 and replaces the list; false asks for page + 1 and appends. For
	 * example, after pages 1 and 2 are shown, a footer pull sets page to 3 and requests page 3.
	 */
	private void findCurriculum(final boolean isclear){
		if(!isLoad || isclear){
			isLoad = true;
			final int sent = ++loads;
			if(isclear){
				page = 1;
			}else{
				page++;
			}
			new Thread(){
				
				@Override
				public void run() {
					// Built on the worker thread, so the URL holds the filters and page as they
					// stand when the thread runs.
					String url = prefix + "curriculum/findCurriculum" + "?type=" + type + "&grade=" + stage + "&subject=" + subject + "&orderColumn=id&pageSize=10&page=" + page;
					String result = CommanHttpPostOrGet.doGet(url);
					// A newer request has started and its message will clear isLoad, so this reply
					// is dropped.
					if(sent != loads) return;
					try {
						JSONObject jsonObj = new JSONObject(result);
						if(jsonObj.getInt("errcode") == 1){
							// A reload replaces the list even when the new page is empty; the
							// handler then shows the toast.
							if(isclear){
								curriculums = jsonObj.getJSONArray("curriculums");
							}else{
								if(curriculums == null){
									curriculums = jsonObj.getJSONArray("curriculums");
								}else{
									JSONArray ja = jsonObj.getJSONArray("curriculums");
									if(ja != null &&  ja.length() > 0){
										for (int i = 0; i < ja.length(); i++) {
												curriculums.put(ja.getJSONObject(i));
										}
									}else{
										// An extra page with no courses leaves the list as it was,
										// and the handler undoes page++.
										isNotDate = true;
									}
								}
							}
							// The handler gets message 1 here, and after a failed request with isNotDate set.
							Message msg = Message.obtain();
							msg.what = 1;
							handler.sendMessage(msg);
						}else{
							// An errcode other than 1 leaves curriculums unchanged; the handler
							// shows the toast and steps page back.
							isNotDate = true;
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						isNotDate = true;
						handler.sendEmptyMessage(1);
					}
				}
				
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}

	/**
	 * Ends both spinners because the handler doesn't track which pull started the request.
	 */
	private void hideLoad(){
		mPullToRefreshView.onFooterRefreshComplete();
		mPullToRefreshView.onHeaderRefreshComplete();
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		findCurriculum(false);
	}

	/**
	 * Header pulls load nothing.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		
	}

}
