package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.imgmanage.ShowImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private PersonalInformationActivity info;

	@Before
	public void openPersonalInformation() {
		((UserInfoApplication) RuntimeEnvironment.getApplication()).setUserSurplusTime("0");
		info = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
	}

	// Opens the screen that from started
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	@Test
	public void newNicknameComesBackToPersonalInformation() {
		info.findViewById(R.id.btnUserName).performClick();
		ModifyUserNameActivity modify = next(info, ModifyUserNameActivity.class);
		((EditText) modify.findViewById(R.id.new_name_et)).setText("小明");
		modify.findViewById(R.id.save_btn).performClick();

		shadowOf(info).receiveResult(new Intent(info, ModifyUserNameActivity.class), shadowOf(modify).getResultCode(),
				shadowOf(modify).getResultIntent());
		assertEquals("小明", ((TextView) info.findViewById(R.id.info_user_name_word_tv)).getText().toString());
	}

	@Test
	public void pickedPictureComesBackAsImgPath() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "head.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = info.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = info.getContentResolver().openOutputStream(uri);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Cursor cursor = info.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);

		info.findViewById(R.id.rlUserInfoHead).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.from_the_camera_btn).performClick();
		ImgMainActivity main = next(info, ImgMainActivity.class);
		GridView folders = (GridView) main.findViewById(R.id.main_grid);
		folders.performItemClick(null, 0, 0);
		ShowImageActivity folder = next(main, ShowImageActivity.class);
		GridView pictures = (GridView) folder.findViewById(R.id.child_grid);
		pictures.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals(path, shadowOf(main).getResultIntent().getStringExtra("imgPath"));
	}
}
