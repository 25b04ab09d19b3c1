/*
 * Shows the signed-in user's course collections in a grid. onCreate lets xUtils inject the grid
 * view and bind the back button's click. init then attaches an empty CollectionAdapter and starts
 * a worker thread that fetches the collections by user id. When the reply's errcode is 1, the
 * array is stored in a field and the handler passes it to the adapter on the main thread.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.CollectionAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.Course;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.ScreenStopManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程收藏界面
 * 
 */
public class CollectionActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.gvCollectionList)
	private GridView gvCollectionList;
	private List<Course> collections;
	private UserInfoApplication application;
	private JSONArray curriculumCollections;
	private String prefix;
	private CollectionAdapter collectionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_collection_layout);
		// Must follow setContentView, since it looks up the annotated grid and back button in the
		// inflated layout, and must precede init, which uses gvCollectionList.
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		application = (UserInfoApplication) getApplicationContext();
		prefix = getString(R.string.prefix);
		collectionAdapter = new CollectionAdapter(CollectionActivity.this);
		// The grid gets its adapter before any data arrives; the handler fills it later.
		gvCollectionList.setAdapter(collectionAdapter);
		findCurriculumCollectionByUid();
	}

	/**
	 * 查询课程收藏
	 */
	private void findCurriculumCollectionByUid() {
		new Thread() {
			@Override
			public void run() {
				String url = prefix
						+ "curriculumCollection/findCurriculumCollectionByUid?uid="
						+ application.getsUserId();
				String result = CommanHttpPostOrGet.doGet(url);
				System.out.println(result);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					// Only errcode 1 reaches the handler; any other code or an unparsable body
					// leaves the grid without data and shows no message.
					if (jsonObj.getInt("errcode") == 1) {
						curriculumCollections = jsonObj
								.getJSONArray("curriculumCollections");
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	//定义handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				 collectionAdapter.setCurriculumCollections(curriculumCollections);
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}

	@Override
	@OnClick({ R.id.my_collection_back_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_collection_back_btn:
			finish();
			break;
		}
	}
}
