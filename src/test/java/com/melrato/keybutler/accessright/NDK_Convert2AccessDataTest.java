/*
 * Checks NDK_Convert2AccessData in both directions: getAccessData turns an editor parameter map
 * into AccessData, AccessData2Byte packs it, AccessRight.ToAccessData unpacks it and
 * AccessData2Param rebuilds the map. Tests set the default zone so the shift between local and UTC
 * days shows in the masks, and restoreZone puts the saved zone back after each one.
 */
package com.melrato.keybutler.accessright;

import static org.junit.Assert.*;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nfc.api.AccessRight;

import org.junit.After;
import org.junit.Test;

public class NDK_Convert2AccessDataTest {
	private final TimeZone zone = TimeZone.getDefault();
	private final NDK_Convert2AccessData convert = new NDK_Convert2AccessData();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Takes a 1-based month; clear() zeroes seconds and milliseconds so Calendars read back
	 * compare equal with assertEquals.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c;
	}

	private static Map<String, Object> days(Mode mode, Calendar begin, Calendar end, Calendar until, int... selected) {
		// Week days are indexed by Calendar day number (8 entries) and month days by day of month
		// (32 entries); BEGIN_DATE and BEGIN_TIME share one Calendar.
		boolean[] days = new boolean[mode == Mode.BY_WEEK ? 8 : 32];
		for (int d : selected)
			days[d] = true;
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("MODE", mode);
		m.put("BEGIN_DATE", begin);
		m.put("BEGIN_TIME", begin);
		m.put("END_TIME", end);
		m.put("SELECTED_DAYS", days);
		m.put("UNTIL", until);
		return m;
	}

	@Test
	public void allTimeAndOneTimeAreTheFixedRightsTheCloudModeIsReadFrom() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("MODE", Mode.ALL_TIME);
		// ALL_TIME and ONE_TIME need no other key and pack to the fixed AccessRight constants;
		// reading once_access back must give ONE_TIME.
		assertArrayEquals(AccessRight.Std_AccessData, convert.AccessData2Byte(convert.getAccessData(m)));
		m.put("MODE", Mode.ONE_TIME);
		assertArrayEquals(AccessRight.once_access, convert.AccessData2Byte(convert.getAccessData(m)));
		assertEquals(Mode.ONE_TIME, convert.AccessData2Param(AccessRight.ToAccessData(AccessRight.once_access)).get("MODE"));
	}

	@Test
	public void overnightWeekEastOfUtcMovesTheDaysBackAndReadsBackAsChosen() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// Monday 06:00 in Tokyo is Sunday 21:00 UTC; the window runs to 02:00 the next day
		Calendar begin = at(2030, 1, 7, 6, 0);
		// The 02:00 end is before the 06:00 start, so the window runs into the next day, 20 hours;
		// Sunday and Monday move back to Saturday and Sunday in UTC.
		AccessData data = convert.getAccessData(days(Mode.BY_WEEK, begin, at(2030, 1, 7, 2, 0), at(2030, 1, 20, 0, 0),
				Calendar.SUNDAY, Calendar.MONDAY));
		assertEquals((1 << Calendar.SATURDAY) | (1 << Calendar.SUNDAY), data.WeekMark);
		assertEquals(20 * 60, data.Duration);
		assertEquals(21 * 60, data.StartTime);
		// the last day is a Sunday, a chosen day: the right ends at 02:00 on the Monday after
		assertEquals(at(2030, 1, 21, 2, 0).getTimeInMillis(), (data.EndDate * 1440L + data.EndTime) * 60000);

		Map<String, Object> back = convert.AccessData2Param(AccessRight.ToAccessData(convert.AccessData2Byte(data)));
		assertEquals(Mode.BY_WEEK, back.get("MODE"));
		boolean[] days = (boolean[]) back.get("SELECTED_DAYS");
		assertTrue(days[Calendar.SUNDAY] && days[Calendar.MONDAY] && !days[Calendar.SATURDAY]);
		// Reading back gives local values: the original begin, an end at 02:00 and the given last
		// day, not the UTC-shifted ones.
		assertEquals(begin, back.get("BEGIN_TIME"));
		assertEquals(2, ((Calendar) back.get("END_TIME")).get(Calendar.HOUR_OF_DAY));
		assertEquals(at(2030, 1, 20, 0, 0), back.get("UNTIL"));
	}

	@Test
	public void aWeeklyDurationKeepsItsRepeatUpToTheLastWindowBeforeItsLastDay() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Monday 08:00 to Tuesday 20:00, weekly, last day Sunday 29 December: the last window is the
		// one of Monday 23 December
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("MODE", Mode.BY_DURATION);
		m.put("BEGIN_DATE_TIME", at(2030, 12, 16, 8, 0));
		m.put("END_DATE_TIME", at(2030, 12, 17, 20, 0));
		m.put("REPEAT", Repeat.WEEKLY);
		m.put("UNTIL", at(2030, 12, 29, 0, 0));
		AccessData data = convert.getAccessData(m);
		// 08:00 Monday to 20:00 Tuesday is 36 hours; the repeat day is the start's weekday,
		// Monday, bit 2.
		assertEquals(36 * 60, data.Duration);
		assertEquals(1 << Calendar.MONDAY, data.WeekMark);
		// Windows start on 16, 23 and 30 December; 30 is after the last day, 29, so the right ends
		// at 20:00 on 24 December.
		assertEquals(at(2030, 12, 24, 20, 0).getTimeInMillis(), (data.EndDate * 1440L + data.EndTime) * 60000);

		Map<String, Object> back = convert.AccessData2Param(AccessRight.ToAccessData(convert.AccessData2Byte(data)));
		assertEquals(Repeat.WEEKLY, back.get("REPEAT"));
		assertEquals(at(2030, 12, 17, 20, 0), back.get("END_DATE_TIME"));
		// UNTIL reads back as the last window's start day, 23 December, not the 29 given.
		assertEquals(at(2030, 12, 23, 0, 0), back.get("UNTIL"));
	}

	@Test
	public void openMonthWestOfUtcMovesTheDaysOnWrappingTheMonthAndHasNoEnd() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// 20:00 on the 1st in New York is 01:00 on the 2nd UTC
		AccessData data = convert.getAccessData(days(Mode.BY_MONTH, at(2030, 3, 1, 20, 0), at(2030, 3, 1, 23, 0), null, 1, 31));
		// Day 1 moves to 2 and 31 wraps to 1 in UTC, so bits 1 and 2 of the first byte are set,
		// 0x06; a month right leaves WeekMark 0.
		assertArrayEquals(new byte[] { 0x06, 0, 0, 0 }, data.MonthMark);
		assertEquals(0, data.WeekMark);

		// Read back without the byte round trip; a null UNTIL stays null as the open end.
		Map<String, Object> back = convert.AccessData2Param(data);
		assertEquals(Mode.BY_MONTH, back.get("MODE"));
		boolean[] days = (boolean[]) back.get("SELECTED_DAYS");
		assertTrue(days[1] && days[31] && !days[2]);
		assertNull(back.get("UNTIL"));
	}
}
