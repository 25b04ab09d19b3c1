/*
 * Shows one question with its replies and lets the user post an answer made of text, a picture or
 * both. onCreate fills the views from the launch extras and the application's AnswerBean, then
 * starts a background thread that fetches like data. The result of that fetch, and of an answer
 * submission, reaches the UI through submitHandler as a message code. A picture from the gallery
 * picker, the camera or the crop screen arrives in onActivityResult, is scaled and stored as
 * Base64 in base64Img, and submitProblemAnswer posts it with the text. errMsg and
 * problemReplyLikes are written on worker threads and read in the handler after the message is
 * sent.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.problemReplyAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.camera.util.ImageUtil;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ChoicePhotoDialog;
import com.veldelor.dialog.ContactUsDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.MyListener;
import com.veldelor.utils.BitmapUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout-change listener is attached to the scroll view so that onLayoutChange can tell when
 * the soft keyboard opens.
 */
public class AnswerDetailsActivity extends Activity implements View.OnLayoutChangeListener {
	@ViewInject(R.id.answer_details_probleImg)
	private ImageView imgViewProblem;
	@ViewInject(R.id.userHeadImgView)
	private ImageView imgViewUserHead;
	@ViewInject(R.id.answerContext)
	private TextView tvContext;
	@ViewInject(R.id.problemDate)
	private TextView problemDate;
	@ViewInject(R.id.userNameTv)
	private TextView userName;
	@ViewInject(R.id.problem_details_back_btn)
	private ImageView imgBtnback;
	@ViewInject(R.id.edtProblem)
	private EditText edtProblem;
	@ViewInject(R.id.rivCameraShow)
	private ImageView rivCameraShow;
	@ViewInject(R.id.svAnswerDetails)
	private ScrollView svAnswerDetails;
	@ViewInject(R.id.className)
	private TextView subjectClass;
	@ViewInject(R.id.problem_reply_lv)
	private ListView problem_reply_lv;
	@ViewInject(R.id.problem_reply_num)
	private TextView problem_reply_num;
	/**
	 * Also set by the like fetch; the handler shows it for code 1 and for any unmatched code.
	 */
	private String errMsg;// 提交失败提示信息
	private String path;
	private CommonLoading commonLoading;
	private AnswerBean answerBean;
	private UserInfoApplication application;
	private JudgeNetworkIsAvailable available;
	private JSONArray jsonAryReply;
	private Bitmap problemBitmap;
	private BitmapUtils bitmapUtils;
	/**
	 * An empty string means no picture is attached. The submit check treats empty text plus an
	 * empty base64Img as nothing to send.
	 */
	private String base64Img = "";
	private JSONArray problemReplyLikes;
	/**
	 * Holds the current scaled picture; it is recycled before a new one replaces it in
	 * onActivityResult.
	 */
	private Bitmap bmp = null;
	private int screenHeight = 0;
	/**
	 * Set to a third of the screen height. A drop in the scroll view's bottom edge larger than
	 * this is read as the keyboard opening.
	 */
	private int keyHeight = 0;

