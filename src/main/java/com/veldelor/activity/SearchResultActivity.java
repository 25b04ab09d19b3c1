/*
 * Shows the question image held by the application object, opens TouchImageActivity when the image
 * is tapped, and closes when the back button is pressed.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;

public class SearchResultActivity extends Activity {
	private UserInfoApplication application;
	@ViewInject(R.id.imgBtnSearchResultBack)
	private ImageButton imgBtnSearchResultBack;
	@ViewInject(R.id.searchProlbem)
	private ImageView searchProlbem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_problem_result);

		// xUtils binds the annotated fields here, after setContentView, so they are null before
		// this call.
		ViewUtils.inject(this);
		application = (UserInfoApplication) getApplicationContext();
		
		imgBtnSearchResultBack.setImageDrawable(getResources().getDrawable(
				R.drawable.back_bg));
		// The bitmap is read once at creation, so a later change in the application object does
		// not show until the screen is created again.
		searchProlbem.setImageBitmap(application.getSearchProblemBitmap());
	}

	@OnClick({ R.id.imgBtnSearchResultBack, R.id.searchProlbem })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgBtnSearchResultBack:
			finish();
			break;
		case R.id.searchProlbem:
			// The intent carries no extras.
			Intent intent = new Intent(SearchResultActivity.this,
					TouchImageActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
