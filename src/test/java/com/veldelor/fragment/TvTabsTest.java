/*
 * Logs in against the test backend, takes the main screen's TV pager and checks each of its four
 * pages. For each page, the page helper selects it and waits until one chosen view has data. The
 * test then compares the shown titles and clicks through to detail or list activities, which
 * Host.follow hands back. The More buttons on the first page stay inside the pager and only change
 * the current item.
 */
package com.veldelor.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.activity.CurriculumDetailsActivity;
import com.veldelor.activity.CurriculumListActivity;
import com.veldelor.activity.LibraryListActivity;
import com.veldelor.activity.LiveCourseDetailsActivity;
import com.veldelor.activity.LiveCourseListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The main screen's TV tab: its four pages, from login on. */
@RunWith(RobolectricTestRunner.class)
public class TvTabsTest {
	/**
	 * The main screen's TV pager, taken fresh before each test by openTvTab.
	 */
	private ViewPager tabs;

	@Before
	public void openTvTab() {
		// The backend is set up before the login, so every test starts from the same logged-in
		// main screen.
		Host.backend();
		tabs = (ViewPager) Host.login("13800000001", "123456").findViewById(R.id.vpTv);
	}

	/**
	 * Selects page i and runs Host.settle(100). It then takes that page's fragment view through
	 * the adapter and waits until the view with id filled has content. Content means non-empty
	 * text for a TextView, otherwise at least one child, which marks the page's data as loaded.
	 */
	private View page(int i, int filled) {
		tabs.setCurrentItem(i);
		Host.settle(100);
		View page = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(i).getView();
		// Any target that isn't a TextView is cast to ViewGroup, so filled must name either a
		// TextView or a container.
		Host.await(() -> page.findViewById(filled) instanceof TextView ? text(page, filled).length() > 0
				: ((android.view.ViewGroup) page.findViewById(filled)).getChildCount() > 0);
		return page;
	}

