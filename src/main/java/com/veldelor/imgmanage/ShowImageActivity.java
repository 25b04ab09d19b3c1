/*
 * Shows one folder's image paths, passed in the "list" extra, as a grid of thumbnails. Tapping an
 * image puts its path in a RESULT_OK intent on the ImgMainActivity held by UserInfoApplication and
 * finishes that activity, then finishes this one. The path therefore reaches whichever screen
 * started ImgMainActivity.
 */
package com.veldelor.imgmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.xutils.BitmapHelp;

import java.util.List;

/**
 * 一个文件夹中的图片；点选后由 ImgMainActivity 返回 "imgPath"
 */
public class ShowImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_image_activity);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		final BitmapUtils bitmapUtils = BitmapHelp.getBitmapUtils(this);
		// The list is the one ImgMainActivity built for the tapped folder, and the adapter and
		// click listener index into it by position.
		final List<String> list = getIntent().getStringArrayListExtra("list");
		GridView grid = findViewById(R.id.child_grid);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.grid_child_item, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.grid_child_item, null);
				}
				bitmapUtils.display(convertView.findViewById(R.id.child_image), list.get(position));
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("imgPath", list.get(position));
				// If ImgMainActivity is already gone, no result is set and this screen only closes
				// itself.
				if (UserInfoApplication.imgMainActivity != null) {
					UserInfoApplication.imgMainActivity.setResult(RESULT_OK, data);
					UserInfoApplication.imgMainActivity.finish();
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
