/*
 * Covers the Payment and BudgetDB queries beside the calendar: category and description naming
 * rules, lookup by id, the most changed payment and the oldest adjustment. It also checks
 * planned-transaction counts, sorting and deletion with their effect on balances, and date
 * parsing. The last tests cover per-date flags, notes and colours, and clearing and cloning
 * options.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PaymentTest extends BudgetFiles {
	@Test
	public void paymentListQueries() throws Exception {
		BudgetDB db = load(write("b.txt",
			":, 20231201:10.0, 20240301:20.0",
			"-100.0, Rent, 20240101, 1m, 0, 20240101, 16, , $Bills",
			"-30.0, Bills, 20240103, 1m, 0, 20240103, 16, , $utilities, 20240203:-35.0, 20240303:-40.0",
			"-5.0, apple, 20240110, 1m, 0, 20240110, 16, , $Food"), null, new StringBuffer());
		Payment rent = db.get(0), bills = db.get(1), apple = db.get(2);
		// a category that is another payment's description gets a hyphen
		assertEquals("Bills-", rent.category);
		assertArrayEquals(new String[] { "Bills-", "Food", "utilities" }, db.getCategories());
		// A name used as another payment's description is refused as a category unless that
		// payment is the one passed in; "(Unaccounted)" is refused outright.
		assertFalse(db.isValidCategory("Rent", null));
		assertTrue(db.isValidCategory("Rent", rent));
		assertFalse(db.isValidCategory("(Unaccounted)", null));
		assertTrue(db.isValidCategory("Other", null));
		assertFalse(db.isValidDescription("Food", null));
		assertTrue(db.isValidDescription("Food", apple));

		// Id 2 gives the second payment in the file; an unused id gives null.
		assertSame(bills, db.getByID(2));
		assertNull(db.getByID(99));
		// Bills, with two custom amounts, counts as the most changed.
		assertSame(bills, db.getMostChangedPayment());
		assertEquals(20231201, db.getOldestAdjustmentDate());
		// The description match ignores case: RENT finds the three monthly rents from January to
		// March inclusive.
		assertEquals(3, db.getNumberOfPlannedTransactions("RENT", new SimpleCalendar(20240101), new SimpleCalendar(20240331)));
		assertTrue(db.isRegularPaymentOn(rent, 20240201));
		assertFalse(db.isRegularPaymentOn(rent, 20240202));
		// Months are available from the month of the oldest adjustment, the previous November, to
		// the end of the loaded year; the October before it and the following year are not.
		assertTrue(db.isMonthAvailable(new SimpleCalendar(20231115)));
		assertFalse(db.isMonthAvailable(new SimpleCalendar(20231015)));
		assertFalse(db.isMonthAvailable(new SimpleCalendar(20250101)));

		db.sort();
		assertSame(apple, db.get(0));
		assertSame(bills, db.get(1));
		// Starting from the 10 adjustment: 10 - 100 - 30 - 5 = -125 by the end of January; with
		// Rent deleted, 10 - 30 - 5 = -25.
		assertEquals(-125, db.getDay(new SimpleCalendar(20240131)).closing_balance, 0);
		db.deletePayment(rent);
		assertEquals(2, db.size());
		assertNull(on(db, 20240201, rent));
		assertEquals(-25, db.getDay(new SimpleCalendar(20240131)).closing_balance, 0);
		assertNull(empty().getMostChangedPayment());

		// Out-of-range parts are clamped: 1999-13-40 becomes the last day of 2000, and unreadable
		// text gives the first day of 2000.
		assertEquals(20240305, BudgetDB.toDate("2024-3-5"));
		assertEquals(20001231, BudgetDB.toDate("1999-13-40"));
		assertEquals(20240229, BudgetDB.toDate("20240229"));
		assertEquals(20000101, BudgetDB.toDate("junk"));
	}

	@Test
	public void flagsNotesAndColours() {
		Payment p = new Payment();
		assertEquals(PaymentFlag.FLAG_NONE, p.getFlag(20240101));
		p.flag_value = PaymentFlag.FLAG_IMPORTANT;
		assertEquals(PaymentFlag.FLAG_IMPORTANT, p.getFlag(20240101));
		p.setFlag(20240115, PaymentFlag.FLAG_IMPORTANT);
		// An IMPORTANT flag does not count as paid. Setting PAID on the same date replaces it,
		// leaving one entry in the flag map, and isPaid finds it only in the range that holds that
		// date.
		assertFalse(p.isPaid(20240101, 20240131));
		p.setFlag(20240115, PaymentFlag.FLAG_PAID);
		assertEquals(1, p.flag.size());
		assertTrue(p.isPaid(20240101, 20240131));
		assertFalse(p.isPaid(20240201, 20240229));

		p.setNote(20240115, "first");
		p.setNote(20240115, "line1\nline2\r\nend");
		p.setURL("http://example.org");
		assertEquals("http://example.org", p.getURL());
		// getNote(0) gives the general note, then a space, the URL and a trailing space.
		assertEquals("line1\nline2\r\nend http://example.org ", p.getNote(0));
		// getOneLineNote prefixes " -- " and turns each '\n' and '\r' into a space, so "\r\n"
		// gives two spaces. A date without a note gives "", and a 100-character note is cut to 74
		// characters plus "...".
		assertEquals(" -- line1 line2  end", p.getOneLineNote(20240115));
		assertEquals("", p.getOneLineNote(20240116));
		p.setNote(20240116, "x".repeat(100));
		assertEquals(" -- " + "x".repeat(74) + "...", p.getOneLineNote(20240116));
		p.setNote(20240116, null);
		assertNull(p.getNote(20240116));

		p.setHilighting(20240115, 0xff);
		assertEquals(0xff, p.getHilighting(20240115));
		// -1 is stored and returned like any other colour value.
		p.setHilighting(20240115, -1);
		assertEquals(-1, p.getHilighting(20240115));
		p.setDefaultHighlighting(0x123456);
		assertEquals(0x123456, p.getDefaultHilighting());
		p.setDefaultHighlighting(-1);
		assertEquals(-1, p.getDefaultHilighting());
	}

	@Test
	public void clearingCloningAndDescriptions() {
		Payment p = new Payment();
		p.description = "Gym;monthly";
		p.setCustomAmount(20240101, 5);
		p.setNoTransaction(20240201);
		p.setCustomAmount(20240301, 7);
		p.setFlag(20240101, PaymentFlag.FLAG_PAID);
		p.setFlag(20240301, PaymentFlag.FLAG_PAID);
		p.setNote(20240101, "kept");
		// clear drops that date's option and flag but keeps its note. clearAfter removes the
		// options and flags dated after its argument, keeping that date's own no-transaction
		// option.
		p.clear(20240101);
		assertNull(p.getOptionByDate(20240101));
		assertEquals(PaymentFlag.FLAG_NONE, p.getFlag(20240101));
		assertEquals("kept", p.getNote(20240101));
		p.clearAfter(20240201);
		assertEquals(1, p.opt.size());
		assertTrue(p.getOptionByDate(20240201).deleted);
		assertEquals(PaymentFlag.FLAG_NONE, p.getFlag(20240301));

		p.setCustomAmount(20240401, 9);
		// clonePayment(true) copies the options into a new list, and false gives none.
		// isSameSchedule ignores the options but not n_pays. clearAll on the original leaves the
		// clone's copy intact.
		Payment with = p.clonePayment(true), without = p.clonePayment(false);
		assertEquals(2, with.opt.size());
		assertNotSame(p.opt, with.opt);
		assertEquals(0, without.opt.size());
		assertTrue(p.isSameSchedule(without));
		without.n_pays = 5;
		assertFalse(p.isSameSchedule(without));
		p.clearAll();
		assertEquals(0, p.opt.size());
		assertEquals(2, with.opt.size());

		// The short description stops before the first ';', or is the whole text when there is
		// none.
		assertEquals("Gym", p.getShortDescription());
		p.description = "Gym";
		assertEquals("Gym", p.getShortDescription());
	}
}
