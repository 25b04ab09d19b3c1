/*
 * Shows a list of the subjects for one phase id, loaded over HTTP on a worker thread and kept in
 * static fields so later dialogs can reuse it. onCreate resets that shared list when the phase id
 * changes, then either starts getSubject or binds the list already held. getSubject parses the
 * response, appends rows to the shared list and posts a message to subjectInfoHandle. The handler
 * dismisses the loading view and binds the adapter on the thread that created the dialog. Tapping
 * a row hands that row's child id and name to the callback and hides the dialog.
 */
package com.veldelor.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.activity.OneToOneListActivity;
import com.veldelor.adapter.SubjectAdapter;
import com.veldelor.bean.CourseBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明 获取科目实现
 */
public class GetSubjectDialog extends Dialog {

	private ListView choiceSubject;
	private Activity context;
	// 科目集合
	private static List<CourseBean> subjectList = new ArrayList<CourseBean>();
	// 科目集合所属的阶段ID
	private static String subjectPhaseId;
	// 阶段ID
	private String phaseId = "1";
	private CommonLoading commonLoading;
	private SubjectAdapter subjectAdapter;
	private OneToOneListActivity.SubjectCallBack subjectCallBack;
	private JudgeNetworkIsAvailable available;

	public GetSubjectDialog(Activity context, OneToOneListActivity.SubjectCallBack subjectCallBack,
			String phaseId) {
		super(context);
		this.context = context;
		this.subjectCallBack = subjectCallBack;
		this.phaseId = phaseId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_time_pop);
		choiceSubject = (ListView) findViewById(R.id.choice_time_lv);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		// The list is static, so it is fetched only while empty; later dialogs for the same
		// phaseId reuse the entries already loaded, and another phaseId empties it.
		if (!phaseId.equals(subjectPhaseId)) {
			subjectPhaseId = phaseId;
			subjectList.clear();
		}
		if (subjectList.size() == 0) {
			if (JudgeNetworkIsAvailable.isNetworkAvailable(context)) {

				getSubject();
			} else {
				Toast.makeText(context,
						"当前没有可用网络",
						Toast.LENGTH_SHORT).show();
			}
		} else {

			subjectAdapter = new SubjectAdapter(context, subjectList);
			choiceSubject.setAdapter(subjectAdapter);
		}
		choiceSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the list position, so position 0 is the "全部科目" row with id "0" that
				// getSubject puts ahead of the parsed subjects.
				subjectCallBack.callBack(
						subjectList.get(arg2).getCourseChildId(),
						subjectList.get(arg2).getCourseChildName());
				GetSubjectDialog.this.hide();
			}
		});
	}

	/**
	 * 获取科目
	 */
	private void getSubject() {
		// The loading view is shown before the thread starts, and subjectInfoHandle closes it for
		// both results.
		commonLoading.createLoading(context,
				"获取信息中...");
		new Thread() {
			public void run() {
				String url = context.getString(R.string.prefix);
				String result = CommanHttpPostOrGet.doGet(url
						+ "course/courseAll");
				System.out.println(result);
				// A body of exactly "{}" counts as a failure and ends in the same toast as having
				// no network.
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					subjectInfoHandle.sendMessage(message);
				} else {
					try {
						// The synthetic "all subjects" entry is added first, so it is always row 0
						// whenever parsing succeeds.
						CourseBean courseBean = new CourseBean();
						courseBean.setCourseChildId("0");
						courseBean.setCourseChildName("全部科目");
						subjectList.add(courseBean);
						// The body is read as an array of objects, each with "id", "name" and a
						// "phases" array of child objects that have "id", "name" and "price".
						JSONArray array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = new JSONObject(array.get(i)
									.toString());
							JSONArray childArray = new JSONArray(object.get(
									"phases").toString());
							// Only the object whose id equals phaseId adds rows: one per child,
							// each carrying the parent's name and id.
							if (phaseId.equals(object.get("id").toString())) {

								for (int j = 0; j < childArray.length(); j++) {
									CourseBean bean = new CourseBean();
									JSONObject childObject = new JSONObject(
											childArray.get(j).toString());
									bean.setCourseName(object.get("name")
											.toString());
									bean.setCourseId(object.get("id").toString());
									bean.setCourseChildId(childObject.get("id")
											.toString());
									bean.setCourseChildName(childObject.get(
											"name").toString());
									// An empty price is stored as "1".
									if (childObject.get("price").toString()
											.equals("")) {
										bean.setCourseChildPrice("1");
									} else {
										bean.setCourseChildPrice(childObject
												.get("price").toString());
									}
									subjectList.add(bean);
								}
							}
						}
						// Success is reported even when no id matched, so the list then holds only
						// the "全部科目" row.
						Message message = new Message();
						message.what = 1;
						subjectInfoHandle.sendMessage(message);

					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not the subject list leaves nothing behind, so the next
						// dialog fetches again.
						subjectList.clear();
						subjectInfoHandle.sendEmptyMessage(-1);
					}

				}
			};
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler subjectInfoHandle = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 获取科目的结果

				subjectAdapter = new SubjectAdapter(context, subjectList);
				choiceSubject.setAdapter(subjectAdapter);
				break;
			case -1:// 网络问题
				Toast.makeText(context,
						"当前没有可用网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
}
