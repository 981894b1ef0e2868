/*
 * Builds budgets in memory from BudgetFiles.empty, adds Payment objects and checks what BudgetDB
 * puts on each day. The tests cover balances, custom and removed transactions, disabled payments,
 * balance adjustments, frequencies and end modes, weekend shifting, and loan schedules. They also
 * cover tentative payments, grace periods and undoing a moved transaction. After changing a
 * payment that is already added, each test calls db.update before reading the days again.
 */
import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

public class CalendarTest extends BudgetFiles {
	static BudgetDay day(BudgetDB db, int date) {
		return db.getDay(new SimpleCalendar(date));
	}

	@Test
	public void paymentsAndBalances() {
		BudgetDB db = empty();
		Payment salary = payment("Salary", 1000, 20240101, 'm', Payment.END_MODE_INDEFINITE);
		Payment rent = payment("Rent", -300, 20240105, 'm', Payment.END_MODE_N_PAYS);
		rent.n_pays = 3;
		db.add(salary);
		db.add(rent);
		// Salary pays 1000 on the 1st, so the 5th opens at 1000 and closes at 700 after the -300
		// rent.
		assertEquals(1000, day(db, 20240105).opening_balance, 0);
		assertEquals(700, day(db, 20240105).closing_balance, 0);
		assertNotNull(on(db, 20240305, rent));
		assertNull(on(db, 20240405, rent));
		// Four salaries of 1000 and three rents of -300 give 4000 - 900 = 3100 at the end of
		// April.
		assertEquals(3100, day(db, 20240430).closing_balance, 0);

		rent.amount = -400;
		rent.setCustomAmount(20240205, -50);
		rent.setNoTransaction(20240305);
		db.update(rent);
		// After update, the first rent is -400, so 1000 - 400 = 600; the custom amount and the
		// removed transaction affect only their own dates.
		assertEquals(600, day(db, 20240105).closing_balance, 0);
		assertEquals(-50, on(db, 20240205, rent).amount, 0);
		assertNull(on(db, 20240305, rent));
		// A date whose transaction was removed offers the payment through getRestorable, and clear
		// brings back the regular amount.
		assertSame(rent, day(db, 20240305).getRestorable()[0]);
		rent.clear(20240305);
		db.update(rent);
		assertEquals(-400, on(db, 20240305, rent).amount, 0);

		// a disabled payment stays on the calendar but not in the balance
		rent.disabled = true;
		db.update(rent);
		assertNotNull(on(db, 20240105, rent));
		assertEquals(1000, day(db, 20240105).closing_balance, 0);
	}

	@Test
	public void balanceAdjustmentsAndDayNotes() {
		BudgetDB db = empty();
		db.add(payment("Salary", 1000, 20240101, 'm', Payment.END_MODE_INDEFINITE));
		assertEquals(1000, day(db, 20240110).closing_balance, 0);
		// The adjustment fixes the closing balance at 5000, and adjustment_diff is 5000 - 1000 =
		// 4000 while the unadjusted 1000 is kept. Later days build on 5000, so the next salary
		// gives 6000.
		db.updateAdjustment(new SimpleCalendar(20240110), 5000);
		BudgetDay d = day(db, 20240110);
		assertEquals(5000, d.closing_balance, 0);
		assertEquals(4000, d.adjustment_diff, 0);
		assertEquals(1000, d.getUnadjustedBalance(), 0);
		assertEquals(5000, day(db, 20240201).opening_balance, 0);
		assertEquals(6000, day(db, 20240201).closing_balance, 0);
		// Removing the adjustment restores 1000 on that day and 2000 after the next salary.
		db.removeAdjustment(new SimpleCalendar(20240110));
		assertEquals(1000, day(db, 20240110).closing_balance, 0);
		assertEquals(0, day(db, 20240110).adjustment_diff, 0);
		assertEquals(2000, day(db, 20240201).closing_balance, 0);

		db.setDayNote(new SimpleCalendar(20240301), "call the bank");
		assertEquals("call the bank", db.getDayNote(new SimpleCalendar(20240301)));
		assertNull(db.getDayNote(new SimpleCalendar(20240302)));
	}

