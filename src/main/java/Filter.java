import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

// This class filters payments 
public class Filter {
    public boolean OR_mode = false;
    public String  filter; // remember original filter string

    // if first character of this filter is '-' then this filter is not really wanted but is kept
    // around to make back/fowards easier
    public boolean deleted = false;

    // class to hold a single term of the filter        
    private class elm{
        boolean invert;
        int name;
        String exp;
        double val;
        public elm(int n, String e, boolean inverted) {
            name   = n;
            exp    = e;
            invert = inverted;
            // Only the amount comparisons and range terms get a numeric value; text that does not
            // parse becomes 0, so "<abc" compares against zero and "range:active" takes the
            // non-year branch.
            if( (n>=LT && n<=GT) || n == RANGE) {
                try {
                    this.val = Budget.toDouble(exp);
                } catch(Exception e2) {
                    this.val = 0;
                }
            }
        }
    }

    // elements to filter on (all elements must match for filter to be true, unless in OR mode)
    private Vector elms = new Vector();

    // constants
    private final static int UNKNOWN = -1;

    // match against date, description, category, amount and note together
    private final static int ALL     = 0;

    private final static int CAT     = 1; // select by category (substring match)

    // Note this description is also in "all"
    private final static int DESC    = 2;

    private final static int DATE    = 3; // filter based on transaction date

    // numeric comparisons against the amount
    private final static int LT      = 4; // search based on less than 
    private final static int EQ      = 5; // search based on equal to
    private final static int GT      = 6; // etc
    private final static int NOTE    = 7;

    private final static int RANGE   = 8;

    /**
     * The position in this list is the term's type code, so it must stay in step with the
     * constants above; an unknown "name:" prefix gives -1, which isMatch rejects.
     */
    private static List names = Arrays.asList(new String[]{
            "all",  "cat", "desc", "date", "lt", "eq", "gt", "note", "range" });

    // parse the explicit filter
    public Filter(String filter) {
        this.filter = filter;

        // form of quick/explicit filter is "[-][|][~]tok": 
        // note the deleted and invert specifiers
        if((this.deleted=filter.startsWith("-"))) {
            filter = filter.substring(1);
        }

        // note the or-mode specifier
        if(0<filter.length() && filter.charAt(0)=='|') {
            this.OR_mode = true;
            filter = filter.substring(1);
        }

        // set the tests to be performed
        String tokens[] = BudgetDB.split(filter.toLowerCase(), ' ');
        // An empty or all-space filter leaves no terms, and such a filter matches every payment.
        if(!(tokens == null || // test 1: empty filter ""
                tokens.length==0 ||  // test 2
                tokens[0] == null || //test 3
                tokens[0].length() == 0)) {  // test 4

            // for each test required set up a condition
            for(int i=0; i<tokens.length; i++) {
                if(tokens[i] == null || tokens[i].length() == 0) continue;
                // Underscores stand for spaces, since tokens are split on spaces, so
                // "desc:car_tax" searches for "car tax".
                tokens[i] = tokens[i].replace('_', ' ');
                // The "~" is taken off before the lead character is read, so "~<100" is an
                // inverted less-than test.
                boolean inverted = tokens[i].startsWith("~");
                if(inverted)
                    tokens[i] = tokens[i].substring(1);
                if(tokens[i].length() == 0) continue;

                // fast filter
                char lead_char = tokens[i].charAt(0);
                //  implicit filter by amount e.g. "<100"
                if      ( lead_char == '<') 
                    elms.add(new elm(LT,tokens[i].substring(1),inverted));
                else if ( lead_char == '=') 
                    elms.add(new elm(EQ,tokens[i].substring(1),inverted));
                else if ( lead_char == '>')
                    elms.add(new elm(GT,tokens[i].substring(1),inverted));
                else {

                    // explicit filter
                    int colon;
                    // Only the first colon splits name from value, so "note:a:b" searches notes
                    // for "a:b".
                    if( -1 != (colon=tokens[i].indexOf(":"))) {
                        int filter_type = names.indexOf(tokens[i].substring(0,colon));

                        // note the names must occur in names above in corresponding order
                        elms.add(new elm(filter_type,tokens[i].substring(colon+1),inverted));
                    } else {
                        // A bare word with no prefix searches the combined text of date,
                        // description, category, amount and notes.
                        elms.add(new elm(ALL,tokens[i],inverted));
					}
				}
			}
		}
	}

