/*
 * Shows a list of provinces fetched from the server and returns the one the user picks to the
 * calling activity. GetAddress downloads the list on a worker thread and fills two parallel lists
 * of names and ids, then provinceHandler shows the names. A "{}" body or bad JSON goes to
 * theServerLinkHandler, which shows a timeout toast. A row click sends back the name and id at
 * that position as the activity result and finishes. The activity is pushed onto ScreenStopManager
 * on creation and popped on destroy.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.adapter.ChoiceAreaAdapter;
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
 * 选择地区Activity
 * 
 */
public class AreaActivity extends Activity {
	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	private ListView areaListView;
	/**
	 * Names and ids are filled together in the same loop, so one index refers to the same province
	 * in both lists; the adapter shows only the names.
	 */
	private List<String> provinceNameList = new ArrayList<String>();
	private List<String> provinceIdList = new ArrayList<String>();
	
	@SuppressLint({"HandlerLeak", "NewApi"}) @Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_area);
		// Registers this screen with the shared manager; onDestroy pops it again.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		areaListView = findViewById(R.id.choice_area_listview);
		choiceAreaBack = findViewById(R.id.choice_area_back_btn);
		choiceAreaBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));

		// 判断网络是否可用
		if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
			GetAddress();
		} else {
			Toast.makeText(this, "当前没有网络", Toast.LENGTH_SHORT).show();
		}
		theServerLinkHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Toast.makeText(AreaActivity.this, "链接服务器超时", Toast.LENGTH_SHORT)
							.show();
					if (commonLoading != null) {
						commonLoading.dismiss();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		// 区域信息List点击事件
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The clicked position indexes both parallel lists, so the caller receives the
				// matching name and id under the keys "provinceName" and "provinceId".
				intent.putExtra("provinceName",
						provinceNameList.get(position));
				intent.putExtra("provinceId", provinceIdList.get(position));
				setResult(RESULT_OK, intent);
				// 清除两个List
				provinceNameList.clear();
				provinceIdList.clear();
				//销毁该Activity
				AreaActivity.this.finish();
			}
		});
		// 添加返回按钮事件
		choiceAreaBack.setOnClickListener(new AreaOnClickListener());
	}

	/**
	 * 活动Activity按钮事件监听器
	 * 
	 */
	private class AreaOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.choice_area_back_btn:
				AreaActivity.this.finish();
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pops the screen registered in onCreate and closes the loading dialog in case a request
		// was still running.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		super.onDestroy();
	}

	private ImageView choiceAreaBack;
	private Handler theServerLinkHandler;

	/**
	 * 获取地区信息
	 */
	private void GetAddress() {
		commonLoading.createLoading(this, "获取数据中...");
		new Thread() {
			@Override
			public void run() {
				String result = CommanHttpPostOrGet.doGet(getResources()
						.getString(R.string.prefix) + "province/getProvinceAll");
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = 1;
					theServerLinkHandler.sendMessage(message);
				} else {
					try {
						// Each element must be an object with "name" and "id" strings; one bad
						// element stops the loop with a JSONException.
						JSONArray arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject province = (JSONObject) arr.get(i);
							provinceNameList.add(province.getString("name"));
							provinceIdList.add(province.getString("id"));
						}
						Message msg = new Message();
						msg.what = 1;
						provinceHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// Any other body is a failure too: the dialog closes with the same toast.
						theServerLinkHandler.sendEmptyMessage(1);
					}
				}
			};
		}.start();
	}

	@SuppressLint("HandlerLeak") Handler provinceHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The loading dialog opened by GetAddress is hidden before the adapter is set.
			commonLoading.hide();
			switch (msg.what) {
			case 1:
				areaListView.setAdapter(new ChoiceAreaAdapter(AreaActivity.this,
						provinceNameList));
				break;
			}
		}
	};
}
