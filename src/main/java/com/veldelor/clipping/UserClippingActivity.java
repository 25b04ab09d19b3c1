/*
 * Shows a local image, named by a path passed in the starting Intent, inside a clipping layout so
 * the user can crop it. onCreate loads the source bitmap into the layout; the confirm button clips
 * and compresses the selection into the static field bitmap and finishes with result code 10, so
 * the caller reads the cropped image from that field rather than from the returned Intent. The
 * back button recycles that static bitmap and finishes without setting a result.
 */
package com.veldelor.clipping;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.CommonKey;
import com.veldelor.common.ToastWidget;
import com.veldelor.utils.BitMapUtils;
import com.veldelor.view.ClipImageLayout;

/**
 * 图片裁剪
 */
public class UserClippingActivity extends Activity implements OnClickListener {

	@ViewInject(R.id.id_clipImageLayout)
	private ClipImageLayout mClipImageLayout;
	// 返回
	@ViewInject(R.id.clipping_back_btn)
	private ImageButton clipping_back_btn;
	// 裁剪图片
	@ViewInject(R.id.clipping_right_btn)
	private Button clipping_right_btn;
	Context context;

	private Bitmap bm;
	private ProgressDialog pd;
	private Gson gson = new Gson();
	private static final int UPPIC_OK = 1;
	private static final int UPPIC_FAILD = 0;
	/**
	 * Static so the cropped image outlives finish(); each confirm replaces it, and only the back
	 * button here recycles it.
	 */
	public static Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_clipping_layout);
		// Binds the annotated view fields and the click handler; it must follow setContentView or
		// the injected fields stay null.
		ViewUtils.inject(this);
		// 获取图片的路径
		Intent intent = getIntent();
		String image_path = null;
		if (intent != null) {
			image_path = intent.getStringExtra(CommonKey.IMAGE_PATH);
			if (image_path != null) {
				bm = BitMapUtils.getLoacalBitmapFromPath(image_path, this, 0);
				mClipImageLayout.setImage(bm);

			} else {
				ToastWidget.show(context, "无法获取图片.");
			}
		} else {
			ToastWidget.show(context, "无法获取图片.");
		}
	}

	@Override
	protected void onDestroy() {
		// Frees only the source image; the static cropped bitmap is left for the caller.
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		super.onDestroy();
	}

	/**
	 * 监听
	 */
	@OnClick({ R.id.clipping_back_btn, R.id.clipping_right_btn })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.clipping_back_btn:
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			this.finish();
			break;
		// 裁剪图片
		case R.id.clipping_right_btn:
			Bitmap bp = mClipImageLayout.clip();
			bitmap = BitMapUtils.compressBitmap(bp, context);
			// 设置成功
			this.setResult(Activity.RESULT_OK);
			Intent intent = new Intent();
			// 把返回数据存入Intent
			setResult(10, intent);
			this.finish();
			break;

		default:
			break;
		}
	}

}
