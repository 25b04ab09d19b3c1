/*
 * Checks DateUtil's day and millisecond differences against times a given number of hours from
 * now, written in the same yyyy-MM-dd HH:mm:ss form.
 */
package com.veldelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilTest {

	private static String inHours(long hours) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + hours * 3600000L));
	}

	@Test
	public void daysLeftAsPersonalInformationActivityAsksThem() {
		String now = DateUtil.getStringCurrentDateTime();
		// 241 hours is 10 days and 1 hour, so the answer is 10 whether the count truncates or
		// rounds.
		assertEquals(10, DateUtil.getDiffDays(now, inHours(10 * 24 + 1)));
		assertTrue(DateUtil.getDiffDays(now, inHours(-25)) < 0);
	}

	@Test
	public void vipLeftAsCurriculumDetailsActivityAsksIt() {
		String now = DateUtil.getStringCurrentDateTime();
		assertTrue(DateUtil.getDiffMsec(inHours(1), now) > 0);
		assertTrue(DateUtil.getDiffMsec(inHours(-1), now) < 0);
	}
}