	@Test
	public void frequenciesAndEndModes() {
		BudgetDB db = empty();
		Payment d = payment("Every 3 days", 1, 20240101, 'd', Payment.END_MODE_INDEFINITE);
		d.frequency = 3;
		Payment w = payment("Fortnightly", 1, 20240101, 'w', Payment.END_MODE_N_PAYS);
		w.frequency = 2;
		w.n_pays = 2;
		Payment y = payment("Yearly", 1, 20231115, 'y', Payment.END_MODE_INDEFINITE);
		// days after the 27th are kept: 31 Jan, 29 Feb, 31 Mar, 30 Apr
		Payment m = payment("Month end", 1, 20240131, 'm', Payment.END_MODE_DATE);
		m.endDate = 20240430;
		db.add(d);
		db.add(w);
		db.add(y);
		db.add(m);
		assertNotNull(on(db, 20240104, d));
		// Every third day from the 1st: the 4th is a payment day, the 5th is not.
		assertNull(on(db, 20240105, d));
		assertNotNull(on(db, 20240115, w));
		// Fortnightly with n_pays 2 pays on the 1st and the 15th, and nothing four weeks after the
		// start.
		assertNull(on(db, 20240129, w));
		// Yearly from the previous November repeats in November of the next year, and not a month
		// later.
		assertNotNull(on(db, 20241115, y));
		assertNull(on(db, 20241215, y));
		for(int date : new int[] { 20240131, 20240229, 20240331, 20240430 })
			assertNotNull("" + date, on(db, date, m));
		assertNull(on(db, 20240531, m));
		// With END_MODE_DATE, n_pays is filled in from the end date: the four month ends up to the
		// last one.
		assertEquals(4, m.n_pays);
		// getPaymentsRemaining gives -1 for an indefinite payment. It gives one for the
		// two-payment fortnightly one after its first date, and two for the month-end one from the
		// first of March (the March and April ends).
		assertEquals(-1, db.getPaymentsRemaining(d, new SimpleCalendar(20240301)));
		assertEquals(1, db.getPaymentsRemaining(w, new SimpleCalendar(20240102)));
		assertEquals(2, db.getPaymentsRemaining(m, new SimpleCalendar(20240301)));
	}

	@Test
	public void weekendPaymentsMoveLateOrEarly() {
		BudgetDB db = empty();
		Payment sat = payment("Saturday", -10, 20240106, 'm', Payment.END_MODE_N_PAYS);
		Payment sun = payment("Sunday", -10, 20240107, 'm', Payment.END_MODE_N_PAYS);
		// With no-weekends set, the Saturday and Sunday starts both move to the following Monday;
		// with early pay they both move to the Friday before.
		sat.setNoWeekends(true);
		sun.setNoWeekends(true);
		db.add(sat);
		db.add(sun);
		assertNull(on(db, 20240106, sat));
		assertNotNull(on(db, 20240108, sat));
		assertNotNull(on(db, 20240108, sun));
		sat.setEarlyPay(true);
		sun.setEarlyPay(true);
		db.update(sat);
		db.update(sun);
		assertNotNull(on(db, 20240105, sat));
		assertNotNull(on(db, 20240105, sun));
		assertNull(on(db, 20240108, sat));
	}

	@Test(timeout = 10000)
	public void loansEndWithASmallerLastPayment() {
		BudgetDB db = empty();
		Payment loan = payment("Loan", -30, 20240120, 'm', Payment.END_MODE_LOAN_PAID);
		loan.loan_amount = 100;
		db.add(loan);
		BudgetDB.LoanSchedule s = db.calcLoanSchedule(loan);
		// 100 owed at 30 a month is paid as 30, 30, 30 and a last 10, so there are four payments,
		// ending in the fourth month with last_payment_amount -10.
		assertEquals(4, s.n_pays);
		assertEquals(20240420, s.endCal.getDate());
		assertEquals(-10, s.last_payment_amount, 0);
		assertEquals(-30, on(db, 20240320, loan).amount, 0);
		assertEquals(-10, on(db, 20240420, loan).amount, 0);
		assertNull(on(db, 20240520, loan));
		// From the first of March two payments remain: March's -30 and April's -10.
		assertEquals(2, db.getPaymentsRemaining(loan, new SimpleCalendar(20240301)));
		// a clone keeps the loan amount, and so the schedule
		assertEquals(20240420, db.calcLoanSchedule(loan.clonePayment(false)).endCal.getDate());
		// a larger payment on one date shortens the loan
		loan.setCustomAmount(20240220, -60);
		db.update(loan);
		// Paying 60 in February leaves 100 - 30 - 60 = 10, taken in March, so n_pays drops to 3.
		assertEquals(3, loan.n_pays);
		assertEquals(-10, on(db, 20240320, loan).amount, 0);
		assertNull(on(db, 20240420, loan));
		// nothing a period never pays the loan off: no scheduled payments, and no hang
		Payment none = payment("None", 0, 20240120, 'm', Payment.END_MODE_LOAN_PAID);
		none.loan_amount = 100;
		db.add(none);
		assertEquals(0, none.n_pays);
	}