	/**
	 * Passed to ChoicePhotoDialog. Choice 0 opens the gallery picker with request 0 and choice 1
	 * opens the camera with request 1; both results are handled in onActivityResult.
	 */
	private MyListener listener = new MyListener() {
		public void refreshActivity(String tag, int choice) {
			switch (choice) {
			case 0:
				Intent intent = new Intent(AnswerDetailsActivity.this, ImgMainActivity.class);
				startActivityForResult(intent, 0);
				break;
			case 1:
				Intent cameraIntent = new Intent(AnswerDetailsActivity.this, CameraActivity.class);
				startActivityForResult(cameraIntent, 1);
				break;

			default:
				break;
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(AnswerDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				// jsonAryReply stays null when the reply extra failed to parse in setValues, and
				// the list is then left without an adapter.
				if (jsonAryReply != null) {
					problem_reply_lv.setAdapter(new problemReplyAdapter(AnswerDetailsActivity.this, jsonAryReply,
							problemReplyLikes, Integer.parseInt(answerBean.getId())));
				}
				break;
			case -1:
				Toast.makeText(AnswerDetailsActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(AnswerDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_details);
		// 控件自动注入
		ViewUtils.inject(this);

		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		application = (UserInfoApplication) getApplicationContext();
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		// setValues must run first, because it loads answerBean, whose id is parsed for the like
		// request below.
		setValues();
		findProblemReplyLikeAll(Integer.parseInt(answerBean.getId()), Integer.parseInt(application.getsUserId()));
	}

	private void setValues() {
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		keyHeight = screenHeight / 3;

		// The reply extra is parsed as a JSON array string. A parse failure is only printed and
		// leaves jsonAryReply null.
		String reply = this.getIntent().getExtras().getString("reply");
		String userUrl = this.getIntent().getExtras().getString("userUrl");
		try {
			jsonAryReply = new JSONArray(reply);
			jsonAryReply = mostLikedFirst(jsonAryReply);
		} catch (Exception e) {
			e.printStackTrace();
		}
		answerBean = application.getAnswerBean();

		if (userUrl == null || "".equals(userUrl)) {
			imgViewUserHead.setImageResource(R.drawable.student_head);
		} else {
			bitmapUtils.display(imgViewUserHead, userUrl);
		}

		subjectClass.setText(answerBean.getClassName());

		problem_reply_num.setText(String.valueOf(answerBean.getReply().length()));
		// createDate must be a numeric string; anything else makes Long.parseLong throw and stops
		// onCreate.
		long createDate = Long.parseLong(answerBean.getCreateDate());
		problemDate.setText(DateUtil.timeToMinOrHourOrDay(createDate));
		String name = answerBean.getAnswerUser();
		// A missing or blank name is replaced by a fixed placeholder.
		if (name == null || name.trim().length() == 0) {
			name = "无昵称";
		}
		userName.setText(name);
		tvContext.setText(answerBean.getProblemContext());
		if (answerBean.getProblemUrl() != null && !"".equals(answerBean.getProblemUrl())) {
			// The drawing cache lets the click handler pass the bitmap on screen to
			// TouchImageActivity through the application object.
			imgViewProblem.setDrawingCacheEnabled(true);
			bitmapUtils.display(imgViewProblem, answerBean.getProblemUrl());
			imgViewProblem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					application.setSearchProblemOriginalBitmap(imgViewProblem.getDrawingCache());
					Intent intent = new Intent(AnswerDetailsActivity.this, TouchImageActivity.class);
					startActivity(intent);
				}
			});

		} else {
			imgViewProblem.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		svAnswerDetails.addOnLayoutChangeListener(this);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		// Example: with a 1920 px screen, keyHeight is 640. If the bottom moves from 1800 to 1000,
		// it drops by 800, so the view scrolls to the end and focuses the answer field. Zero
		// bottoms, as on a first layout pass, are skipped.
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyHeight) {
			svAnswerDetails.fullScroll(ScrollView.FOCUS_DOWN);
			edtProblem.requestFocus();
		}
	}

	@OnClick({ R.id.problem_details_back_btn, R.id.ivProblemDetailsShare, R.id.camera_ib, R.id.rivCameraShow,
			R.id.problemAnswer })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.problem_details_back_btn:
			finish();
			break;
		case R.id.ivProblemDetailsShare:
			// The share dialog is pinned to the bottom, and its padding is cleared only after
			// show.
			Dialog shareDialog = new ContactUsDialog(this);
			Window window = shareDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			shareDialog.show();
			// 平铺整个屏幕
			window.getDecorView().setPadding(0, 0, 0, 0);
			break;
		case R.id.camera_ib:
			Dialog dialog = new ChoicePhotoDialog(this, listener);
			dialog.show();
			break;
		// The preview image opens the same photo choice dialog as the camera button, so tapping it
		// replaces the picture.
		case R.id.rivCameraShow:
			Dialog photoDialog = new ChoicePhotoDialog(this, listener);
			photoDialog.show();
			break;
		case R.id.problemAnswer:
			// Either text or a picture is enough to submit. The 1000-character limit is checked
			// only after the network test passes.
			if ("".equals(edtProblem.getText().toString()) && "".equals(base64Img)) {
				Toast.makeText(AnswerDetailsActivity.this, "请填写问题答案", Toast.LENGTH_SHORT).show();
			} else {
				if (available.isNetworkAvailable(AnswerDetailsActivity.this)) {
					if (edtProblem.getText().toString().length() > 1000) {
						Toast.makeText(AnswerDetailsActivity.this, "回答的字数不能大于1000个字符", Toast.LENGTH_SHORT).show();
					} else {
						submitProblemAnswer();
					}
				} else {
					Toast.makeText(AnswerDetailsActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	// 获取回答的点赞信息
	private void findProblemReplyLikeAll(final int pid, final int uid) {
		// 弹出加载等待popWindow框
		commonLoading.createLoading(this, "加载中...");
		new Thread() {
			public void run() {
				// pid and uid go as query parameters. On errcode 1, the response's
				// problemReplyLikes array is stored for the adapter before code 2 is posted.
				String urlString = getString(R.string.prefix);
				String result = CommanHttpPostOrGet.doGet(
						urlString + "problemReplyLike/findProblemReplyLikeAll?pid=" + pid + "&uid=" + uid);
				System.out.println(result + "********************************");
				// A body of "[]", or one that does not parse, is a connection failure (what -1).
				// errcode 1 posts message 2, and any other errcode shows errmsg.
				if ("[]".equals(result)) {
					Message msg = new Message();
					msg.what = -1;
					submitHandler.sendMessage(msg);
				} else {
					System.out.println(result);
					JSONObject jonobj;
					try {
						jonobj = new JSONObject(result);
						errMsg = jonobj.getString("errmsg");
						int errcode = Integer.valueOf(jonobj.getString("errcode"));
						Message msg = new Message();
						switch (errcode) {
						case 1:
							problemReplyLikes = jonobj.getJSONArray("problemReplyLikes");
							msg.what = 2;
							submitHandler.sendMessage(msg);
							break;
						default:
							// The message keeps what 0, so the handler falls to its default branch
							// and shows errMsg.
							submitHandler.sendMessage(msg);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						submitHandler.sendEmptyMessage(-1);
					}

				}
			}
		}.start();

	}

	// 提交答案
	private void submitProblemAnswer() {
		// 弹出加载等待popWindow框
		commonLoading.createLoading(this, "提交中...");
		new Thread() {
			@SuppressLint("SimpleDateFormat")
			public void run() {
				SimpleDateFormat smd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String urlString = getString(R.string.prefix);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// All fields are read on this worker thread. base64Img is empty when no picture
				// was chosen, and replyDate is the device's local time.
				nameValuePairs.add(new BasicNameValuePair("userId", application.getsUserId()));
				nameValuePairs.add(new BasicNameValuePair("content", edtProblem.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("base64", base64Img));
				nameValuePairs.add(new BasicNameValuePair("replyDate", smd.format(new Date())));
				nameValuePairs
						.add(new BasicNameValuePair("problemId", getIntent().getExtras().getString("problemId")));
				String result = CommanHttpPostOrGet.doPost(urlString + "problemReply/saveProblemReply", nameValuePairs);
				System.out.println(result + "********************************");
				// An empty JSON object body is treated as a connection failure. Otherwise errcode
				// 1 shows errmsg and closes the screen, and any other code only shows it.
				if ("{}".equals(result)) {
					Message msg = new Message();
					msg.what = -1;
					submitHandler.sendMessage(msg);
				} else {
					System.out.println(result);
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg").toString();
					int errcode = Integer.valueOf(map.get("errcode").toString());
					Message msg = new Message();
					switch (errcode) {
					case 1:
						msg.what = 1;
						submitHandler.sendMessage(msg);
						break;
					default:
						submitHandler.sendMessage(msg);
						break;
					}

				}
			}
		}.start();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A picker or camera that returns no data leaves the current picture unchanged.
		if (data != null) {
			switch (requestCode) {
			case 0:
				// 选择图片
				String imgPath = data.getStringExtra("imgPath");
				// 960 is the largest width the attached picture may have.
				int newW = 960;
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}

				Bitmap newbmp = BitmapUtil.imgToBitmap2(imgPath);
				// A picture taller than it is wide is rotated by -90 degrees before scaling, so
				// the width check applies to its longer side.
				if (newbmp.getHeight() > newbmp.getWidth()) {
					newbmp = ImageUtil.getRotateBitmap(newbmp, -90.0f);
				}
				int newH = 0;
				// A width over 960 is scaled to exactly 960, and the height by the same ratio, so
				// the shape is kept. For example, 1280x720 becomes 960x540. A side that
				// ends at zero has 100 added to both sides.
				if (newbmp.getWidth() > newW) {
					int residual = newbmp.getWidth() - newW;
					newW = newbmp.getWidth() - residual;
					newH = newbmp.getHeight() * newW / newbmp.getWidth();
					if (newH == 0 || newW == 0) {
						newH = newH + 100;
						newW = newW + 100;
					}
				} else {
					newW = newbmp.getWidth();
					newH = newbmp.getHeight();
				}
				bmp = Bitmap.createScaledBitmap(newbmp, newW, newH, true);
				rivCameraShow.setImageBitmap(bmp);
				System.out.println(bmp.getWidth());
				System.out.println(bmp.getHeight());
				// Re-encodes the new bmp into base64Img, replacing any earlier picture.
				setBitmap();
				break;
			case 1:
				// 照相获取图片
				String imgPath1 = data.getStringExtra("imgPath");
				int newW1 = 960;
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}

				Bitmap newbmp1 = BitmapUtil.imgToBitmap2(imgPath1);
				if (newbmp1.getHeight() > newbmp1.getWidth()) {
					newbmp1 = ImageUtil.getRotateBitmap(newbmp1, -90.0f);
				}
				int newH1 = 0;
				if (newbmp1.getWidth() > newW1) {
					int residual = newbmp1.getWidth() - newW1;
					newW1 = newbmp1.getWidth() - residual;
					newH1 = newbmp1.getHeight() * newW1 / newbmp1.getWidth();
					if (newH1 == 0 || newW1 == 0) {
						newH1 = newH1 + 100;
						newW1 = newW1 + 100;
					}
				} else {
					newW1 = newbmp1.getWidth();
					newH1 = newbmp1.getHeight();
				}
				bmp = Bitmap.createScaledBitmap(newbmp1, newW1, newH1, true);
				rivCameraShow.setImageBitmap(bmp);
				System.out.println(bmp.getWidth());
				System.out.println(bmp.getHeight());
				setBitmap();
				break;
			case 3:
				// 取得裁剪后的图片
				if (data != null) {
					// Request 3 is the crop screen started by startPhotoZoom.
					setPicToView(data);
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Creates the folder under the external storage root if it is missing, then returns a new path
	 * in it stamped with the current milliseconds. For example, a typeName of ".jpg" gives a name
	 * ending in file_<millis>.jpg.
	 */
	public String getPathName(String typeName) {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/HeNanAtutor/");
		if (!file.isDirectory()) {// 判断文件目录是否存在
			file.mkdirs();
		}

		return Environment.getExternalStorageDirectory().getPath() + "/HeNanAtutor/file_"
				+ System.currentTimeMillis() + typeName;
	}

	/**
	 * Creates the file if needed and appends bdata, because the stream is opened in append mode;
	 * any error is only printed.
	 */
	public void writeFileData(String fileName, byte[] bdata) {
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();// 如果文件不存在，就创建该文件
			}
			FileOutputStream fos = new FileOutputStream(file, true);

			fos.write(bdata);

			fos.close(); // 关闭文件流
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置Bitmap,把Base64编码，转化为字符串，准备向服务器上传
	private void setBitmap() {
		// JPEG at quality 100 is used, so only the earlier scaling reduces size. The Base64 result
		// is what submitProblemAnswer posts.
		if (bmp != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
	}

	// 裁剪图片
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 200);

		// return-data asks the crop screen to send the bitmap back in the result extras, where
		// setPicToView reads it under "data".
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	// 提取裁剪之后的图片数据，转为Base64字符串
	private void setPicToView(Intent picdata) {
		// Without extras, base64Img keeps its previous value.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			base64Img = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

		}
	}

	/**
	 * Reads the file path from the MediaStore data column of the first row, and returns null when
	 * the query finds no row.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	// 把点赞最多的回答放到最前面
	public JSONArray mostLikedFirst(JSONArray jsonAry) {
		// The first element seeds the maximum, and a later one replaces it only with a strictly
		// larger like count, so ties keep the earliest. Example: likes 2, 5, 5, 1 pick index 1 and
		// give 5, 2, 5, 1. When the top entry is already first, or the array is empty, the array
		// is returned unchanged; a JSON error also returns the input.
		int index = -1;
		JSONObject objJson = null;
		try {
			for (int i = 0; i < jsonAry.length(); i++) {
				JSONObject jsonObj = jsonAry.getJSONObject(i);
				if (index > -1) {
					if (objJson != null && jsonObj.getInt("like") > objJson.getInt("like")) {
						objJson = jsonObj;
						index = i;
					}
				} else {
					objJson = jsonObj;
					index = i;
				}
			}
			if (index > 0) {
				JSONArray newJsonAry = new JSONArray();
				newJsonAry.put(objJson);
				for (int i = 0; i < jsonAry.length(); i++) {
					if (index != i) {
						JSONObject jsonObj = jsonAry.getJSONObject(i);
						newJsonAry.put(jsonObj);
					}
				}
				jsonAry = newJsonAry;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonAry;
	}

	protected void onDestroy() {
		// Removes this screen from ScreenStopManager, pairing with the push in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}

}
