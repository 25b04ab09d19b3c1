/*
 * Shows the application's stored search-problem bitmap, shrunk to fit the screen. One finger drags
 * it and two fingers pinch-zoom it. onTouch switches mode between NONE, DRAG and ZOOM. Each
 * gesture snapshots the current matrix into savedMatrix and, on every move, rebuilds matrix from
 * that snapshot plus the offset or scale since the gesture began, then pushes it to the ImageView.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.application.UserInfoApplication;

/**
 * 点击查看大图，以及触屏对图片放大缩小
 */
public class TheBigPictureDialog extends Dialog implements View.OnTouchListener {

	private Context context;
	private ImageView imgViewBigPicture;
	private WindowManager wm;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	// 动作标志：无
	static final int NONE = 0;
	// 动作标志：拖动
	static final int DRAG = 1;
	// 动作标志：缩放
	static final int ZOOM = 2;
	int mode = NONE; // 初始状态
	// 记录开始位置
	PointF start = new PointF();
	// 中心点
	PointF mid = new PointF();
	float oldDist = 1f; // 两个手指的开始距离
	private TextView tvCode;
	private UserInfoApplication application;

	public TheBigPictureDialog(Context context) {
		super(context);
		this.context = context;
		wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_activity);
		application = (UserInfoApplication) context.getApplicationContext();
		tvCode = (TextView) findViewById(R.id.code);
		imgViewBigPicture = (ImageView) findViewById(R.id.main_img);
		tvCode.setVisibility(View.GONE);

		// The width test comes first, so a bitmap both too wide and too tall is scaled by width
		// alone.
		if (application.getSearchProblemOriginalBitmap() != null
				&& application.getSearchProblemOriginalBitmap().getWidth() > wm
						.getDefaultDisplay().getWidth()) {
			int width = application.getSearchProblemOriginalBitmap().getWidth();
			int height = application.getSearchProblemOriginalBitmap()
					.getHeight();
			// Example: display 720 wide, bitmap 1440 wide gives newWidth 695 and a scale of about
			// 0.483, applied to both axes to keep the aspect ratio.
			int newWidth = wm.getDefaultDisplay().getWidth() - 25;
			float scaleWidth = ((float) newWidth) / width;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleWidth);
			Bitmap resizedBitmap = Bitmap.createBitmap(
					application.getSearchProblemOriginalBitmap(), 0, 0, width,
					height, matrix, true);
			imgViewBigPicture.setImageBitmap(resizedBitmap);

		} else if (application.getSearchProblemOriginalBitmap() != null
				&& application.getSearchProblemOriginalBitmap().getHeight() > wm
						.getDefaultDisplay().getHeight()) {
			int width = application.getSearchProblemOriginalBitmap().getWidth();
			int height = application.getSearchProblemOriginalBitmap()
					.getHeight();
			// The height case leaves a 60-pixel margin instead of 25.
			int newHeight = wm.getDefaultDisplay().getHeight() - 60;
			float scaleHeight = ((float) newHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleHeight, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(
					application.getSearchProblemOriginalBitmap(), 0, 0, width,
					height, matrix, true);
			imgViewBigPicture.setImageBitmap(resizedBitmap);
		} else {
			// Used when the bitmap fits the display or is null.
			imgViewBigPicture.setImageBitmap(application
					.getSearchProblemOriginalBitmap());
		}
		imgViewBigPicture.setOnTouchListener(this);
		// onTouch returns false, so the ImageView's own handling still runs. Being long-clickable
		// makes it claim ACTION_DOWN, so the move and pointer events that follow keep reaching
		// this listener.
		imgViewBigPicture.setLongClickable(true);
	}

	// 计算距离公式函数
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it is only called once a second finger is down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Straight-line distance, e.g. dx 30 and dy 40 give 50.
		return FloatMath.sqrt(x * x + y * y);
	}

	// 计算支点位置函数
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// Average of the two fingers, used as the fixed point of the zoom.
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("Infor", "size:" + event.getSize());
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			Log.d("Infor", "多点操作");
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Starting from the view's current matrix lets a new drag continue from where the last
			// gesture left the image.
			matrix.set(imgViewBigPicture.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			Log.d("Infor", "触摸了...");
			mode = DRAG;

			break;
		// 设置多触点模式
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Under 10 pixels apart no zoom starts, which keeps a near-zero divisor out of newDist
			// / oldDist.
			if (oldDist > 10f) {
				Log.d("Infor", "oldDist" + oldDist);
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture, and the remaining finger does not drag until
			// a new ACTION_DOWN.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Resetting to the snapshot makes the offset the total since touch-down, not a sum
				// of steps. Moving from (100, 100) to (130, 90) translates by (30, -10).
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // 平移
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: oldDist 100 and newDist 150 give a scale of 1.5 around mid.
					float scale = (newDist / oldDist);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		// Applied after every event, including ones that did not change matrix.
		imgViewBigPicture.setImageMatrix(matrix);
		// 刷新
		return false;
	}
}
