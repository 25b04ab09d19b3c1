/*
 * Robolectric tests of the search screen opened from the index screen, and of the teacher-by-id
 * search opened from the home screen's me tab. Each test starts from the index screen that logIn
 * makes by logging in student 13800000001. The tests drive views by id through the Host helpers,
 * then check toasts, list row counts and the texts the backend's data puts on screen.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.fragment.MyTeacherFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Made again by logIn before each test, so every test starts from a fresh login.
	 */
	private IndexActivity index;

	@Before
	public void logIn() {
		// Host.backend() is called before Host.login, so the login below runs against it.
		Host.backend();
		index = Host.login("13800000001", "123456");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// rows of a list's own adapter (without the pull lists' header and footer)
	private static int count(Activity a, int list) {
		// A list that has header or footer views returns a HeaderViewListAdapter wrapper, and
		// counting the wrapper would include those extra rows; unwrapping counts only data rows.
		Adapter rows = ((AdapterView<?>) a.findViewById(list)).getAdapter();
		if (rows instanceof HeaderViewListAdapter)
			rows = ((HeaderViewListAdapter) rows).getWrappedAdapter();
		// A list with no adapter yet counts as 0, so a waiting condition simply stays false until
		// rows arrive.
		return rows == null ? 0 : rows.getCount();
	}

	private static void search(SerchActivity serch, String s) {
		((EditText) serch.findViewById(R.id.etSerchText)).setText(s);
		Host.click(serch, R.id.ivSerchSerch);
	}

	@Test
	public void tabsSwitchAndSearchGoesToCurrentTab() {
		Host.click(index, R.id.ivIndexSerch);
		SerchActivity serch = Host.follow(SerchActivity.class);
		// An empty query is refused with a toast, and the test checks that toast's text.
		search(serch, "");
		assertEquals("请输入搜索内容", Host.toast());
		search(serch, "王");
		Host.await(() -> count(serch, R.id.lvSerchTeachList) == 1);

		ViewGroup tabs = (ViewGroup) serch.findViewById(R.id.serchTabIndicator);
		// The third indicator child (index 2) selects pager page 2, which the next line checks.
		tabs.getChildAt(2).performClick();
		assertEquals(2, serch.vpSerchTabView.getCurrentItem());
		// Lets the tab switch finish before the library list's row count is taken as the baseline.
		Host.settle(500);
		int library = count(serch, R.id.lvSerchLibraryList);
		search(serch, "阅读");
		// A query made on this tab fills only the curriculum grid: the library list keeps its
		// earlier count and the teacher list still holds the one row "王" found.
		Host.await(() -> count(serch, R.id.gvSerchCurriculumList) == 1);
		assertEquals(library, count(serch, R.id.lvSerchLibraryList));
		assertEquals(1, count(serch, R.id.lvSerchTeachList));
	}

	@Test
	public void teacherSearchedByIdOpensItsDetails() {
		HomeActivity home = Host.launch(HomeActivity.class);
		Host.click(home, R.id.home_bottom_me_btn);
		// Waits until the me tab's container holds a MyTeacherFragment before tapping the title's
		// right button.
		Host.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.me_fragment_content) instanceof MyTeacherFragment);
		Host.click(home, R.id.me_fragment_title_right_imgbtn);
		SearchTeacherActivity search = Host.follow(SearchTeacherActivity.class);
		// Tapping search with no id typed is refused with a toast.
		Host.click(search, R.id.search_btn);
		assertEquals("请输入老师ID", Host.toast());
		((EditText) search.findViewById(R.id.teacher_id)).setText("6");
		Host.click(search, R.id.search_btn);
		TeacherDetailsActivity details = Host.follow(TeacherDetailsActivity.class);
		assertEquals("王老师", text(details, R.id.teacher_name_tv));
		assertEquals("在线", text(details, R.id.teacher_info_online_state));

		// Clearing the last toast makes the wait below end on the toast that the add tap raises,
		// not on an earlier one.
		ShadowToast.reset();
		Host.click(details, R.id.add_teacher_ib);
		Host.await(() -> Host.toast() != null);
		assertEquals("收藏成功", Host.toast());
		// After the add succeeds, the teacher's collection count reads 1.
		assertEquals("1", text(details, R.id.collection_number_tv));
	}
}
