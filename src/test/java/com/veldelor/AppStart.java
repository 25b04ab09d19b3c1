package com.veldelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bradedex.tutor.R;
import com.veldelor.activity.IndexActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.Backend;

/**
 * The start command (README): the host's part only. It starts the stand-in backend, launches
 * StartActivity as the launcher does, lets the splash timer run, and starts each activity and
 * service the app asks for, writing a PNG of each screen that opens into target/screens/.
 * -Dlogin=user:password types them into the login screen and taps login, as a user would;
 * -Dthen=<activity class> starts that activity by explicit intent once the main screen is open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private int shots;

	@Test
	public void start() throws Exception {
		Backend.start();
		String login = System.getProperty("login", "");
		String then = System.getProperty("then", "");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		Activity current = open(StartActivity.class, launcher);
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 8000) {
			Host.settle(100);
			Host.runServices();
			Intent next = Host.nextStarted();
			if (next != null && next.getComponent() != null) {
				current = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				quietSince = System.currentTimeMillis();
				if (current instanceof LoadingActivity && login.contains(":")) {
					((EditText) current.findViewById(R.id.user_name_et)).setText(login.substring(0, login.indexOf(':')));
					((EditText) current.findViewById(R.id.user_pswd_et)).setText(login.substring(login.indexOf(':') + 1));
					current.findViewById(R.id.loading_btn).performClick();
				} else if (current instanceof IndexActivity && !then.isEmpty()) {
					Host.settle(2000);
					shot(current);
					current.startActivity(new Intent(current, Class.forName(then)));
				}
			}
		}
		shot(current);
	}

	private Activity open(Class<? extends Activity> cls, Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("screen: " + cls.getName());
		Host.settle(1500);
		shot(a);
		return a;
	}

	private void shot(Activity a) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  wrote " + file);
	}
}
