/*
 * Robolectric tests drive the logged-in HomeActivity through its bottom tabs, the Me tab's
 * sub-pages, the drawer list and the live course screens, and check what each one shows or starts.
 * Most tests begin with openHome, which logs in, launches the activity into the home field and
 * waits for the user name before clearing toasts. The later helpers all read from that field.
 * Pickers return their results by hand through pick, so onActivityResult runs inside the test.
 * Conditions are polled with Host.await rather than asserted at once, because screens fill their
 * views only after backend calls answer.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.fragment.HomeFragment;
import com.veldelor.fragment.InformationFragment;
import com.veldelor.fragment.InteractFragment;
import com.veldelor.fragment.LearningRecordFragment;
import com.veldelor.fragment.MeFragment;
import com.veldelor.fragment.MyTeacherFragment;
import com.veldelor.fragment.PersonalInforFragment;
import com.veldelor.fragment.RechargeFragment;
import com.veldelor.fragment.StudyVideoFragment;
import com.veldelor.video.show.CourseDetail;
import com.veldelor.video.show.CourseListAdapter;
import com.veldelor.video.show.ShowIndex;
import com.veldelor.video.show.VideoShow;
import com.veldelor.video.show.VideoShowInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Set by openHome, or directly by endedPackageIsReminded; every helper that finds a view or
	 * clicks reads from it, so it must be set before they run.
	 */
	private HomeActivity home;

	@Before
	public void setUp() {
		// Runs before each test, so every test starts against the backend as Host.backend()
		// prepares it.
		Host.backend();
	}

	// After login the host starts HomeActivity by explicit intent; its home tab shows the user.
	private void openHome(String user) {
		Host.login(user, "123456");
		home = Host.launch(HomeActivity.class);
		// The name view is empty until the user data arrives, so a non-empty name marks the home
		// tab as loaded.
		Host.await(() -> text(R.id.main_page_user_name_tv).length() > 0);
		// Clears the toasts raised while loading, so later checks of Host.toast() see only what
		// the test itself caused.
		ShadowToast.reset();
	}

	private String text(int id) {
		// Casts the found view to TextView; an id that is missing from the current layout fails
		// here with a null dereference.
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private void awaitFragment(int container, Class<?> cls) {
		// Looks up the fragment now in the container and tests its class, so it waits for
		// replacement transactions to finish rather than for any fragment to appear.
		Host.await(() -> cls.isInstance(home.getSupportFragmentManager().findFragmentById(container)));
	}

	private Intent started(Class<?> cls) {
		// Takes the next started intent and checks its target class; it does not wait, so the
		// start must already have happened.
		Intent i = Host.nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	// The live room the app asked to open
	private static Intent room() {
		// A one-element array lets the lambda store the intent it polls for, since a lambda cannot
		// assign a local variable.
		Intent[] i = new Intent[1];
		Host.await(() -> (i[0] = Host.nextStarted()) != null);
		assertEquals(VideoShow.class.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	// Opens a picker from the Me tab's personal information, picks and brings the result back.
	private void pick(int button, Class<? extends Activity> cls, Consumer<Activity> choose) {
		Host.click(home, button);
		Activity picker = Host.follow(cls);
		choose.accept(picker);
		// Robolectric does not send the picker's result back by itself, so the picker's result
		// code and intent are passed to the home activity, which runs its onActivityResult.
		shadowOf(home).receiveResult(new Intent(home, cls), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	// The Me tab's personal information page, shown again (teacher tab, then back) or new (another tab first)
	private void showInfo(int tab) {
		Host.click(home, tab);
		// On the teacher sub-tab the Me tab is already showing, so clicking info after it shows
		// the existing page again; after any other tab the Me tab must be clicked to build it
		// anew.
		if (tab != R.id.me_fragment_tab_teacher_btn)
			Host.click(home, R.id.home_bottom_me_btn);
		// The Me tab opens on its teacher page, so that page is awaited before switching to the
		// info page.
		awaitFragment(R.id.me_fragment_content, MyTeacherFragment.class);
		Host.click(home, R.id.me_fragment_tab_info_btn);
		awaitFragment(R.id.me_fragment_content, PersonalInforFragment.class);
	}

	private void saveInfo() {
		// Without this reset a success toast from an earlier save would satisfy the await at once.
		ShadowToast.reset();
		Host.click(home, R.id.me_fragment_title_right_btn);
		Host.await(() -> "修改成功".equals(Host.toast()));
	}

	// Live list headers on the first course begun and the first to come, also on a row drawn again after
	// scrolling back; start times on the 24-hour clock
	@Test
	public void liveListHeadersAndTimes() {
		// One start time in the past, followed by two in the future in date order.
		List<VideoShowInfo> infos = new ArrayList<VideoShowInfo>();
		for (String start : new String[] { "2016-05-01 19:00:00", "2099-05-01 12:30:00", "2099-05-02 15:00:00" }) {
			VideoShowInfo info = new VideoShowInfo();
			info.setStartTime(start);
			infos.add(info);
		}
		CourseListAdapter list = new CourseListAdapter(Host.launch(ShowIndex.class), infos);
		String[] seen = new String[5];
		// Rows 1 and 2 are asked for a second time after row 2, as happens when rows are drawn
		// again after scrolling back.
		int[] order = { 0, 1, 2, 1, 2 };
		for (int i = 0; i < order.length; i++) {
			View row = list.getView(order[i], null, null);
			TextView head = (TextView) row.findViewById(R.id.video_show_type);
			// A hidden header is recorded as an empty string, so row 2 reads " 05月02日 15:00", with
			// a leading space.
			seen[i] = (head.getVisibility() == View.VISIBLE ? head.getText() : "") + " " + CourseScreensTest.text(row, R.id.video_time);
		}
		// Row 0 (2016, already begun) gets the "正在直播" header, and row 1, the first future course,
		// gets "今后课程". Row 2 gets none. Drawn again, row 1 still shows its header. "2099-05-01
		// 12:30:00" is shown as "05月01日 12:30".
		assertEquals("[正在直播 05月01日 19:00, 今后课程 05月01日 12:30,  05月02日 15:00, 今后课程 05月01日 12:30,  05月02日 15:00]",
				Arrays.toString(seen));
	}

	@Test
	public void homeShowsUserAndOpensAnswerLiveAndInteract() {
		openHome("13800000001");
		assertEquals("北京", text(R.id.main_page_user_address_tv));
		assertEquals("ID:1", text(R.id.main_page_user_id_tv));
		assertEquals("0", text(R.id.main_page_time_iv));
		assertTrue(text(R.id.main_page_roll_tv).endsWith("私信:请按时完成作业"));
		Host.click(home, R.id.online_answer_btn);
		Host.follow(OneToOneListActivity.class);
		Host.click(home, R.id.live_btn);
		ShowIndex live = Host.follow(ShowIndex.class);
		ListView lives = (ListView) live.findViewById(R.id.video_show_listview);
		// The list is filled by a backend response, so the count is awaited before rows are read.
		Host.await(() -> lives.getCount() == 10);
		assertEquals("张老师", CourseScreensTest.text(CourseScreensTest.row(lives, 3), R.id.video_status));
		assertEquals("05月09日 19:00", CourseScreensTest.text(CourseScreensTest.row(lives, 3), R.id.video_time));
		lives.performItemClick(null, 3, 3); // 英语口语角, on air
		CourseDetail course = Host.follow(CourseDetail.class);
		Host.click(course, R.id.course_enter);
		// Entering from the course detail starts VideoShow, with a path built from the rtspIp
		// string resource followed by "109.sdp".
		assertEquals(course.getString(R.string.rtspIp) + "109.sdp", room().getStringExtra("path"));
		ListView catalog = (ListView) course.findViewById(R.id.teacher_course_list);
		Host.await(() -> catalog.getCount() == 2);
		// The catalog row's own class button must start the same room, and must also pass the
		// VideoShowInfo that carries the teacher.
		CourseScreensTest.row(catalog, 1).findViewById(R.id.btn_to_class).performClick();
		Intent room = room();
		assertEquals(course.getString(R.string.rtspIp) + "109.sdp", room.getStringExtra("path"));
		assertEquals("张老师", ((VideoShowInfo) room.getSerializableExtra("info")).getTeacherName());
		Host.click(home, R.id.interac_btn);
		awaitFragment(R.id.contactContent, InteractFragment.class);
		// The question list exists only once the interact fragment has inflated, so its presence
		// is checked before it is counted.
		Host.await(() -> home.findViewById(android.R.id.list) != null && questions() == 5 + 2);
		// back on 互动, page 1 is loaded once in place of the rows
		Host.click(home, R.id.home_bottom_home_btn);
		Host.click(home, R.id.home_bottom_interact_btn);
		// A fixed wait instead of an await, so that a second load that wrongly appended page 1
		// again would have time to raise the count above 7.
		Host.settle(1000);
		assertEquals(5 + 2, questions());
	}

	private int questions() {
		// android.R.id.list is the list inside the interact fragment; it must already be inflated.
		return ((ListView) home.findViewById(android.R.id.list)).getCount();
	}

	// A swipe to the right over the Me tab's title bar turns back one page, to the home tab.
	@Test
	public void swipeOverTheContentTurnsOnePage() {
		openHome("13800000001");
		Host.click(home, R.id.home_bottom_me_btn);
		awaitFragment(R.id.contactContent, MeFragment.class);
		long t = SystemClock.uptimeMillis();
		// The press lands at x=60, y=30, over the Me tab's title bar.
		home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 30, 0));
		// Released 50 ms later at x=300 on the same y, a 240 px rightward swipe, which must turn
		// back one page to HomeFragment.
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 30, 0));
		Host.settle(300);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contactContent) instanceof HomeFragment);
	}

	@Test
	public void answerAsksForGradeWhenNoneIsSet() {
		openHome("13800000005");
		Host.click(home, R.id.online_answer_btn);
		// This user has no grade set, so the answer button shows a toast instead of opening the
		// answer list.
		assertEquals("请先填写年级", Host.toast());
		// The personal-information screen is started with extra "home" set to "home".
		assertEquals("home", started(PersonalInformationActivity.class).getStringExtra("home"));
	}

	@Test
	public void endedPackageIsReminded() {
		// 86400000 ms is one day, so the month package's end date is exactly a day in the past.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
		Backend.setPackageEnd("1", "packageMonthEndDate", yesterday);
		UserInfoApplication.isPackageMonth = true;
		Host.login("13800000001", "123456");
		// The expired reminder appears right after login, before HomeActivity is launched.
		assertEquals("您的小学包月已到期.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the reminder is shown once; set again, HomeActivity's home tab shows it too
		UserInfoApplication.isPackageMonth = true;
		ShadowAlertDialog.reset();
		home = Host.launch(HomeActivity.class);
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您的小学包月已到期.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tabsShowRechargeDiscoverAndMe() {
		openHome("13800000001");
		Host.click(home, R.id.home_bottom_recharge_btn);
		awaitFragment(R.id.contactContent, RechargeFragment.class);
		// Opened as a bottom tab, the recharge page hides its back button.
		assertEquals(View.GONE, home.findViewById(R.id.online_recharge_back_btn).getVisibility());
		assertEquals("余额：0e币", text(R.id.tvRechargeE));

		Host.click(home, R.id.home_bottom_discover_btn);
		Host.await(() -> home.findViewById(R.id.list_view) != null
				&& ((ListView) home.findViewById(R.id.list_view)).getCount() > 0);
		// The discover tab keeps its own sub-pages in a child fragment manager, so the lookup goes
		// through the outer fragment.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contactContent).getChildFragmentManager()
				.findFragmentById(R.id.discover_fragment_content) instanceof StudyVideoFragment);
		Host.click(home, R.id.discover_fragment_tab_consulting_btn);
		Host.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.contactContent).getChildFragmentManager()
				.findFragmentById(R.id.discover_fragment_content) instanceof InformationFragment
				&& ((ListView) home.findViewById(R.id.list_view)).getAdapter() != null);
		Host.click(home, R.id.discover_fragment_tab_question_bank_btn);
		// The question bank sub-tab only shows a toast; no page is opened.
		assertEquals("正在开发中", Host.toast());

		Host.click(home, R.id.home_bottom_me_btn);
		awaitFragment(R.id.me_fragment_content, MyTeacherFragment.class);
		Host.click(home, R.id.me_fragment_tab_learning_record_btn);
		awaitFragment(R.id.me_fragment_content, LearningRecordFragment.class);
		// This user has no learning records, so the record page reports that with a toast.
		assertEquals("没有学习记录", Host.toast());
		Host.click(home, R.id.me_fragment_tab_info_btn);
		awaitFragment(R.id.me_fragment_content, PersonalInforFragment.class);
		assertEquals("ID:1", text(R.id.info_user_id_tv));
	}

	// Personal information in the Me tab: what a save changed stays when the page is shown again,
	// and a later save (on the same page or a new one) keeps it.
	@Test
	public void meInformationSavesAreKept() {
		openHome("13800000005");
		// Shows the info page as a new page, reached from the Me tab.
		showInfo(R.id.home_bottom_me_btn);
		pick(R.id.btnUserAddress, AreaActivity.class, a -> {
			ListView list = (ListView) a.findViewById(R.id.choice_area_listview);
			Host.await(() -> list.getAdapter() != null);
			list.performItemClick(null, 2, 2); // 天津
		});
		pick(R.id.btnUserClass, GradeActivity.class, a -> {
			ExpandableListView list = (ExpandableListView) a.findViewById(R.id.choice_grade_expendlist);
			Host.await(() -> list.getExpandableListAdapter() != null);
			// Flat position 9 of the expandable list, with id 0.
			list.performItemClick(null, 9, 0); // 初中 / 初二
		});
		saveInfo();
		// A second save straight after the first must keep the changed values and not overwrite
		// them.
		saveInfo();
		showInfo(R.id.me_fragment_tab_teacher_btn);
		// Shown again through the teacher sub-tab, the page still reads its package field.
		assertEquals("未购买", text(R.id.info_user_package_month_tv));

		// This time the page is built fresh after the recharge tab, and the name is changed there.
		showInfo(R.id.home_bottom_recharge_btn);
		pick(R.id.btnUserName, ModifyUserNameActivity.class, a -> {
			((EditText) a.findViewById(R.id.new_name_et)).setText("小新");
			Host.click(a, R.id.save_btn);
		});
		saveInfo();
		showInfo(R.id.me_fragment_tab_teacher_btn);
		// The grade saved on the earlier page survives the later save made on a new page.
		assertEquals("初二", text(R.id.info_user_grade_word_tv));
		Host.click(home, R.id.home_bottom_home_btn);
		Host.await(() -> "小新".equals(text(R.id.main_page_user_name_tv)));
		// The home tab shows the name and the area from both saves.
		assertEquals("天津", text(R.id.main_page_user_address_tv));
	}

	@Test
	public void drawerListChangesPasswordFeedbackUpdateAndExits() {
		openHome("13800000001");
		ListView more = (ListView) home.findViewById(R.id.more_listView);
		View[] rows = new View[5];
		for (int i = 0; i < rows.length; i++)
			rows[i] = more.getAdapter().getView(i, null, more).findViewById(R.id.btn);
		rows[1].performClick();
		started(UploadPassWordActivity.class);
		rows[2].performClick();
		started(FeedBackActivity.class);
		rows[3].performClick();
		Host.await(() -> "当前版本为最新版本,无需更新".equals(Host.toast()));
		rows[4].performClick();
		// Exit clears the autoLogin preference to "0", finishes HomeActivity and leaves
		// LoadingActivity as the current screen.
		assertEquals("0", SharedPreferencesUtil.getValue(home, "autoLogin"));
		assertTrue(home.isFinishing());
		assertTrue(ScreenStopManager.getScreenStopManager().currentActivity() instanceof LoadingActivity);
	}
}
