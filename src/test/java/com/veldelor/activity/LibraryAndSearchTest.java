/*
 * Robolectric tests cover the notice library's paged list and a notice's details screen, with
 * likes, comments and sharing, and the search screen's four tabs of teachers, lives, courses and
 * notices. Most tests reach search from the IndexActivity that the @Before login returns. Several
 * switch the backend off and on with Backend.setListening, to check that a failed request leaves
 * likes, comment sending and paging usable afterwards. Row counts go through rows(), which unwraps
 * the list's header adapter, so pull headers and footers are never counted as rows.
 */
package com.veldelor.activity;

import static com.veldelor.activity.CourseScreensTest.text;
import static com.veldelor.activity.CourseScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.adapter.LibraryListAdapter;
import com.veldelor.dialog.ContactUsDialog;
import com.veldelor.fragment.SerchCurriculumListFragment;
import com.veldelor.fragment.SerchLibraryListFragment;
import com.veldelor.fragment.SerchLiveListFragment;
import com.veldelor.view.PullToRefreshView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;


/** The library's list and a notice's details; search's live, recorded and library tabs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAndSearchTest {
	/**
	 * The screen returned by login in setUp; the search tests open search from its search icon.
	 */
	private IndexActivity index;

	@Before
	public void login() {
		Host.backend();
		index = Host.login("13800000001", "123456");
	}

	/** The list's own rows (an XListView adds its pull header and footer). */
	private static ListAdapter rows(AbsListView list) {
		ListAdapter a = list.getAdapter();
		// Without unwrapping, the count would include the header and footer views an XListView
		// adds, and the expected row counts would be off.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	@Test
	public void newestListPagesAndANoticeIsReadLikedCommentedAndShared() {
		// The list is launched with extra flag "1".
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LibraryListActivity.class).putExtra("flag", "1");
		LibraryListActivity a = Host.launch(LibraryListActivity.class, i);
		ListView list = (ListView) a.findViewById(R.id.lvLibraryList);
		Host.await(() -> rows(list).getCount() == 10);
		assertEquals("寒假作息安排建议", text(row(list, 0), R.id.tvLibraryItemTitle));
		// The first page holds 10 rows and the second adds 2. A third load must leave the count at
		// 12, so it is checked after a fixed settle rather than an await.
		a.onLoadMore();
		Host.await(() -> rows(list).getCount() == 12);
		a.onLoadMore();
		Host.settle(500);
		assertEquals(12, rows(list).getCount());

		row(list, 11).performClick();
		LibraryDetailsActivity d = Host.follow(LibraryDetailsActivity.class);
		View screen = d.getWindow().getDecorView();
		assertEquals("期中考试复习指南", text(screen, R.id.tvLibraryDetailsTitle));
		assertTrue(text(screen, R.id.tvLibraryDetailsDescribe).startsWith("期中考试复习指南：正文内容"));
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.llLibraryDetailsImg)).getChildCount());
		ListView comments = (ListView) d.findViewById(R.id.lvLibraryDetailsList);
		Host.await(() -> comments.getAdapter() != null);
		assertEquals("收藏了", text(row(comments, 0), R.id.tvLibraryDetailsEvaluate));

		Host.click(d, R.id.btnLibraryDetailsLike);
		// The like button toggles: the count goes from 7 to 8, and a second tap takes it back to
		// 7.
		Host.await(() -> text(screen, R.id.tvLibraryLikeNum).equals("8"));
		Host.click(d, R.id.btnLibraryDetailsLike);
		Host.await(() -> text(screen, R.id.tvLibraryLikeNum).equals("7"));

		Host.click(d, R.id.btnLibraryDetailsSendEvaluate); // an empty comment is sent as it is
		// Sending the empty box still adds a row.
		Host.await(() -> rows(comments).getCount() == 3);
		((EditText) d.findViewById(R.id.evLibraryDetailsSendEvaluate)).setText("写得好");
		Host.click(d, R.id.btnLibraryDetailsSendEvaluate);
		Host.await(() -> rows(comments).getCount() == 4);
		// The new comment is expected at row 1.
		assertEquals("写得好", text(row(comments, 1), R.id.tvLibraryDetailsEvaluate));

		row(comments, 1).findViewById(R.id.btnLibraryDetailsPraise).performClick();
		Host.await(() -> text(row(comments, 1), R.id.tvLibraryDetailsPraise).equals("1"));
		Host.settle(200);
		row(comments, 1).findViewById(R.id.btnLibraryDetailsPraise).performClick();
		// The praise button toggles too, from 0 to 1 and back to 0; the settle between taps lets
		// the first reply land before the second tap.
		Host.await(() -> text(row(comments, 1), R.id.tvLibraryDetailsPraise).equals("0"));

		Host.click(d, R.id.ivLibraryDetailsShare);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ContactUsDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// taps the like button of that row while the backend can't be reached, then once more
	private static void likeAfterAFailedLike(ListView list, int button, int count) {
		// The count before the taps is kept, because the failed tap must not be what changes it.
		String before = text(row(list, 0), count);
		Backend.setListening(false);
		row(list, 0).findViewById(button).performClick();
		// The first tap's request fails while the backend is not listening; the settle gives it
		// time to finish failing before the backend comes back.
		Host.settle(300);
		Backend.setListening(true);
		row(list, 0).findViewById(button).performClick();
		// The second tap must still change the count, so the failed request must not leave the
		// button blocked.
		Host.await(() -> !before.equals(text(row(list, 0), count)));
	}

	@Test
	public void likesGoOnAfterAFailedLikeAndANoticeWithoutCommentsIsListed() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LibraryListActivity.class).putExtra("flag", "1");
		LibraryListActivity a = Host.launch(LibraryListActivity.class, i);
		ListView list = (ListView) a.findViewById(R.id.lvLibraryList);
		Host.await(() -> rows(list).getCount() == 10);
		likeAfterAFailedLike(list, R.id.btnLibraryItemPraise, R.id.tvLibraryItemPraise);

		row(list, 9).performClick(); // 高考志愿填报建议, with one comment
		LibraryDetailsActivity d = Host.follow(LibraryDetailsActivity.class);
		ListView comments = (ListView) d.findViewById(R.id.lvLibraryDetailsList);
		Host.await(() -> comments.getAdapter() != null);
		likeAfterAFailedLike(comments, R.id.btnLibraryDetailsPraise, R.id.tvLibraryDetailsPraise);

		LibraryListAdapter none = new LibraryListAdapter(a, new JSONArray(
				"[{id:99,title:'通知',likeNum:0,noticeDate:'',previewImg:''}]"), new JSONArray());
		// With no comments for it, the row's comment count reads "0".
		assertEquals("0", text(none.getView(0, null, list), R.id.tvLibraryItemEvaluate));
	}

	private static LibraryDetailsActivity notice(String json) {
		// The notice JSON is passed as an extra, together with an empty "noticeLikes" array.
		return Host.launch(LibraryDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				LibraryDetailsActivity.class).putExtra("notice", json).putExtra("noticeLikes", "[]"));
	}

	// a notice without its comments opens with none; after a failed like load and a failed send
	// the loading closes, the comment stays in its box, and the next send is taken and listed
	@Test
	public void aNoticeTakesCommentsAfterAFailedLoadAndSend() {
		// This notice JSON has no noticeEvaluates field, and it opens with no comment rows.
		ListView none = (ListView) notice("{\"id\":\"1\",\"likeNum\":\"7\"}").findViewById(R.id.lvLibraryDetailsList);
		Host.await(() -> none.getAdapter() != null);
		assertEquals(0, rows(none).getCount());

		Backend.setListening(false);
		// The finally block turns the backend back on even when an assertion fails, so a failure
		// cannot leave it off for the next steps.
		try {
			LibraryDetailsActivity d = notice("{\"id\":\"1\",\"likeNum\":\"7\",\"title\":\"期中考试复习指南\",\"noticeDate\":\"\",\"notice\":\"\",\"noticeEvaluates\":[{\"id\":9,\"likeNum\":\"0\",\"content\":\"好\"}],\"noticeImgs\":[]}");
			ListView comments = (ListView) d.findViewById(R.id.lvLibraryDetailsList);
			Host.await(() -> comments.getAdapter() != null && rows(comments).getCount() == 1);
			EditText box = (EditText) d.findViewById(R.id.evLibraryDetailsSendEvaluate);
			box.setText("写得好");
			Host.click(d, R.id.btnLibraryDetailsSendEvaluate);
			// The failed send must close its loading dialog.
			Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			// After the failed send the text stays in the box, so it can be sent again.
			assertEquals("写得好", box.getText().toString());
			Backend.setListening(true);
			Host.click(d, R.id.btnLibraryDetailsSendEvaluate);
			// The retry is taken and listed, and the count goes from 1 to 3.
			Host.await(() -> rows(comments).getCount() == 3);
		} finally {
			Backend.setListening(true);
		}
	}

	@Test
	public void searchFindsLivesCoursesAndNoticesByTextAndPages() {
		Host.click(index, R.id.ivIndexSerch);
		SerchActivity s = Host.follow(SerchActivity.class);
		ViewPager tabs = (ViewPager) s.findViewById(R.id.vpSerchTabView);
		FragmentPagerAdapter pages = (FragmentPagerAdapter) tabs.getAdapter();

		tabs.setCurrentItem(1);
		// The short settle lets the page fragment become current before its search runs.
		Host.settle(100);
		search(s, "课");
		GridView lives = (GridView) pages.getItem(1).getView().findViewById(R.id.gvSerchCourseList);
		// Searching "课" on the lives tab gives 7 results; a footer pull then reports that there is
		// no more data and adds nothing.
		Host.await(() -> lives.getAdapter().getCount() == 7);
		((SerchLiveListFragment) pages.getItem(1)).onFooterRefresh(null);
		Host.await(() -> "没有数据了".equals(Host.toast()));
		assertEquals(7, lives.getAdapter().getCount());

		tabs.setCurrentItem(2);
		Host.settle(100);
		search(s, "学");
		GridView courses = (GridView) pages.getItem(2).getView().findViewById(R.id.gvSerchCurriculumList);
		Host.await(() -> courses.getAdapter().getCount() == 10);
		((SerchCurriculumListFragment) pages.getItem(2)).onFooterRefresh(null);
		// The courses tab pages from 10 to 12 results for "学".
		Host.await(() -> courses.getAdapter().getCount() == 12);
		assertEquals("动画学拼音", titles(courses).get(0));

		tabs.setCurrentItem(3);
		Host.settle(100);
		search(s, "须知");
		ListView notices = (ListView) pages.getItem(3).getView().findViewById(R.id.lvSerchLibraryList);
		Host.await(() -> rows(notices).getCount() == 2);
		assertEquals("中考体育考试须知", text(row(notices, 0), R.id.tvLibraryItemTitle));
		((SerchLibraryListFragment) pages.getItem(3)).onLoadMore();
		Host.settle(500);
		// Loading more on the notices tab must keep the 2 results, so it is checked after a
		// settle.
		assertEquals(2, rows(notices).getCount());

		((EditText) s.findViewById(R.id.etSerchText)).setText("");
		Host.click(s, R.id.ivSerchSerch);
		// An empty search text is refused with a toast.
		assertEquals("请输入搜索内容", Host.toast());
	}

	/**
	 * Index i holds the list id inside tab i, so list() can find the list for any tab.
	 */
	private static final int[] LISTS = { R.id.lvSerchTeachList, R.id.gvSerchCourseList, R.id.gvSerchCurriculumList,
			R.id.lvSerchLibraryList };

	private static AbsListView list(ViewPager tabs, int tab) {
		tabs.setCurrentItem(tab);
		Host.settle(100);
		// The fragment's view exists only after the tab has been shown, so the tab is made current
		// and settled before the lookup.
		return (AbsListView) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(tab).getView().findViewById(LISTS[tab]);
	}

	/** Per tab (teachers, lives, courses, notices): a text "&" another matches nothing; the later of two searches shows. */
	@Test
	public void searchSendsTheWholeTextAndTheLaterSearchShows() {
		Host.click(index, R.id.ivIndexSerch);
		SerchActivity s = Host.follow(SerchActivity.class);
		ViewPager tabs = (ViewPager) s.findViewById(R.id.vpSerchTabView);
		String[] a = { "王", "课堂", "初一", "须知" }, b = { "李", "直播", "动画", "建议" };
		// Expected counts per tab; on tab 1, for example, "课堂" gives 4 rows and "直播" gives 2.
		int[] na = { 1, 4, 2, 2 }, nb = { 1, 2, 3, 2 };
		for (int t = 0; t < 4; t++) {
			AbsListView list = list(tabs, t);
			int n = na[t], m = nb[t];
			search(s, a[t]);
			Host.await(() -> rows(list).getCount() == n);
			search(s, a[t] + "&" + b[t]);
			// The joined text must give 0 rows, not the n rows that a[t] alone gives.
			Host.await(() -> rows(list).getCount() == 0);
			search(s, a[t]);
			// Two searches are sent back to back, and only the later one's results may stay.
			search(s, b[t]);
			Host.await(() -> rows(list).getCount() == m);
			// After the count reaches m, a settle and a second check make sure a late answer to
			// the earlier search does not replace it.
			Host.settle(500);
			assertEquals(m, rows(list).getCount());
		}
	}

	/** A failed page of lives or courses ends its loading: the next pull loads. */
	@Test
	public void aFailedPageLetsTheNextPullLoad() {
		Host.click(index, R.id.ivIndexSerch);
		SerchActivity s = Host.follow(SerchActivity.class);
		ViewPager tabs = (ViewPager) s.findViewById(R.id.vpSerchTabView);
		// Index 0 is never read, because the loop covers only tabs 1 (lives) and 2 (courses).
		String[] text = { "", "直播", "动画" };
		for (int t = 1; t < 3; t++) {
			AbsListView list = list(tabs, t);
			// The expected count is t + 1: 2 rows on the lives tab for "直播" and 3 on the courses
			// tab for "动画".
			int n = t + 1;
			search(s, text[t]);
			Host.await(() -> rows(list).getCount() == n);
			// The tab's fragment itself handles footer pulls, so it is cast to the listener and
			// pulled directly.
			PullToRefreshView.OnFooterRefreshListener pull = (PullToRefreshView.OnFooterRefreshListener) ((FragmentPagerAdapter) tabs
					.getAdapter()).getItem(t);
			ShadowToast.reset();
			Backend.setListening(false);
			try {
				// This pull fails while the backend is not listening; the finally block turns the
				// backend back on even if the pull throws.
				pull.onFooterRefresh(null);
				Host.settle(300);
			} finally {
				Backend.setListening(true);
			}
			ShadowToast.reset();
			pull.onFooterRefresh(null);
			// The next pull is sent and answers "没有数据了", so the failed pull did not leave paging
			// stuck, and no rows are added.
			Host.await(() -> "没有数据了".equals(Host.toast()));
			assertEquals(n, rows(list).getCount());
		}
	}

	private static void search(SerchActivity s, String text) {
		((EditText) s.findViewById(R.id.etSerchText)).setText(text);
		// Searching needs the text set first and then a click on the search icon.
		Host.click(s, R.id.ivSerchSerch);
	}
}
