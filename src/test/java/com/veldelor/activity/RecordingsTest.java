/*
 * Checks the session recordings kept on the device and the ones downloaded from the server,
 * drawing them with native graphics so that pixel() reads real colours. A listener, added before
 * each test and removed after it, gathers into played all audio written to any AudioTrack.
 * recorded() writes a stroke record and a silent voice file for the learning record to list.
 * pullAfterFailedPulls() drives the recordings list's footer through an offline pull and a failed
 * pull before one that works. The tests follow each list to the playback screen and check the
 * board's pixels and the audio that was played.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.sketchpad.SketchpadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import server.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The session records on the device (learning record, shake) and the downloaded ones (录屏). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2400dp") // a tall screen shows every row
public class RecordingsTest {
	/**
	 * Every audio buffer the app writes ends up here, so a test can count the bytes that were
	 * played.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0,
			data.length);

	@Before
	public void start() {
		Host.backend();
		// The listener is registered on a shared shadow, so the After method removes it and later
		// tests cannot write into this test's buffer.
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void stop() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	private static int pixel(SketchpadView sv, int x, int y) {
		// Draws the view into a bitmap of its own size and reads one ARGB pixel. This is why the
		// class runs in native graphics mode.
		Bitmap b = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
		sv.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static String text(View row, int id) {
		return AnswerTabTest.text(row, id);
	}

	// a session record as AnswerActivity and ConnectService write it, with the teacher's voice beside it, named a
	// second later by AudioDecode's own clock
	private static void recorded(File dir, String name, int y) throws Exception {
		// Creates the user's folder first so that both writes succeed.
		dir.mkdirs();
		// The record carries y, so each recording draws at its own height. When the recording made
		// with 50 plays, the test reads red at y 50 and white at y 80.
		Files.write(new File(dir, name + ".mp4").toPath(),
				("0<mid>0[]6[]6[]-65536[]20[]" + y + "[]200[]" + y + "[]<split>").getBytes("UTF-8"));
		String[] parts = name.split("_");
		// The voice file name keeps the timestamp's first 15 characters and adds 1, so the last of
		// its 16 characters becomes 1. Its 16000 zero bytes are what the playback check counts
		// through played.
		Files.write(new File(dir, "speech_1_" + parts[0].substring(0, 15) + "1_" + parts[1] + ".pcm").toPath(), new byte[16000]);
	}

	// a pull while offline and one the server doesn't answer leave the next page to the next pull, made here
	static void pullAfterFailedPulls(ListView list) {
		// The footer row is the list's last child, and the more view is that row's first child.
		View more = ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
		// The first pull runs with no network and must show the no-network toast.
		Host.online(false);
		more.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("当前没有可用网络", Host.toast());
		Host.online(true);
		// The second pull runs while the server is not listening. The finally block turns
		// listening back on even if the wait fails.
		Backend.setListening(false);
		try {
			more.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Host.await(() -> "链接服务器失败".equals(Host.toast()));
		} finally {
			Backend.setListening(true);
		}
		// The third pull, with everything restored, is the one that loads the next page. Callers
		// wait for it themselves.
		more.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void learningRecordNewestFirstPlaysAndShakingOpensIt() throws Exception {
		IndexActivity index = Host.login("13800000001", "123456");
		// Records are stored under the external storage folder named after the login.
		File dir = new File(Environment.getExternalStorageDirectory(), "Atutor/13800000001");
		recorded(dir, "2016-04-01200000_语文_李老师", 80);
		// The recording with the later timestamp uses y 50, so it is listed first and is the one
		// that gets played.
		recorded(dir, "2016-04-08200000_数学_王老师_6_head6", 50);

		Host.click(index, R.id.llIndexLearningRecord);
		ShakeAShakeListview records = Host.follow(ShakeAShakeListview.class);
		ListView list = (ListView) records.findViewById(R.id.shakeListView);
		Host.settle(200);
		assertEquals(2, list.getChildCount());
		assertEquals("王老师(数学)", text(list.getChildAt(0), R.id.video_name_tv));
		assertEquals("2016-04-08 20:00:00", text(list.getChildAt(0), R.id.video_time_tv));
		assertEquals("李老师(语文)", text(list.getChildAt(1), R.id.video_name_tv));
		// a row that showed a thumbnail, bound again to a recording without one, shows none
		ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.ivRecordingImg);
		// A full thumbnail is 96 wide. Binding row 1, which has no thumbnail, into the same row
		// view must replace it with a 32-wide image instead of keeping the old one.
		Host.await(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 96);
		list.getAdapter().getView(1, list.getChildAt(0), list);
		assertEquals(32, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		// Binding row 0 back makes the play button below open the newer recording.
		list.getAdapter().getView(0, list.getChildAt(0), list);

		list.getChildAt(0).findViewById(R.id.startPlay).performClick();
		AnswerRecordingPlaybackActivity playing = Host.follow(AnswerRecordingPlaybackActivity.class);
		SketchpadView board = (SketchpadView) playing.findViewById(R.id.answer_play_dp);
		// Playback is complete once the line is red at y 50 and all 16000 voice bytes have reached
		// the speaker. y 80, the other recording's height, stays white.
		Host.await(() -> pixel(board, 100, 50) == Color.RED && played.size() == 16000);
		assertEquals(Color.WHITE, pixel(board, 100, 80));
		// 16000 bytes of voice give an end time of one second.
		assertEquals("00:01", AnswerTabTest.text(playing.getWindow().getDecorView(), R.id.end_date));

		// shaking the phone opens the learning record
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Host.launch(ShakeAShakeActivity.class);
		// Two readings, x 0 and then x 20, make the jump that counts as a shake. After 2 s the
		// learning record must be open.
		for (float x : new float[] { 0, 20 })
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 9.8f, 0 }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.follow(ShakeAShakeListview.class);
	}

	// The shake screen listens while it shows: leaving it stops the sensor, coming back starts it.
	@Test
	public void shakeListensOnlyWhileShown() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<ShakeAShakeActivity> shake = Robolectric.buildActivity(ShakeAShakeActivity.class).setup();
		shake.pause();
		// Pausing removes the listener, and resuming registers exactly one.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		shake.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void recordingsPageDownloadAndPlay() throws Exception {
		// the login name test2 opens the recordings
		LoadingActivity loading = Host.launch(LoadingActivity.class);
		((EditText) loading.findViewById(R.id.user_name_et)).setText("test2");
		((EditText) loading.findViewById(R.id.user_pswd_et)).setText("123456");
		Host.click(loading, R.id.loading_btn);
		RecordingListActivity recordings = Host.follow(RecordingListActivity.class);
		ListView list = (ListView) recordings.findViewById(android.R.id.list);
		// The list holds two rows besides the recordings. Child 0 comes before the newest
		// recording, and the last child is the footer.
		Host.await(() -> list.getCount() == 10 + 2);
		Host.settle(200);
		pullAfterFailedPulls(list);
		// The working pull adds two recordings, 12 in all, so the oldest is then child 12.
		Host.await(() -> list.getCount() == 12 + 2);
		Host.settle(200);
		View oldest = list.getChildAt(12);
		assertEquals("老师姓名:王老师  学生姓名:小明", text(oldest, R.id.recording_name_tv));

		list.getChildAt(1).findViewById(R.id.recording_icon_ib).performClick(); // answer_12 first
		Host.await(() -> "下载完成".equals(Host.toast()));
		oldest.findViewById(R.id.recording_icon_ib).performClick(); // answer_1 is downloaded too
		// Tapping a recording that is not yet on the device opens a download dialog naming its
		// file.
		assertEquals("正在下载 answer_1.mp4", AnswerTabTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.video));
		// The download closes the dialog when it finishes, so the next tap plays the recording.
		Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		oldest.findViewById(R.id.recording_icon_ib).performClick();
		AnswerRecordingPlaybackActivity playing = Host.follow(AnswerRecordingPlaybackActivity.class);
		SketchpadView board = (SketchpadView) playing.findViewById(R.id.answer_play_dp);
		// The line shows red at y 40 first. The spot at (60,130) stays white until the circle is
		// drawn a second later and turns it blue.
		Host.await(() -> pixel(board, 100, 40) == Color.RED);
		assertEquals(Color.WHITE, pixel(board, 60, 130));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the circle comes a second later
		assertEquals(Color.BLUE, pixel(board, 60, 130));
	}
}
