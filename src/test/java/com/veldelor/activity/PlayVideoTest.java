/*
 * Plays course 1's chapters in PlayVideoActivity, with the chapter lengths registered on
 * ShadowMediaPlayer and time moved forward by idling the main looper. The setup logs in, registers
 * the lengths and opens the course's details. play() then taps a chapter, builds the player from
 * the intent that tap started, and hands it a surface. run() advances the clock, position() reads
 * the seek bar and barrages() records what appears on screen. The tests check playback, pausing,
 * seeking, timed comments, moving on to the next chapter, saved progress, frame ratios, likes and
 * collection.
 */
package com.veldelor.activity;

import static com.veldelor.activity.CourseScreensTest.details;
import static com.veldelor.activity.CourseScreensTest.text;
import static com.veldelor.activity.CourseScreensTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.common.CommanHttpPostOrGet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player of a course's chapters (course 1: chapters 1001 and 1002), from the course's details. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
	/**
	 * index is kept for the drawer's collection entry. course is the details screen that play()
	 * taps chapters on, and it is reopened when saved progress must show.
	 */
	private IndexActivity index;
	private CurriculumDetailsActivity course;

	@Before
	public void openCourseOne() {
		Host.backend();
		index = Host.login("13800000001", "123456");
		// The lengths are registered before any player opens these URLs, so the player can read
		// them.
		String videos = RuntimeEnvironment.getApplication().getString(R.string.videoURL);
		// the videos' lengths as the player finds them: 75 s and 60 s
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videos + "c1_1.mp4"), new ShadowMediaPlayer.MediaInfo(75000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videos + "c1_2.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		course = details("名校出品", 11);
		// animations off, as a device can set them: a barrage crosses at once, the clock stays put
		ValueAnimator.setDurationScale(0);
	}

	@After
	public void barsHide() {
		Host.settle(3500); // the player hides its bars 3 s after opening, from a worker: within this test
	}

	/** Taps the chapter, opens the player and gives it its surface, as Android does. */
	private ActivityController<PlayVideoActivity> play(int chapter) {
		((ListView) course.findViewById(R.id.lvCurriculumEvaluateList)).performItemClick(null, chapter, 0);
		// The player opens from the intent that the chapter tap started. setup() takes it through
		// create, start and resume.
		ActivityController<PlayVideoActivity> c = Robolectric.buildActivity(PlayVideoActivity.class,
				shadowOf(course).getNextStartedActivity()).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.get().findViewById(R.id.video_surface))
				.getFakeSurfaceHolder();
		// Tells every surface callback that the surface exists. It walks a copy of the list, so
		// callbacks that add or remove others don't change the list being walked.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		Host.settle(1000); // the chapter's comments arrive
		return c;
	}

	private static void run(int ms) {
		// Moves the main looper's clock forward by ms and runs everything due by then. The
		// player's position and its barrages follow this clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int position(PlayVideoActivity p) {
		// Progress is in milliseconds, as the checks against 6000 and 40000 show.
		return ((SeekBar) p.findViewById(R.id.sbVideoSeekBar)).getProgress();
	}

	/** Records the barrage texts the player shows. */
	private static List<String> barrages(PlayVideoActivity p) {
		final List<String> shown = new ArrayList<String>();
		((ViewGroup) p.findViewById(R.id.rlBarrageView)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				shown.add(((TextView) child).getText().toString());
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		return shown;
	}

	@Test
	public void playsPausesSeeksShowsAndSendsTimedCommentsThenNextChapter() {
		PlayVideoActivity p = play(0).get();
		List<String> shown = barrages(p);
		assertEquals("第一讲", text(p.getWindow().getDecorView(), R.id.video_titel));
		// No timed comment shows in the first 4.5 s, and one shows by 6.5 s, once play has passed
		// 6 s.
		run(4500);
		assertTrue(shown.isEmpty());
		run(2000);
		assertTrue(position(p) >= 6000);
		assertEquals("[讲得很清楚]", shown.toString());

		touch(p.findViewById(R.id.ivVideoPause));
		// Pausing holds the position through 3 s of clock.
		int paused = position(p);
		run(3000);
		assertEquals(paused, position(p));
		touch(p.findViewById(R.id.ivVideoPause));

		SeekBar bar = (SeekBar) p.findViewById(R.id.sbVideoSeekBar);
		// Simulates a user drag to 40 s. After 2.5 s more, the position lies between 42 and 44 s.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40000, true);
		run(2500);
		assertTrue(position(p) >= 42000 && position(p) < 44000);

		Host.click(p, R.id.ivVideoBarrageBtn);
		((EditText) p.findViewById(R.id.etBarrageText)).setText("原来如此");
		// The sent barrage shows at once, and the server stores it with second 42, the position
		// where it was sent.
		Host.click(p, R.id.tvSendBarrageBtn);
		run(500);
		assertTrue(shown.contains("原来如此"));
		Host.await(() -> CommanHttpPostOrGet.doGet(p.getString(R.string.prefix)
				+ "curriculumChildEvaluate/findCurriculumChildEvaluates?uid=1&cid=1001").contains("\"content\":\"原来如此\",\"nowSecond\":42"));

		run(35000); // past the end (75 s): the second chapter plays from its start
		assertEquals("第二讲", text(p.getWindow().getDecorView(), R.id.video_titel));
		// The second chapter starts from 0, so it is under 5 s in.
		assertTrue(position(p) < 5000);
	}

	@Test
	public void progressIsSavedShownInTheCatalogAndResumed() {
		ActivityController<PlayVideoActivity> first = play(0);
		// The first 75 s end the first chapter, and the remaining 12 s play the second.
		run(87000); // the first chapter (75 s) to its end: the second one plays

		// The checks that follow rely on pausing the player to store its progress before the
		// details are reopened.
		first.pause(); // leaving the player
		course = details("名校出品", 11);
		ListView chapters = (ListView) course.findViewById(R.id.lvCurriculumEvaluateList);
		assertEquals("已完成10%", text(CourseScreensTest.row(chapters, 0), R.id.tvCurriculumCatalogPlayProgress));
		assertEquals("2%", text(course.getWindow().getDecorView(), R.id.tvLiveCurriculumDetailsTime));

		PlayVideoActivity second = play(1).get();
		run(1000);
		// The second chapter resumes near the 12 s it had reached, so after one more second it
		// lies between 11 and 14 s.
		assertTrue(position(second) >= 11000 && position(second) < 14000);
	}

	// The 16:9 and 4:3 picture choices give the frame that shape.
	@Test
	public void ratioChoicesShapeTheFrame() {
		PlayVideoActivity p = play(0).get();
		ListView ratios = (ListView) p.findViewById(R.id.lvVideoRatioList);
		ViewGroup.LayoutParams frame = p.findViewById(R.id.video_surface).getLayoutParams();
		// Positions 1 and 2 of the ratio list give 16:9 and 4:3. Each ratio is checked within
		// 0.05.
		ratios.performItemClick(null, 1, 1);
		assertEquals(16.0 / 9, (double) frame.width / frame.height, 0.05);
		ratios.performItemClick(null, 2, 2);
		assertEquals(4.0 / 3, (double) frame.width / frame.height, 0.05);
	}

	@Test
	public void likeAndCollectTheCourseWhichTheDrawerCollectionLists() {
		PlayVideoActivity p = play(0).get();
		String liked = p.getString(R.string.prefix) + "curriculumCollection/isCollection?uid=1&cid=1&curriculumChildId=1001";
		Host.click(p, R.id.ivVideoClickLike);
		// The like is checked through the server's isCollection answer. A second tap is then
		// refused with a toast.
		Host.await(() -> CommanHttpPostOrGet.doGet(liked).contains("\"curriculumLike\":1"));
		Host.settle(200);
		Host.click(p, R.id.ivVideoClickLike);
		assertEquals("再赞我会骄傲的哦", Host.toast());

		Host.click(p, R.id.ivVideoCollection);
		Host.await(() -> "已收藏".equals(Host.toast()));
		// The collection screen, opened from the main screen's drawer, lists only this course
		// while it is collected. Once it is removed, the screen shows nothing after 1 s.
		Host.click(index, R.id.llIndexCollection);
		GridView list = (GridView) Host.follow(CollectionActivity.class).findViewById(R.id.gvCollectionList);
		Host.await(() -> list.getAdapter().getCount() == 1);
		assertEquals("[小学数学思维训练]", CourseScreensTest.titles(list).toString());

		Host.click(p, R.id.ivVideoCollection);
		Host.await(() -> "已取消收藏".equals(Host.toast()));
		Host.click(index, R.id.llIndexCollection);
		GridView none = (GridView) Host.follow(CollectionActivity.class).findViewById(R.id.gvCollectionList);
		Host.settle(1000);
		assertEquals(0, none.getAdapter().getCount());
	}
}
