/*
 * Checks Filter.isMatch for one payment, amount and date per query. Bare words search the
 * description, amount, date and that day's note without regard to case. Prefixed terms (cat:,
 * desc:, date:, note:, range:) and comparisons test one field each. Terms must all match unless
 * the text starts with '|', '~' negates a term, and a leading '-' marks the filter as deleted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FilterTest extends BudgetFiles {
	static boolean match(String filter, Payment p, double amt, int date) {
		return new Filter(filter).isMatch(p, amt, date);
	}

	static boolean match(String filter, Payment p) {
		return match(filter, p, p.amount, p.startDate);
	}

	@Test
	public void filterTerms() {
		Payment p = payment("Car tax", -120, 20240301, 'y', Payment.END_MODE_INDEFINITE);
		p.category = "Car";
		p.setNote(20250301, "Paid online");
		assertTrue(match("", p));
		assertTrue(match("   ", p));
		assertTrue(match("TAX", p));
		// The amount matches as formatted text, so -120 matches "120.00", and the date matches as
		// year-month text.
		assertTrue(match("120.00", p));
		assertTrue(match("2024-03", p));
		assertFalse(match("bike", p));
		assertTrue(match("cat:car", p));
		assertFalse(match("cat:home", p));
		// The underscore in desc:car_tax matches the space in "Car tax".
		assertTrue(match("desc:car_tax", p));
		assertFalse(match("desc:car_fee", p));
		assertTrue(match("date:2024-03", p));
		assertFalse(match("date:2025", p));
		assertTrue(match("note:online", p, -120, 20250301));
		assertFalse(match("note:online", p, -120, 20250302));
		assertTrue(match("online", p, -120, 20250301));
		assertTrue(match("<0", p));
		assertFalse(match("<-200", p));
		assertTrue(match("=-120", p));
		assertFalse(match(">-100", p));
		assertTrue(match("~>-100", p));
		assertFalse(match("range:disabled", p));
		assertTrue(match("range:active", p));
		assertFalse(match("range:past", p));
		assertFalse(match("range:future", p));
		assertFalse(match("cat:home tax", p));
		assertTrue(match("|cat:home tax", p));
		Filter deleted = new Filter("-tax");
		assertTrue(deleted.deleted);
		assertTrue(deleted.isMatch(p, -120, 20240301));
		// An unknown prefix matches nothing, even inside a '|' filter.
		assertFalse(match("foo:bar", p));
		assertFalse(match("|foo:bar tax", p));

		Payment other = payment("Old", 5, 20190101, 'm', Payment.END_MODE_DATE);
		other.endDate = 20200101;
		other.disabled = true;
		assertFalse(match("cat:x", other));
		assertTrue(match("~cat:x", other));
		assertTrue(match("range:past", other));
		assertTrue(match("range:disabled", other));
		assertTrue(match("range:future", payment("New", 5, 29990101, 'm', Payment.END_MODE_INDEFINITE)));
	}

	@Test
	public void rangeYearIncludesTheStartYear() {
		Payment yearly = payment("Insurance", -300, 20240301, 'y', Payment.END_MODE_INDEFINITE);
		// A yearly payment matches every year from its start year on; a monthly one matches only
		// the years from its start to its end, or a year holding one of its option dates.
		assertFalse(match("range:2023", yearly));
		assertTrue(match("range:2024", yearly));
		assertTrue(match("range:2025", yearly));
		Payment monthly = payment("Course", -50, 20260110, 'm', Payment.END_MODE_DATE);
		monthly.endDate = 20260310;
		assertFalse(match("range:2025", monthly));
		assertTrue(match("range:2026", monthly));
		assertFalse(match("range:2027", monthly));
		// an option in the year matches too
		monthly.setCustomAmount(20281231, -10);
		assertTrue(match("range:2028", monthly));
	}
}
