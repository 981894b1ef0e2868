/*
 * Round-trips budget text files through BudgetDB. The FILE fixture holds one line of each kind the
 * loader reads, and the tests check what load parses from it and how bad lines and missing files
 * fail. They also check that save followed by load keeps the data and re-saving writes identical
 * bytes, and that save leaves an unchanged file alone. Password-protected files load back in both
 * the current form and the older XOR form.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BudgetFileTest extends BudgetFiles {
	/**
	 * Line forms as the assertions read them. '#' starts a comment. ':' lists balance adjustments
	 * as date:balance and day notes as date=note. '=' carries the notes, with an escaped comma.
	 * Every other line is a payment: an amount with optional '!', ';' or '%loan' suffixes, then a
	 * description, start date and frequency with an optional ';grace days'. Its options follow,
	 * such as $category, date:amount, a bare date, date=note, date; or date# flags, and
	 * date&colour.
	 */
	static final String[] FILE = {
		"# comment",
		":, 20240110:1500.0, 20240110=payday",
		"=,Household&#x002c; 2024",
		"-100.0;, Rent, 20240101, 1m, 0, 20241201, 32, , $home, 20240301:-120.0, 20240401, 20240501=paid late, 20240201;, 20240601#, 20240701&ff0000",
		"50.0!, Gift, 20240105, 2w, 0, 20240105, 16, ",
		"10.0, Daily, 20240101, 1d;2, 3, 20240101, 48, ",
		"200.0, Yearly, 20240115, 1y, 2, 20240115, 0, ",
		"-30.0%100.0, Loan, 20240120, 1m, 0, 20240120, 64, ",
		"20.0, Second Tuesday, 20240109, 1W, 3, 20240109, 48, ",
	};

	@Test
	public void loadReadsEveryKindOfLine() throws Exception {
		BudgetDB db = load(write("b.txt", FILE), null, new StringBuffer());
		// Six payment lines; the comment line and the ':' and '=' lines are not payments.
		assertEquals(6, db.size());
		assertEquals("Household, 2024", db.notes);
		Payment rent = db.get(0);
		assertEquals("home", rent.category);
		assertEquals(';', rent.flag_value);
		assertEquals(Payment.END_MODE_DATE, rent.getEndMode());
		// Rent pays -100 monthly, but one option sets the third month to -120 and a bare-date
		// option removes the fourth month's transaction.
		assertEquals(-120.0, on(db, 20240301, rent).amount, 0);
		assertNull(on(db, 20240401, rent));
		assertEquals("paid late", rent.getNote(20240501));
		assertEquals(';', rent.getFlag(20240201));
		assertEquals('#', rent.getFlag(20240601));
		assertEquals(0xff0000, rent.getHilighting(20240701));

		Payment gift = db.get(1);
		assertTrue(gift.disabled);
		assertEquals(Payment.END_MODE_INDEFINITE, gift.getEndMode());
		// Gift repeats every two weeks from its start, so the day two weeks on holds it and a day
		// in between does not.
		assertNotNull(on(db, 20240119, gift));
		assertNull(on(db, 20240112, gift));

		Payment daily = db.get(2);
		assertEquals(2, daily.grace_period_days);
		// The ';2' after the frequency sets a two-day grace period; the schedule has a transaction
		// on the third day and none on the fourth.
		assertNotNull(on(db, 20240103, daily));
		assertNull(on(db, 20240104, daily));

		// flags 0: the end mode follows from n_pays and the dates
		assertEquals(Payment.END_MODE_N_PAYS, db.get(3).getEndMode());
		// A '%' after the amount carries the loan amount, here 100, and with flags 0 this line's
		// end mode comes out as loan paid.
		assertEquals(Payment.END_MODE_LOAN_PAID, db.get(4).getEndMode());
		assertEquals(100.0, db.get(4).loan_amount, 0);

		// W: the same weekday in the same week of each month
		Payment nth = db.get(5);
		// The next two months' second Tuesdays hold it, but the April date checked does not, as
		// the schedule has ended by then.
		assertEquals(1, nth.frequency);
		assertNotNull(on(db, 20240213, nth));
		assertNotNull(on(db, 20240312, nth));
		assertNull(on(db, 20240409, nth));

		// The ':' line pins that day's closing balance at 1500 and marks it adjusted, whatever the
		// payments sum to.
		BudgetDay adjusted = db.getDay(new SimpleCalendar(20240110));
		assertTrue(adjusted.closing_balance_adjusted);
		assertEquals(1500.0, adjusted.closing_balance, 0);
		assertEquals("payday", db.getDayNote(new SimpleCalendar(20240110)));
	}

	@Test
	public void badLinesGiveNullWithTheLineNumber() throws Exception {
		String[][] bad = {
			{ "(2): Invalid frequency type 'x'", ":", "10.0, Bad, 20240101, 1x, 0, 20240101, 16, " },
			{ "(2): Invalid data", ":", "ten, Bad, 20240101, 1m, 0, 20240101, 16, " },
			{ "invalid option: '2024'", ":", "10.0, Bad, 20240101, 1m, 0, 20240101, 16, , 2024" },
			{ "Invalid option: '20240101?'", ":", "10.0, Bad, 20240101, 1m, 0, 20240101, 16, , 20240101?" },
		};
		// Each failed load must leave errinfo.txt in the working directory, so it is deleted first
		// to show that this load wrote it.
		File errinfo = new File("errinfo.txt");
		for(int i = 0; i < bad.length; i++) {
			errinfo.delete();
			StringBuffer errBuf = new StringBuffer();
			assertNull(load(write("bad.txt", bad[i][1], bad[i][2]), null, errBuf));
			assertTrue(errBuf.toString(), errBuf.toString().contains(bad[i][0]));
			assertTrue(errinfo.exists());
		}
		StringBuffer errBuf = new StringBuffer();
		// A path that does not exist gives null and an 'unable to open' message rather than an
		// exception.
		assertNull(load(path("missing.txt"), null, errBuf));
		assertTrue(errBuf.toString().contains("unable to open"));
	}

	@Test
	public void saveAndLoadGiveTheSameData() throws Exception {
		BudgetDB db = load(write("b.txt", FILE), null, new StringBuffer());
		// A comma, a line break and characters outside ISO-8859-1 in the description, plus commas
		// in the URL and the day note, must all survive the ISO-8859-1 file through escaping.
		db.get(1).description = "Gift, for \u00e9mile\nand \u20ac";
		db.get(1).setURL("http://example.org/a,b");
		db.setDayNote(new SimpleCalendar(20240301), "day, note");
		db.notes = "line1\nline2";
		String out = path("out.txt");
		assertTrue(db.save(out, null, new StringBuffer()));
		BudgetDB back = load(out, null, new StringBuffer());
		assertEquals("line1\nline2", back.notes);
		assertEquals("day, note", back.getDayNote(new SimpleCalendar(20240301)));
		assertEquals(db.size(), back.size());
		for(int i = 0; i < db.size(); i++) {
			Payment a = db.get(i), b = back.get(i);
			assertEquals(a.description, b.description);
			assertEquals(a.amount, b.amount, 0);
			assertEquals(a.loan_amount, b.loan_amount, 0);
			assertEquals(a.disabled, b.disabled);
			assertEquals(a.flag_value, b.flag_value);
			assertEquals(a.category, b.category);
			assertEquals(a.grace_period_days, b.grace_period_days);
			assertTrue(a.isSameSchedule(b));
			assertEquals(a.getNote(0), b.getNote(0));
			assertEquals(a.opt.size(), b.opt.size());
		}
		assertEquals(0xff0000, back.get(0).getHilighting(20240701));
		assertEquals('#', back.get(0).getFlag(20240601));
		// saving it again writes the same bytes
		String again = path("again.txt");
		assertTrue(back.save(again, null, new StringBuffer()));
		// Byte equality shows that save output depends only on the data, so loading and re-saving
		// is stable.
		assertArrayEquals(Files.readAllBytes(new File(out).toPath()), Files.readAllBytes(new File(again).toPath()));
	}

	@Test
	public void saveKeepsAnUnchangedFileAndRemovesItsBackup() throws Exception {
		String fn = write("b.txt", FILE);
		BudgetDB db = load(fn, null, new StringBuffer());
		assertTrue(db.save(fn, null, new StringBuffer()));
		File f = new File(fn);
		// An old modification time that stays unchanged shows the second save of identical data
		// did not rewrite the file.
		f.setLastModified(1000000000000L);
		assertTrue(db.save(fn, null, new StringBuffer()));
		assertEquals(1000000000000L, f.lastModified());

		// a changed file is replaced; an existing numbered file is not used as the backup
		write("b.txt.1", "keep");
		db.get(0).amount = -99;
		assertTrue(db.save(fn, null, new StringBuffer()));
		assertEquals(-99.0, load(fn, null, new StringBuffer()).get(0).amount, 0);
		// After the changed data replaces the file, the existing .1 still holds its own text and
		// no .2 is left behind.
		assertEquals("keep\n", new String(Files.readAllBytes(new File(fn + ".1").toPath())));
		assertFalse(new File(fn + ".2").exists());
	}

	@Test
	public void passwordProtectedFiles() throws Exception {
		BudgetDB db = load(write("b.txt", FILE), null, new StringBuffer());
		String enc = path("enc.txt");
		assertTrue(db.save(enc, "s3cret", new StringBuffer()));
		assertTrue(BudgetDB.isEncrypted(enc));
		// The plain description must not appear anywhere in the encrypted bytes.
		assertFalse(new String(Files.readAllBytes(new File(enc).toPath())).contains("Rent"));
		assertTrue(BudgetDB.isDecryptable(enc, "s3cret"));
		// isDecryptable tells the right password from a wrong one without loading; a load with the
		// wrong one returns null and a message containing 'failed'.
		assertFalse(BudgetDB.isDecryptable(enc, "wrong"));
		StringBuffer errBuf = new StringBuffer();
		assertNull(load(enc, "wrong", errBuf));
		assertTrue(errBuf.toString().contains("failed"));
		BudgetDB back = load(enc, "s3cret", new StringBuffer());
		assertEquals(6, back.size());
		assertEquals("Household, 2024", back.notes);
		assertEquals(-120.0, on(back, 20240301, back.get(0)).amount, 0);
		assertFalse(BudgetDB.isEncrypted(write("plain.txt", FILE)));
	}

	@Test
	public void olderEncryptedFilesAreXoredWithThePassword() throws Exception {
		String[] lines = new String[FILE.length + 1];
		// The older header; each following line is the fixture line XORed character by character
		// with the password.
		lines[0] = "#db*Encrypted";
		for(int i = 0; i < FILE.length; i++)
			lines[i + 1] = xor(FILE[i], "pw");
		String fn = write("old.txt", lines);
		assertTrue(BudgetDB.isEncrypted(fn));
		BudgetDB db = load(fn, "pw", new StringBuffer());
		assertEquals(6, db.size());
		assertEquals("Rent", db.get(0).description);
		assertEquals("home", db.get(0).category);
	}

	/* each character XORed with the password's, unless that gives a line break */
	static String xor(String s, String pass) {
		char[] c = s.toCharArray();
		for(int i = 0; i < c.length; i++) {
			char x = (char) (c[i] ^ pass.charAt(i % pass.length()));
			// A character that would turn into '\n' or '\r' is left unchanged, so each XORed line
			// stays one line in the file; the load below still recovers the fixture from this
			// form.
			if(x != '\n' && x != '\r')
				c[i] = x;
		}
		return new String(c);
	}

	@Test
	public void escapingWriterAndDescriptions() throws Exception {
		// Comma, line feed and characters above ASCII, as é and € show here, are written as &#x
		// plus four lowercase hex digits and ';', so no raw comma or line break reaches the file.
		assertEquals("a&#x002c;b&#x000a;&#x00e9;", new String(UnicodishBufferedWriter.str2unicodish("a,b\n\u00e9")));
		java.io.StringWriter sw = new java.io.StringWriter();
		UnicodishBufferedWriter w = new UnicodishBufferedWriter(sw);
		w.write("x,\u20ac");
		w.close();
		assertEquals("x&#x002c;&#x20ac;", sw.toString());
		String s = "r\u00e9sum\u00e9, 5\u20ac\nnext";
		String enc = BudgetDB.encodeDescription(s);
		assertEquals(-1, enc.indexOf(','));
		assertEquals(s, BudgetDB.decodeDescription(enc));
		// the older escapes: 0xff for a comma, 0xfe for a line break, a bad hex code gives '?'
		assertEquals("a,b\nc?", BudgetDB.decodeDescription("a\u00ffb\u00fec&#xzzzz;"));
	}
}
