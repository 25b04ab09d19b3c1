/*
 * Checks the Answer tab: teachers listed by subject with their free or busy state, paging within a
 * subject, and asking a teacher. The asks are seen from a TeacherClient connected as teacher 6.
 * answerTab() and row() are static, so AnswerSessionTest can use them for its own ask. Each test
 * resets the backend first and closes the teacher's connection at the end.
 */
package com.veldelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.Host;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.service.TeacherClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Backend;

/** The Answer tab: teachers by subject, and asking one of them for answering. */
@RunWith(RobolectricTestRunner.class)
public class AnswerTabTest {
	private TeacherClient teacher;

	@Before
	public void start() throws Exception {
		Host.backend();
		// Connects as teacher 6 before the student logs in, so teacher 6 can receive the student's
		// asks.
		teacher = new TeacherClient(6);
	}

	@After
	public void stop() throws Exception {
		teacher.close();
	}

	/** Logs in as 13800000001, connects to the relay and opens the Answer tab. */
	static ListView answerTab() {
		IndexActivity index = Host.login("13800000001", "123456");
		// Starts the relay service that the login asked for. The wait on sendChat makes sure the
		// connection is ready before anything is asked.
		Host.runServices();
		Host.await(() -> UserInfoApplication.sendChat != null);
		Host.click(index, R.id.ivAnswerBtn);
		// The tab's list view only exists after the tab has been opened, and its teacher rows come
		// in later from the backend. For this reason the test waits for more than 2 rows.
		Host.await(() -> index.findViewById(R.id.lvAnswerList) != null
				&& ((ListView) index.findViewById(R.id.lvAnswerList)).getCount() > 2);
		return (ListView) index.findViewById(R.id.lvAnswerList);
	}

	// the shown row of a teacher
	static View row(ListView list, int nameId, String name) {
		// Lets the list lay out its rows first. Only the rows on screen are searched, and an
		// AssertionError is thrown if the name is not among them.
		Host.settle(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(nameId);
			if (tv != null && name.equals(tv.getText().toString()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void teachersBySubjectFilterPageAndOpen() {
		ListView list = answerTab();
		// phase 小学: 语文 李老师, 数学 王老师 and 徐老师, 英语 张老师 (header and footer rows around them)
		assertEquals(6, list.getCount());
		View wang = row(list, R.id.tvAnswerItemUserName, "王老师");
		assertEquals("数学", text(wang, R.id.tvAnswerItemClassifyTitle));
		assertEquals("（2/2）", text(wang, R.id.tvAnswerItemNumber));
		assertEquals("空闲", text(wang, R.id.tvAnswerItemListOnlineState));
		assertEquals("忙碌", text(row(list, R.id.tvAnswerItemUserName, "徐老师"), R.id.tvAnswerItemListOnlineState));

		wang.findViewById(R.id.btnAnswerItemMore).performClick();
		// More narrows the list to the 数学 teachers, and the count drops from 6 to 4.
		Host.await(() -> list.getCount() == 4);
		assertEquals("返回", text(row(list, R.id.tvAnswerItemUserName, "王老师"), R.id.btnAnswerItemMore));
		// the next page of 数学 is empty
		((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
		Host.await(() -> "没有查到".equals(Host.toast()));
		assertEquals(4, list.getCount());

		((IndexActivity) list.getContext()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key returns to the full subject list.
		Host.await(() -> list.getCount() == 6);

		row(list, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.ivAnswerItemHead).performClick();
		TeacherDetailsActivity details = Host.follow(TeacherDetailsActivity.class);
		assertEquals("ID　6", ((TextView) details.findViewById(R.id.teacher_details_id_text)).getText().toString());
	}

	// balance 0 and no package: the code's own check refuses, and nothing reaches the teacher
	@Test
	public void askingWithoutCoinsSendsNothing() throws Exception {
		ListView list = answerTab();
		row(list, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.tvAnswerItemListOnlineState).performClick();
		assertEquals("您的e币不足，请到在线充值页面进行充值", Host.toast());
		// The coin check happens in the app, so the teacher is checked for never receiving a
		// kind-30 ask frame.
		teacher.none(30, 1000);
	}

	@Test
	public void askingReachesTheTeacherWhoRefusesOrIsCancelled() throws Exception {
		Backend.setBalance("1", "10");
		ListView list = answerTab();
		row(list, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.tvAnswerItemListOnlineState).performClick();
		byte[] ask = teacher.await(30);
		assertEquals(1, TeacherClient.get(ask, 4));
		// Offset 4 holds the value 1 and offset 20 holds the price per the existing note.
		assertEquals(150, TeacherClient.get(ask, 20)); // 1.5 yuan in cents
		// The teacher refuses by sending a kind-32 frame, and the student then shows the failure
		// toast.
		teacher.send(teacher.frame(32, 1));
		Host.await(() -> "请求答疑失败".equals(Host.toast()));

		// again from the teacher's details, then back while waiting cancels
		row(list, R.id.tvAnswerItemUserName, "王老师").findViewById(R.id.ivAnswerItemHead).performClick();
		TeacherDetailsActivity details = Host.follow(TeacherDetailsActivity.class);
		Host.click(details, R.id.teacher_details_answer_btn);
		teacher.await(30);
		// Back is sent as a key down and a key up while the ask is still pending, and this brings
		// up the confirm dialog.
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming cancels the ask, which the teacher receives as a kind-32 frame with value 1
		// at offset 4.
		assertEquals(1, TeacherClient.get(teacher.await(32), 4));
	}
}