	/**
	 * Tests whether the specified dated occurrence of the specified Payment matches this filter.
	 *
	 * @param pay the Payment variable (primary key)
	 * @param amt the amount of this occurrence
	 * @param date the date of this occurrence
	 * @return true iff the criteria matched
	 */
	public boolean isMatch(Payment pay, double amt, int date) {
		// With no terms every payment matches.
		if (this.elms.size() == 0) {
			return true;
		}

		int mcount = 0; // count of matching terms
		// The combined text is built at most once per call and reused by every ALL term.
		String allx = null, x = null;

		// all/match elements in turn must match (" and " all)
		for (Iterator i = this.elms.iterator(); i.hasNext();) {
			elm e = (elm) i.next();
			boolean match = false;
			boolean strtest = true;
			x = null;
			switch (e.name) {
				case DESC:
					x = pay.description.toLowerCase();
					break;
				case CAT:
					if (pay.category != null) {
						x = pay.category.toLowerCase();
					}
					break;
	
				case ALL:
					// match for text fields only, performed once
					if (null == allx) {
						// The combined text uses the payment's start date, not the occurrence
						// date.
						String yyyymmdd = BudgetDB.sDate(pay.startDate);
						allx =
							new StringBuffer()
								.append(yyyymmdd)
								.append(" ")
								.append(pay.description)
								.append(" ")
								.append(pay.category)
								.append(" ")
								.append(Budget.numFormatFrac2.format(amt))
								.append(pay.getNote(date))
								.toString();
						allx = allx.toLowerCase();
					}
					x = allx;
					break;
	
				case NOTE:
					x = pay.getNote(date);
					x = (null == x) ? null : x.toLowerCase();
					break;
	
				case DATE:
					// Date terms are substring matches on the formatted start date, so a partial
					// date prefix can match.
					x = BudgetDB.sDate(pay.startDate).toLowerCase();
					break;
	
				case LT:
					strtest = false;
					match = (amt < e.val);
					break;
	
				case EQ:
					strtest = false;
					match = (e.val == (amt));
					break;
	
				case GT:
					strtest = false;
					match = (amt > e.val);
					break;
	
				case RANGE:
					strtest = false;
					if (e.exp.equals("disabled")) {
						match = pay.disabled;
					} else {
						int today = new SimpleCalendar().get();
						boolean indefiniteEnding = pay.getEndMode() == Payment.END_MODE_INDEFINITE;
						// A numeric range value is read as a year; zero, including unparsable
						// words, falls through to the active, past and future checks.
						if (e.val != 0) {
							// range is specified to be a year
							match = SimpleCalendar.getYear(pay.startDate) <= e.val
								&& (indefiniteEnding || (!indefiniteEnding && e.val <= SimpleCalendar.getYear(pay.endDate)));
							if (!match) {
								// the year doesn't match the base range
								// see if it matches any option within that year
								int val1 = (int) (e.val * 10000.0) + 65;
								int val2 = (int) (e.val * 10000.0) + 1231;
								PaymentOption opts[] = pay.getOpt(val1, val2);
								match = null != opts;
							}
						} else {
							// range is based on active, past or future
							if (e.exp.equals("active"))
								match =
									pay.startDate <= today
										&& (indefiniteEnding || (!indefiniteEnding && today <= pay.endDate));
							else if (e.exp.equals("past"))
								match = pay.endDate < today && !indefiniteEnding;
							else if (e.exp.equals("future"))
								match = today < pay.startDate;
						}
					}
					break;
	
				default:
					// An unknown term type fails the whole filter, even in OR mode.
					return false;
			}

			// handle string search
			if (strtest) {
				// A missing field leaves match false, so "~cat:x" matches payments with no
				// category.
				if (x != null) {
					match = -1 != x.indexOf(e.exp);
				}
			}

			// if to be inverted for match/not matched make it so
			if (e.invert)
				match = !match;

			// In AND mode the first failing term ends the test; in OR mode failures are only
			// counted out.
			if (!match && !OR_mode)
				return false; // exit immeduately in AND mode.

			if (match)
				mcount++;
		} // else in OR mode carry on...
		// In AND mode reaching here means every term matched, and there is at least one.
		return mcount != 0; // matched iff at least one term matched
	}
}
