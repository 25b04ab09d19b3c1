/*
 * Tests of the teacher screens: my teachers on the index screen and on the home screen's me tab, a
 * teacher's details with evaluations and favorites, the one-to-one list with subject filter and
 * search, the online teachers' paging, the subject dialog, and paged teacher search. Before each
 * test, student 1 gets a balance and logs in, and a TeacherClient connects as teacher 6; stop
 * closes that client. Asking a teacher is checked by reading fields of the frame that client
 * receives, with TeacherClient.get. Some setup goes straight to the backend over HTTP at PREFIX
 * rather than through screens.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.dialog.GetSubjectDialog;
import com.veldelor.service.TeacherClient;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import server.Backend;

/** My teachers, a teacher's details, the one-to-one list and the teacher search; asking from each. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // a tall screen shows every row
public class TeachersTest {
	private static final String PREFIX = "http://127.0.0.1:18080/tutor/";
	/**
	 * Connected as teacher 6; the frames a screen sends when it asks that teacher arrive here.
	 */
	private TeacherClient teacher;
	private IndexActivity index;

	@Before
	public void start() throws Exception {
		Host.backend();
		Backend.setBalance("1", "10");
		teacher = new TeacherClient(6);
		index = Host.login("13800000001", "123456");
		Host.runServices();
		// No test asks a teacher until UserInfoApplication.sendChat has been set after the
		// services run.
		Host.await(() -> UserInfoApplication.sendChat != null);
	}

	@After
	public void stop() throws Exception {
		teacher.close();
	}

	private static String[] names(ListView list, int nameId) {
		// Lets layout finish so the children match the adapter. Only laid-out rows are read, which
		// is why the class asks for a tall screen; a row without the name view, such as a header
		// or footer, gives "".
		Host.settle(200);
		String[] names = new String[list.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(nameId);
			names[i] = tv == null ? "" : tv.getText().toString();
		}
		return names;
	}

	private static void follow(String... teacherIds) {
		// Each id is added as a friend of user 1 by a plain GET; the reply is not checked.
		for (String id : teacherIds)
			CommanHttpPostOrGet.doGet(PREFIX + "friend/addFriend?userId=1&friendId=" + id);
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// One down event, ten move events each a tenth of the way (at i = 5 the pointer is
		// halfway), and an up event 120 ms after the down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		// Idling the main looper runs whatever the gesture posted before the caller looks at the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// swipes a row aside and taps its delete item
	private static void swipeDelete(ListView list, int position) {
		// The position counts shown children, not adapter rows.
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		// Dragging right to left across the row's vertical middle slides the row aside.
		drag(list, list.getWidth() - 20, y, 20, y);
		// A drag that starts and ends at the same point near the right edge acts as a tap there,
		// on the delete item the swipe uncovered.
		drag(list, list.getWidth() - 20, y, list.getWidth() - 20, y);
	}

	@Test
	public void myTeachersIdleFirstSwipedAwayAndAsked() throws Exception {
		follow("8", "16", "6");
		Host.click(index, R.id.llIndexMyTeach);
		MyTeacherListview mine = Host.follow(MyTeacherListview.class);
		ListView list = (ListView) mine.findViewById(android.R.id.list);
		Host.await(() -> list.getCount() == 3);
		// The order differs from the order the teachers were added in (8, 16, 6).
		assertEquals(Arrays.asList("王老师", "徐老师", "张老师"), Arrays.asList(names(list, R.id.tvAnswerItemUserName)));
		list.getChildAt(0).findViewById(R.id.tvAnswerItemListOnlineState).performClick();
		// Tapping the first row's online state asks teacher 6; field 4 of the frame his client
		// receives reads 1.
		assertEquals(1, TeacherClient.get(teacher.await(30), 4));

		swipeDelete(list, 1);
		assertEquals(Arrays.asList("王老师", "张老师"), Arrays.asList(names(list, R.id.tvAnswerItemUserName)));
		// Deleting row 1 also removes teacher 16 on the server; the test keeps asking until the
		// reply carries errcode 0.
		Host.await(() -> CommanHttpPostOrGet.doGet(PREFIX + "friend/findisFriend?userId=1&friendId=16").contains("\"errcode\":0"));

		// the same list on HomeActivity's 我的 tab
		HomeActivity home = Host.launch(HomeActivity.class, new Intent(index, HomeActivity.class));
		Host.click(home, R.id.home_bottom_me_btn);
		Host.await(() -> home.findViewById(android.R.id.list) != null
				&& ((ListView) home.findViewById(android.R.id.list)).getCount() == 2);
		ListView tab = (ListView) home.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("王老师", "张老师"), Arrays.asList(names(tab, R.id.tvAnswerItemUserName)));
		// Deleting on the home tab's copy of the list works the same way.
		swipeDelete(tab, 0);
		assertEquals(Arrays.asList("张老师"), Arrays.asList(names(tab, R.id.tvAnswerItemUserName)));
	}

	// teacher 6 answers students 2 to 5 in turn through the relay, and each evaluates him
	private void evaluated(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			// Students cycle 2, 3, 4, 5, 2, ...: for i = 5, student 2 + 5 % 4 = 3.
			long student = 2 + i % 4;
			teacher.send(teacher.frame(31, student));
			teacher.send(teacher.frame(49, student));
			// Two answers exist before the first round and each round adds one, so round i waits
			// for 3 + i; after eight rounds the total is 10.
			String total = "\"answerTotal\":" + (3 + i);
			Host.await(() -> CommanHttpPostOrGet.doGet(PREFIX + "answer/findTeacherAnswerByType?tid=6&flagPage=1")
					.contains(total));
			// Each round posts an evaluation of 4.5 with the student's id.
			CommanHttpPostOrGet.doPost(PREFIX + "user/evaluate", Arrays.asList(new BasicNameValuePair("id", "" + student),
					new BasicNameValuePair("evaluateInfo", "评价" + i), new BasicNameValuePair("evaluateNum", "4.5")));
		}
	}

	@Test
	public void teacherDetailsEvaluationsFollow() throws Exception {
		evaluated(8);
		ListView answers = AnswerTabTest.answerTab();
		AnswerTabTest.row(answers, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.ivAnswerItemHead).performClick();
		TeacherDetailsActivity details = Host.follow(TeacherDetailsActivity.class);
		ListView evaluations = (ListView) details.findViewById(R.id.evaluate_list);
		// the row's intent already holds answerTotal 10, so wait for what only the reply sets
		Host.await(() -> "4".equals(((TextView) details.findViewById(R.id.tvTeacherEvaluateTota)).getText().toString()));
		// 2 earlier answers plus the 8 rounds.
		assertEquals("10", ((TextView) details.findViewById(R.id.tvTeachAnswerTotal)).getText().toString());
		assertEquals("4.5分", ((TextView) details.findViewById(R.id.score_text)).getText().toString());
		assertEquals("60", ((TextView) details.findViewById(R.id.teacher_info_problem_tv)).getText().toString());
		assertEquals("0", ((TextView) details.findViewById(R.id.collection_number_tv)).getText().toString());
		Host.click(details, R.id.tvTeachDetailsEvaluate);
		assertEquals(2 + 2, evaluations.getCount()); // header and footer around the first two
		Host.click(details, R.id.check_rest_btn);
		// The rest button brings the list to four evaluations between header and footer.
		Host.await(() -> evaluations.getCount() == 4 + 2);
		// load more at the list's end: the screen asks for page 2 of four (evaluations 5 to 8)
		evaluations.setSelection(evaluations.getCount() - 1);
		Host.settle(100);
		((ViewGroup) evaluations.getChildAt(evaluations.getChildCount() - 1)).getChildAt(0).performClick();
		// Page 2 adds four more, for eight evaluations plus header and footer.
		Host.await(() -> evaluations.getCount() == 8 + 2);

		Host.click(details, R.id.add_friend_btn);
		Host.await(() -> "收藏成功".equals(Host.toast()));
		assertEquals("1", ((TextView) details.findViewById(R.id.collection_number_tv)).getText().toString());
		Host.click(details, R.id.add_friend_btn);
		// A second add is refused with a different toast.
		Host.await(() -> "已经收藏过了".equals(Host.toast()));
	}

	// A teacher opened without an online status shows offline, and asking says so.
	@Test
	public void teacherWithoutStatusIsOfflineWhenAsked() {
		// The intent holds only teacherId, with no online-status extra.
		TeacherDetailsActivity details = Host.launch(TeacherDetailsActivity.class,
				new Intent(index, TeacherDetailsActivity.class).putExtra("teacherId", "6"));
		assertEquals("离线", ((TextView) details.findViewById(R.id.teacher_info_online_state)).getText().toString());
		Host.click(details, R.id.teacher_details_answer_btn);
		assertEquals("老师离线", Host.toast());
	}

	@Test
	public void oneToOneBySubjectNameAndIdAndAsked() throws Exception {
		HomeActivity home = Host.launch(HomeActivity.class, new Intent(index, HomeActivity.class));
		// The button appears only once the home screen's content is loaded.
		Host.await(() -> home.findViewById(R.id.online_answer_btn) != null);
		Host.click(home, R.id.online_answer_btn);
		OneToOneListActivity oneToOne = Host.follow(OneToOneListActivity.class);
		ListView list = (ListView) oneToOne.findViewById(R.id.one_to_one_teacher_list);
		ListView subjects = (ListView) oneToOne.findViewById(R.id.one_to_one_subject_list);
		// Waits for both the four teachers and the subject adapter, since they load separately.
		Host.await(() -> list.getCount() == 4 && subjects.getAdapter() != null);
		assertEquals(4, subjects.getCount()); // 全部科目, 语文, 数学, 英语

		EditText search = (EditText) oneToOne.findViewById(R.id.one_to_one_serch_edit);
		search.setText("张");
		Host.click(oneToOne, R.id.one_to_one_serch_btn);
		Host.await(() -> list.getCount() == 1 && names(list, R.id.one_to_one_user_name_tv)[0].equals("张老师"));
		// A number in the box is searched as a teacher id, which finds teacher 7.
		search.setText("7"); // an id
		Host.click(oneToOne, R.id.one_to_one_serch_btn);
		Host.await(() -> list.getCount() == 1 && names(list, R.id.one_to_one_user_name_tv)[0].equals("李老师"));
		search.setText("王"); // the keyboard's search action brings no key event
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.await(() -> list.getCount() == 1 && names(list, R.id.one_to_one_user_name_tv)[0].equals("王老师"));
		search.setText("王&李"); // the whole text is the name asked for
		Host.click(oneToOne, R.id.one_to_one_serch_btn);
		Host.await(() -> "没有查到".equals(Host.toast()));

		Host.click(oneToOne, R.id.one_to_one_select_subject);
		// Subject position 2 narrows the list to two teachers and puts its name on the selector.
		subjects.performItemClick(null, 2, 0);
		Host.await(() -> list.getCount() == 2);
		assertEquals("数学", ((TextView) oneToOne.findViewById(R.id.one_to_one_select_subject)).getText().toString());
		assertEquals(Arrays.asList("王老师", "徐老师"), Arrays.asList(names(list, R.id.one_to_one_user_name_tv)));
		list.getChildAt(0).findViewById(R.id.one_to_one_answer_btn).performClick();
		// Asking from the one-to-one row sends teacher 6 a frame whose field 4 reads 1, as from my
		// teachers.
		assertEquals(1, TeacherClient.get(teacher.await(30), 4));
		oneToOne.onBackPressed(); // the request waits: back asks first, and the screen stays
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// While the request is pending, back shows a dialog and the screen stays open.
		assertFalse(oneToOne.isFinishing());
	}

	// 在线答疑's teachers: the next pull loads a page that failed
	@Test
	public void onlineTeachersAfterAFailedPage() {
		Backend.setListening(false);
		OneToOneActivity online;
		try {
			// The screen starts while nothing listens, so its first page fails; the finally turns
			// listening back on even if the wait fails.
			online = Host.launch(OneToOneActivity.class);
			Host.await(() -> "无法连接服务器".equals(Host.toast()));
		} finally {
			Backend.setListening(true);
		}
		ListView list = (ListView) online.findViewById(android.R.id.list);
		((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
		Host.await(() -> list.getCount() > 2);
	}

	@Test
	public void subjectDialogListsItsOwnPhasesSubjects() {
		OneToOneListActivity a = Host.launch(OneToOneListActivity.class);
		for (String[] phase : new String[][] { { "1", "4" }, { "2", "6" } }) { // 全部科目 and the phase's
			// Each dialog gets a callback made on the activity a and a phase id; phase 1 lists 4
			// subjects and phase 2 lists 6.
			GetSubjectDialog dialog = new GetSubjectDialog(a, a.new SubjectCallBack(), phase[0]);
			dialog.show();
			ListView subjects = (ListView) dialog.findViewById(R.id.choice_time_lv);
			Host.await(() -> subjects.getAdapter() != null);
			assertEquals(Integer.parseInt(phase[1]), subjects.getCount());
		}
	}

	@Test
	public void searchTeachersByNamePagesAndAsks() throws Exception {
		Host.click(index, R.id.ivIndexSerch);
		SerchActivity search = Host.follow(SerchActivity.class);
		Host.click(search, R.id.ivSerchSerch);
		assertEquals("请输入搜索内容", Host.toast());
		((EditText) search.findViewById(R.id.etSerchText)).setText("老师");
		Host.click(search, R.id.ivSerchSerch);
		ListView list = (ListView) search.findViewById(R.id.lvSerchTeachList);
		// The first page holds 10 teachers, plus the header and footer.
		Host.await(() -> list.getCount() == 10 + 2);
		((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
		// The second page adds the last two; a third load finds nothing more, and the count stays
		// 14.
		Host.await(() -> list.getCount() == 12 + 2);
		((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
		Host.await(() -> "没有查到".equals(Host.toast()));
		assertEquals(14, list.getCount());

		AnswerTabTest.row(list, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.tvAnswerItemListOnlineState)
				.performClick();
		// Asking from a search row sends a frame whose field 20 reads 150, and the app then marks
		// a request as pending.
		assertEquals(150, TeacherClient.get(teacher.await(30), 20));
		assertTrue(UserInfoApplication.isRequestAnswer);
	}
}
