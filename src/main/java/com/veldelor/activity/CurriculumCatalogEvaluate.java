/*
 * Shows one catalog entry passed in the launching intent as JSON, loads its comments from the
 * server, and lets the user post a comment or report a selected one. Each network call runs on a
 * new background thread that stores the parsed JSON in fields and then posts a numeric code to the
 * handler. The handler closes the loading dialog and updates the list or shows a toast on the main
 * thread. The comment array is kept with its most-liked entry first, and list clicks index into
 * that same array to pick the comment a report targets.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.CatalogEvaluateAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumCatalogEvaluate extends Activity implements OnClickListener, OnLayoutChangeListener{
	@ViewInject(R.id.ivCatalogImg)
	private ImageView ivCatalogImg;
	@ViewInject(R.id.tvCatalogName)
	private TextView tvCatalogName;
	@ViewInject(R.id.tvCatalogAuthor)
	private TextView tvCatalogAuthor;
	@ViewInject(R.id.tvCatalogFrequency)
	private TextView tvCatalogFrequency;
	@ViewInject(R.id.lvCatalogEvaluateList)
	private ListView lvCatalogEvaluateList;
	@ViewInject(R.id.evCatalogEvaluateSendEvaluate)
	private EditText evCatalogEvaluateSendEvaluate;
	@ViewInject(R.id.rlCatalogEvaluateReport)
	private RelativeLayout rlCatalogEvaluateReport;
	@ViewInject(R.id.rlCatalogEvaluateRootView)
	private RelativeLayout rlCatalogEvaluateRootView;
	
	private UserInfoApplication application;
	private CommonLoading commonLoading;
	/**
	 * Server base URL read from resources; every request path below is appended to it.
	 */
	private String prefix;
	/**
	 * Id of the catalog entry taken from the intent; it is sent with every comment load and post
	 * and handed to the adapter.
	 */
	private String cid;
	private CatalogEvaluateAdapter catalogEvaluateAdapter;
	/**
	 * Replaced as a whole by each successful load or post, so a list position always refers to the
	 * latest array shown.
	 */
	private JSONArray curriculumChildEvaluates;
	/**
	 * Assigned only by the first load; later posts keep reusing what it held then.
	 */
	private JSONArray curriculumChildEvaluateLikes;
	/**
	 * The comment last tapped in the list; while it is null, addReport sends "0" for both the
	 * comment id and the reported user id.
	 */
	private JSONObject curriculumChildEvaluate;
	/**
	 * Set while a comment post is in flight so that a second tap on send starts no second request.
	 */
	private boolean isSubmit;
	private boolean isAddReport;

	private int screenHeight = 0;
	/**
	 * Set to a third of the screen height, the smallest layout shrink taken as the soft keyboard
	 * opening.
	 */
	private int keyHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.curriculum_catalog_evaluate);
		ViewUtils.inject(this);
		// Registered with the shared manager here and removed again in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}

	public void init(){
		try {
			// For example, a 1920-pixel-high display gives a keyHeight of 640.
			screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
			keyHeight = screenHeight/3;
			
			application = (UserInfoApplication)getApplicationContext();
			prefix = getString(R.string.prefix);
			
			// Expects a "catalog" extra holding a JSON object with id, name, user.uname and
			// frequency. A missing field throws JSONException, which skips the rest of this block,
			// including the comment load, though the click listener below is still set.
			Bundle bundle = getIntent().getExtras();
			String strCatalog = bundle.getString("catalog");
			JSONObject catalog = new JSONObject(strCatalog);
			cid = catalog.getString("id");
			tvCatalogName.setText(catalog.getString("name"));
			String uname = catalog.getJSONObject("user").getString("uname");
			// Drops one trailing backslash from the author name, so "abc\" is shown as "abc"; only
			// a single character is removed.
			if(uname != null && uname.length() > 0){
				if('\\' == uname.charAt(uname.length() - 1)){
					uname = uname.substring(0, uname.length() - 1);
				}
			}
			tvCatalogAuthor.setText("作者：" + uname);
			tvCatalogFrequency.setText(catalog.getString("frequency") + "人播放");
			findCurriculumChildEvaluates();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A tap both records the chosen comment and opens the report panel, so the report reasons
		// always act on the last tapped row.
		lvCatalogEvaluateList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if(curriculumChildEvaluates != null && curriculumChildEvaluates.length() > 0){
					try {
						// The click position is used directly as an index, so the adapter must
						// show this same sorted array. Both load paths call mostLikedFirst before
						// the adapter sees the data.
						curriculumChildEvaluate = curriculumChildEvaluates.getJSONObject(position);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(rlCatalogEvaluateReport.getVisibility() == View.GONE){
					rlCatalogEvaluateReport.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * Created during construction on the main thread, so it handles messages on that thread's
	 * looper; this lets worker threads reach the views through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissLoading();
			// 1 means a comment was submitted, 2 means the first load finished, 3 means the report
			// was accepted, and 4 means it was already reported. 5 gives a comment that was not
			// sent back, and 0 (a failed load) only closes the dialog.
			switch (msg.what) {
			case 1:
				isSubmit = false;
				// the first load failed and made no list: this reply makes it, as code 2 does
				if (catalogEvaluateAdapter == null) {
					catalogEvaluateAdapter = new CatalogEvaluateAdapter(
							CurriculumCatalogEvaluate.this, curriculumChildEvaluates, curriculumChildEvaluateLikes, cid);
					lvCatalogEvaluateList.setAdapter(catalogEvaluateAdapter);
				}
				catalogEvaluateAdapter.setCurriculumChildEvaluates(curriculumChildEvaluates);
				break;
			case 2:
				// Sorting for the first load happens here on the main thread, while a post sorts
				// its array on the worker thread before sending code 1.
				curriculumChildEvaluates = mostLikedFirst(curriculumChildEvaluates);
				catalogEvaluateAdapter = new CatalogEvaluateAdapter(
						CurriculumCatalogEvaluate.this, curriculumChildEvaluates, curriculumChildEvaluateLikes, cid);
				lvCatalogEvaluateList.setAdapter(catalogEvaluateAdapter);
				break;
			case 3:
				Toast.makeText(CurriculumCatalogEvaluate.this, "操作成功", Toast.LENGTH_SHORT).show();
				if(rlCatalogEvaluateReport.getVisibility() == View.VISIBLE){
					rlCatalogEvaluateReport.setVisibility(View.GONE);
				}
				break;
			case 4:
				Toast.makeText(CurriculumCatalogEvaluate.this, "已经举报过了", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// the comment was not sent: it goes back into the box, and another send is taken
				isSubmit = false;
				evCatalogEvaluateSendEvaluate.setText((String) msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// 现在认为只要控件将Activity向上推的高度超过了1/3屏幕高，就认为软键盘弹起
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
			// Re-applies the root view's current bounds once the layout has shrunk by more than
			// keyHeight; for example, bottom going from 1800 to 1000 with keyHeight 640 qualifies.
			int keyBoardL = rlCatalogEvaluateRootView.getLeft();
			int keyBoardB = rlCatalogEvaluateRootView.getBottom();
			int keyBoardR = rlCatalogEvaluateRootView.getRight();
			int keyBoardT = rlCatalogEvaluateRootView.getTop();
			rlCatalogEvaluateRootView.layout(keyBoardL, keyBoardT, keyBoardR, keyBoardB);
		} 
	}
	
	/**
	 * xUtils binds clicks on these ids to this method through the annotation; the ids listed here
	 * are the only ones the switch handles.
	 */
	@OnClick({ R.id.ivCatalogEvaluateBack, R.id.btnCatalogEvaluateSendEvaluate,
		R.id.rlCatalogEvaluateReport, R.id.tvCatalogEvaluateReport_1, R.id.tvCatalogEvaluateReport_2,
		R.id.tvCatalogEvaluateReport_3, R.id.tvCatalogEvaluateReport_4, R.id.tvCatalogEvaluateReport_5})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCatalogEvaluateBack:
			finish();
			break;
		case R.id.btnCatalogEvaluateSendEvaluate:
			// The box is emptied right after the send call returns; if the post fails, code 5 puts
			// the same text back.
			String content=evCatalogEvaluateSendEvaluate.getText().toString();
			submitEvaluate(content);
			evCatalogEvaluateSendEvaluate.setText("");
			Utils.closeSoftInput(this);
			break;
		case R.id.rlCatalogEvaluateReport:
			if(rlCatalogEvaluateReport.getVisibility() == View.VISIBLE){
				rlCatalogEvaluateReport.setVisibility(View.GONE);
			}
			break;
		// Each reason label is sent to the server as the report's content text.
		case R.id.tvCatalogEvaluateReport_1:
			addReport("政治敏感");
			break;
		case R.id.tvCatalogEvaluateReport_2:
			addReport("色情低俗");
			break;
		case R.id.tvCatalogEvaluateReport_3:
			addReport("广告推广");
			break;
		case R.id.tvCatalogEvaluateReport_4:
			addReport("人身攻击");
			break;
		case R.id.tvCatalogEvaluateReport_5:
			addReport("其他原因");
			break;
		default:
			break;
		}
	}
	
	private void addReport(final String content){
		// Unlike a post, a report shows no loading dialog. The flag is cleared on the worker
		// thread as soon as a response string is back and before it is parsed, so an unreadable
		// reply still allows another report.
		if(!isAddReport){
			isAddReport = true;
			new Thread(){
				public void run() {
					String url=prefix+"report/addReport";
					List<NameValuePair> params=new ArrayList<NameValuePair>();  
					String beReportId="0";
					String evaluateId="0";
					if(curriculumChildEvaluate!=null){
						try {
							evaluateId=curriculumChildEvaluate.getString("id");
							beReportId=curriculumChildEvaluate.getJSONObject("user").getString("id");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					params.add(new BasicNameValuePair("reportId",application.getsUserId()));
					params.add(new BasicNameValuePair("beReportId",beReportId));
					params.add(new BasicNameValuePair("evaluateId",evaluateId));
					params.add(new BasicNameValuePair("content",content));
					String result=CommanHttpPostOrGet.doPost(url, params);
					System.out.println(result);	
					isAddReport=false;
					try {
						JSONObject jsonObj=new JSONObject(result);
						// Code 1 closes the panel through message 3, and code 3 shows the
						// already-reported toast. Any other code sends nothing, so the panel stays
						// open.
						if(jsonObj.getInt("errcode")==1){
							Message msg = Message.obtain();
							msg.what = 3;
							handler.sendMessage(msg);
						}else if(jsonObj.getInt("errcode")==3){
							Message msg = Message.obtain();
							msg.what = 4;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	
	private void submitEvaluate(final String content){
		// isSubmit is cleared when message 1 is handled, which needs errcode 1 from the
		// server, or message 5 of a failed send.
		if(!isSubmit){
			isSubmit = true;
			// One loading object is shared by the first load and by posts, and dismissLoading
			// closes whichever dialog it made last.
			if (commonLoading == null) {
				commonLoading = new CommonLoading();
			}
			commonLoading.createLoading(CurriculumCatalogEvaluate.this, "正在提交评论...");
			new Thread(){
				public void run() {
					String url=prefix+"curriculumChildEvaluate/addCurriculumChildEvaluate";
					List<NameValuePair> params=new ArrayList<NameValuePair>();  
					// The current user id comes from the application object; cid ties the comment
					// to this catalog entry.
					params.add(new BasicNameValuePair("user.id",application.getsUserId()));
					params.add(new BasicNameValuePair("cid",cid));
					params.add(new BasicNameValuePair("content",content));
					String result=CommanHttpPostOrGet.doPost(url, params);
					System.out.println(result);					
					try {
						JSONObject jsonObj=new JSONObject(result);
						if(jsonObj.getInt("errcode")==1){
							// A successful post returns the full refreshed comment list, which
							// replaces the local one and is sorted here before code 1 is sent.
							curriculumChildEvaluates = jsonObj.getJSONArray("curriculumChildEvaluates");
							curriculumChildEvaluates = mostLikedFirst(curriculumChildEvaluates);
							Message msg = Message.obtain();
							msg.what = 1;
							handler.sendMessage(msg);
						} else {
							handler.obtainMessage(5, content).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.obtainMessage(5, content).sendToTarget();
					}
				};
			}.start();
		}
	}
	
	private void findCurriculumChildEvaluates(){
		if (commonLoading == null) {
			commonLoading = new CommonLoading();
		}
		commonLoading.createLoading(CurriculumCatalogEvaluate.this, "加载详细信息...");
		new Thread(){
			public void run() {
				String url=prefix+"curriculumChildEvaluate/findCurriculumChildEvaluates?uid="+application.getsUserId()+"&cid="+cid;
				String result=CommanHttpPostOrGet.doGet(url);
				System.out.println(result);					
				try {
					JSONObject jsonObj=new JSONObject(result);
					// Only errcode 1 fills both arrays. Any other code or unparsable JSON sends 0,
					// which just closes the dialog and leaves no adapter until a later post
					// creates one.
					if(jsonObj.getInt("errcode")==1){
						curriculumChildEvaluates = jsonObj.getJSONArray("curriculumChildEvaluates");
						curriculumChildEvaluateLikes = jsonObj.getJSONArray("curriculumChildEvaluateLikes");
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	/**
	 * Returns a new array with the comment that has the highest likeNum first and the rest in
	 * their original order. Because the comparison is a strict greater-than, the earliest of tied
	 * entries wins; for example, likes [2,5,5,1] pick index 1 and give [5,2,5,1].
	 */
	public JSONArray mostLikedFirst(JSONArray jsonAry) {
		// 将点赞数(likeNum)最多的评论移到第一位，其余保持原顺序
		try {
			JSONObject hotNoticeEvaluate = null;
			int index = -1;
			// The first element seeds the running maximum, so after this loop index is -1 only for
			// an empty array.
			for (int i=0; i < jsonAry.length(); i++) {
				JSONObject noticeEvaluate = jsonAry.getJSONObject(i);
				if(index > -1){
					if(hotNoticeEvaluate != null && noticeEvaluate.getInt("likeNum") > hotNoticeEvaluate.getInt("likeNum")){
						hotNoticeEvaluate = noticeEvaluate;
						index = i;
					}
				}else{
					hotNoticeEvaluate = noticeEvaluate;
					index = i;
				}
			} 
			// When the top comment is already at index 0, or the array is empty, the input array
			// itself is returned without being copied.
			if(index > 0){
				JSONArray newJsonAry = new JSONArray();
				newJsonAry.put(hotNoticeEvaluate);
				for (int i=0; i < jsonAry.length(); i++) {
					if(index != i){
						JSONObject noticeEvaluate = jsonAry.getJSONObject(i);
						newJsonAry.put(noticeEvaluate);
					}
				}
				jsonAry = newJsonAry;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonAry;
	}
	
	/**
	 * 销毁loading
	 */
	public void dismissLoading() {
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any dialog still shown for a request that has not answered before the activity
		// leaves the shared manager.
		dismissLoading();
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}
}
