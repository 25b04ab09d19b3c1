package com.veldelor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.dialog.RemoteLoadDialog;
import com.veldelor.dialog.ResetConnectDialog;
import com.veldelor.service.ConnectService;
import com.veldelor.service.SendAndReceiveChat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class LogoutAndConnectionTest {
	private IndexActivity index;

	@Before
	public void logIn() {
		Host.backend();
		index = Host.login("13800000001", "123456");
	}

	private static boolean onLoginScreen() {
		return ScreenStopManager.getScreenStopManager().currentActivity() instanceof LoadingActivity;
	}

	// Runs the ConnectService the main screen started, until it holds its relay connection.
	private void connect() {
		Host.runServices();
		Host.await(() -> UserInfoApplication.sendChat != null);
	}

	@Test
	public void logoutFromDrawerReturnsToLoginWithAutoLoginOff() {
		Host.click(index, R.id.rlIndexOut);
		assertTrue(index.isFinishing());
		assertTrue(onLoginScreen());
		assertEquals("0", SharedPreferencesUtil.getValue(index, "autoLogin"));
	}

	@Test
	public void backTwiceReturnsToLogin() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(index.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", Host.toast());
		assertFalse(index.isFinishing());
		index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(index.isFinishing());
		assertTrue(onLoginScreen());
	}

	// Main screens that close leave no receiver for the reconnect broadcast behind.
	@Test
	public void closedMainScreensKeepNoReconnectReceiver() {
		Robolectric.buildActivity(IndexActivity.class, index.getIntent()).setup().destroy();
		Robolectric.buildActivity(HomeActivity.class).setup().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(IndexActivity.CREATE_CONNECT)).size());
	}

	// Another device logs in with the same id through the relay.
	@Test
	public void secondLoginElsewhereBringsRemoteLoadDialog() throws Exception {
		connect();
		SendAndReceiveChat elsewhere = new SendAndReceiveChat("127.0.0.1", 17777, "1");
		try {
			for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof RemoteLoadDialog); i++) {
				elsewhere.login();
				Host.settle(250);
			}
			assertTrue(ShadowDialog.getLatestDialog() instanceof RemoteLoadDialog);
			ConnectService service = UserInfoApplication.connectService;
			ShadowDialog.getLatestDialog().findViewById(R.id.btnReLanding).performClick();
			assertTrue(index.isFinishing());
			assertTrue(onLoginScreen());
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			elsewhere.closeConnected();
		}
	}

	// The heartbeat finds the connection gone. A first loss (IndexActivity.DISCON_CONNECT_TIME) more
	// than 10 s ago brings the dialog, whose button connects again.
	@Test
	public void lostConnectionBringsReconnectDialog() {
		connect();
		SendAndReceiveChat lost = UserInfoApplication.sendChat;
		IndexActivity.DISCON_CONNECT_TIME = System.currentTimeMillis() - 60000;
		Host.await(() -> Backend.dropConnection("1"));
		Host.settle(20000); // the heartbeat comes every 25 s
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof ResetConnectDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnReLanding).performClick();
		assertEquals(0, IndexActivity.DISCON_CONNECT_TIME);
		connect();
		assertTrue(UserInfoApplication.sendChat != lost && UserInfoApplication.sendChat.getSocket().isConnected());
	}

	// A frame that TCP hands over in two parts is read whole; the end of the stream reads as the end mark.
	@Test
	public void frameInTwoPartsIsReadWhole() throws Exception {
		try (ServerSocket relay = new ServerSocket(0)) {
			SendAndReceiveChat chat = new SendAndReceiveChat("127.0.0.1", relay.getLocalPort(), "1");
			Socket peer = relay.accept();
			byte[] frame = CommandHeader.GetMessageString((byte) 0x60, "12", 101, "");
			Arrays.fill(frame, 20, 1022, (byte) 7);
			peer.getOutputStream().write(frame, 0, 500);
			new Thread(() -> {
				try {
					Thread.sleep(300);
					peer.getOutputStream().write(frame, 500, 524);
					peer.close();
				} catch (Exception e) {
				}
			}).start();
			assertArrayEquals(frame, chat.receiveMsg());
			assertArrayEquals(new byte[1024], chat.receiveMsg());
			chat.closeConnected();
		}
	}

	// An image of one chunk (1022 - 29 - ".jpg" = 989 bytes) and 10 bytes: two chunk frames, the last
	// holding only its 10 bytes, then the closing frame; the upload reports success.
	@Test
	public void imageUploadSendsOnlyTheImageBytes() throws Exception {
		try (ServerSocket relay = new ServerSocket(0)) {
			SendAndReceiveChat chat = new SendAndReceiveChat("127.0.0.1", relay.getLocalPort(), "1");
			Socket peer = relay.accept();
			byte[] img = new byte[989 + 10];
			Arrays.fill(img, (byte) 7);
			boolean sent = chat.sendImgMsg(new ByteArrayInputStream(img), "/sdcard/a.jpg", "1", 12, 2);
			byte[] f = peer.getInputStream().readNBytes(3 * 1024);
			assertEquals(7, f[1024 + 33 + 9]);
			assertArrayEquals(new byte[1022 - 43], Arrays.copyOfRange(f, 1024 + 43, 2048 - 2));
			assertEquals(1, f[2048 + 20]);
			assertTrue(sent);
			chat.closeConnected();
		}
	}
}
