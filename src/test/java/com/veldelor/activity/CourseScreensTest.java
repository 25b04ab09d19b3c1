/*
 * Runs the recorded-course screens after logging in as 13800000001. Lists are filtered by grade
 * and subject and pulled page by page. A course's details decide whether a chapter plays, asks for
 * e币 or asks for VIP, and they lead to the author. Chapter comments are sent, liked and reported.
 * The static helpers list(), details() and filterPickedWhileLoadingAndAfterAFailure() are shared
 * so other screens can run the same steps. Backend.setListening(false) is used to make requests
 * fail, and every test that does so turns it back on in a finally block.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.adapter.CollectionAdapter;
import com.veldelor.adapter.CurriculumCatalogAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.service.TeacherClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.Backend;

/** Recorded courses: the list, a course's details, its chapters' comments, the collection. */
@RunWith(RobolectricTestRunner.class)
public class CourseScreensTest {
	/**
	 * Keeps the application object, so tests can read or set the cached balance that the screens
	 * use.
	 */
	private UserInfoApplication app;

	@Before
	public void login() {
		Host.backend();
		Host.login("13800000001", "123456");
		app = (UserInfoApplication) RuntimeEnvironment.getApplication();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int i) {
		// Builds the row from the adapter with no view to reuse. This also reads rows the list has
		// not laid out on screen.
		return list.getAdapter().getView(i, null, list);
	}

