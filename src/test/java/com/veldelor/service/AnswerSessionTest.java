package com.veldelor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.veldelor.activity.AnswerActivity;
import com.veldelor.activity.OneToOneActivity;
import com.veldelor.application.UserInfoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class AnswerSessionTest {

	private static byte[] frame(int cmd, long from, long to) {
		byte[] f = new byte[1024];
		f[0] = f[1] = (byte) 0xFF;
		f[2] = (byte) cmd;
		for (int i = 0; i < 8; i++) {
			f[4 + i] = (byte) (from >> 8 * i);
			f[12 + i] = (byte) (to >> 8 * i);
		}
		return f;
	}

	// The teacher (id 6) accepts through the relay: ConnectService's own receive loop opens the
	// session, which starts recording and takes the whiteboard.
	@Test
	public void teacherAcceptOpensAnsweringSession() throws Exception {
		Backend.start();
		Backend.reset();
		UserInfoApplication app = (UserInfoApplication) RuntimeEnvironment.getApplication();
		app.setsUserId("1");
		app.setUserPhone("13800000001");
		UserInfoApplication.answer_phasesname = "数学";
		// the teacher list the request was made from
		ActivityController<OneToOneActivity> list = Robolectric.buildActivity(OneToOneActivity.class).setup();
		Activity host = list.get();
		ServiceController<ConnectService> service = Robolectric.buildService(ConnectService.class).create();
		Socket teacher = new Socket("127.0.0.1", 17777);
		try {
			OutputStream out = teacher.getOutputStream();
			out.write(frame(1, 6, 0));
			Intent started = null;
			for (int i = 0; i < 100 && started == null; i++) {
				out.write(frame(31, 6, 1));
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				started = shadowOf(host).getNextStartedActivity();
			}
			assertNotNull("no session opened", started);
			assertEquals(AnswerActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("6", started.getStringExtra("teacherId"));

			ActivityController<AnswerActivity> session = Robolectric.buildActivity(AnswerActivity.class, started).setup();
			assertSame(session.get(), UserInfoApplication.answerActivity);
			assertTrue(AnswerActivity.isAnswer);
			assertSame(session.get().svs.get(0), UserInfoApplication.sv);
			assertEquals("13800000001", new File(AnswerActivity.recordingPath).getParentFile().getName());
			assertTrue(new File(AnswerActivity.recordingPath).exists());
			session.destroy();
		} finally {
			teacher.close();
			service.destroy();
			list.destroy();
		}
	}
}
