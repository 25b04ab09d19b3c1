package com.veldelor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bradedex.tutor.R;
import com.veldelor.activity.AnswerActivity;
import com.veldelor.activity.IndexActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.Backend;

/**
 * The host's part for tests: what Android would do for the app (start the activities and services it
 * asks for) and the stand-in backend, started in-process with fresh seed data.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Ends what is left of an earlier test, as a new process would (its screen stack, its relay
	 * connection, what the app's statics keep of its login and session), and starts the stand-in
	 * backend (once per JVM) afresh: seed data, no relay connection. The device has free storage
	 * (Robolectric's StatFs reports none, and the app asks for 10 MB before answering).
	 */
	public static void backend() {
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne(Host.class);
		if (UserInfoApplication.connectService != null)
			UserInfoApplication.connectService.onDestroy();
		Backend.start();
		Backend.reset();
		UserInfoApplication.isRequestAnswer = false;
		AnswerActivity.isAnswer = false;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		LoadingActivity.username = null;
		LoadingActivity.password = null;
		LoadingActivity.loadinThread = null;
	}

	/** Runs the main looper until the condition holds, while worker threads reach the backend. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Lets the main looper and worker threads run for a while. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Turns the device's networks on or off, as the app's network check sees them. */
	public static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo n : cm.getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The intent of the next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of that class, and starts it as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> cls) {
		Intent[] found = new Intent[1];
		await(() -> {
			Intent i;
			while ((i = nextStarted()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return launch(cls, found[0]);
	}

	/** Runs the services the app asked to start, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			ComponentName c = i.getComponent();
			assertNotNull(c);
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(c.getClassName());
				Robolectric.buildService(cls, i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in through the app's own login screen and opens the main screen it starts. */
	public static IndexActivity login(String username, String password) {
		LoadingActivity loading = launch(LoadingActivity.class);
		((EditText) loading.findViewById(R.id.user_name_et)).setText(username);
		((EditText) loading.findViewById(R.id.user_pswd_et)).setText(password);
		loading.findViewById(R.id.loading_btn).performClick();
		return follow(IndexActivity.class);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}
}
