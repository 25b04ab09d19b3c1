/*
 * Tests of the index screen's World tab: question paging, a question's picture and details, asking
 * a question with a photo, reply likes and answers, photo sizing, and recovery after failed page
 * loads. worldTab logs in, opens the tab, waits for 7 rows (five questions plus header and footer)
 * and keeps the tab's ListView in list for the helpers. Pictures are given to screens by answering
 * their picker request with a JPEG written to the cache dir. Load-more is delayed by two seconds,
 * so the tests move the main looper's clock on.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.dialog.ContactUsDialog;
import com.veldelor.imgmanage.ImgMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.Backend;

/** The World tab's questions, asking one, and a question's replies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // a tall screen shows every row
public class WorldTabTest {
	private IndexActivity index;
	/**
	 * Set by worldTab once the tab is shown; row, more and pull all work on it.
	 */
	private ListView list;

	@Before
	public void worldTab() {
		Host.backend();
		index = Host.login("13800000001", "123456");
		Host.click(index, R.id.ivFriendsBtn);
		Host.await(() -> index.findViewById(android.R.id.list) != null
				&& ((ListView) index.findViewById(android.R.id.list)).getCount() == 7);
		list = (ListView) index.findViewById(android.R.id.list);
	}

	// the shown row of a question
	private View row(String text) {
		// Only shown rows are searched, hence the tall screen.
		return AnswerTabTest.row(list, R.id.answerContext, text);
	}

	// the footer's load-more, which the screen runs two seconds later
	private void more() {
		((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
		// Moving the paused clock on two seconds runs the delayed load-more now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	// a picture the gallery or the camera hands back, as its "imgPath" result
	private static void picked(Activity screen, Class<? extends Activity> picker) throws Exception {
		// A small 64 x 48 picture is enough where its size isn't checked.
		picked(screen, picker, 64, 48);
	}

	private static void picked(Activity screen, Class<? extends Activity> picker, int w, int h) throws Exception {
		// Taps the gallery button for ImgMainActivity and the camera button for any other picker,
		// in the last dialog shown.
		ShadowDialog.getLatestDialog().findViewById(picker == ImgMainActivity.class ? R.id.choice_xiangce_btn
				: R.id.choice_xiangji_btn).performClick();
		// The screen must have started the picker for a result, and it must be the expected class.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), asked.getComponent().getClassName());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes a blank w x h bitmap as JPEG at quality 90; every call overwrites the same
			// file.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result goes back to the screen that asked, with RESULT_OK and the file's path.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("imgPath", photo.getPath()));
	}

	// the World tab reloads when it is shown again
	private void reload() {
		// Showing another tab and then the World tab again makes it reload.
		Host.click(index, R.id.ivTvBtn);
		Host.click(index, R.id.ivFriendsBtn);
	}

	// pulling the list down past its header reloads page 1
	private void pull() {
		long t = SystemClock.uptimeMillis();
		// Moves from y 10 to y 400 in one step, a 390 px pull down past the header.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		// Page 1's five questions, plus header and footer.
		Host.await(() -> list.getCount() == 5 + 2);
	}

	// the question search screen: failed pulls leave its next page to the next pull
	@Test
	public void searchProblemsNextPageAfterFailedPulls() {
		ListView found = (ListView) Host.launch(SearchProblemActivity.class).findViewById(android.R.id.list);
		// The first page holds five questions, plus the header and footer.
		Host.await(() -> found.getCount() == 5 + 2);
		Host.settle(200);
		RecordingsTest.pullAfterFailedPulls(found);
		// After the failed pulls, the next pull brings page 2, for ten questions.
		Host.await(() -> found.getCount() == 10 + 2);
	}

	@Test
	public void questionsPageToTheEndAndOneAskedWithAPhotoAppears() throws Exception {
		// Child 0 is the header, so child 1 is the first question.
		assertEquals("定语从句关系词选择？", AnswerTabTest.text(list.getChildAt(1), R.id.answerContext));
		more();
		// Page 2 brings five more (7 to 12), page 3 two more (to 14), and a fourth asks past the
		// end.
		Host.await(() -> list.getCount() == 12);
		more();
		Host.await(() -> list.getCount() == 14);
		more();
		Host.await(() -> "已是最后一页".equals(Host.toast()));

		// Tapping a question's picture opens a zoom screen whose content's first child shows the
		// bitmap.
		row("电磁感应方向怎么判断？").findViewById(R.id.probleImg).performClick();
		TouchImageActivity image = Host.follow(TouchImageActivity.class);
		ImageView shown = (ImageView) ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
		row("电磁感应方向怎么判断？").performClick();
		AnswerDetailsActivity details = Host.follow(AnswerDetailsActivity.class);
		assertEquals("电磁感应方向怎么判断？", ((TextView) details.findViewById(R.id.answerContext)).getText().toString());

		// The ask button is driven by a down and an up touch event 50 ms apart.
		View ask = index.findViewById(R.id.ivQuestionBtn);
		long t = SystemClock.uptimeMillis();
		ask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ask.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		OnlineSearchProblemActivity asking = Host.follow(OnlineSearchProblemActivity.class);
		((EditText) asking.findViewById(R.id.problemInfo)).setText("分数怎么比大小？");
		Host.click(asking, R.id.search_btn);
		// Submitting before a grade and subject are chosen is refused.
		assertEquals("请选择年级学科", Host.toast());
		Host.click(asking, R.id.userClass);
		// The dialog's tvTwo entry sets the class label.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvTwo).performClick();
		assertEquals("小学数学", ((TextView) asking.findViewById(R.id.userClass)).getText().toString());
		Host.click(asking, R.id.search_problem_camera_ib);
		picked(asking, ImgMainActivity.class);
		Host.click(asking, R.id.search_btn);
		Host.await(() -> "提交成功".equals(Host.toast()));
		// A successful submit closes the asking screen.
		assertTrue(asking.isFinishing());

		// Pulling reloads page 1, where the new question shows with the user's name and a visible
		// picture.
		pull();
		View mine = row("分数怎么比大小？");
		assertEquals("小明", AnswerTabTest.text(mine, R.id.userNameTv));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.probleImg).getVisibility());
	}

	// a photo of camera size is shown 960 wide in its own shape, a portrait one turned
	@Test
	public void aCameraSizedPhotoIsShown960WideInItsShape() throws Exception {
		row("20以内进位加法技巧？").performClick();
		AnswerDetailsActivity details = Host.follow(AnswerDetailsActivity.class);
		ImageView shown = (ImageView) details.findViewById(R.id.rivCameraShow);
		Host.click(details, R.id.camera_ib);
		// 1600 x 1200 is scaled by 960 / 1600 = 0.6, giving 960 x 720.
		picked(details, ImgMainActivity.class, 1600, 1200);
		Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals("960x720", b.getWidth() + "x" + b.getHeight());
		Host.click(details, R.id.camera_ib);
		// The portrait 960 x 1280 is turned to 1280 x 960, then scaled by 0.75 to 960 x 720.
		picked(details, CameraActivity.class, 960, 1280);
		b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals("960x720", b.getWidth() + "x" + b.getHeight());
	}

	// the replies' likes can't be loaded: the loading closes and says so
	@Test
	public void unreachableReplyLikesCloseTheLoading() {
		Backend.setListening(false);
		try {
			row("20以内进位加法技巧？").performClick();
			Host.follow(AnswerDetailsActivity.class);
			Host.await(() -> "链接服务器失败".equals(Host.toast()));
			// Once the load fails, the loading dialog is no longer showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Backend.setListening(true);
		}
	}

	// the question pages built on the World tab's list: a load-more that failed, or had no
	// network, can be pulled again and brings the next page
	@Test
	public void aFailedOrOfflineLoadMoreCanBePulledAgain() {
		// Built straight on the index screen's content view, so its pages fill the same World tab
		// list.
		AnswerProblemActivity pages = new AnswerProblemActivity(index.findViewById(android.R.id.content), index);
		pages.onLoadView("0", "0");
		// Waits for ten questions plus header and footer.
		Host.await(() -> list.getCount() == 10 + 2);
		Backend.setListening(false);
		try {
			// A load-more while nothing listens fails with a toast; the finally turns listening
			// back on.
			pages.onLoadMore();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Host.await(() -> "链接服务器失败".equals(Host.toast()));
		} finally {
			Backend.setListening(true);
		}
		Host.online(false);
		pages.onLoadMore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// With no network the toast comes at once, so there is no wait.
		assertEquals("当前没有可用网络", Host.toast());
		Host.online(true);
		pages.onLoadMore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Back online, the next load-more still brings the page after the first, for 12 questions.
		Host.await(() -> list.getCount() == 12 + 2);
	}

	@Test
	public void repliesMostLikedFirstLikedAndAnswered() throws Exception {
		row("20以内进位加法技巧？").performClick();
		AnswerDetailsActivity details = Host.follow(AnswerDetailsActivity.class);
		ListView replies = (ListView) details.findViewById(R.id.problem_reply_lv);
		Host.await(() -> replies.getAdapter() != null);
		// The adapter can be set before its rows are laid out.
		Host.settle(200);
		View best = replies.getChildAt(0);
		// The most liked reply heads the list under its own title.
		assertEquals("精彩评论", AnswerTabTest.text(best, R.id.ivProblemReplyTitle));
		assertEquals("1", AnswerTabTest.text(best, R.id.tvProblemReplyPraise));
		best.findViewById(R.id.ivProblemReplyPraise).performClick();
		// Each tap on the like button flips it: 1 to 2, then back to 1.
		Host.await(() -> "2".equals(AnswerTabTest.text(replies.getChildAt(0), R.id.tvProblemReplyPraise)));
		replies.getChildAt(0).findViewById(R.id.ivProblemReplyPraise).performClick();
		Host.await(() -> "1".equals(AnswerTabTest.text(replies.getChildAt(0), R.id.tvProblemReplyPraise)));

		Host.click(details, R.id.ivProblemDetailsShare);
		// Share opens the contact dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ContactUsDialog);

		EditText answer = (EditText) details.findViewById(R.id.edtProblem);
		// new char[1001] is filled with '\0', so replace gives 1001 characters, one over the
		// limit.
		answer.setText(new String(new char[1001]).replace('\0', '好'));
		Host.click(details, R.id.problemAnswer);
		assertEquals("回答的字数不能大于1000个字符", Host.toast());
		answer.setText("先凑十再加。");
		Host.click(details, R.id.camera_ib);
		picked(details, CameraActivity.class);
		assertNotNull(((ImageView) details.findViewById(R.id.rivCameraShow)).getDrawable());
		Host.click(details, R.id.problemAnswer);
		Host.await(() -> "回答成功".equals(Host.toast()));

		// The tab's row keeps its old reply count until the tab reloads.
		assertEquals("2", AnswerTabTest.text(row("20以内进位加法技巧？"), R.id.reply_num));
		reload(); // the shown rows already number 5, so wait for the reloaded reply count
		Host.await(() -> "3".equals(AnswerTabTest.text(row("20以内进位加法技巧？"), R.id.reply_num)));
		// The reload still shows five questions plus header and footer.
		assertEquals(5 + 2, list.getCount());
	}

	@Test
	public void aReplyWithoutPictureShowsNoneAndALikeGoesOnAfterAFailedOne() {
		row("长方形周长公式？").performClick();
		ListView replies = (ListView) Host.follow(AnswerDetailsActivity.class).findViewById(R.id.problem_reply_lv);
		Host.await(() -> replies.getAdapter() != null);
		// getView is called directly with no view to reuse; row 0 has a picture, which loads.
		View v = replies.getAdapter().getView(0, null, replies); // the most liked reply has a picture
		ImageView picture = (ImageView) v.findViewById(R.id.reply_img);
		Host.await(() -> picture.getDrawable() != null);
		// Reusing the same view for row 1, which has no picture, clears the earlier picture.
		replies.getAdapter().getView(1, v, replies);
		assertNull(picture.getDrawable());

		Host.settle(200);
		Backend.setListening(false);
		// This like is made while nothing listens, so it fails.
		replies.getChildAt(0).findViewById(R.id.ivProblemReplyPraise).performClick();
		Host.settle(300);
		Backend.setListening(true);
		// The like made after listening resumes still goes through, and the count ends at 4.
		replies.getChildAt(0).findViewById(R.id.ivProblemReplyPraise).performClick();
		Host.await(() -> "4".equals(AnswerTabTest.text(replies.getChildAt(0), R.id.tvProblemReplyPraise)));
	}

	// A page that fails (no server, then no network) is asked for again by the next pull.
	@Test
	public void aFailedPageIsAskedForAgain() {
		Backend.setListening(false);
		try {
			// The first load-more fails while nothing listens; the finally turns listening back
			// on.
			more();
			Host.await(() -> "链接服务器失败".equals(Host.toast()));
		} finally {
			Backend.setListening(true);
		}
		Host.online(false);
		more();
		// With no network, load-more shows its toast at once.
		assertEquals("当前没有可用网络", Host.toast());
		Host.online(true);
		more();
		// Once back online, load-more still brings page 2, reaching 12 rows as it would have
		// without the failures.
		Host.await(() -> list.getCount() == 12);
	}
}
