/*
 * Queries MediaStore for every image path, newest modified first, and groups the paths by the name
 * of their parent folder. Each grid cell shows a folder name, its image count and its first,
 * newest image; tapping a cell opens ShowImageActivity with that folder's paths. The activity puts
 * itself in UserInfoApplication.imgMainActivity so ShowImageActivity can set this activity's
 * result and finish it. onDestroy clears that reference again.
 */
package com.veldelor.imgmanage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.xutils.BitmapHelp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 选择图片：按文件夹列出手机中的图片，选中的图片路径以 "imgPath" 返回
 */
public class ImgMainActivity extends Activity {
	/**
	 * Insertion order follows the query's date order, so folders appear by their newest image.
	 * Keys are bare folder names, so two folders with the same name on different paths share one
	 * group.
	 */
	private LinkedHashMap<String, ArrayList<String>> groupMap = new LinkedHashMap<String, ArrayList<String>>();
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_img_main);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		UserInfoApplication.imgMainActivity = this;
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// The query may return null; the loop is then skipped and the grid stays empty.
		while (cursor != null && cursor.moveToNext()) {
			String path = cursor.getString(0);
			String group = new File(path).getParentFile().getName();
			if (!groupMap.containsKey(group)) {
				groupMap.put(group, new ArrayList<String>());
			}
			groupMap.get(group).add(path);
		}
		if (cursor != null) {
			cursor.close();
		}
		// A fixed copy of the keys gives the adapter and the click listener the same
		// position-to-folder mapping.
		final List<String> groups = new ArrayList<String>(groupMap.keySet());
		GridView grid = findViewById(R.id.main_grid);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.grid_group_item, groups) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.grid_group_item, null);
				}
				List<String> child = groupMap.get(groups.get(position));
				((TextView) convertView.findViewById(R.id.group_title)).setText(groups.get(position));
				((TextView) convertView.findViewById(R.id.group_count)).setText(child.size() + "张");
				// A group is created only just before a path is added to it, so every group has at
				// least one path and child.get(0) exists.
				bitmapUtils.display(convertView.findViewById(R.id.group_image), child.get(0));
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImgMainActivity.this, ShowImageActivity.class);
				intent.putStringArrayListExtra("list", groupMap.get(groups.get(position)));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cleared before the pop so ShowImageActivity does not reach a destroyed activity.
		UserInfoApplication.imgMainActivity = null;
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
