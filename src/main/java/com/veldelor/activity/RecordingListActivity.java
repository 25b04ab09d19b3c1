/*
 * Shows a paged list of recorded sessions from the server and opens or downloads a chosen
 * recording. onCreate checks the network and requests page 1. getRecordingList fetches and parses
 * a page on a worker thread and posts it to pageHandler. pageHandler appends the page to
 * recordingList, builds or refreshes the adapter and restores the saved scroll position. A pull to
 * load more advances index after a 2-second delay, guarded by isLoading, and onLoad ends the pull
 * state and clears that guard; the static downLoadVideo either plays a local copy or opens a
 * download dialog.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.RecordingListAdapter;
import com.veldelor.bean.RecordingBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.DownLoadLuPingDialog;
import com.veldelor.utils.GetAllMp4FileUtil;
import com.veldelor.utils.URLAvailability;
import com.veldelor.xview.XListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingListActivity extends ListActivity implements XListView.IXListViewListener {

	/**
	 * Bound by ViewUtils.inject in onCreate, so it is null before that call.
	 */
	@ViewInject(R.id.recording_back_btn)
	private ImageButton recordingBack;
	private XListView recordingListView;
	private RecordingListAdapter recordingAdapter;
	private Handler recordingHandler;
	private CommonLoading commonLoading;
	private JudgeNetworkIsAvailable available;
	/**
	 * scrollPos and scrollTop hold the first visible row and its top offset in pixels; they are
	 * written on scroll-state changes and applied after each page arrives, so the list stays where
	 * the user was.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * One-based page number sent as pageNumber. It is advanced before each load-more and stepped
	 * back when a page comes back empty or is not loaded.
	 */
	private int index = 1;
	/**
	 * Set when a load-more is scheduled and cleared only by onLoad, so further pulls are ignored
	 * until the current page or its failure has been handled.
	 */
	private boolean isLoading = false;
	/**
	 * Written by the worker thread for each fetched page and read only there.
	 */
	private JSONArray arr;
	/**
	 * Grows page by page and is changed only on the UI thread, inside pageHandler.
	 */
	private List<RecordingBean> recordingList = new ArrayList<RecordingBean>();
	/**
	 * True until the first message reaches pageHandler, which then dismisses commonLoading once.
	 */
	private boolean isLoad = true;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recording_list_page);
		ViewUtils.inject(this);
		// Registered with ScreenStopManager here and removed again in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		
		recordingBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		recordingHandler = new Handler();
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		recordingListView = findViewById(android.R.id.list);
		recordingListView.setPullLoadEnable(true);
		recordingListView.setXListViewListener(this);
		recordingListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// remember the scroll position so it can be restored after the list is reloaded
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
		              scrollPos = recordingListView.getFirstVisiblePosition();  
		        }  
		        // The top offset is read on every state change, not only when idle, and is 0 when
		        // the list has no child rows.
		        View v = recordingListView.getChildAt(0);  
		        scrollTop = (v == null) ? 0 : v.getTop();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
		
		if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
			Log.v("Msg", "获取录屏公告");
			getRecordingList(index);
			
		} else {
			Toast.makeText(this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler pageHandler =  new Handler(){
		
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			if (isLoad) {
				isLoad = false;
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				
				// The worker thread's page is appended here, on the UI thread.
				recordingList.addAll((List<RecordingBean>) msg.obj);
				// An empty page means the end was passed: for page 3 empty, index goes from 3 back
				// to 2, so the next pull asks for page 3 again, and the adapter is left untouched.
				if (((List<RecordingBean>) msg.obj).isEmpty()) {
					index--;
					Toast.makeText(RecordingListActivity.this, "已是最后一页", 2000).show();
					onLoad();
				}else {

					// The adapter is created on the first non-empty page; later pages only notify
					// it that recordingList has grown.
					if (recordingAdapter == null) {
						recordingAdapter = new RecordingListAdapter(RecordingListActivity.this, recordingList);
						recordingListView.setAdapter(recordingAdapter);
					} else {
						recordingAdapter.notifyDataSetChanged();
					}
					recordingListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				
				break;
			
			// Sent for a "{}" body or a parse failure; stepping index back makes the next
			// load-more request the same page number again.
			case -1:
				Toast.makeText(RecordingListActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				index--;
				onLoad();
				break;

			
			}
		}
	};
	
	/**
	 * The request runs off the UI thread, and results reach the list through pageHandler.
	 */
	private void getRecordingList(final int lIndex){
		new Thread(){

				@Override
				public void run() {
					// For lIndex 2 the request is the prefix string resource followed by
					// answer/findAnswerAll?pageNumber=2&pageSize=10.
					String result = CommanHttpPostOrGet.doGet(
							getResources().getString(R.string.prefix) + "answer/findAnswerAll?pageNumber=" + lIndex + "&pageSize=10");
					System.out.println(result + "----result---");
					// A "{}" body is reported as a failure rather than as an empty page.
					if ("{}".equals(result)) {
						Message msg = new Message();
						msg.what = -1;
						pageHandler.sendMessage(msg);
					} else {
						try {
							// On a JSONException the failure message is sent, and rows parsed
							// before the bad element are dropped.
							arr = new JSONArray(result);
							List<RecordingBean> page = new ArrayList<RecordingBean>();
							for(int i = 0; i < arr.length(); i++){
								// Each element needs beginDate, url, and suser and tuser, which
								// are read as strings and parsed again for their uname; any
								// missing key throws JSONException.
								JSONObject recording = (JSONObject) arr.get(i);
								RecordingBean bean = new RecordingBean();
								bean.setRecordingDate(recording.getString("beginDate"));
								bean.setRecordingUrl(recording.getString("url"));
								JSONObject studentObj  = new JSONObject(recording.getString("suser"));
								bean.setStudentName(studentObj.getString("uname"));
								JSONObject teacherObj  = new JSONObject(recording.getString("tuser"));
								bean.setTeacherName(teacherObj.getString("uname"));
								page.add(bean);
							}
							Message msg = new Message();
							msg.what = 1;
							msg.obj = page;
							pageHandler.sendMessage(msg);	
							
						} catch (JSONException e) {
							e.printStackTrace();
							pageHandler.sendEmptyMessage(-1);
						}
						
					}

				}
		}.start();
	}
	/**
	 * Ends both pull states and releases isLoading; each path that finishes a load, whether with
	 * data, an empty page, a failure or no network, calls it.
	 */
	private void onLoad() {
		recordingListView.stopRefresh();
		recordingListView.stopLoadMore();
		recordingListView.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		onLoad();
	}

	@Override
	public void onLoadMore() {
		if(!isLoading){
			isLoading = true;
			// The delayed task runs on the UI-thread handler, so index is changed on the UI thread
			// before the worker starts with its value.
			recordingHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					 index ++;
					 if (JudgeNetworkIsAvailable.isNetworkAvailable(RecordingListActivity.this)) {
							Log.v("Msg", "获取新闻公告");
							getRecordingList(index);
						} else {
							Toast.makeText(RecordingListActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
							index--;
							onLoad();
						}
				}
			}, 2000);
		}
	}
	
	@OnClick({R.id.recording_back_btn})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.recording_back_btn:
			finish();
			break;

		}
	}
	
	/** 先判断URL是否可用,本地已有该视频则直接播放,否则下载URL的文件 */
    public static void downLoadVideo(Activity context, String sVideo){
        // When isConnect returns false nothing is looked up or downloaded and only a toast is
        // shown.
        if(URLAvailability.isConnect(sVideo)){
        	
        	String sVideoName = sVideo.substring(sVideo.lastIndexOf('/') + 1);
        	Vector<String> vecFile = GetAllMp4FileUtil.GetVideoAll(Environment.getExternalStorageDirectory()
                    .getPath() + "/Atutor/DownLoad/");
        	
        	boolean isHaveVideo = false;
        	// The last URL segment must contain a dot, or substring throws. For a URL ending in
        	// "lesson1.mp4", this gives "lesson1"; a local file counts only by its whole name.
        	sVideoName = sVideoName.substring(0,sVideoName.indexOf("."));
        	for(int i = 0; i < vecFile.size(); i++){
        		if(vecFile.get(i).equals(sVideo.substring(sVideo.lastIndexOf('/') + 1))){
        			isHaveVideo = true;
        		}
        	}
        	
        	if(isHaveVideo){
        		Intent playIntent = new Intent(context, AnswerRecordingPlaybackActivity.class);
            	playIntent.putExtra("video", "录屏");
            	try {
					// The name without its extension is URL-decoded, so "%20" becomes a space; if
					// decoding throws, videoName is left unset and playback still starts.
					playIntent.putExtra("videoName", URLDecoder.decode(sVideoName,"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    			 context.startActivity(playIntent);
            	
        	}else{
        	
            // SD卡下的下载目录
            File fPath = new File(Environment.getExternalStorageDirectory() + "/Atutor/DownLoad/");
            // The folder is created only when missing, before the dialog is given it as the
            // target.
            if(!fPath.isDirectory()){
                fPath.mkdirs();
            }
           
            Dialog downloadDialod = new DownLoadLuPingDialog(context,sVideo,fPath);
            downloadDialod.show();
        	
         }

        }else{
        	Toast.makeText(context,"视频地址不正确",Toast.LENGTH_SHORT).show();
        }
        
    }
    
    @Override
	protected void onDestroy() {
		// Pairs with pushActivity in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
