/*
 * Shows the bitmap left in UserInfoApplication full screen: a ScaleGestureDetector zooms the view,
 * single-finger moves pan it, and a tap that does neither closes the activity. The isMove flag
 * links the two paths. Any pinch or drag sets it, which stops the following ACTION_UP from
 * finishing.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.veldelor.application.UserInfoApplication;

/**
 * 查看大图：双指缩放，单指拖动，轻点关闭
 */
public class TouchImageActivity extends Activity {

	private ImageView imageView;
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private boolean isMove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setImageBitmap(((UserInfoApplication) getApplicationContext()).getSearchProblemOriginalBitmap());
		setContentView(imageView);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to between 1 and 5 times the view's size: at 4x, a factor of 1.5 gives
				// 6, which is stored as 5.
				float scale = Math.max(1f, Math.min(imageView.getScaleX() * detector.getScaleFactor(), 5f));
				imageView.setScaleX(scale);
				imageView.setScaleY(scale);
				isMove = true;
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the detector first, so isInProgress is current for the move
				// check below.
				scaleDetector.onTouchEvent(event);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					isMove = false;
					lastX = event.getRawX();
					lastY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
						float dx = event.getRawX() - lastX;
						float dy = event.getRawY() - lastY;
						// A drag starts once the finger is more than 10 px (x plus y) from
						// lastX/lastY, which stay at the down point until then; after that, every
						// move is followed.
						if (Math.abs(dx) + Math.abs(dy) > 10 || isMove) {
							isMove = true;
							imageView.setTranslationX(imageView.getTranslationX() + dx);
							imageView.setTranslationY(imageView.getTranslationY() + dy);
							lastX = event.getRawX();
							lastY = event.getRawY();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!isMove) {
						finish();
					}
					break;
				}
				// Returning true keeps the move and up events of the gesture coming to this
				// listener.
				return true;
			}
		});
	}
}
