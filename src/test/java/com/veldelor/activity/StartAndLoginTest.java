/*
 * Tests of start-up and account flows: the splash screen, auto-login from saved preferences, login
 * errors, the saved-account list, registration, password reset and password change. setUp prepares
 * the backend and empties StartActivity's static autoLoginInfo list. logsIn drives the login
 * screen, then scans the started intents for IndexActivity. result passes a child screen's result
 * back to the screen that started it, as the registration's area and grade pickers need.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	@Before
	public void setUp() {
		Host.backend();
		// autoLoginInfo is static, so it outlives activities and tests; clearing it keeps one
		// test's saved accounts out of the next.
		StartActivity.autoLoginInfo.clear();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	// Types into the login screen (no auto-login saved) and taps login; true when the main screen opens.
	private static boolean logsIn(String user, String pwd) {
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autoLogin", "0");
		// Clearing the last toast makes the wait below end on this attempt's toast, since a login
		// shows a toast whether it is accepted or refused.
		ShadowToast.reset();
		LoadingActivity loading = Host.launch(LoadingActivity.class);
		type(loading, R.id.user_name_et, user);
		type(loading, R.id.user_pswd_et, pwd);
		Host.click(loading, R.id.loading_btn);
		Host.await(() -> Host.toast() != null);
		Intent next;
		// Takes started intents one by one until none is left, and returns true on the first one
		// that targets IndexActivity; any other screen started along the way is skipped.
		while ((next = Host.nextStarted()) != null)
			if (next.getComponent().getClassName().equals(IndexActivity.class.getName()))
				return true;
		return false;
	}

	// The child's result goes back to the screen that asked for it.
	private static void result(Activity parent, Activity child) {
		// receiveResult needs a request intent, built here from the child's class; the result code
		// and data are whatever the child set before finishing.
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	@Test
	public void splashShowsVersionAndOpensLoginWithoutAutoLogin() {
		StartActivity start = Host.launch(StartActivity.class);
		assertEquals("当前版本:1.0", text(start, R.id.code));
		// With no autoLogin preference set, the splash goes straight on to the login screen.
		Host.follow(LoadingActivity.class);
	}

	@Test
	public void splashLogsInSavedAccount() {
		// The three preferences together make a saved account that the splash logs in by itself.
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autoLogin", "1");
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autousername", "13800000002");
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autopassword", "123456");
		Host.launch(StartActivity.class);
		IndexActivity index = Host.follow(IndexActivity.class);
		// The name is followed by the user's id in full-width parentheses: account 13800000002 is
		// user 2.
		assertEquals("小红（2）", text(index, R.id.ivIndexName));
		// no login screen lies under it: logout opens one
		Host.click(index, R.id.rlIndexOut);
		Host.follow(LoadingActivity.class);
	}

	// offline, the saved account can't log in: the splash goes on to the login screen
	@Test
	public void splashOpensLoginWhenOffline() {
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autoLogin", "1");
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autousername", "13800000002");
		SharedPreferencesUtil.setValue(RuntimeEnvironment.getApplication(), "autopassword", "123456");
		// Set offline before the splash starts, so its auto-login attempt can't reach the server.
		Host.online(false);
		Host.launch(StartActivity.class);
		Host.follow(LoadingActivity.class);
	}

	@Test
	public void loginShowsNameProvinceAndId() {
		IndexActivity index = Host.login("13800000001", "123456");
		assertEquals("小明（1）", text(index, R.id.ivIndexName));
		// Province and id have their own fields, apart from the name line.
		assertEquals("北京", text(index, R.id.ivIndexAddress));
		assertEquals("（1）", text(index, R.id.ivIndexUid));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() {
		assertFalse(logsIn("13800000001", "654321"));
		// The server's own refusal message is shown as the toast.
		assertEquals("用户名或密码错误", Host.toast());
	}

	// Only a login the server accepts is kept for the next start's auto-login.
	@Test
	public void onlyAnAcceptedPasswordIsKeptForAutoLogin() {
		assertFalse(logsIn("13800000001", "654321"));
		// The refused attempt leaves autoLogin at "0" and the saved password empty; the accepted
		// one below stores its password.
		assertEquals("0", SharedPreferencesUtil.getValue(RuntimeEnvironment.getApplication(), "autoLogin"));
		assertEquals("", SharedPreferencesUtil.getValue(RuntimeEnvironment.getApplication(), "autopassword"));
		assertTrue(logsIn("13800000001", "123456"));
		assertEquals("123456", SharedPreferencesUtil.getValue(RuntimeEnvironment.getApplication(), "autopassword"));
	}

	// Nothing listens on the backend's port: the login screen says so and stays.
	@Test
	public void unreachableServerShowsTimeoutAndStays() {
		// The finally turns listening back on even when an assertion fails, so later tests still
		// find the port served.
		Backend.setListening(false);
		try {
			assertFalse(logsIn("13800000001", "123456"));
			assertEquals("链接服务器超时", Host.toast());
		} finally {
			Backend.setListening(true);
		}
	}

	@Test
	public void savedAccountIsOfferedFilledAndDeleted() {
		IndexActivity index = Host.login("13800000001", "123456");
		// Logging in and then out leaves one saved account for the new start to offer.
		Host.click(index, R.id.rlIndexOut);
		Host.launch(StartActivity.class);
		LoadingActivity loading = Host.follow(LoadingActivity.class);
		ListView saved = (ListView) loading.findViewById(R.id.auto_login_lv);
		Host.click(loading, R.id.showUserNameList);
		assertEquals(1, saved.getAdapter().getCount());
		// Tapping saved row 0 fills both the name and the password fields.
		saved.performItemClick(null, 0, 0);
		assertEquals("13800000001", text(loading, R.id.user_name_et));
		assertEquals("123456", text(loading, R.id.user_pswd_et));

		// A long press asks for confirmation; its positive button removes the account from the
		// list and clears its stored "username0" key.
		saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> saved.getAdapter().getCount() == 0);
		assertEquals("", SharedPreferencesUtil.getValue(loading, "username0"));
	}

	@Test
	public void registerThenLogInWithNewAccount() {
		// The controller is kept so that the login screen can later be paused and resumed, as when
		// the user returns to it.
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		Host.click(loading.get(), R.id.register_btn);
		StudentRegisterNext register = Host.follow(StudentRegisterNext.class);
		type(register, R.id.register_user_phone_et, "13900000009");
		type(register, R.id.register_user_pswd_et, "abc123");
		type(register, R.id.register_user_query_pswd_et, "abc123");
		Host.click(register, R.id.register_next_btn);
		type(register, R.id.register_user_name_et, "新来的");
		Host.click(register, R.id.register_choice_address_btn);
		AreaActivity area = Host.follow(AreaActivity.class);
		ListView provinces = (ListView) area.findViewById(R.id.choice_area_listview);
		Host.await(() -> provinces.getAdapter() != null);
		// Province row 1 is the one shown later as the new user's address.
		provinces.performItemClick(null, 1, 1);
		// The register screen only sees the chosen province once the picker's result is handed
		// back to it.
		result(register, area);
		Host.click(register, R.id.register_choice_grade_btn);
		GradeActivity grade = Host.follow(GradeActivity.class);
		ExpandableListView grades = (ExpandableListView) grade.findViewById(R.id.choice_grade_expendlist);
		Host.await(() -> grades.getExpandableListAdapter() != null);
		grades.performItemClick(null, 2, 0); // 小学 / 二年级
		result(register, grade);
		Host.click(register, R.id.register_finish_btn);
		Host.follow(RegisterSuccessActivity.class);

		// back on the login screen, it logs in with the new account
		loading.pause().resume();
		IndexActivity index = Host.follow(IndexActivity.class);
		// The new account is user 19.
		assertEquals("新来的（19）", text(index, R.id.ivIndexName));
		assertEquals("上海", text(index, R.id.ivIndexAddress));

		// it logs in once: after logging out the login screen stays, auto-login off
		Host.click(index, R.id.rlIndexOut);
		loading.pause().resume();
		assertEquals("", text(loading.get(), R.id.user_name_et));
		assertEquals("0", SharedPreferencesUtil.getValue(index, "autoLogin"));
	}

	@Test
	public void forgottenPasswordIsReset() {
		LoadingActivity loading = Host.launch(LoadingActivity.class);
		Host.click(loading, R.id.forget_pswd_btn);
		ForgetPassWordActivity forget = Host.follow(ForgetPassWordActivity.class);
		type(forget, R.id.forget_user_phone_et, "13800000002");
		type(forget, R.id.forget_user_pswd_et, "654321");
		type(forget, R.id.forget_user_query_pswd_et, "654321");
		Host.click(forget, R.id.forget_change_btn);
		// Waits for the reset screen to finish before reading its toast.
		Host.await(forget::isFinishing);
		assertEquals("密码已重置", Host.toast());
		// The new password is accepted and the old one is now refused.
		assertTrue(logsIn("13800000002", "654321"));
		assertFalse(logsIn("13800000002", "123456"));
	}

	@Test
	public void passwordChangedFromDrawer() {
		// Logging in saves account 13800000003 for the next start's auto-login.
		Host.login("13800000003", "123456");
		// the app starts again with the saved account and logs in with it
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne(Host.class);
		Host.launch(StartActivity.class);
		IndexActivity index = Host.follow(IndexActivity.class);
		Host.click(index, R.id.llIndexUpdatePwd);
		UploadPassWordActivity change = Host.follow(UploadPassWordActivity.class);
		type(change, R.id.edtOldPassWord, "123456");
		type(change, R.id.edtNewPassWord, "abcdef");
		type(change, R.id.edtQueryNewPassWord, "abcdef");
		Host.click(change, R.id.save_btn);
		Host.await(change::isFinishing);
		assertEquals("修改成功", Host.toast());
		// The first saved auto-login entry already carries the new password, so the next start
		// logs in with it.
		assertEquals("abcdef", StartActivity.autoLoginInfo.get(0).getPassword());
		// the next start (the app's screens gone) logs in with the new password; the saved account offers it
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne(Host.class);
		Host.launch(StartActivity.class);
		// Logging out of the auto-logged-in index screen opens the login screen.
		Host.click(Host.follow(IndexActivity.class), R.id.rlIndexOut);
		LoadingActivity loading = Host.follow(LoadingActivity.class);
		((ListView) loading.findViewById(R.id.auto_login_lv)).performItemClick(null, 0, 0);
		assertEquals("abcdef", text(loading, R.id.user_pswd_et));
		// The server accepts only the changed password from now on.
		assertTrue(logsIn("13800000003", "abcdef"));
		assertFalse(logsIn("13800000003", "123456"));
	}
}
