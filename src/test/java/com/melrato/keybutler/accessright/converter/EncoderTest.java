package com.melrato.keybutler.accessright.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.accessright.model.AccessData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

	private static Calendar at(String zone, int year, int month, int day, int hour, int min) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
		c.clear();
		c.set(year, month, day, hour, min);
		return c;
	}

	private static Map<String, Object> week(String zone, boolean[] days, int beginHour, int endHour, Calendar until) {
		Map<String, Object> params = new HashMap<>();
		params.put("BEGIN_DATE", at(zone, 2024, Calendar.MARCH, 4, 0, 0));
		params.put("SELECTED_DAYS", days);
		params.put("BEGIN_TIME", at(zone, 2024, Calendar.MARCH, 4, beginHour, 0));
		params.put("END_TIME", at(zone, 2024, Calendar.MARCH, 4, endHour, 0));
		params.put("UNTIL", until);
		return params;
	}

	@Test
	public void weekEncoderGivesDaysMinutesDurationAndMask() {
		boolean[] monWedFri = new boolean[8];
		monWedFri[Calendar.MONDAY] = monWedFri[Calendar.WEDNESDAY] = monWedFri[Calendar.FRIDAY] = true;
		// Monday 2024-03-04, 08:00 to 20:00 UTC, until Friday 2024-03-29, a chosen day.
		AccessData d = new WeekEncoder(new AccessData(),
				week("UTC", monWedFri, 8, 20, at("UTC", 2024, Calendar.MARCH, 29, 0, 0))).encode();

		assertEquals(19786, d.StartDate);
		assertEquals(8 * 60, d.StartTime);
		assertEquals(12 * 60, d.Duration);
		assertEquals(19811, d.EndDate);
		assertEquals(20 * 60, d.EndTime);
		assertEquals((1 << 2) | (1 << 4) | (1 << 6), d.WeekMark);
		assertArrayEquals(new byte[4], d.MonthMark);
	}

	@Test
	public void weekMaskMovesBackADayWhenTheUtcWeekdayIsEarlier() {
		boolean[] monday = new boolean[8];
		monday[Calendar.MONDAY] = true;
		// 06:00 Monday in Taipei (UTC+8) is 22:00 Sunday in UTC; no until means the open end.
		AccessData d = new WeekEncoder(new AccessData(), week("Asia/Taipei", monday, 6, 7, null)).encode();

		assertEquals(19785, d.StartDate);
		assertEquals(22 * 60, d.StartTime);
		assertEquals(60, d.Duration);
		assertEquals(1 << Calendar.SUNDAY, d.WeekMark);
		assertEquals(47481, d.EndDate);
		assertEquals(0, d.EndTime);
	}

	@Test
	public void oneTimeEncoderGivesItsMarkersAndTheOpenEnd() {
		AccessData d = new OneTimeEncoder(new AccessData()).encode();

		assertEquals(0, d.StartDate);
		assertEquals(0, d.Duration);
		assertEquals(47481, d.EndDate);
		assertEquals(1, d.WeekMark);
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, d.MonthMark);
	}
}