	static List<String> titles(AdapterView<?> list) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			t.add(text(list.getAdapter().getView(i, null, list), R.id.tvCollectionTvTitle));
		return t;
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Sends a down and an up at (1, 1), 50 ms apart, for views that react to touch events and
		// not to clicks.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static CurriculumListActivity list(String type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CurriculumListActivity.class).putExtra("type", type);
		CurriculumListActivity a = Host.launch(CurriculumListActivity.class, i);
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		// Waits until the first page of courses has arrived from the backend before handing back
		// the screen.
		Host.await(() -> grid.getAdapter().getCount() > 0);
		return a;
	}

	/** Opens the details of the course in that row of the list of that type, as a tap does. */
	static CurriculumDetailsActivity details(String type, int row) {
		CurriculumListActivity a = list(type);
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		// Rows past the first page are loaded by pulling the next page. The test then waits until
		// the wanted row exists.
		if (row >= grid.getAdapter().getCount()) {
			a.onFooterRefresh(null);
			Host.await(() -> row < grid.getAdapter().getCount());
		}
		grid.performItemClick(null, row, 0);
		CurriculumDetailsActivity d = Host.follow(CurriculumDetailsActivity.class);
		// the purchase check has answered once its loading dialog is gone
		Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return d;
	}

	@Test
	public void courseListFiltersByGradeAndSubjectAndPagesToTheEnd() {
		CurriculumListActivity a = list("名校出品");
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		GridView choices = (GridView) a.findViewById(R.id.gvGradeSubjects);
		// A page holds 10 courses. The second pull adds the last 2, and a third pull only brings
		// the "没有数据了" toast.
		assertEquals(10, grid.getAdapter().getCount());
		a.onFooterRefresh(null);
		Host.await(() -> grid.getAdapter().getCount() == 12);
		a.onFooterRefresh(null);
		Host.await(() -> "没有数据了".equals(Host.toast()));
		assertEquals(12, grid.getAdapter().getCount());

		Host.click(a, R.id.tvGradeBtn);
		// Grade position 6 narrows the list to 2 courses, and subject position 2 narrows it
		// further to one.
		choices.performItemClick(null, 6, 0); // 初一
		Host.await(() -> grid.getAdapter().getCount() == 2);
		Host.click(a, R.id.tvSubjectsBtn);
		choices.performItemClick(null, 2, 0); // 数学
		Host.await(() -> grid.getAdapter().getCount() == 1);
		assertEquals("[初一数学有理数]", titles(grid).toString());
		// Picking a choice also hides the selection panel.
		assertEquals(View.GONE, a.findViewById(R.id.rlGradeSubjectsSelect).getVisibility());
	}

	// A filter picked while the first page loads still reloads; a failed load lets the next one run.
	@Test
	public void courseListReloadsForFilterPickedWhileLoadingAndAfterAFailure() {
		CurriculumListActivity a = Host.launch(CurriculumListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CurriculumListActivity.class).putExtra("type", "名校出品"));
		// The first page is not awaited here, so the grade pick happens while page 1 may still be
		// loading.
		filterPickedWhileLoadingAndAfterAFailure(a, () -> a.onFooterRefresh(null), 6); // 初一
	}

	// picks the grade before page 1 has come (2 rows), pulls while the backend is away, then picks 数学 (1 row)
	static void filterPickedWhileLoadingAndAfterAFailure(Activity a, Runnable pull, int grade) {
		GridView grid = (GridView) a.findViewById(R.id.gvCourseList);
		GridView choices = (GridView) a.findViewById(R.id.gvGradeSubjects);
		Host.click(a, R.id.tvGradeBtn);
		choices.performItemClick(null, grade, 0);
		Host.await(() -> grid.getAdapter().getCount() == 2);
		// Lets a late reply for page 1 arrive, then checks that the filtered 2 rows were not
		// overwritten.
		Host.settle(300);
		assertEquals(2, grid.getAdapter().getCount());
		// While the backend is not listening, the pull fails and reports "没有数据了". Listening is
		// turned back on even if the wait fails, so that later tests still reach the backend.
		Backend.setListening(false);
		try {
			pull.run();
			Host.await(() -> "没有数据了".equals(Host.toast()));
		} finally {
			Backend.setListening(true);
		}
		Host.click(a, R.id.tvSubjectsBtn);
		choices.performItemClick(null, 2, 0); // 数学
		// The subject pick after the failure must still load, which shows the failed load did not
		// leave the screen stuck in loading.
		Host.await(() -> grid.getAdapter().getCount() == 1);
	}

	@Test
	public void freeChapterPlaysPaidOneAsksForCoinsVipOneForVip() {
		CurriculumDetailsActivity free = details("名校出品", 11);
		assertEquals("小学数学思维训练", text(free.getWindow().getDecorView(), R.id.tvLiveCurriculumDetailsTitle));
		((ListView) free.findViewById(R.id.lvCurriculumEvaluateList)).performItemClick(null, 1, 0);
		// Tapping the second chapter of the free course opens the player at index 1.
		assertEquals(1, Host.follow(PlayVideoActivity.class).getIntent().getIntExtra("nowPlayIndex", -1));

		CurriculumDetailsActivity paid = details("名校出品", 10);
		// Row 10 is a paid course, and with a balance of 0 the touch shows the recharge dialog
		// instead of playing.
		touch(paid.findViewById(R.id.tvToLiveCurriculum));
		assertEquals(View.VISIBLE, paid.findViewById(R.id.rlCurriculumDetailsDialog).getVisibility());
		assertEquals("您的e币不足，是否充值？", text(paid.getWindow().getDecorView(), R.id.rlCurriculumDetailsDialogTitle));
		Host.click(paid, R.id.tvCurriculumDetailsDialogConfirm);
		Host.follow(OnlineRechargeActivity.class);

		CurriculumDetailsActivity vip = details("VIP专区", 2);
		touch(vip.findViewById(R.id.tvToLiveCurriculum));
		assertEquals("该课程是VIP课程，是否继续观看？", text(vip.getWindow().getDecorView(), R.id.rlCurriculumDetailsDialogTitle));
		assertEquals("充值会员", text(vip.getWindow().getDecorView(), R.id.tvCurriculumDetailsDialogConfirm));
		// The VIP dialog only appears on the screen. No screen is started until one of its buttons
		// is tapped.
		assertTrue(Host.nextStarted() == null);
	}

	@Test
	public void paidCourseIsBoughtWhenTheBalanceCoversIt() {
		// The balance is set both on the backend and in the app's cache, since the details screen
		// checks the cached value.
		Backend.setBalance("1", "8");
		app.setUserSurplusTime("8");
		CurriculumDetailsActivity paid = details("名校出品", 10);
		touch(paid.findViewById(R.id.tvToLiveCurriculum));
		assertEquals("该课程收费5e币，是否继续观看？", text(paid.getWindow().getDecorView(), R.id.rlCurriculumDetailsDialogTitle));
		Host.click(paid, R.id.tvCurriculumDetailsDialogConfirm);
		Host.follow(PlayVideoActivity.class);
		// 8 e币 minus the 5 the course costs leaves 3, which the app stores as "3.0".
		assertEquals("3.0", app.getUserSurplusTime());
		// bought: it plays with no dialog from now on
		CurriculumDetailsActivity again = details("名校出品", 10);
		touch(again.findViewById(R.id.tvToLiveCurriculum));
		assertEquals(View.GONE, again.findViewById(R.id.rlCurriculumDetailsDialog).getVisibility());
		Host.follow(PlayVideoActivity.class);
	}

	@Test
	public void authorOpensTeacherDetailsWhereTheTeacherCanBeAsked() throws Exception {
		// Starts the relay service so the ask from the teacher's details can go out. A balance of
		// 1 is enough for the app to send it.
		Host.runServices();
		app.setUserSurplusTime("1");
		// The teacher's connection is closed at the end of the block, even when an assertion
		// fails.
		try (TeacherClient teacher = new TeacherClient(6)) {
			CurriculumDetailsActivity d = details("名校出品", 11);
			ListView chapters = (ListView) d.findViewById(R.id.lvCurriculumEvaluateList);
			Host.await(() -> chapters.getChildCount() > 0);
			// The more button of the first chapter shows the chapter's extra rows, one of which
			// names its author.
			chapters.getChildAt(0).findViewById(R.id.ibCurriculumCatalogMore).performClick();
			assertEquals("作者：王老师", text(d.getWindow().getDecorView(), R.id.tvCurriculumAuthor));
			Host.click(d, R.id.rlCurriculumAuthor);
			TeacherDetailsActivity t = Host.follow(TeacherDetailsActivity.class);
			Host.click(t, R.id.teacher_details_answer_btn);
			// The ask reaches teacher 6 as a kind-30 frame with value 1 at offset 4.
			assertEquals(1, TeacherClient.get(teacher.await(30), 4));
			// the screen drops its loading after 10 s from a worker: let that happen within this test
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void aCourseWithoutChaptersOpensAndSaysSo() {
		// The course is given as JSON with only an id and a type, and no chapters.
		Intent i = new Intent(app, CurriculumDetailsActivity.class).putExtra("curriculum", "{\"id\":\"1\",\"type\":\"名校出品\"}");
		CurriculumDetailsActivity d = Host.launch(CurriculumDetailsActivity.class, i);
		Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		touch(d.findViewById(R.id.tvToLiveCurriculum));
		assertEquals("该课程还没有子课程", Host.toast());
	}

	// the comment load and a send fail while the server can't be reached: the loading closes, the
	// comment stays in its box, and the next send is taken and listed
	@Test
	public void chapterCommentsAreSentAfterAFailedLoadAndSend() {
		Intent i = new Intent(app, CurriculumCatalogEvaluate.class)
				.putExtra("catalog", "{\"id\":\"1001\",\"name\":\"第一讲\",\"user\":{\"uname\":\"王老师\"},\"frequency\":\"3\"}");
		// The backend is unreachable from launch, so the comment load fails first and then the
		// send fails.
		Backend.setListening(false);
		try {
			CurriculumCatalogEvaluate e = Host.launch(CurriculumCatalogEvaluate.class, i);
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			EditText box = (EditText) e.findViewById(R.id.evCatalogEvaluateSendEvaluate);
			box.setText("听懂了");
			Host.click(e, R.id.btnCatalogEvaluateSendEvaluate);
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			// A failed send keeps the text in its box, so it can be sent again.
			assertEquals("听懂了", box.getText().toString());
			Backend.setListening(true);
			Host.click(e, R.id.btnCatalogEvaluateSendEvaluate);
			ListView list = (ListView) e.findViewById(R.id.lvCatalogEvaluateList);
			// Once the backend listens again, the same text is sent and the list grows to 3
			// comments.
			Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		} finally {
			Backend.setListening(true);
		}
	}

	@Test
	public void chapterCommentsSendLikeAndReport() {
		// two other students like the second comment: it now has the most likes
		for (String uid : new String[] { "2", "3", "4" }) {
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("cid", "1001"));
			p.add(new BasicNameValuePair("uid", uid));
			p.add(new BasicNameValuePair("ccid", "2"));
			// Each post adds a like from another uid to comment 2 of chapter 1001, so it ends with
			// the most likes and is listed first.
			CommanHttpPostOrGet.doPost(app.getString(R.string.prefix) + "curriculumChildEvaluateLike/addCurriculumChildEvaluateLike", p);
		}
		CurriculumDetailsActivity d = details("名校出品", 11);
		ListView chapters = (ListView) d.findViewById(R.id.lvCurriculumEvaluateList);
		Host.await(() -> chapters.getChildCount() > 0);
		chapters.getChildAt(0).findViewById(R.id.ibCurriculumCatalogMore).performClick();
		Host.click(d, R.id.rlCurriculumCatalogEvaluate);
		CurriculumCatalogEvaluate e = Host.follow(CurriculumCatalogEvaluate.class);
		ListView list = (ListView) e.findViewById(R.id.lvCatalogEvaluateList);
		Host.await(() -> list.getAdapter() != null);
		assertEquals("例题不错", text(row(list, 0), R.id.tvLibraryDetailsEvaluate));
		assertEquals("4", text(row(list, 0), R.id.tvLibraryDetailsPraise));

		// An empty box is not refused, and the comment count goes from 2 to 3.
		Host.click(e, R.id.btnCatalogEvaluateSendEvaluate); // an empty comment is sent as it is
		Host.await(() -> list.getAdapter().getCount() == 3);
		((EditText) e.findViewById(R.id.evCatalogEvaluateSendEvaluate)).setText("听懂了");
		Host.click(e, R.id.btnCatalogEvaluateSendEvaluate);
		Host.await(() -> list.getAdapter().getCount() == 4);
		assertEquals("听懂了", text(row(list, 3), R.id.tvLibraryDetailsEvaluate));

		row(list, 1).findViewById(R.id.btnLibraryDetailsPraise).performClick();
		// The first tap on row 1 raises its likes to 4, and the second tap below takes them back
		// to 3.
		Host.await(() -> text(row(list, 1), R.id.tvLibraryDetailsPraise).equals("4"));
		Host.settle(200); // the adapter takes taps again once its handler has the reply
		row(list, 1).findViewById(R.id.btnLibraryDetailsPraise).performClick();
		Host.await(() -> text(row(list, 1), R.id.tvLibraryDetailsPraise).equals("3"));

		// A tap on a comment opens the report choices. The first report of it succeeds and the
		// second is refused.
		list.performItemClick(null, 1, 0);
		Host.click(e, R.id.tvCatalogEvaluateReport_2);
		Host.await(() -> "操作成功".equals(Host.toast()));
		list.performItemClick(null, 1, 0);
		Host.click(e, R.id.tvCatalogEvaluateReport_3);
		Host.await(() -> "已经举报过了".equals(Host.toast()));
	}

	@Test
	public void reusedRowsShowTheirOwnEntryAndACommentLikeGoesOnAfterAFailedOne() throws Exception {
		CurriculumDetailsActivity d = details("名校出品", 11);
		CurriculumCatalogAdapter catalog = new CurriculumCatalogAdapter(d,
				new JSONArray("[{name:'一',duration:'00:10'},{name:'二',duration:'00:10'}]"), new String[] { "5000", "0" });
		View v = catalog.getView(0, null, null);
		assertEquals("已完成50%", text(v, R.id.tvCurriculumCatalogPlayProgress));
		catalog.getView(1, v, null);
		assertEquals("", text(v, R.id.tvCurriculumCatalogPlayProgress));
		CollectionAdapter collection = new CollectionAdapter(d);
		collection.setCurriculumCollections(new JSONArray("[{curriculum:{thumbnails:'',name:'课',likeNum:3}},{curriculum:null}]"));
		v = collection.getView(0, null, null);
		// Reusing row 0's view for the item without a curriculum has to clear the title that row 0
		// set.
		collection.getView(1, v, null);
		assertEquals("", text(v, R.id.tvCollectionTvTitle));

		ListView chapters = (ListView) d.findViewById(R.id.lvCurriculumEvaluateList);
		Host.await(() -> chapters.getChildCount() > 0);
		chapters.getChildAt(0).findViewById(R.id.ibCurriculumCatalogMore).performClick();
		Host.click(d, R.id.rlCurriculumCatalogEvaluate);
		ListView list = (ListView) Host.follow(CurriculumCatalogEvaluate.class).findViewById(R.id.lvCatalogEvaluateList);
		Host.await(() -> list.getAdapter() != null);
		String likes = text(row(list, 0), R.id.tvLibraryDetailsPraise);
		// The like is tapped while the backend is unreachable and is given 300 ms to fail. Then
		// listening is restored.
		Backend.setListening(false);
		row(list, 0).findViewById(R.id.btnLibraryDetailsPraise).performClick();
		Host.settle(300);
		Backend.setListening(true);
		row(list, 0).findViewById(R.id.btnLibraryDetailsPraise).performClick();
		// After the failed tap, a second like still changes the count, so the failure did not
		// block further taps.
		Host.await(() -> !likes.equals(text(row(list, 0), R.id.tvLibraryDetailsPraise)));
	}
}
