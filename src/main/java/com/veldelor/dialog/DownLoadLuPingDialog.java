/*
 * Downloads one file with a progress bar and closes when the download ends. A worker thread
 * started in onCreate streams the URL into the target file and messages downloadHandler: 1 with a
 * percentage, 2 on success, -1 on failure. The dialog can't be cancelled, so it stays open until
 * one of the end messages arrives.
 */
package com.veldelor.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载录屏：把 url 下载到 dir 下（文件名取 url 最后一段），显示进度；下载完成后再点即可播放
 */
public class DownLoadLuPingDialog extends Dialog {

	private Activity activity;
	private String url;
	private File file;
	private ProgressBar downloadbar;
	private TextView result;

	public DownLoadLuPingDialog(Activity activity, String url, File dir) {
		super(activity);
		this.activity = activity;
		this.url = url;
		// The file name is the text after the last slash, so .../v/a.mp4 gives a.mp4; with no
		// slash, the whole url is used.
		this.file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_dialog);
		setCancelable(false);
		((TextView) findViewById(R.id.video)).setText("正在下载 " + file.getName());
		downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
		result = (TextView) findViewById(R.id.result);
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// The length is -1 when the server sends none, and then no progress messages
					// are sent.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						if (length > 0) {
							// done is a long, so done * 100 can't overflow for large files:
							// 2,048,000 of 8,192,000 bytes gives 25.
							downloadHandler.obtainMessage(1, (int) (done * 100 / length), 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					downloadHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					// 不留下半个文件，否则下次会被当成已下载
					file.delete();
					downloadHandler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				downloadbar.setProgress(msg.arg1);
				result.setText(msg.arg1 + "%");
				break;
			case 2:
				Toast.makeText(activity, "下载完成", Toast.LENGTH_SHORT).show();
				dismiss();
				break;
			case -1:
				Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
				dismiss();
				break;
			}
		}
	};
}
