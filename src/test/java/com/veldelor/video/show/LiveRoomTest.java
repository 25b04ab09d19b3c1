/*
 * Plays one live-room session of class 101 from the student's side, with a TeacherClient on the
 * relay acting as teacher 12. Setup fakes the stream and the microphone, connects the teacher,
 * logs the student in and starts the services. The test enters from the course details, joins, and
 * raises and lowers a hand. It then speaks until cut off, exchanges barrages and adds the teacher
 * as a favorite. Finally the teacher leaves and the room closes. Frames are checked on both sides:
 * relay frames by command byte, ids at offsets 4 and 12.
 */
package com.veldelor.video.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.activity.LiveCourseDetailsActivity;
import com.veldelor.activity.LiveCourseTest;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.service.TeacherClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The live room of class 101 (teacher 12), with a second relay client playing the teacher. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
	/**
	 * The teacher's relay client, opened in setup and closed after each test.
	 */
	private TeacherClient teacher;

	@Before
	public void teacherAndStudentOnTheRelay() throws Exception {
		Host.backend();
		// A static flag keeps its value between tests in one JVM, so it is reset here.
		VideoShow.isRecoding = false;
		ValueAnimator.setDurationScale(0); // animations off: a barrage crosses at once
		// The stream address is the rtspIp resource plus 101.sdp. It is registered with
		// ShadowMediaPlayer as 3,600,000 ms long with no preparation delay, so the player can open
		// it.
		String live = RuntimeEnvironment.getApplication().getString(R.string.rtspIp) + "101.sdp";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// the microphone: a 440 Hz tone, 20 ms a read
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the read with zero samples instead of throwing.
					return 0;
				}
				// Sample i is 8000·sin(2π·440·i/8000), a 440 Hz tone at 8000 samples a second. The
				// non-silent input is why the Speex bytes checked below can't be all zero.
				for (int i = 0; i < sizeInShorts; i++)
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
				return sizeInShorts;
			}
		});
		// Teacher 12 connects to the relay before the student logs in and the services start.
		teacher = new TeacherClient(12);
		Host.login("13800000001", "123456");
		Host.runServices();
	}

	@After
	public void close() throws Exception {
		teacher.close();
	}

	/**
	 * Builds a teacher frame of command cmd addressed to to and writes the text as UTF-8 from
	 * offset 20.
	 */
	private void teacherSends(int cmd, long to, String text) throws Exception {
		byte[] f = teacher.frame(cmd, to), t = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, f, 20, t.length);
		teacher.send(f);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void studentInTheLiveRoom() throws Exception {
		LiveCourseDetailsActivity details = LiveCourseTest.details(101);
		long t = SystemClock.uptimeMillis();
		View enter = details.findViewById(R.id.tvToLiveCourse);
		// A touch down and up at (1,1) with one timestamp stands in for a tap on the enter button.
		enter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		enter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent[] started = new Intent[1];
		// Keeps the Intent the enter tap started, so VideoShow is built with the same extras.
		Host.await(() -> (started[0] = Host.nextStarted()) != null);
		ActivityController<VideoShow> room = Robolectric.buildActivity(VideoShow.class, started[0]).setup();
		VideoShow show = room.get();
		View screen = show.getWindow().getDecorView();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) show.findViewById(R.id.video_surface)).getFakeSurfaceHolder();
		// The fake holder reports no surface on its own, so surfaceCreated is called on each
		// callback. The loop walks a copy, so callbacks that change the holder's list don't
		// disturb it.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			c.surfaceCreated(holder);
		// Records the trimmed text of every view added to the barrage layer. A barrage still
		// counts after its view leaves the screen.
		final List<String> barrages = new ArrayList<String>();
		((ViewGroup) show.findViewById(R.id.rlBarrageView)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				barrages.add(((TextView) child).getText().toString().trim());
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});

		// joined: the teacher hears of it, the viewer count shows the student
		assertEquals(1, TeacherClient.get(teacher.await(0x41), 4));
		assertEquals("高考数学冲刺直播", text(screen, R.id.video_titel));
		Host.click(show, R.id.video_reconnection);
		Host.await(() -> text(screen, R.id.video_join_nums).equals("1人观看"));

		Host.click(show, R.id.video_request);
		// The first request tap raises the hand (0x45) and the second lowers it (0x48); each frame
		// carries student id 1 at offset 4.
		assertEquals(1, TeacherClient.get(teacher.await(0x45), 4));
		Host.click(show, R.id.video_request);
		assertEquals(1, TeacherClient.get(teacher.await(0x48), 4));
		assertEquals("取消举手", Host.toast());

		// the teacher lets the student speak: Speex frames reach the teacher by UDP
		teacherSends(0x46, 1, "");
		// 0x46 to student 1 allows speaking; the button switches to the cancel text once speaking
		// has started.
		Host.await(() -> text(screen, R.id.video_quality).equals("取消发言"));
		byte[] b = new byte[2048];
		DatagramPacket p = new DatagramPacket(b, b.length);
		teacher.udp.receive(p);
		// A speech datagram is 50 bytes long: command 0x51, the student at 4, class 101 at 12, and
		// 20 Speex bytes at 28 to 47.
		assertEquals(50, p.getLength());
		assertEquals(0x51, b[2]);
		assertEquals(1, TeacherClient.get(b, 4));
		assertEquals(101, TeacherClient.get(b, 12));
		assertTrue(!Arrays.equals(new byte[20], Arrays.copyOfRange(b, 28, 48)));
		teacherSends(0x49, 1, "");
		Host.await(() -> ShadowToast.showedToast("你的发言被老师取消"));
		// Reads VideoShow's private audioRecord to check that the microphone has stopped after
		// 0x49.
		AudioRecord mic = ReflectionHelpers.getField(show, "audioRecord");
		Host.await(() -> mic.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED); // the microphone is off
		Host.settle(300);
		// Drains datagrams sent before the stop until 500 ms pass with none. One more receive must
		// then also time out.
		teacher.udp.setSoTimeout(500);
		try {
			while (true)
				teacher.udp.receive(p);
		} catch (SocketTimeoutException stopped) {
		}
		try {
			teacher.udp.receive(p);
			fail("still speaking");
		} catch (SocketTimeoutException stopped) {
		}

		((EditText) show.findViewById(R.id.etBarrageText)).setText("老师好");
		Host.click(show, R.id.tvSendBarrageBtn);
		// The barrage reaches the teacher as 0x60 with its text at offset 20; 9 is the UTF-8
		// length of those three characters.
		assertEquals("老师好", new String(teacher.await(0x60), 20, 9, StandardCharsets.UTF_8));
		// The teacher's barrage is addressed to class 101, not to a user id.
		teacherSends(0x60, 101, "同学们好");
		// Advances the looper 500 ms at a time, for at most 50 rounds, until both barrages have
		// been added.
		for (int i = 0; i < 50 && !(barrages.contains("老师好") && barrages.contains("同学们好")); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a barrage shows every 500 ms
			Host.settle(50);
		}
		assertTrue(barrages.contains("老师好") && barrages.contains("同学们好"));

		Host.click(show, R.id.ivVideoCollection);
		String isFriend = show.getString(R.string.prefix) + "friend/findisFriend?userId=1&friendId=12";
		// After the first favorite tap, waits for the backend's friend check for user 1 and friend
		// 12 to return errcode 1. A second tap must then be refused.
		Host.await(() -> CommanHttpPostOrGet.doGet(isFriend).contains("\"errcode\":1"));
		Host.settle(200);
		Host.click(show, R.id.ivVideoCollection);
		assertEquals("已经收藏过了", Host.toast());

		// the teacher leaves: the room closes; leaving it tells the teacher
		teacherSends(0x42, 101, "");
		// 0x42 to the class makes the room finish and show a toast.
		Host.await(show::isFinishing);
		assertEquals("老师已退出课程", Host.toast());
		// Destroying the activity sends the student's own 0x42 leave frame to the teacher, with id
		// 1.
		room.pause().stop().destroy();
		assertEquals(1, TeacherClient.get(teacher.await(0x42), 4));
	}
}
