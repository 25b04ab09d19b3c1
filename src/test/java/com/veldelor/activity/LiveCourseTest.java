/*
 * Drives the live-class list and details screens against the test backend, logging in as a student
 * or as an assistant inside each test. list() launches the list and waits for its first page.
 * details(id) builds on list(): it pages further when the class's row lies past the loaded items,
 * taps that row and follows to the details screen. comments() and send() read and write the
 * details screen's comment list and box. The tests cover paging and filters, comment limits,
 * entering a class by its state, muting, and failures while the server stops listening.
 */
package com.veldelor.activity;

import static com.veldelor.activity.CourseScreensTest.row;
import static com.veldelor.activity.CourseScreensTest.text;
import static com.veldelor.activity.CourseScreensTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.adapter.CourseItemAdapter;
import com.veldelor.video.show.VideoShow;
import com.veldelor.video.show.VideoShowInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Backend;

/** Live classes 101-112 (newest first): the list and a class's details. */
@RunWith(RobolectricTestRunner.class)
public class LiveCourseTest {

	@Before
	public void backend() {
		// Each test starts from Host.backend(). Logins happen inside the tests because they
		// differ, as a student or as an assistant.
		Host.backend();
	}

	/** The list of all live classes, as the famous teachers' "more" cell opens it. */
	private static LiveCourseListActivity list() {
		// Launches the list with an explicit intent, then waits until the grid's adapter holds at
		// least one item, so callers can read the first page at once.
		LiveCourseListActivity a = Host.launch(LiveCourseListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveCourseListActivity.class));
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		Host.await(() -> grid.getAdapter().getCount() > 0);
		return a;
	}

	/** Opens the class with that id from the list, as a tap does. */
	public static LiveCourseDetailsActivity details(int id) {
		LiveCourseListActivity a = list();
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		// The list is newest first, so class 112 sits at row 0 and class 101 at row 11. The first
		// page shows 10 rows, so ids 101 and 102 (rows 11 and 10) need one footer refresh, while
		// 104 (row 8) is already loaded.
		int row = 112 - id;
		if (row >= grid.getAdapter().getCount()) {
			a.onFooterRefresh(null);
			// Waits until the row exists. The row variable must stay effectively final to be used
			// in this lambda.
			Host.await(() -> row < grid.getAdapter().getCount());
		}
		// Clicks by position only. The view and id arguments are null and 0, and the grid opens
		// the class at that row.
		grid.performItemClick(null, row, 0);
		LiveCourseDetailsActivity d = Host.follow(LiveCourseDetailsActivity.class);
		ListView comments = (ListView) d.findViewById(R.id.lvCourseEvaluateList);
		// The teacher name is filled once the class's details arrive, so an empty name means the
		// screen is not ready yet.
		Host.await(() -> text(d.getWindow().getDecorView(), R.id.tvCourseTeachName).length() > 0);
		return d;
	}

	private static List<String> comments(LiveCourseDetailsActivity d) {
		ListView list = (ListView) d.findViewById(R.id.lvCourseEvaluateList);
		List<String> t = new ArrayList<String>();
		// Each entry joins a row's name and content text, so a comment reads as one whole line.
		// The list shows the newest comment first, as the get(0) check in the send test shows.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			t.add(text(row(list, i), R.id.tvCourseEvaluateItemName) + text(row(list, i), R.id.tvCourseEvaluateItemContent));
		return t;
	}

	private static void send(LiveCourseDetailsActivity d, String text) {
		((EditText) d.findViewById(R.id.evCourseDetailsSendEvaluate)).setText(text);
		// The text is set first because the click sends whatever the box holds at that moment.
		Host.click(d, R.id.btnCourseDetailsSendEvaluate);
	}

	@Test
	public void listFiltersByGradeAndSubjectAndPagesToTheEnd() {
		Host.login("13800000001", "123456");
		LiveCourseListActivity a = list();
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		GridView choices = (GridView) a.findViewById(R.id.gvGradeSubjects);
		// The first page holds 10 classes. One footer refresh brings the last 2 (12 in all), and a
		// further refresh finds nothing and only shows a toast.
		assertEquals(10, grid.getAdapter().getCount());
		a.onFooterRefresh(null);
		Host.await(() -> grid.getAdapter().getCount() == 12);
		a.onFooterRefresh(null);
		Host.await(() -> "没有数据了".equals(Host.toast()));

		// Grade and subject narrow the list together: grade position 11 leaves 2 classes, and
		// adding subject position 2 leaves 1.
		Host.click(a, R.id.tvGradeBtn);
		choices.performItemClick(null, 11, 0); // 高三
		Host.await(() -> grid.getAdapter().getCount() == 2);
		Host.click(a, R.id.tvSubjectsBtn);
		choices.performItemClick(null, 2, 0); // 数学
		Host.await(() -> grid.getAdapter().getCount() == 1);
		assertEquals("[高考数学冲刺直播]", CourseScreensTest.titles(grid).toString());
	}

	// A filter picked while the first page loads still reloads; a failed load lets the next one run.
	@Test
	public void listReloadsForFilterPickedWhileLoadingAndAfterAFailure() {
		Host.login("13800000001", "123456");
		LiveCourseListActivity a = Host.launch(LiveCourseListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveCourseListActivity.class));
		// The shared check takes the list screen, the action that loads the next page, and the
		// grade position to pick.
		CourseScreensTest.filterPickedWhileLoadingAndAfterAFailure(a, () -> a.onFooterRefresh(null), 11); // 高三
	}

	@Test
	public void commentsAreSentUpTo200CharactersAndEnterOpensOnlyALiveClass() {
		Host.login("13800000001", "123456");
		LiveCourseDetailsActivity d = details(101);
		// Class 101 opens with two comments, listed newest first.
		assertEquals("赵老师", text(d.getWindow().getDecorView(), R.id.tvCourseTeachName));
		assertEquals("[助教小周：请大家保持秩序, 小红：老师讲得好]", comments(d).toString());
		// a student gets no mute panel
		((ListView) d.findViewById(R.id.lvCourseEvaluateList)).performItemClick(null, 1, 0);
		assertEquals(View.GONE, d.findViewById(R.id.rlLiveCourseDetailsGag).getVisibility());

		// An empty comment is still sent, so the count goes from 2 to 3. A real comment then makes
		// 4 and comes first in the list.
		send(d, "");
		Host.await(() -> comments(d).size() == 3);
		send(d, "老师好");
		Host.await(() -> comments(d).size() == 4);
		assertEquals("小明：老师好", comments(d).get(0));
		// Builds 201 copies of one character by replacing each zero char of a fresh array. One
		// over the limit is refused with a toast. After 500 ms the count is still 4, so nothing
		// was sent.
		send(d, new String(new char[201]).replace('\0', '长'));
		assertEquals("评论字数不能超过200个字", Host.toast());
		Host.settle(500);
		assertEquals(4, comments(d).size());

		touch(d.findViewById(R.id.tvToLiveCourse));
		// A one-slot array lets the lambda store the started intent, because a local variable
		// assigned inside a lambda would have to be effectively final.
		Intent[] room = new Intent[1];
		Host.await(() -> (room[0] = Host.nextStarted()) != null);
		assertEquals(VideoShow.class.getName(), room[0].getComponent().getClassName());
		// The room path is the rtspIp string followed by the class id and .sdp.
		assertEquals(d.getString(R.string.rtspIp) + "101.sdp", room[0].getStringExtra("path"));

		// Classes 102 to 104 are in states other than live. Each one shows its own toast and
		// starts no activity.
		String[][] states = { { "102", "直播未开始" }, { "103", "直播已结束" }, { "104", "课间休息" } };
		for (String[] s : states) {
			LiveCourseDetailsActivity other = details(Integer.parseInt(s[0]));
			touch(other.findViewById(R.id.tvToLiveCourse));
			Host.await(() -> s[1].equals(Host.toast()));
			assertTrue(Host.nextStarted() == null);
		}
	}

	// while the server can't be reached, a mute, a comment and the comment load each close their
	// loading, and the comment stays in its box
	@Test
	public void failedMuteCommentAndLoadCloseTheLoadingAndKeepTheComment() {
		Host.login("assistant", "123456");
		LiveCourseDetailsActivity d = details(101);
		((ListView) d.findViewById(R.id.lvCourseEvaluateList)).performItemClick(null, 1, 0);
		// From here the backend stops listening. The finally block turns it back on, so a failed
		// assertion cannot leave it off.
		Backend.setListening(false);
		try {
			Host.click(d, R.id.tvLiveCourseDetailsGag_1);
			// Both conditions must hold at once: the loading dialog is closed and the failure
			// toast is shown.
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing() && "操作失败".equals(Host.toast()));
			send(d, "请注意");
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The unsent comment is still in the box after the failure.
			assertEquals("请注意", text(d.getWindow().getDecorView(), R.id.evCourseDetailsSendEvaluate));
			// Relaunching with the same intent makes the details screen load again, so its comment
			// load fails and must close its dialog too.
			Host.launch(LiveCourseDetailsActivity.class, d.getIntent());
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Backend.setListening(true);
		}
	}

	@Test
	public void assistantMutesACommenterWhoseNextCommentGetsTheMuteDate() {
		Host.login("assistant", "123456");
		LiveCourseDetailsActivity d = details(101);
		((ListView) d.findViewById(R.id.lvCourseEvaluateList)).performItemClick(null, 1, 0);
		// As the assistant, tapping row 1 (the older comment) shows the mute panel with that
		// commenter's name.
		assertEquals(View.VISIBLE, d.findViewById(R.id.rlLiveCourseDetailsGag).getVisibility());
		assertEquals("小红", text(d.getWindow().getDecorView(), R.id.tvLiveCourseDetailsGagNickname));
		Host.click(d, R.id.tvLiveCourseDetailsGag_1);
		Host.await(() -> "操作成功".equals(Host.toast()));
		// The assistant's own comment still goes through, making 3.
		send(d, "请注意");
		Host.await(() -> comments(d).size() == 3);

		// Logs in as the commenter who was just muted, who then opens the same class.
		Host.login("13800000002", "123456");
		LiveCourseDetailsActivity muted = details(101);
		send(muted, "为什么");
		Host.await(() -> muted.findViewById(R.id.rlLiveCourseDetailsDialog).getVisibility() == View.VISIBLE);
		// The dialog title gives the unmute date. Only its start, up to the year's first two
		// digits, is checked.
		assertTrue(text(muted.getWindow().getDecorView(), R.id.rlLiveCourseDetailsDialogTitle).startsWith("你已被禁言,解禁日期为：20"));
		// The refused comment adds nothing, so the count is still 3.
		assertEquals(3, comments(muted).size());
	}

	@Test
	public void aLessonRowReusedFromALiveFirstRowShowsItsNumber() {
		// Row 0 is live (lesson state 1) and row 1 is not.
		VideoShowInfo live = new VideoShowInfo(), next = new VideoShowInfo();
		live.setLessonstate(1);
		live.setJoinNum("0");
		next.setJoinNum("0");
		CourseItemAdapter lessons = new CourseItemAdapter(list(), Arrays.asList(live, next));
		View v = lessons.getView(0, null, null);
		// Binding row 1 into the view made for the live row must show the serial number again, as
		// 1.
		lessons.getView(1, v, null);
		assertEquals(View.VISIBLE, v.findViewById(R.id.course_serial_number).getVisibility());
		assertEquals("1", text(v, R.id.course_serial_number));
	}
}
