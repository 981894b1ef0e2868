/*
 * JUnit checks of SimpleCalendar against dates written as yyyymmdd integers. Each case builds a
 * calendar, applies one operation and compares the resulting integer or flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SimpleCalendarTest {
	static int add(int date, int field, int amount) {
		// The chain needs add to return a calendar, so each rollover case fits on one line.
		return new SimpleCalendar(date).add(field, amount).getDate();
	}

	@Test
	public void addingRollsOverAndClamps() {
		assertEquals(20240229, add(20240228, SimpleCalendar.DAY, 1));
		assertEquals(20240301, add(20240228, SimpleCalendar.DAY, 2));
		assertEquals(20240101, add(20231231, SimpleCalendar.DAY, 1));
		assertEquals(20240229, add(20240301, SimpleCalendar.DAY, -1));
		// The 366 days include 2024-02-29, so the result lands on the same calendar day a year
		// earlier.
		assertEquals(20230301, add(20240301, SimpleCalendar.DAY, -366));
		assertEquals(20240208, add(20240125, SimpleCalendar.WEEK, 2));
		// January 31 has no February match, so the day is clamped to the leap-year month end.
		assertEquals(20240229, add(20240131, SimpleCalendar.MONTH, 1));
		assertEquals(20250228, add(20240131, SimpleCalendar.MONTH, 13));
		assertEquals(20231215, add(20240115, SimpleCalendar.MONTH, -1));
		// Going back 13 months from January borrows across two year boundaries.
		assertEquals(20221215, add(20240115, SimpleCalendar.MONTH, -13));
		assertEquals(20230115, add(20240115, SimpleCalendar.MONTH, -12));
		assertEquals(20250228, add(20240229, SimpleCalendar.YEAR, 1));
		// the second Tuesday of the next month; a fifth Monday is clamped to the month's end
		assertEquals(20240213, add(20240109, SimpleCalendar.NTH_WEEKDAY, 1));
		assertEquals(20240229, add(20240129, SimpleCalendar.NTH_WEEKDAY, 1));
		// The three-argument constructor counts months from 0, so 12 is next January and 13 is
		// February; overflowing days also roll forward, as in the next line.
		assertEquals(20250201, new SimpleCalendar(2024, 13, 1).getDate());
		assertEquals(20240301, new SimpleCalendar(2024, 1, 30).getDate());
		assertEquals(20240301, new SimpleCalendar(20240229).nextDay().getDate());
		assertEquals(20231231, new SimpleCalendar(20240101).prevDay().getDate());
	}

	@Test
	public void fieldsDifferencesAndComparisons() {
		SimpleCalendar d = new SimpleCalendar(20240305);
		assertEquals("2024-3-5", d.toString());
		// getYM also uses the 0-based month, so March gives 02.
		assertEquals(202402, d.getYM());
		// Worked as 31 + 29 + 5 in a leap year, against 31 + 28 + 1 in the next line.
		assertEquals(65, d.getDayOfYear());
		assertEquals(60, new SimpleCalendar(20230301).getDayOfYear());
		assertEquals(SimpleCalendar.MONDAY, new SimpleCalendar(20240101).getDayOfWeek());
		assertEquals(SimpleCalendar.SATURDAY, new SimpleCalendar(20240106).getDayOfWeek());
		assertTrue(new SimpleCalendar(20240107).isWeekend());
		assertFalse(d.isWeekend());
		SimpleCalendar a = new SimpleCalendar(20231231), b = new SimpleCalendar(20240101);
		assertEquals(1, SimpleCalendar.getDiff(a, b));
		assertEquals(-1, SimpleCalendar.getDiff(b, a));
		// Four years of 365 days plus the leap day 2020-02-29 make 1461.
		assertEquals(1461, SimpleCalendar.getDiff(new SimpleCalendar(20200101), b));
		assertEquals(-1461, SimpleCalendar.getDiff(b, new SimpleCalendar(20200101)));
		// Only the months count, November to February, and the days of month are ignored.
		assertEquals(3, SimpleCalendar.getMonthsDiff(new SimpleCalendar(20231130), new SimpleCalendar(20240201)));
		assertTrue(a.before(b) && b.after(a) && a.le(b) && b.ge(a) && a.ne(b));
		assertTrue(a.le(a) && a.ge(a) && a.equals(new SimpleCalendar(a)));
		assertTrue(b.inRange(a, d) && !a.inRange(b, d));
		// The window is three days counted from the start, 3 to 5 March, so a length of 2 excludes
		// the 5th.
		assertTrue(d.inRange(new SimpleCalendar(20240303), 3));
		assertFalse(d.inRange(new SimpleCalendar(20240303), 2));
	}
}
