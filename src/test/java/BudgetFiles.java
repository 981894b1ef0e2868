import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: budget files in a temporary folder, loaded through BudgetDB.load.
 */
public abstract class BudgetFiles {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* writes the lines as ISO-8859-1 text, the budget file's encoding, and returns the path */
	String write(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		// Lines are joined with '\n' and end with one. getBytes turns characters outside
		// ISO-8859-1 into '?'.
		out.write((String.join("\n", lines) + "\n").getBytes("ISO-8859-1"));
		out.close();
		return f.getPath();
	}

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/* loads from 2024-01-01 with the rest of 2024 in range */
	static BudgetDB load(String fn, String password, StringBuffer errBuf) {
		return BudgetDB.load(fn, password, errBuf, new SimpleCalendar(20240101), 0, false);
	}

	static BudgetDB empty() {
		// A null file name gives an empty database on the same 2024 range, ready for add().
		return load(null, null, new StringBuffer());
	}

	static Payment payment(String description, double amount, int start, char freq_type, int mode) {
		Payment p = new Payment();
		p.description = description;
		p.amount = amount;
		p.startDate = start;
		p.freq_type = freq_type;
		p.setEndMode(mode);
		return p;
	}

	static Transaction on(BudgetDB db, int date, Payment p) {
		// Gives null when the payment has no transaction on that date.
		return db.getDay(new SimpleCalendar(date)).get(p);
	}
}
