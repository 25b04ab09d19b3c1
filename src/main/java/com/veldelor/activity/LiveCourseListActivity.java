/*
 * Shows a paged grid of live courses with a pull-up footer for more and a grade/subject filter
 * panel above it. init wires the adapters and listeners and loads page 1. Tabs and grid picks
 * update stage and subject and reload through findGroupInfoByPage. That method fetches JSON on a
 * worker thread and posts to handler, which pushes groupInfos to the adapter on the main thread.
 * The fields page, groupInfos, isLoad, isNotDate and loads are shared by the worker thread and the
 * handler.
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
import com.veldelor.adapter.LiveCourseListAdapter;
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

public class LiveCourseListActivity extends Activity implements
        View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    @ViewInject(R.id.main_pull_refresh_view)
    private PullToRefreshView mPullToRefreshView;
    @ViewInject(R.id.gvCourseList)
    private GridView gvCourseList;
    @ViewInject(R.id.tvGradeBtn)
    private TextView tvGradeBtn;
    @ViewInject(R.id.tvSubjectsBtn)
    private TextView tvSubjectsBtn;
    @ViewInject(R.id.ivGradeBtn)
    private ImageView ivGradeBtn;
    @ViewInject(R.id.ivSubjectsBtn)
    private ImageView ivSubjectsBtn;
    @ViewInject(R.id.rlGradeSubjectsSelect)
    private RelativeLayout rlGradeSubjectsSelect;
    @ViewInject(R.id.gvGradeSubjects)
    private GridView gvGradeSubjects;
    @ViewInject(R.id.my_course_title_tv)
    private TextView my_course_title_tv;
    /**
     * Index 0 of subjects is the "all" entry: picking it shows its label on the tab but sends an
     * empty subject, so the query applies no subject filter.
     */
    private String[] subjects = {"全部","语文", "数学", "英语", "物理", "化学", "生物", "政治",
            "历史", "地理", "其他" };
    private String[] grade = {"一年级","二年级","三年级","四年级","五年级","六年级","初一","初二","初三","高一","高二","高三"};
    /**
     * Selected positions in subjects and grade; -1 until the user picks one, and passed to the
     * adapter when the panel opens.
     */
    private int subjectsIndex = -1;
    private int gradeIndex = -1;
    /**
     * Id of the tab whose list the panel is showing, zero before any tab is tapped; the filter
     * grid's click handler uses it to decide whether a pick sets stage or subject.
     */
    private int nowSelect;
    private RechargeSelectAdapter selectAdapter;
    private List<String> selectItem;
    /**
     * type, stage and subject are pasted into the query string as they stand, so an empty string
     * means that parameter is sent with no value.
     */
    private String type = "";
    private LiveCourseListAdapter liveCourseListAdapter;
    private String stage = "";//阶段
    private String subject = "";//科目
    private String prefix;
    private JSONArray groupInfos;
    /**
     * 1-based page requested with pageSize 10; footer pulls raise it and the handler steps it back
     * when a page comes back empty or fails.
     */
    private int page = 1;
    private boolean isLoad;
    private boolean isNotDate;
    // Number of the latest request.
    private volatile int loads;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws; inject
        // then binds the annotated fields, and init must follow because it uses them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.famous_teacher_course_layout);
        ViewUtils.inject(this);
        ScreenStopManager.getScreenStopManager().pushActivity(this);
        init();
    }
    @Override
    @OnClick({2131558759, 2131558764, 2131558762, 2131558768})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_course_back_btn:
                finish();
                break;
            case R.id.tvGradeBtn:
                if(nowSelect != R.id.tvGradeBtn){
                    nowSelect = R.id.tvGradeBtn;
                }
                ivGradeBtn.setImageResource(R.drawable.arrow_up);
                ivSubjectsBtn.setImageResource(R.drawable.close2);
                tvGradeBtn.setTextColor(Color.parseColor("#47B0DD"));
                tvSubjectsBtn.setTextColor(Color.parseColor("#000000"));
                // Opens the panel filled with grade names, highlighting this tab and resetting the
                // subject tab's arrow and colour.
                setCheckSelectItem(R.id.tvGradeBtn,gradeIndex);
                break;
            case R.id.tvSubjectsBtn:
                if(nowSelect != R.id.tvSubjectsBtn){
                    nowSelect = R.id.tvSubjectsBtn;
                }
                ivSubjectsBtn.setImageResource(R.drawable.arrow_up);
                ivGradeBtn.setImageResource(R.drawable.close2);
                tvSubjectsBtn.setTextColor(Color.parseColor("#47B0DD"));
                tvGradeBtn.setTextColor(Color.parseColor("#000000"));
                setCheckSelectItem(R.id.tvSubjectsBtn,subjectsIndex);
                break;
            case R.id.rlGradeSubjectsSelect:
                // Tapping the panel's own background closes it and resets both tabs without
                // changing any filter or reloading.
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

    private void init() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            type = bundle.getString("type");
            // A missing extra would otherwise be concatenated into the URL as the text "null".
            if(type == null){
                type = "";
            }
        }
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setEnablePullTorefresh(false);
        // Base address that the request path in findGroupInfoByPage is appended to.
        prefix = getString(R.string.prefix);
        my_course_title_tv.setText("直播课");
        liveCourseListAdapter = new LiveCourseListAdapter(this);
        gvCourseList.setAdapter(liveCourseListAdapter);

        selectItem = new ArrayList<String>();
        selectAdapter = new RechargeSelectAdapter(this, selectItem);
        gvGradeSubjects.setAdapter(selectAdapter);
        gvGradeSubjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if(nowSelect == R.id.tvGradeBtn){
                    gradeIndex = position;
                    setCheckSelectItem(nowSelect,gradeIndex);
                    // grade has no "all" entry, so once a grade is chosen stage stays non-empty
                    // for the life of the activity.
                    stage = grade[position];
                    tvGradeBtn.setText(stage);
                }else if(nowSelect == R.id.tvSubjectsBtn){
                    subjectsIndex = position;
                    setCheckSelectItem(nowSelect,subjectsIndex);
                    subject = subjects[position];
                    tvSubjectsBtn.setText(subject);
                    if(position == 0){
                        subject = "";
                    }
                }
                if(rlGradeSubjectsSelect.getVisibility() == View.VISIBLE){
                    rlGradeSubjectsSelect.setVisibility(View.GONE);
                    ivSubjectsBtn.setImageResource(R.drawable.close2);
                    ivGradeBtn.setImageResource(R.drawable.close2);
                    tvSubjectsBtn.setTextColor(Color.parseColor("#000000"));
                    tvGradeBtn.setTextColor(Color.parseColor("#000000"));
                }
                // Any pick, even the current one, restarts at page 1 and replaces the list.
                findGroupInfoByPage(true);
            }
        });
        gvCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Bundle bundle = new Bundle();
                // groupInfos holds the same objects the adapter shows, so position indexes
                // straight into it; with no data the details screen still opens, with an empty
                // bundle.
                if(groupInfos != null && groupInfos.length() > 0){
                    try {
                        bundle.putString("group",groupInfos.getJSONObject(position).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                IntentUtils.toActivity(LiveCourseListActivity.this,LiveCourseDetailsActivity.class,bundle,false);
            }
        });
        findGroupInfoByPage(true);
    }
    public void setCheckSelectItem(int flag,int index){
        // Opening the panel is part of filling it, so both tab clicks and grid picks leave it
        // visible until the grid pick closes it afterwards.
        if(rlGradeSubjectsSelect.getVisibility() == View.GONE){
            rlGradeSubjectsSelect.setVisibility(View.VISIBLE);
        }
        switch (flag) {
            case R.id.tvGradeBtn:
                if(nowSelect != R.id.tvRechargeE){
                    // Rebuilds the shared selectItem list in place, which the adapter was
                    // constructed with, then hands it the stored index.
                    selectItem.clear();
                    for(int i = 0;i < grade.length;i++){
                        selectItem.add(grade[i]);
                    }
                }
                selectAdapter.changedData(index);
                break;
            case R.id.tvSubjectsBtn:
                if(nowSelect != R.id.tvRechargeVip){
                    selectItem.clear();
                    for(int i = 0;i < subjects.length;i++){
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
     * Loads one page of live courses on a background thread. With isclear true it restarts at page
     * 1 and replaces groupInfos; otherwise it asks for the next page and appends. The isLoad flag
     * drops footer pulls while a request runs, and the handler clears it; a filter change still
     * runs, and the reply to the request it replaces is dropped.
     */
    private void findGroupInfoByPage(final boolean isclear) {
        // A footer pull while a request runs is dropped outright, so page is not advanced twice
        // for one pull.
        if(isLoad && !isclear){
            return;
        }
        isLoad = true;
        // Captured per call; a later call bumps loads, and the worker compares against it after
        // the network returns.
        final int sent = ++loads;
        if(isclear){
            page = 1;
        }else{
            // Example: after loading page 3 a footer pull asks for page 4; if that reply is empty
            // the handler sets page back to 3.
            page++;
        }
        new Thread() {
            @Override
            public void run() {
                String url = prefix + "group/findGroupInfoByPage?type="+type+"&stage="+stage+"&subject="+subject+"&orderColumn=id&pageSize=10&page="+page;
                String str = CommanHttpPostOrGet.doGet(url);
                // A superseded reply posts no message, so isLoad is left for the newer request's
                // handler to clear.
                if(sent != loads) return;
                try {
                    JSONObject jsonObj = new JSONObject(str);
                    int errCode = jsonObj.getInt("errcode");
                    if (errCode == 1) { //1 成功
                        if(isclear){
                            // A refresh replaces the array, and the first page after a null array
                            // does the same; later pages are appended.
                            groupInfos = jsonObj
                                    .getJSONArray("groupInfos");
                        }else if(groupInfos == null){
                            groupInfos = jsonObj
                                    .getJSONArray("groupInfos");
                        }else{
                            JSONArray jsonAry = jsonObj.getJSONArray("groupInfos");
                            if (jsonAry != null && jsonAry.length() > 0) {
                                for (int i = 0;i < jsonAry.length();i++){
                                    groupInfos.put(jsonAry.getJSONObject(i));
                                }
                            }else{
                                // An empty further page is treated as the end of the list, which
                                // triggers the toast and page step-back in the handler.
                                isNotDate = true;
                            }
                        }
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }else{
                        // A failed request clears isLoad too, and steps the page back.
                        isNotDate = true;
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON, or lacks errcode or groupInfos, is handled
                    // like a failed request.
                    isNotDate = true;
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread once a page has been merged into groupInfos, or a request failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isLoad = false;
                    // Hands the whole array to the adapter each time, for both refreshes and
                    // appended pages.
                    liveCourseListAdapter.setGroupInfos(groupInfos);
                    hideLoad();
                    // Example: first load returns errcode 1 with an empty array, so the toast
                    // shows and page stays 1 because the step-back only applies above page 1.
                    if(isNotDate || groupInfos == null || groupInfos.length() == 0){
                        isNotDate = false;
                        Toast.makeText(LiveCourseListActivity.this,"没有数据了",Toast.LENGTH_SHORT).show();
                        if(page > 1){
                            page--;
                        }
                    }
                    break;
            }
        }
    };

    private void hideLoad() {
        // 隐藏加载动画
        mPullToRefreshView.onFooterRefreshComplete();
        mPullToRefreshView.onHeaderRefreshComplete();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Footer pull loads the next page and appends it to the current list.
        findGroupInfoByPage(false);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the push in onCreate so the manager stops tracking this activity once it is
        // destroyed.
        ScreenStopManager.getScreenStopManager().popActivity(this);
    }

}
