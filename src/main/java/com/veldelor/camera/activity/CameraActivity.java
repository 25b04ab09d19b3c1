/*
 * Takes one photo with the device camera and returns its file path to the caller. The preview
 * surface drives the camera: surfaceCreated opens it and starts the preview, and surfaceDestroyed
 * stops and releases it. The JPEG callback writes the bytes to an Atutor folder on external
 * storage, sets RESULT_OK with imgPath, and finishes either way; on failure no result is set, so
 * the caller gets the default cancelled result. The activity joins ScreenStopManager's stack in
 * onCreate and leaves it in onDestroy.
 */
package com.veldelor.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.common.ScreenStopManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照：照片存到 SD 卡，路径以 "imgPath" 返回
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		((SurfaceView) findViewById(R.id.camera_surfaceview)).getHolder().addCallback(this);
		findViewById(R.id.btn_shutter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera is null before the surface exists, after it is destroyed, or when
				// opening failed, so taps at those times do nothing.
				if (camera != null) {
					camera.takePicture(null, null, jpegCallback);
				}
			}
		});
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Atutor/");
			dir.mkdirs();
			// The timestamped name keeps a new photo from overwriting one taken in an earlier
			// millisecond.
			File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
				Intent intent = new Intent();
				intent.putExtra("imgPath", file.getPath());
				setResult(RESULT_OK, intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CameraActivity.this, "保存照片失败", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