	@Test
	public void tentativePaymentIsPlacedOnToday() {
		SimpleCalendar today = new SimpleCalendar();
		// Of the payment's dates, the ones two months and one month back stay empty, while today
		// and the date a month ahead hold it.
		SimpleCalendar start = new SimpleCalendar(today, 1).addMonths(-2);
		BudgetDB db = BudgetDB.load(null, null, new StringBuffer(), today, 2, false);
		Payment p = payment("Groceries", -200, start.getDate(), 'm', Payment.END_MODE_INDEFINITE);
		p.setTentative(true);
		db.add(p);
		assertNotNull(on(db, today.getDate(), p));
		assertNull(on(db, start.getDate(), p));
		assertNull(on(db, new SimpleCalendar(today, 1).addMonths(-1).getDate(), p));
		assertNotNull(on(db, new SimpleCalendar(today, 1).addMonths(1).getDate(), p));
	}

	@Test
	public void validPaymentDaysCoverTheGracePeriod() {
		BudgetDB db = empty();
		Payment p = payment("Card", -50, 20240110, 'm', Payment.END_MODE_INDEFINITE);
		p.grace_period_days = 3;
		db.add(p);
		// With a three-day grace period, the January payment may be paid on the 10th through the
		// 12th. Asking from the 11th gives the same set; from the 20th, past the grace period, the
		// set is empty.
		Set days = db.get_valid_payment_days(p, new SimpleCalendar(20240105));
		assertEquals(3, days.size());
		assertTrue(days.contains(20240110) && days.contains(20240112));
		assertEquals(3, db.get_valid_payment_days(p, new SimpleCalendar(20240111)).size());
		assertTrue(db.get_valid_payment_days(p, new SimpleCalendar(20240120)).isEmpty());
		// a tentative payment may be paid at any time in a period as long as its first one
		p.setTentative(true);
		days = db.get_valid_payment_days(p, new SimpleCalendar(20240220));
		// The set runs from the February payment day through the eleventh of March inclusive: 20
		// February days plus 11 March days is 31.
		assertEquals(31, days.size());
		assertTrue(days.contains(20240210) && days.contains(20240311));
	}

	@Test
	public void moveTransactionAndUndo() {
		BudgetDB db = empty();
		Payment p = payment("Phone", -40, 20240105, 'm', Payment.END_MODE_INDEFINITE);
		db.add(p);
		p.setFlag(20240205, PaymentFlag.FLAG_PAID);
		p.setNote(20240205, "auto");
		p.setHilighting(20240205, 0x00ff00);
		// The undo entry is recorded before the move, holding the old date, the old amount and
		// whatever was on the target date, so doMoveUndo can put both days back.
		db.addMoveUndo(p, 20240205, -40, 20240207, on(db, 20240207, p));
		// The target date comes first, then the source date and the new amount; the flag, note and
		// colour follow the transaction to the target.
		p.moveTransaction(20240207, 20240205, -45);
		db.update(p);
		assertNull(on(db, 20240205, p));
		assertEquals(-45, on(db, 20240207, p).amount, 0);
		assertEquals(PaymentFlag.FLAG_PAID, p.getFlag(20240207));
		assertEquals("auto", p.getNote(20240207));
		assertNull(p.getNote(20240205));
		assertEquals(0x00ff00, p.getHilighting(20240207));
		assertTrue(db.hasMoveUndo());

		// Undo restores the amount, flag, note and colour on the original date, leaves the target
		// without a flag, and consumes the undo entry.
		db.doMoveUndo();
		assertFalse(db.hasMoveUndo());
		assertEquals(-40, on(db, 20240205, p).amount, 0);
		assertNull(on(db, 20240207, p));
		assertEquals(PaymentFlag.FLAG_PAID, p.getFlag(20240205));
		assertEquals(PaymentFlag.FLAG_NONE, p.getFlag(20240207));
		assertEquals("auto", p.getNote(20240205));
		assertEquals(0x00ff00, p.getHilighting(20240205));
	}
}