	/**
	 * Both overloads read a TextView's text by id, one inside a view and one in an activity; the
	 * cast fails if the id names another view type.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendShowsHotLivesAndCoursesAndOpensThem() {
		// Waits on the second course title before reading the two live titles and two course
		// titles.
		View page = page(0, R.id.tvCourseTitleTow);
		assertEquals("初三语文课堂", text(page, R.id.tvTvTitle));
		assertEquals("高中化学答疑", text(page, R.id.tvTvTitleTow));
		assertEquals("六年级数学总复习", text(page, R.id.tvCourseTitle));
		assertEquals("初二物理力学入门", text(page, R.id.tvCourseTitleTow));

		// Tapping a preview opens its detail screen, whose title must equal the one shown on the
		// tapped item.
		page.findViewById(R.id.ivPreviewTow).performClick();
		assertEquals("高中化学答疑", text(Host.follow(LiveCourseDetailsActivity.class), R.id.tvLiveCourseDetailsTitle));
		page.findViewById(R.id.ivCoursePreviewOne).performClick();
		assertEquals("六年级数学总复习", text(Host.follow(CurriculumDetailsActivity.class), R.id.tvLiveCurriculumDetailsTitle));

		// These two buttons open no screen; they only move the pager, to the live page (1) and
		// then to the recorded page (2).
		page.findViewById(R.id.tvMoreTvBtn).performClick();
		assertEquals(1, tabs.getCurrentItem());
		page.findViewById(R.id.tvMoreCourseBtn).performClick();
		assertEquals(2, tabs.getCurrentItem());
	}

	@Test
	public void liveShowsTeachersClassroomAndWonderfulLives() {
		// Waits on the second wonderful-live title, then reads the classroom and wonderful titles.
		View page = page(1, R.id.tvWonderfulTvTitleTow);
		assertEquals("初三语文课堂", text(page, R.id.tvCourseStatusTitle));
		assertEquals("高一英语课堂", text(page, R.id.tvCourseStatusTitleTow));
		assertEquals("初中英语听力", text(page, R.id.tvWonderfulTvTitleOne));
		GridView teachers = (GridView) page.findViewById(R.id.gvTeacherLive);
		// The teacher grid must lay out eight cells: seven teachers and a last cell with its own
		// label.
		Host.await(() -> teachers.getChildCount() == 8);
		assertEquals("杨老师", text(teachers.getChildAt(0), R.id.tvFamousTeachTitle));
		assertEquals("更多", text(teachers.getChildAt(7), R.id.tvFamousTeachTitle));

		// Tapping cell 1 opens that teacher's live course details. Tapping cell 7 opens the live
		// course list instead, which must reach ten entries.
		teachers.performItemClick(teachers.getChildAt(1), 1, 0);
		assertEquals("小学数学趣味课", text(Host.follow(LiveCourseDetailsActivity.class), R.id.tvLiveCourseDetailsTitle));
		teachers.performItemClick(teachers.getChildAt(7), 7, 0);
		LiveCourseListActivity all = Host.follow(LiveCourseListActivity.class);
		GridView list = (GridView) all.findViewById(R.id.gvCourseList);
		Host.await(() -> list.getAdapter().getCount() == 10);
		// The classroom More button opens the same list activity, told apart here by its count of
		// four.
		page.findViewById(R.id.tvMoreCourseStatusBtn).performClick();
		LiveCourseListActivity classroom = Host.follow(LiveCourseListActivity.class);
		GridView rooms = (GridView) classroom.findViewById(R.id.gvCourseList);
		Host.await(() -> rooms.getAdapter().getCount() == 4);
	}

	@Test
	public void recordedShowsEliteVipAndAnimationAndMoreOpensTheirLists() {
		// Waits on the second animation title, then checks the elite, VIP and animation rows.
		View page = page(2, R.id.tvAnimationTitleTow);
		assertEquals("初二物理力学入门", text(page, R.id.tvFamousSchoolTvTitleOne));
		assertEquals("六年级数学总复习", text(page, R.id.tvVIPTitle));
		assertEquals("动画物理小实验", text(page, R.id.tvAnimationTitle));
		assertEquals("动画英语字母歌", text(page, R.id.tvAnimationTitleTow));

		// VIP More opens a curriculum list of three courses; an animation preview opens that
		// course's details.
		page.findViewById(R.id.tvMoreVIPBtn).performClick();
		CurriculumListActivity vip = Host.follow(CurriculumListActivity.class);
		GridView list = (GridView) vip.findViewById(R.id.gvCourseList);
		Host.await(() -> list.getAdapter().getCount() == 3);
		page.findViewById(R.id.ivAnimationPreviewOne).performClick();
		assertEquals("动画物理小实验", text(Host.follow(CurriculumDetailsActivity.class), R.id.tvLiveCurriculumDetailsTitle));
	}

	@Test
	public void libraryRowLikesAndUnlikesAndMoreOpensTheList() {
		// Waits until the newest-library row has children; the hot row is filled by then too.
		View page = page(3, R.id.llNewLibrary);
		LinearLayout hot = (LinearLayout) page.findViewById(R.id.llHotLibrary);
		View first = hot.getChildAt(0);
		assertEquals("数学错题本的用法", text(first, R.id.tvLibraryItemTitle));
		assertEquals("24", text(first, R.id.tvLibraryItemPraise));
		assertEquals("寒假作息安排建议", text(((LinearLayout) page.findViewById(R.id.llNewLibrary)).getChildAt(0), R.id.tvLibraryItemTitle));

		// A first tap likes the item: the count goes 24 to 25 and the icon becomes the blue
		// drawable. A second tap undoes both, so the button toggles. getCreatedFromResId tells
		// which resource each drawable was built from.
		first.findViewById(R.id.btnLibraryItemPraise).performClick();
		Host.await(() -> text(first, R.id.tvLibraryItemPraise).equals("25"));
		ImageView icon = (ImageView) first.findViewById(R.id.ivLibraryItemPraise);
		assertEquals(R.drawable.icon_praise_blue, shadowOf(icon.getDrawable()).getCreatedFromResId());
		first.findViewById(R.id.btnLibraryItemPraise).performClick();
		Host.await(() -> text(first, R.id.tvLibraryItemPraise).equals("24"));
		assertEquals(R.drawable.icon_praise, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The newest row's More button opens the library list with that row's title.
		page.findViewById(R.id.tvMoreNewBtn).performClick();
		LibraryListActivity list = Host.follow(LibraryListActivity.class);
		assertEquals("最新", text(list, R.id.tvLibraryListTitle));
	}
}
