/*
 * Drives the account screens reached from the main screen's drawer: the profile with its name,
 * province, grade and head picture; settings; recharge; and a package month. Each test starts from
 * a reset backend and a login as 13800000005. Child screens are opened with Host.follow, and their
 * results are handed back by hand through result(). A profile edit only counts once save() has
 * seen its toast, and a later login shows what the backend kept.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.dialog.InputEBNumbre;
import com.veldelor.dialog.PackageMonthDialog;
import com.veldelor.dialog.UpLoadDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.imgmanage.ShowImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Main screen from the most recent login. Tests that log in again replace it, so later drawer
	 * clicks go to the new screen.
	 */
	private IndexActivity index;

	/**
	 * Host.backend() has to run before the login, because it clears the statics and screens an
	 * earlier test left behind.
	 */
	@Before
	public void logIn() {
		Host.backend();
		index = Host.login("13800000005", "123456");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// The child's result goes back to the screen that asked for it.
	private static void result(Activity parent, Activity child) {
		// Activities built by Robolectric are not linked to each other. The code that the child
		// set through setResult is therefore passed to the parent's onActivityResult here,
		// together with its data. The request intent only names the child's class.
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	private PersonalInformationActivity openInfo() {
		Host.click(index, R.id.llIndexUserInfo);
		return Host.follow(PersonalInformationActivity.class);
	}

	/**
	 * Opens the name editor, saves the new name and returns it to the profile. The name reaches
	 * the backend only when save() runs later.
	 */
	private static void rename(PersonalInformationActivity info, String name) {
		Host.click(info, R.id.btnUserName);
		ModifyUserNameActivity modify = Host.follow(ModifyUserNameActivity.class);
		((EditText) modify.findViewById(R.id.new_name_et)).setText(name);
		Host.click(modify, R.id.save_btn);
		result(info, modify);
	}

	private static void pickProvince(PersonalInformationActivity info, int position) {
		Host.click(info, R.id.btnUserAddress);
		AreaActivity area = Host.follow(AreaActivity.class);
		ListView provinces = (ListView) area.findViewById(R.id.choice_area_listview);
		// The province list gets its adapter later, once its data has come, so clicking any
		// earlier would have no row to hit.
		Host.await(() -> provinces.getAdapter() != null);
		// Passes the position as the row id too, so a handler that reads either one gets the same
		// row.
		provinces.performItemClick(null, position, position);
		result(info, area);
	}

	// position counts the phases' rows and their grades' rows, all expanded
	private static void pickGrade(PersonalInformationActivity info, int position) {
		Host.click(info, R.id.btnUserClass);
		GradeActivity grade = Host.follow(GradeActivity.class);
		ExpandableListView grades = (ExpandableListView) grade.findViewById(R.id.choice_grade_expendlist);
		Host.await(() -> grades.getExpandableListAdapter() != null);
		// In an ExpandableListView a flat position counts group rows and child rows together, so 9
		// selects whichever row sits ninth from the top with all groups open.
		grades.performItemClick(null, position, 0);
		result(info, grade);
	}

	private static void save(PersonalInformationActivity info, String lastToast) {
		// Clears the previous toast, so the wait below cannot be met by the same text left over
		// from an earlier save.
		ShadowToast.reset();
		Host.click(info, R.id.btnUserInfoSave);
		Host.await(() -> lastToast.equals(Host.toast()));
		// Closes this profile screen so that the next openInfo() follows a freshly started one,
		// which shows what is now stored.
		info.finish();
	}

	// A picture in the phone's gallery, as the picker lists it.
	private static void putPictureInGallery(Activity a) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "head.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserts the entry through the content resolver and then writes an 8×8 JPEG into it. This
		// gives the picker's folder grid and its image grid an item at position 0.
		Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = a.getContentResolver().openOutputStream(uri);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void personalInformationChangesAreSavedAndShown() throws Exception {
		PersonalInformationActivity info = openInfo();
		// These are the seed values for account 5: zero e币, zero package days and no grade yet.
		assertEquals("5", text(info, R.id.info_user_id_tv));
		assertEquals("剩余0e币", text(info, R.id.info_user_time_word_tv));
		assertEquals("剩余0天", text(info, R.id.info_user_package_month_tv));
		assertEquals("", text(info, R.id.info_user_grade_word_tv));

		rename(info, "小新");
		pickProvince(info, 2); // 天津
		pickGrade(info, 9); // 初中 / 初二

		putPictureInGallery(info);
		Host.click(info, R.id.rlUserInfoHead);
		// The head tap opens a dialog, and the button inside it starts the image picker.
		ShadowDialog.getLatestDialog().findViewById(R.id.from_the_camera_btn).performClick();
		ImgMainActivity pick = Host.follow(ImgMainActivity.class);
		((GridView) pick.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		ShowImageActivity folder = Host.follow(ShowImageActivity.class);
		((GridView) folder.findViewById(R.id.child_grid)).performItemClick(null, 0, 0);
		// The result comes from the folder picker's parent screen, not from the folder screen, so
		// that is the screen handed back to the profile.
		result(info, pick);
		// With a new head picture, the save ends on "上传成功" and not on "修改成功".
		save(info, "上传成功");
		// back on the main screen (Android pauses and resumes it), the drawer shows what was saved
		Instrumentation android = new Instrumentation();
		android.callActivityOnPause(index);
		android.callActivityOnResume(index);
		// The drawer's name reads as name（id）, so account 5 renamed to 小新 shows as 小新（5）.
		Host.await(() -> "小新（5）".equals(text(index, R.id.ivIndexName)));
		assertEquals("天津", text(index, R.id.ivIndexAddress));

		info = openInfo();
		assertEquals("小新", text(info, R.id.info_user_name_word_tv));
		assertEquals("天津", text(info, R.id.info_user_address_word_tv));
		assertEquals("初二", text(info, R.id.info_user_grade_word_tv));

		// A new login loads the profile from the backend again, which shows the change was stored
		// and not only cached in the app.
		index = Host.login("13800000005", "123456");
		assertEquals("小新（5）", text(index, R.id.ivIndexName));
		assertEquals("天津", text(index, R.id.ivIndexAddress));
		assertEquals("初二", text(openInfo(), R.id.info_user_grade_word_tv));
	}

	// Without a new head picture the save ends on the profile; a later save keeps what the first changed.
	@Test
	public void secondSaveKeepsFirstChanges() {
		PersonalInformationActivity info = openInfo();
		pickProvince(info, 2); // 天津
		pickGrade(info, 9); // 初中 / 初二
		// No picture was picked, so this save ends on "修改成功".
		save(info, "修改成功");
		info = openInfo();
		assertEquals("初二", text(info, R.id.info_user_grade_word_tv));
		rename(info, "小新");
		save(info, "修改成功");
		assertEquals("初二", text(openInfo(), R.id.info_user_grade_word_tv));

		index = Host.login("13800000005", "123456");
		assertEquals("天津", text(index, R.id.ivIndexAddress));
		assertEquals("初二", text(openInfo(), R.id.info_user_grade_word_tv));
	}

	// after a save tap while offline, and after a save, the same screen saves again
	@Test
	public void savesAgainAfterAnOfflineTapAndASave() {
		PersonalInformationActivity info = openInfo();
		Host.online(false);
		Host.click(info, R.id.btnUserInfoSave);
		// The network check happens before any request goes out, so the toast is already there
		// without waiting.
		assertEquals("当前没有可用网络", Host.toast());
		Host.online(true);
		rename(info, "小新");
		// The offline toast is cleared so that the wait below matches only this save's own reply.
		ShadowToast.reset();
		Host.click(info, R.id.btnUserInfoSave);
		Host.await(() -> "修改成功".equals(Host.toast()));
		rename(info, "小强");
		save(info, "修改成功");
		// The name after a fresh login shows that the second save reached the backend too.
		assertEquals("小强（5）", text(Host.login("13800000005", "123456"), R.id.ivIndexName));
	}

	@Test
	public void settingsCheckUpdateSendFeedbackAndShowAbout() {
		Host.click(index, R.id.rlIndexSetting);
		SettingActivity setting = Host.follow(SettingActivity.class);
		// The version shown on the screen comes from the app, while the update check compares it
		// with the backend's version.
		assertEquals("当前版本：1.0", text(setting, R.id.tvSettingUpdateVal));
		Host.click(setting, R.id.rlSettingUpdate);
		Host.await(() -> "当前版本为最新版本,无需更新".equals(Host.toast()));
		// Once the backend reports 1.1, the same check opens UpLoadDialog and no longer shows a
		// toast.
		Backend.setVersion("1.1");
		Host.click(setting, R.id.rlSettingUpdate);
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof UpLoadDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.dial_query_btn2).performClick();
		// Confirming the dialog asks Android to view the download address. The next started intent
		// is therefore the download and not a screen.
		Intent download = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:18080/tutor/apk/tutor.apk", download.getDataString());

		Host.click(setting, R.id.rlSettingFeedback);
		FeedBackActivity feedback = Host.follow(FeedBackActivity.class);
		Host.click(feedback, R.id.feedback_submit_btn);
		// An empty feedback is refused before anything is sent.
		assertEquals("请输入反馈内容", Host.toast());
		((EditText) feedback.findViewById(R.id.feedback_content_edtTxt)).setText("希望多一些数学课");
		Host.click(feedback, R.id.feedback_submit_btn);
		// A successful submit finishes the feedback screen, and its toast is checked after that.
		Host.await(feedback::isFinishing);
		assertEquals("提交成功", Host.toast());

		Host.click(setting, R.id.rlSettingAboutUs);
		assertEquals("版本号：1.0", text(Host.follow(AboutUsActivity.class), R.id.tvAboutUsEdition));
	}

	private void payUnpaid(Activity recharge) {
		ShadowToast.reset();
		// The toast is cleared first, so the assertion below reads the payment screen's toast and
		// not an older one.
		Host.click(recharge, R.id.online_recharge_next_btn);
		Host.follow(ConfirmationOfPayment.class);
		assertEquals("支付未完成", Host.toast());
	}

	@Test
	public void rechargeFromDrawerRunsToUnpaidPayment() {
		Host.click(index, R.id.llIndexRecharge);
		// The screen is built from its controller, so the test can pause and resume it later.
		ActivityController<OnlineRechargeActivity> controller = Robolectric
				.buildActivity(OnlineRechargeActivity.class, Host.nextStarted()).setup();
		OnlineRechargeActivity recharge = controller.get();
		assertEquals("余额：0e币", text(recharge, R.id.tvRechargeE));
		assertEquals("VIP：未开通", text(recharge, R.id.tvRechargeVip));
		Host.click(recharge, R.id.online_recharge_next_btn);
		assertEquals("请选择充值金额", Host.toast());
		((GridView) recharge.findViewById(R.id.gvRechargeSelect)).performItemClick(null, 1, 1);
		assertEquals("共50元", text(recharge, R.id.priceNum));
		payUnpaid(recharge);
		// Pausing and resuming reloads the balance, and the balance is still 0 because the payment
		// was never completed.
		controller.pause().resume();
		assertEquals("余额：0e币", text(recharge, R.id.tvRechargeE));
	}

	@Test
	public void packageMonthFromPersonalInformationRunsToUnpaidPayment() {
		Host.click(openInfo(), R.id.package_month_btn);
		OnlineRechargeActivity recharge = Host.follow(OnlineRechargeActivity.class);
		Host.click(recharge, R.id.junior_check);
		Host.click(recharge, R.id.btnChoiceTime);
		PackageMonthDialog months = (PackageMonthDialog) ShadowDialog.getLatestDialog();
		((ListView) months.findViewById(R.id.choice_time_lv)).performItemClick(null, 2, 2);
		// The third entry of the months dialog stands for 3 months, for which the junior option is
		// priced at 387.0元.
		assertEquals("3个月", text(recharge, R.id.surplus_time_tv));
		assertEquals("共387.0元", text(recharge, R.id.priceNum));
		payUnpaid(recharge);
	}

	// Another amount: empty, over nine digits and zero are refused; a valid one is priced.
	@Test
	public void otherAmountIsRangeChecked() {
		Host.click(index, R.id.llIndexRecharge);
		OnlineRechargeActivity recharge = Host.follow(OnlineRechargeActivity.class);
		((GridView) recharge.findViewById(R.id.gvRechargeSelect)).performItemClick(null, 5, 5);
		InputEBNumbre input = (InputEBNumbre) ShadowDialog.getLatestDialog();
		String[][] cases = { { "", "请输入e币数量" }, { "1234567890", "e币数量不能过多" }, { "0", "请输入大于0的数量" } };
		for (String[] c : cases) {
			input.getEtInputEBNumber().setText(c[0]);
			input.findViewById(R.id.sure_button).performClick();
			assertEquals(c[1], Host.toast());
			// Each refused amount leaves the dialog open with its toast, so the next case can be
			// typed into the same box.
			assertTrue(input.isShowing());
		}
		input.getEtInputEBNumber().setText("30");
		input.findViewById(R.id.sure_button).performClick();
		assertFalse(input.isShowing());
		// The accepted amount 30 is priced one yuan per e币: 共30元.
		assertEquals("共30元", text(recharge, R.id.priceNum));
	}
}
