/*
 * Checks a full answering session between account 13800000001 and a TeacherClient playing teacher
 * 6. The teacher's strokes must be drawn on the student's sketchpad pages and written to the
 * recording file. Speech has to go both ways as Speex frames, and the session must end in the
 * evaluation screen. Native graphics mode is needed so that views can be drawn into bitmaps and
 * their pixels read back. Each test gets a reset backend, a balance of 10 for account 1, a fake
 * microphone and a listener on the speaker. All of these are removed in stop().
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.galranex.speex.encode.Speex;
import com.veldelor.Host;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.service.TeacherClient;
import com.veldelor.sketchpad.SketchpadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import server.Backend;

/** The answering session with teacher 6 (王老师): his strokes and speech through the relay, and its end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerSessionTest {
	private static final int RED = 355100100; // r, g, b each + 100
	private TeacherClient teacher;
	/**
	 * Gathers every PCM byte that any AudioTrack writes in this test, in the order it was played.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0,
			data.length);

	@Before
	public void start() throws Exception {
		Host.backend();
		// Gives account 1 a balance of 10 e币. Without it the app refuses the ask and no request
		// reaches the teacher.
		Backend.setBalance("1", "10");
		teacher = new TeacherClient(6);
		// the student's microphone: a 400 Hz tone, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			int t;

			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					a[off + i] = tone(400, t++);
				try {
					// Sleeps for the time that many samples last at 8000 per second, so it
					// delivers samples at playback speed. For example, 160 samples take 20 ms.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// When the reading thread is interrupted, this read returns 0 samples.
					return 0;
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void stop() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
		// The relay connection of the teacher is closed last, after the audio hooks have been
		// removed.
		teacher.close();
	}

	static short tone(int hz, int t) {
		// The tone has amplitude 8000 at 8000 samples per second. One 160-sample frame of 400 Hz
		// holds 8 cycles, or 16 sign changes.
		return (short) (8000 * Math.sin(2 * Math.PI * hz * t / 8000));
	}

	// sign changes of a stretch of 16-bit samples
	static int crossings(short[] s) {
		int n = 0;
		for (int i = 1; i < s.length; i++)
			n += (s[i - 1] < 0) != (s[i] < 0) ? 1 : 0;
		return n;
	}

	// asks 王老师 from the Answer tab; he accepts
	private AnswerActivity accepted() throws Exception {
		ListView list = AnswerTabTest.answerTab();
		AnswerTabTest.row(list, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.tvAnswerItemListOnlineState)
				.performClick();
		// Waits for the ask to arrive and answers it with a kind-31 frame. Only after that does
		// the app start AnswerActivity.
		teacher.await(30);
		teacher.send(teacher.frame(31, 1));
		AnswerActivity session = Host.follow(AnswerActivity.class);
		teacher.await(31); // the student's echo
		// Gives the session's threads time to start before the test sends strokes.
		Host.settle(200);
		return session;
	}

	private static int pixel(SketchpadView sv, int x, int y) {
		// Renders the whole view into a new bitmap on each call, so the pixel shows the state
		// after everything drawn so far.
		Bitmap b = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
		sv.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static int redIn(SketchpadView sv, int x0, int y0, int x1, int y1) {
		Bitmap b = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
		sv.draw(new Canvas(b));
		int n = 0;
		// Counts exact Color.RED pixels in the half-open box from x0 to x1 and from y0 to y1.
		// Anti-aliased edges are left out of the count.
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				n += b.getPixel(x, y) == Color.RED ? 1 : 0;
		return n;
	}

	private void draw(int type, int page, int sx, int sy, int ex, int ey, int width, String text) throws Exception {
		teacher.stroke(1, type, page, sx, sy, ex, ey, RED, width, text);
		// Gives the relay and the main looper 300 ms to deliver and draw the stroke before
		// anything is checked.
		Host.settle(300);
	}

	@Test
	public void teacherDrawsAndSpeaksAndEndsThenTheStudentEvaluates() throws Exception {
		AnswerActivity session = accepted();
		SketchpadView page0 = session.svs.get(0);
		draw(1, 0, 20, 50, 200, 50, 6, ""); // line
		assertEquals(Color.RED, pixel(page0, 100, 50));
		// The 20-wide eraser from x=90 to x=110 whitens x=100 but leaves x=50 of the line red.
		draw(2, 0, 90, 50, 110, 50, 20, ""); // eraser
		assertEquals(Color.WHITE, pixel(page0, 100, 50));
		assertEquals(Color.RED, pixel(page0, 50, 50));
		draw(5, 0, 40, 150, 40, 150, 1, "十十"); // text
		assertTrue(redIn(page0, 40, 120, 100, 155) > 20);
		draw(4, 0, 2, 0, 0, 0, 1, ""); // undo the text
		// After the undo, no red is left in the box where the text stood.
		assertEquals(0, redIn(page0, 40, 120, 100, 155));
		draw(24, 0, 1, 0, 0, 0, 1, ""); // page turn
		SketchpadView page1 = session.svs.get(1);
		assertEquals("第2页", ((TextView) session.findViewById(R.id.answer_page_text)).getText().toString());
		assertEquals(View.VISIBLE, page1.getVisibility());
		assertEquals(View.INVISIBLE, page0.getVisibility());
		draw(1, 1, 20, 80, 200, 80, 6, "");
		assertEquals(Color.RED, pixel(page1, 100, 80));
		// Turning the page leaves page 0's earlier line in place.
		assertEquals(Color.RED, pixel(page0, 50, 50));
		draw(25, 1, 0, 0, 0, 0, 1, ""); // clear
		assertEquals(Color.WHITE, pixel(page1, 100, 80));
		String record = new String(Files.readAllBytes(new File(AnswerActivity.recordingPath).toPath()), "UTF-8");
		// The recording keeps one entry per stroke, separated by <split>, with fields separated by
		// []. The pattern follows the line, the eraser, the text, the undo and the page turn in
		// the order they were sent.
		assertTrue(record, record.matches("(?s)\\d+<mid>0\\[\\]6\\[\\]6\\[\\]-65536\\[\\]20\\[\\]50\\[\\]200\\[\\]50\\[\\]<split>"
				+ "\\d+<mid>0\\[\\]9\\[\\].*<mid>5\\[\\]20\\[\\].*十十.*<mid>0\\[\\]6\\[\\].*<mid>9\\[\\]0<split>"));

		// the student's tone reaches the teacher as 20-byte Speex frames
		Speex codec = new Speex();
		codec.init();
		short[] heard = new short[160];
		for (int i = 0; i < 10; i++)
			assertEquals(160, codec.decode(teacher.speech(), heard, 20));
		assertEquals(16, crossings(heard), 2); // 400 Hz over 20 ms
		// the teacher's 1000 Hz tone comes back and plays
		for (int f = 0; played.size() < 20 * 320; f++) {
			assertTrue("not played", f < 500);
			short[] pcm = new short[160];
			for (int i = 0; i < 160; i++)
				pcm[i] = tone(1000, f * 160 + i);
			byte[] speex = new byte[20];
			assertEquals(20, codec.encode(pcm, 0, speex, 160));
			teacher.speak(1, speex);
			Thread.sleep(20);
		}
		short[] last = new short[160];
		// Reads the 20th played frame as 160 little-endian 16-bit samples. At 1000 Hz that is 20
		// cycles in 20 ms, so about 40 sign changes.
		ByteBuffer.wrap(played.toByteArray(), 19 * 320, 320).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(last);
		assertEquals(40, crossings(last), 3);

		// A kind-49 frame from the teacher ends the session.
		teacher.send(teacher.frame(49, 1));
		EvaluationTeacherActivity evaluation = Host.follow(EvaluationTeacherActivity.class);
		assertEquals("结束答疑", Host.toast());
		// both voices were recorded beside the strokes
		File dir = new File(AnswerActivity.recordingPath).getParentFile();
		// The recordings are kept in a folder named after the phone number of the logged-in
		// account.
		assertEquals("13800000001", dir.getName());
		Host.await(() -> dir.listFiles((d, n) -> n.startsWith("speech_1_")).length == 1
				&& dir.listFiles((d, n) -> n.startsWith("speech_1_"))[0].length() >= 20 * 320
				&& dir.listFiles((d, n) -> n.startsWith("speech_2_")).length == 1);

		((RatingBar) evaluation.findViewById(R.id.evaluation_ratingBar)).setRating(4);
		((EditText) evaluation.findViewById(R.id.he_message_et)).setText("讲得清楚");
		Host.click(evaluation, R.id.evaluation_teacher_finish_btn);
		Host.await(() -> "评价成功".equals(Host.toast()));
		String saved = CommanHttpPostOrGet.doGet(evaluation.getString(R.string.prefix)
				+ "answer/findTeacherAnswerByType?tid=6&flagPage=1");
		// Reads the teacher's answers straight from the backend, which confirms that the score 4
		// and the text were stored.
		assertTrue(saved, saved.contains("\"score\":\"4.0\",\"beginDate\""));
		assertTrue(saved, saved.contains("讲得清楚"));
	}

	@Test
	public void theStudentEndsAndMustWriteAnEvaluation() throws Exception {
		AnswerActivity session = accepted();
		Host.click(session, R.id.answer_back_btn);
		// The back button sends the teacher a kind-49 frame with value 1 at offset 4, and the
		// session flag is cleared straight away.
		assertEquals(1, TeacherClient.get(teacher.await(49), 4));
		assertFalse(AnswerActivity.isAnswer);
		EvaluationTeacherActivity evaluation = Host.follow(EvaluationTeacherActivity.class);
		// The app lets go of the session screen and its sketchpad only after the encoder has
		// stopped. This is why the test waits instead of checking at once.
		Host.await(() -> UserInfoApplication.answerActivity == null); // let go once the encoder stopped
		assertNull(UserInfoApplication.sv);

		Host.click(evaluation, R.id.evaluation_teacher_finish_btn);
		// An empty evaluation is refused with a toast.
		assertEquals("请添写评价内容", Host.toast());
	}
}
