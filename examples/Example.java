/*
 * Parses the -p, -m and -f options and loads the budget file from today over the given number of
 * months. It then walks each day up to the database's end date. For each day it prints the date,
 * every transaction the filter matches with its amount, and the day's closing balance. Days where
 * nothing matches are skipped.
 */
import java.util.Iterator;

/**
 * Prints, from today on, each day with a transaction that the filter matches, and its closing
 * balance.
 * usage: Example [-p password] [-m months] [-f filter] FILE
 */
public class Example
{
	private static final String USAGE = "usage: Example [-p password] [-m months] [-f filter] FILE";

	public static void main(String[] args)
	{
		String password = null, filterText = "";
		int months = 12;
		CLIOpts opts = new CLIOpts("Example", args);
		int c;
		// getopt returns -1 once the options end. Any other value, such as '?' for an unknown
		// option, prints the usage and exits with status 2.
		while((c = opts.getopt("p:m:f:")) != -1)
		{
			switch(c)
			{
				case 'p': password = opts.optarg(); break;
				case 'm': months = Integer.parseInt(opts.optarg()); break;
				case 'f': filterText = opts.optarg(); break;
				default:
					System.err.println(USAGE);
					System.exit(2);
			}
		}
		String[] files = opts.getArgs();
		if(files == null || files.length != 1)
		{
			System.err.println(USAGE);
			System.exit(2);
		}
		// An encrypted file given without -p stops here with status 1, before any loading is
		// tried.
		if(password == null && BudgetDB.isEncrypted(files[0]))
		{
			System.err.println(files[0] + " is password protected: give -p password");
			System.exit(1);
		}
		StringBuffer errBuf = new StringBuffer();
		// day starts at today and serves twice: as the load's start date and as the loop cursor
		// that nextDay advances.
		SimpleCalendar day = new SimpleCalendar();
		BudgetDB db = BudgetDB.load(files[0], password, errBuf, day, months, false);
		if(db == null)
		{
			System.err.println(errBuf);
			System.exit(1);
		}
		Filter filter = new Filter(filterText);
		for(; !day.after(db.endDate); day.nextDay())
		{
			BudgetDay bd = db.getDay(day);
			if(!bd.hasTransactions())
				continue;
			String lines = "";
			for(Iterator it = bd.transactionIterator(); it.hasNext();)
			{
				Transaction t = (Transaction) it.next();
				if(filter.isMatch(t.pmt, t.amount, day.getDate()))
					lines += "  " + t.pmt.description + "  " + Budget.numFormatFrac2.format(t.amount) + "\n";
			}
			if(lines.length() > 0)
				System.out.print(BudgetDB.sDate(day.getDate()) + "\n" + lines
					+ "  balance " + Budget.numFormatFrac2.format(bd.closing_balance) + "\n");
		}
	}
}
