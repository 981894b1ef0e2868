import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Number formatting and text helpers shared by Filter and Payment.
 */
public class Budget
{
	/* amounts shown with exactly two decimals, e.g. -120 gives "-120.00" */
	public static final NumberFormat numFormatFrac2 = NumberFormat.getNumberInstance();
	static {
		numFormatFrac2.setMinimumFractionDigits(2);
		numFormatFrac2.setMaximumFractionDigits(2);
		// Without grouping, 1234 prints as "1234.00" in every locale.
		numFormatFrac2.setGroupingUsed(false);
	}

	/**
	 * Reads a typed amount such as "-120" or "1,234.50" in the default locale; throws when the
	 * text is not a number.
	 */
	public static double toDouble(String s) throws ParseException
	{
		String t = s.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getNumberInstance().parse(t, pos);
		// parse stops at the first character it cannot use, so the index check rejects trailing
		// text such as "12abc". Blank text gives null and throws.
		if(n == null || pos.getIndex() != t.length())
			throw new ParseException("Not a number: '" + s + "'", pos.getErrorIndex());
		return n.doubleValue();
	}

	/* each line break becomes a space */
	public static String remove_new_lines(String s)
	{
		// "\r\n" becomes two spaces.
		return s.replace('\n', ' ').replace('\r', ' ');
	}
}
