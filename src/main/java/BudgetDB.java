/*
 * Keeps a budget as a list of recurring Payment entries plus one adjustments pseudo-payment,
 * projects them onto a day-by-day BudgetDay array that covers whole calendar years, and reads and
 * writes them as a comma-separated text file that may be XOR- or Blowfish-encoded line by line.
 * load parses the file with loadFileData, and the constructor then calls rebuildDB, which sizes
 * the day array and places each payment's occurrences through update. getDay computes running
 * balances lazily with calcBalances, guarded by the in_sync flag that placement changes clear.
 * save writes the same line format back, skips the write when the bytes are unchanged, and keeps a
 * numbered backup while it overwrites the file. The static Blowfish instance bf is state shared by
 * all instances: loadFileData and save reset it, and encryptString and decryptString choose their
 * method from it, so encoding calls must follow the load or save that set it.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class BudgetDB
{
	/* data members */
	private Vector payments;
	/**
	 * Pseudo-payment whose options are manual closing-balance overrides keyed by yyyymmdd date and
	 * whose notes serve as day notes; it is saved as the ":" line and is never stored in payments.
	 */
	protected Payment adjustments;
	/**
	 * One slot per day for every year from startYear through endDate's year, so slots before
	 * startDate in the first year exist but calIndex never returns them.
	 */
	private BudgetDay[] budgetDay;
	public SimpleCalendar startDate, endDate;
	public String notes = "";
	public String version = "1";
	private int startYear;
	/**
	 * yOffset[k] is the budgetDay index of the first slot of year startYear+k.
	 */
	private int[] yOffset;
	/**
	 * True only while budgetDay balances reflect every placed transaction and adjustment; update
	 * and removeFromBudgetDays clear it, and calcBalances sets it before recomputing.
	 */
	private boolean in_sync;
	/**
	 * Static and reassigned by every constructor call, so all instances share the comparator built
	 * most recently.
	 */
	private static Comparator comparator;
	
	/**
	 * Bumped whenever placements or adjustments change, which lets a caller detect that the
	 * projection moved since it last looked.
	 */
	public int updateCount = 0;
	
	/**
	 * First-line markers: the first selects XOR decoding with the password, the second selects
	 * Blowfish with lines stored as hex.
	 */
	private static final String encrypted = "#db*Encrypted";
	private static final String encrypted2 = "#db*encrypted";
	/**
	 * Shared by every instance and by the static helpers; when it is non-null, encryptString and
	 * decryptString use Blowfish whatever password they are given.
	 */
	private static Blowfish bf = null;
	
	/**
	 * Taken once when the class is initialised, so tentative placement in update keeps using that
	 * day for the rest of the process.
	 */
	private static int today;
    static {
    	today = new SimpleCalendar().getDate();
    }
	
	public String fileName = null;

	/**
	 * yyyymmdd copies of startDate and endDate, letting calIndex reject out-of-range days with two
	 * integer compares.
	 */
	public int startDateAsInt, endDateAsInt;
	
	private static final String NOTES_KEY = "notes";
	private static final String VERSION_KEY = "version";

	/**
	 * Reordering changes which Payment get(i) returns and which entry wins ties in
	 * getMostChangedPayment.
	 */
	public void sort() {
		// sort payment entries by description, start date and end date
		Collections.sort(payments, comparator);
	}
	
	/**
	 * Returns the payment with the most option entries; on a tie the earlier one in list order is
	 * kept, and an empty list gives null.
	 */
	public Payment getMostChangedPayment() {
		if(payments.size() > 0)
		{
			Payment ret = (Payment) payments.get(0);
			for(int i=1;i<payments.size();i++)
			{
				Payment pmt = (Payment) payments.get(i);
				if(pmt.opt.size() > ret.opt.size())
					ret = pmt;
			}
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * Takes ownership of the parsed payments and adjustments, builds the day projection, then
	 * renames clashing categories and descriptions; meta of null keeps the field defaults for
	 * notes and version.
	 */
	private BudgetDB (Vector payments,
		Payment adjustments, SimpleCalendar today, int months_ahead,
		boolean limitLeftSpan, Properties meta)
	{
		// Orders case-insensitively by description, then by startDate, then by endDate;
		// subtracting yyyymmdd integers keeps chronological order because later dates are always
		// larger numbers.
		comparator = new Comparator() {
			public int compare(Object o1, Object o2)
			{
				Payment p1 = (Payment) o1;
				Payment p2 = (Payment) o2;

				if(p1.description.equalsIgnoreCase(p2.description))
				{
					if(p1.startDate == p2.startDate)
						return p1.endDate - p2.endDate;
					return p1.startDate - p2.startDate;
				}
				return (p1.description.compareToIgnoreCase(p2.description));
			}
		};
		
		this.payments = payments;
		this.adjustments = adjustments;
		if(meta != null){
			this.notes   = meta.getProperty(NOTES_KEY, "");
			this.version = meta.getProperty(VERSION_KEY, "1");
		}
		rebuildDB(today, months_ahead, limitLeftSpan);

		// fix category names if they are duplicates of description
		// by adding hyphen
		Iterator iter = payments.iterator();
		while(iter.hasNext()) {
			Payment pmt = (Payment) iter.next();
			while(!isValidCategory(pmt.category, null))
				pmt.category += "-";
		}
		// fix description names if they are duplicates of category
		// by adding hyphen
		iter = payments.iterator();
		while(iter.hasNext()) {
			Payment pmt = (Payment) iter.next();
			while(!isValidDescription(pmt.description, null))
				pmt.description += "-";
		}

	}

	/**
	 * A name is a usable category unless it is the reserved "(Unaccounted)" label or equals the
	 * description of some payment other than except; null means no category and always passes.
	 */
	public boolean isValidCategory(String name, Payment except) {
		if(name == null) return true;
		if(name.equals("(Unaccounted)")) return false;
		Iterator iter = payments.iterator();
		while(iter.hasNext()) {
			Payment p2 = (Payment) iter.next();
			if(p2 == except) continue;
			if(p2.description.equals(name)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A name is a usable description unless it equals the non-null category of some payment other
	 * than except; payments without a category never conflict.
	 */
	public boolean isValidDescription(String name, Payment except) {
		Iterator iter = payments.iterator();
		while(iter.hasNext()) {
			Payment p2 = (Payment) iter.next();
			if(p2 == except) continue;
			if(p2.category != null && p2.category.equals(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recomputes the date window from cal, sizes budgetDay for it, replaces every payment's
	 * placements and reapplies adjustments; balances are left for getDay or calcBalances to
	 * compute.
	 */
	public void rebuildDB(SimpleCalendar cal,
			int months_ahead, boolean limitLeftSpan) {
		SimpleCalendar tmp = new SimpleCalendar(cal);
		tmp.add(SimpleCalendar.MONTH, -2);
		// dlimit is two months before cal; only adjustments older than this can anchor the window
		// start.
		int dlimit = tmp.getDate();
		int mindate = 0;
		int maxdate = tmp.getDate();

		// compute mindate, maxdate, Date Range
		for(int i=0;i < adjustments.opt.size();i++)
		{
			PaymentOption po = (PaymentOption) adjustments.opt.get(i);
			// mindate becomes the latest adjustment date before dlimit, while maxdate, despite its
			// name, drops to the earliest adjustment date or stays at dlimit.
			if(po.date < dlimit && mindate < po.date)
				mindate = po.date;
			if(maxdate > po.date)
				maxdate = po.date;
		}
		// Without an old enough adjustment, the start falls back to the earliest of dlimit, any
		// payment start and any non-deleted option date.
		if(0 == mindate) {
			mindate = tmp.getDate();
			for(int i=0;i < payments.size();i++)
			{
				Payment p = (Payment) payments.get(i);
				if(p.startDate < mindate)
					mindate = p.startDate;
				for(int j=0;j < p.opt.size();j++)
				{
					PaymentOption po = (PaymentOption) p.opt.get(j);
					if(po.deleted)
						continue;
					if(po.date < mindate)
						mindate = po.date;
				}
			}
		}
		// With limitLeftSpan, maxdate is lowered further to the earliest payment start or
		// non-deleted option, so it holds the earliest date seen anywhere.
		if(limitLeftSpan)
		{
			for(int i=0;i < payments.size();i++)
			{
				Payment p = (Payment) payments.get(i);
				if(maxdate > p.startDate)
					maxdate = p.startDate;
				for(int j=0;j < p.opt.size();j++)
				{
					PaymentOption po = (PaymentOption) p.opt.get(j);
					if(po.deleted)
						continue;
					if(maxdate > po.date)
						maxdate = po.date;
				}
			}
		}
		// Starts the window at that earliest date widened to January 1 with limitLeftSpan,
		// otherwise at the anchor found above.
		startDate = new SimpleCalendar(limitLeftSpan ? maxdate : mindate);
		if(limitLeftSpan)
		{
			// expand range to beginning of the year
			startDate.set(SimpleCalendar.MONTH, 0);
			startDate.set(SimpleCalendar.DAY_OF_MONTH, 1);
		}

		// Special handling of loans
		for(int i=0;i < payments.size();i++)
		{
			Payment pmt = (Payment) payments.get(i);
			// A start strictly inside a loan's actual span is pulled back to the loan's first
			// date, so calcLoanSchedule and the placed loan payments see the loan from its
			// beginning.
			if(pmt.getEndMode() == Payment.END_MODE_LOAN_PAID)
			{
				LoanSchedule loanschedule = calcLoanSchedule(pmt);
				if(startDate.after(loanschedule.actualStartCal) &&
					startDate.before(loanschedule.actualEndCal))
				{
					startDate.set(loanschedule.actualStartCal.get());
				}
			}
		}		
		// Snaps the start to the first of its month after all adjustments above.
		startDate.set(SimpleCalendar.DAY_OF_MONTH, 1);
		
		// end of the year that is months_ahead from cal
		endDate = new SimpleCalendar(cal);
		endDate.add(SimpleCalendar.MONTH, months_ahead);
		endDate.set(SimpleCalendar.MONTH, 11);
		endDate.set(SimpleCalendar.DAY_OF_MONTH, endDate.getActualMaximum(SimpleCalendar.DAY_OF_MONTH));
		
		// compute startYear, the length of year span, and yOffset[]
		SimpleCalendar t = new SimpleCalendar(startDate);
		startYear = startDate.get(SimpleCalendar.YEAR);
		int span_len = endDate.get(SimpleCalendar.YEAR) - startYear + 1;
		int offset = 0;
		yOffset = new int[span_len];
		// Each year gets getMaximumDayOfYear() slots; if the first year has 366, the second year's
		// offset is 366 and its tenth day maps to index 375.
		for(int i=0;i<span_len;i++)
		{
			yOffset[i] = offset;
			offset += t.getMaximumDayOfYear();
			t.add(SimpleCalendar.YEAR, 1);
		}
		// allocate storage for budgetDay array
		budgetDay = new BudgetDay[offset];
		for(int i=0;i<offset;i++)
			budgetDay[i] = new BudgetDay();
		
		// Must be set before the update calls below, because calIndex filters against these two
		// values.
		startDateAsInt = startDate.get();
		endDateAsInt = endDate.get();
		
		// compute opening/closing balance, etc...
		for(int i=0;i < payments.size();i++)
		{
			// The old BudgetDay objects were just discarded, so calendarDays is cleared and update
			// runs with ignoreCurrentBudgetDays false to skip removing from days that no longer
			// exist.
			Payment p = get(i);
			p.calendarDays.clear();
			update(p, false);
		}
		updateAdjustments(null);
	}
	
	/**
	 * Widens the start to January 1 of its year. budgetDay already holds whole years from
	 * startYear, so every index calIndex can now return still falls inside the array.
	 */
	public void setLeftLimit(int newLimit) {
		// extend to the beginning of the year
		startDate.set(SimpleCalendar.MONTH, 0);
		startDate.set(SimpleCalendar.DAY_OF_MONTH, 1);
		startDateAsInt = startDate.get();
	}
	
	/**
	 * Maps a day to its budgetDay slot, or -1 outside [startDate, endDate]; the day index is
	 * yOffset for its year plus day-of-year minus 1, so the second day of startYear gives 1.
	 */
	private int calIndex(SimpleCalendar cal)
    {
		int d2 = cal.y*10000 + (cal.m+1)*100 + cal.d;
		if(d2 < startDateAsInt || d2 > endDateAsInt) 
			return -1;
        return yOffset[cal.y - startYear] + cal.getDayOfYear() - 1;
    }

	/**
	 * Starts from the current date, so the result is never later than today; unlike rebuildDB it
	 * also counts deleted options.
	 */
	public int getOldestAdjustmentDate() {
		int mindate = new SimpleCalendar().getDate();
		for(int i=0;i < adjustments.opt.size();i++)
		{
			PaymentOption po = (PaymentOption) adjustments.opt.get(i);
			if(po.date < mindate)
				mindate = po.date;
		}
		Iterator iter = payments.iterator();
		while(iter.hasNext()) {
			Payment p = (Payment) iter.next();
			for(int i=0;i < p.opt.size();i++)
			{
				PaymentOption po = (PaymentOption) p.opt.get(i);
				if(po.date < mindate)
					mindate = po.date;
			}
		}
		return mindate;
	}
	
	/**
	 * Looks only at the first line; a missing or unreadable file, or any other marker, gives
	 * false.
	 */
	public static boolean isEncrypted(String fn) {
		boolean isEnc = false;
    	BufferedReader input = null;
		try {
            input = new BufferedReader(new FileReader(fn));
            String line = input.readLine();
            if(line != null && (line.equals(encrypted) || line.equals(encrypted2)))
            	isEnc = true;
        } catch (Exception e) {}
        finally {
			try {
				if(input != null)
					input.close();
			} catch(Exception e) {}
        }
        return isEnc;
	}

	/**
	 * Parses into throwaway containers with meta null, so no error file is written; true only when
	 * every line parsed, which also leaves bf set for that file.
	 */
	public static boolean isDecryptable(String fn, String pass) {
		Payment adjustments = new Payment();
		Vector payments = new Vector(50);
		return loadFileData(fn, pass, new StringBuffer(),
				adjustments, payments, null);
	}

    /**
     * Parses fn line by line into adjustments, payments and meta, appending one message per bad
     * line to errBuf and continuing. Returns true only with zero errors; payments from good lines
     * are still added when the result is false.
     */
    private static boolean loadFileData(String fn, String password,
    		StringBuffer errBuf,
    		Payment adjustments, Vector payments, Properties meta
    		)
    {
    	int lineno = 0;
    	int errcount = 0;
    	int entry_id=1;
    	BufferedReader input = null;
    	String line = null;

		if(meta != null) {
			meta.setProperty(NOTES_KEY, "");
			meta.setProperty(VERSION_KEY, "1");
		}

    	// Cleared so that only a Blowfish header in this file turns Blowfish on.
    	bf = null;
		errBuf.append("loading '"+fn+"'...\n");
        try {
            // ISO-8859-1 maps each byte to one char and back, matching the writer in save.
            input = new BufferedReader(
            	new InputStreamReader(new FileInputStream(fn), "ISO-8859-1"));
            while ((line = input.readLine()) != null) {
            	lineno++;
            	if(1 == lineno)
            	{
            		/* check if input is encrypted
            		 */
            		if(line.equals(encrypted))
            		{
            			// XOR header: bf stays null and the password is kept, so decryptString
            			// XORs every later line.
            			continue;
            		} else if(line.equals(encrypted2))
            		{
            			bf = new Blowfish();
            			bf.setPassword(password);
            			continue;
            		} else {
            			// No header: the password is dropped, so decryptString hands the line back
            			// unchanged, and this first line is parsed as data.
            			password = null;
            		}
            	}
        		String v = decryptString(line, password);
        		
        		/* Skip empty lines and comment lines.
        		 */
        		if(v.length() == 0 || '#' == v.charAt(0))
        			continue;

        		StringTokenizer st = new StringTokenizer(v, ",");
        		// A fresh Payment per line; it is added to payments only after every field and
        		// option parsed.
        		Payment p = new Payment();
        		try {
                    p.id = entry_id;
        			String tok = st.nextToken().trim();
        			// The first field selects the line kind: ":" adds options to adjustments, "="
        			// sets notes, an empty field sets version, anything else begins a payment.
        			if(tok.equals(":"))
        			{
        				/* adjustments line */
        				p = adjustments;
        			} else if(tok.equals("=")) {
        				if(st.hasMoreTokens() && meta != null) {
        					meta.setProperty(NOTES_KEY, decodeDescription(st.nextToken().trim()));
        				}
        				continue;
        			} else if(tok.equals("")) {
        				if(st.hasMoreTokens() && meta != null) {
        					meta.setProperty(VERSION_KEY, decodeDescription(st.nextToken().trim()));
        				}
        				continue;
        			} else {
        				// The amount field reads amount[%loan][!][flag], the order save writes, so
        				// markers are cut from the right: the flag character first, then '!', then
        				// the loan part; e.g. "300%1000!" gives amount 300, loan 1000 and
        				// disabled.
        				p.flag_value = PaymentFlag.FLAG_NONE;
        				int idx = tok.indexOf(PaymentFlag.FLAG_NONE);
        				if(-1 != idx)
        				{
        					p.flag_value = PaymentFlag.FLAG_NONE;
        					tok = tok.substring(0,idx);
        				}
        				idx = tok.indexOf(PaymentFlag.FLAG_PAID);
        				if(-1 != idx)
        				{
        					p.flag_value = PaymentFlag.FLAG_PAID;
        					tok = tok.substring(0,idx);
        				}
        				idx = tok.indexOf(PaymentFlag.FLAG_IMPORTANT);
        				if(-1 != idx)
        				{
        					p.flag_value = PaymentFlag.FLAG_IMPORTANT;
        					tok = tok.substring(0,idx);
        				}
        				idx = tok.indexOf('!');
        				if(-1 != idx)
        				{
        					p.disabled = true;
        					tok = tok.substring(0,idx);
        				}
        				idx = tok.indexOf('%');
        				if(-1 != idx)
        				{
        					p.loan_amount = Double.parseDouble(
        							tok.substring(idx+1));
        					tok = tok.substring(0,idx);
        				}
        				p.amount = Double.parseDouble(tok);
        				// Counts only lines whose amount parsed; note the id above was taken
        				// before this increment.
        				entry_id++;
        				p.description = decodeDescription(st.nextToken().trim());
        				p.startDate = Integer.parseInt(st.nextToken().trim());
        				// The frequency field is a count followed by one type letter, with an
        				// optional ";grace" suffix; "2w;5" gives frequency 2, type 'w' and 5 grace
        				// days.
        				tok = st.nextToken().trim();
        				if(-1 != (idx = tok.indexOf(';'))) {
        					p.grace_period_days = Integer.parseInt(tok.substring(idx+1));
        					tok = tok.substring(0,idx);
        				}
        				p.frequency = Integer.parseInt(tok.substring(0,tok.length()-1));
        				p.freq_type = tok.charAt(tok.length()-1);
        				// Only the letters d, w, W, m and y are accepted; anything else discards
        				// the whole line.
        				if(-1 == "dwWmy".indexOf(p.freq_type)) {
        	    			errBuf.append(
        	    				"("+lineno+"): "+
        						"Invalid frequency type '"+p.freq_type+"'\n");	
        	    			errcount++;
        	    			continue;
        				}
        				// 'W' ignores its count because addPeriod steps nth-weekday schedules by
        				// occurrence number only.
        				if(p.freq_type == 'W') p.frequency = 1;
        				p.n_pays = Integer.parseInt(st.nextToken().trim());
        				p.endDate = Integer.parseInt(st.nextToken().trim());
        				// An end date before the start is raised to the start.
        				p.endDate = Math.max(p.endDate, p.startDate);
        				p.flags = Integer.parseInt(st.nextToken().trim());
        				// Files without an explicit end mode get one inferred: no count with equal
        				// start and end means indefinite, a non-zero count means a fixed number of
        				// payments, otherwise the end date rules.
        				if(p.getEndMode() == Payment.END_MODE_UNDEFINED) {
        					if(p.n_pays == 0 && p.startDate == p.endDate) {
        						p.setEndMode(Payment.END_MODE_INDEFINITE);
        					} else if(p.n_pays != 0) {
        						p.setEndMode(Payment.END_MODE_N_PAYS);
        					} else {
        						p.setEndMode(Payment.END_MODE_DATE);
        					}
        				}
        				p.image_path = decodeDescription(st.nextToken().trim());
        			}
					// Remaining fields are per-date options: "$name" sets the category, a bare
					// eight-digit date records a skipped occurrence, and date plus '=', a flag
					// character, '&' or ':' adds a note, flag, hex highlight colour or custom
					// amount.
					while (st.hasMoreTokens())
					{
						String opt = st.nextToken().trim();
	        			int l = opt.length();
	        			if(l == 0) continue;
	        			if(opt.startsWith("$")) {
	        				String r = opt.substring(1).trim();
	        				if(r.length() > 0)
	        					p.category = decodeDescription(r);
							continue;
	        			} 
                    	// Any option except a category must start with the eight-digit date, so
                    	// shorter tokens throw and discard the line.
                    	if(l < 8)
                    		throw new Exception("invalid option: '" + opt + "'");
		    			int dateAsInt = Integer.parseInt(opt.substring(0,8));
	        			if(l == 8)
	        			{
	        				p.addNoTransaction(dateAsInt);
	        				continue;
	        			}
	        			switch(opt.charAt(8))
	        			{
	        				case '=':
	        					String r = opt.substring(9).trim();
								if(r.length() > 0)
                            	    p.setNote(
                            	    	dateAsInt,
                            	    	decodeDescription(r));
	        					break;
                        	case PaymentFlag.FLAG_IMPORTANT:
                        	case PaymentFlag.FLAG_PAID:
                        	case PaymentFlag.FLAG_NONE:
                            	p.setFlag(dateAsInt, opt.charAt(8));
                            	break;
                        	case '&':
                            	p.setHilighting(dateAsInt, Integer.parseInt(opt.substring(9),16));
                            	break;
                        	case ':':
                            	p.addCustomAmount(dateAsInt, Double.parseDouble(opt.substring(9)));
                            	break;
                        	default:
                            	throw new Exception(
                            		"Invalid option: '"+opt+"'");
	        			}
					}
				} catch(Exception e) {
	    			errBuf.append(
	    				"("+lineno+"): "+
						"Invalid data for ''\n"+
						"Exception: "+e);	
	    			errcount++;
	    			continue;
				}
				if(p != adjustments)
					payments.add(p);
            }
            input.close();
        } catch (Exception e) {
			errcount++;
			errBuf.append("unable to open '"+fn+"' file.\n"+"Exception: "+e);
        	if(input != null)
        		try { input.close(); } catch(Exception e1) {}
        }
        // When meta is given, i.e. a real load, the whole log is also written to errinfo.txt in
        // the working directory.
        if(errcount != 0)
        {
        	errBuf.append("failed");
        	if(meta != null){
        		try {
	            	BufferedWriter err = new BufferedWriter(new FileWriter("errinfo.txt"));
	            	err.write(""+errBuf);
	            	err.close();
        		} catch(Exception ee) {}
        	}
        	return false;
        } else {
        	errBuf.append("done.\n"+ payments.size() + " entries loaded."+"\n");
        	return true;
        }
    }

    /**
     * With fn null, returns an empty budget for the given window, or null if building it throws.
     * Otherwise returns null on any parse or build error with details in errBuf, and records fn on
     * success.
     */
    public static BudgetDB load(String fn, String password, StringBuffer errBuf,
    		SimpleCalendar curCal, int monthsAhead, boolean limitLeftSpan)
    {
    	BudgetDB result = null;
		Payment adjustments = new Payment();
		Vector payments = new Vector(50);
		Properties meta = new Properties();
		
		if(fn == null) {
			try {
				result = new BudgetDB(
						payments, adjustments, curCal, monthsAhead, 
						limitLeftSpan, null);
			} catch(Exception ignored) {
			}
		} else {
			if(false == loadFileData(fn, password, errBuf, adjustments, payments, meta))
				return null;
			try {
				result = new BudgetDB(
						payments, adjustments, curCal, monthsAhead, 
						limitLeftSpan, meta);
			} catch(Exception ee1) {
				errBuf.append(ee1);
				return null;
			}
			result.fileName = fn;
		}
		return result;
    }
    
    /**
     * Serialises a payment's category and options in the exact token forms loadFileData parses: ",
     * $cat", ", date" for a skip, ", date:amount", ", date" plus flag, ", date=note" and ",
     * date&hexcolour".
     */
    private String optsString(Payment pmt) {
		int sz = pmt.opt.size();
		String tmp = "";
		PaymentOption po;
		if(pmt.category != null)
			tmp = ", $" + encodeDescription(pmt.category);
		for(int j=0;j < sz;j++)
		{
			po = pmt.getOption(j);
			if(po.deleted)
			{
				tmp += ", "+po.date;
				continue;
			}
			tmp += ", "+po.date+":"+po.amount;
		}
		if(null != pmt.flag)
		{
	    	for(int j=0; j < pmt.flag.size(); j++)
	    	{
	            PaymentFlag flag = (PaymentFlag) pmt.flag.get(j);
	            tmp = tmp + ", " + flag.date + flag.value; 
	    	}
		}
		if(null != pmt.note)
		{
	    	for(int j=0; j < pmt.note.size(); j++)
	    	{
	            Note note = (Note) pmt.note.get(j);
	            tmp = tmp + ", " + note.date + "="+encodeDescription(note.note); 
	    	}
		}
		if(null != pmt.hilighting)
		{
	    	for(int j=0; j < pmt.hilighting.size(); j++)
	    	{
	    		Payment.Hilight h = (Payment.Hilight) pmt.hilighting.get(j);
	            tmp = tmp + ", " + h.date + "&" + Integer.toHexString(h.bg_color); 
	    	}
		}
    	return tmp;
    }

	/**
	 * After str2unicodish, replaces ',' with 0xff and newline with 0xfe so a value can sit in one
	 * comma-separated line.
	 */
	public static String encodeDescription(String str)
	{
        char[] work = UnicodishBufferedWriter.str2unicodish(str);
        for(int i=0;i < work.length;i++) {
            if(',' == work[i])
            	work[i] = (char) 0xff;
            else if('\n' == work[i]) 
            	work[i] = (char) 0xfe;
        }
        return new String(work);
	}
	
	/**
	 * Reverses encodeDescription and turns each eight-character "&#xHHHH;" into that character,
	 * e.g. "&#x0041;" becomes 'A'; unparsable hex becomes '?'.
	 */
	public static String decodeDescription(String desc)
	{
        char[] work = desc.toCharArray();
        int srclen = work.length;
        int dstlen = 0;
        char[] tmp = new char[srclen];
        for(int i=0;i < srclen;) {
            if(work[i] == 0xff) {
                tmp[dstlen++] = ',';
                i++;
            } else if(work[i] == 0xfe) {
                tmp[dstlen++] = '\n';
                i++;
            } else if((srclen-i) >= 8 && work[i] == '&' &&
                    work[i+1] == '#' &&
                    work[i+2] == 'x' &&
                    work[i+7] == ';') {
            	try {
	                String u = new String( work, i+3, 4);
	                tmp[dstlen] = (char) Integer.parseInt(u, 16);
            	} catch(Exception ignored) {
            		tmp[dstlen] = '?';	/* we could not convert unicode */
            	}
                dstlen++;
                i += 8;
            } else
                tmp[dstlen++] = work[i++];
        }
        return new String(tmp,0, dstlen);
	}
	
	/**
	 * Creates to_file if missing and copies the whole content through file channels; returns false
	 * on an IOException, and both channels are closed either way.
	 */
	public static boolean copyFile(File from_file, File to_file) {
        FileChannel srcChannel = null, dstChannel = null;
        boolean ret = false;
        try {
            if(!to_file.exists())
            	to_file.createNewFile();
            
            srcChannel = (new FileInputStream(from_file)).getChannel();
            dstChannel = (new FileOutputStream(to_file)).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            ret = true;
        } catch(IOException e) {
        	e.printStackTrace();
        }
        try {
	        if(srcChannel != null)
	            srcChannel.close();
        } catch(Exception ignored) {}
        try {
	        if(dstChannel != null)
	            dstChannel.close();
        } catch(Exception ignored) {}
		return ret;
	}
	
	/**
	 * Builds the whole file in memory, writes it only if its bytes differ from the existing file,
	 * and keeps a backup copy until the write succeeds. errBuf gets the failure heading up front,
	 * whether or not the save fails.
	 */
	public boolean save(String fn, String password, StringBuffer errBuf)
	{
		int sz = payments.size();
		int errcount = 0;
		BufferedWriter output = null;
        File f = new File(fn);
		// The buffer starts at 100 KiB, or at the current file size plus 10 KiB when that is
		// larger, to avoid regrowing while writing.
		int baos_sz = 1024 * 100;
		
        if(f.exists())
        	baos_sz = Math.max((int) f.length() + 1024 * 10, baos_sz);
		errBuf.append("Unable to save '"+fn+"'\n");
		// Resets the shared bf, so after saving, encryptString and decryptString follow this
		// password.
		if(password == null)
			bf = null;
		else {
			bf = new Blowfish();
            bf.setPassword(password);
		}
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(baos_sz);
			output = new BufferedWriter(
				new OutputStreamWriter(baos,
						"ISO-8859-1"));
			// The Blowfish header goes in the clear; save never writes the XOR header, so a
			// password always means Blowfish here.
			if(password != null)
				output.write(encrypted2+"\n");
			// Written before the adjustments and notes lines: the empty-field line, then ":" with
			// adjustment options and day notes, then "=" with the encoded notes.
			output.write(encryptString("", password)+"\n");
			output.write(encryptString(":"+optsString(adjustments), password)+"\n");
			output.write(encryptString("=," + encodeDescription(notes), password)+"\n");

			for(int i=0;i < sz;i++)
			{
				Payment pmt = (Payment) payments.get(i);

				// One payment per line in the form amount[%loan][!][flag], description, start,
				// frequency+type[;grace], n_pays, endDate, flags, image path, then options; the
				// loan part appears for loan-paid entries or any non-zero loan amount.
				String tmp = ""+
					pmt.amount+
					((pmt.getEndMode() != Payment.END_MODE_LOAN_PAID &&
							pmt.loan_amount == 0) ? "" : ("%"+pmt.loan_amount))+
					(pmt.disabled ? "!" : "")+
					(pmt.flag_value != PaymentFlag.FLAG_NONE ? (""+pmt.flag_value) : "")+
					", "+ encodeDescription(pmt.description)+
					", "+pmt.startDate+", "+pmt.frequency+pmt.freq_type+
					((pmt.grace_period_days == 0) ? "" : (";"+pmt.grace_period_days))+
					", "+pmt.n_pays+
					", "+pmt.endDate+
					", "+pmt.flags+ 
					", "+((pmt.image_path == null) ? "" : encodeDescription(pmt.image_path)) + " " +
					optsString(pmt);

				output.write(encryptString(tmp, password)+"\n");
			}
			output.close();
		} catch(Exception e) {
			errBuf.append("Save exception: "+e+"\n");
			StackTraceElement[] trace = e.getStackTrace();
			for(int i=0;i<trace.length;i++)
				errBuf.append(trace[i]);
			errcount++;
			if(output != null)
			{
				try {
					output.close();
				} catch(Exception xx) {
					errcount++;
					errBuf.append("Save Close:"+xx);
				}
			}
		}
		if(errcount == 0)
		{
			File backup_file = null;
			if(f.exists())
			{
				byte input[] = baos.toByteArray();
				// Equal lengths trigger a byte comparison, and identical content returns true
				// without touching the file or making a backup.
				if(f.length() == input.length)
				{
					// same size, nothing to save if the contents are unchanged
					byte[] old = getFileBytes(f);
					if(old != null && Arrays.equals(old, input))
						return true;
				}
				// file contents have changed, keep a backup copy until saved
				backup_file = new File(fn + "");
				int i = 0;
				while(backup_file.exists())
				{
					if(i > 100)
					{
						errBuf.append("Too many backup files, try using 'Save as..'!");
						return false;
					}
					i++;
					backup_file = new File(fn + "." + i);
				}
				if(false == copyFile(f, backup_file)) {
					errBuf.append("Failed to create a backup file, try using 'Save as..'!");
					return false;
				}
			}
			// Writes the buffer over the original; if this fails the backup is kept and false is
			// returned.
			try (OutputStream fileOutputStream = new FileOutputStream(f)) {
				baos.writeTo(fileOutputStream); 
			} catch(Exception e1) {
				errBuf.append("File Save:"+e1);
				errcount++;
			}
			if(errcount == 0 && backup_file != null) {
				backup_file.delete();
			}
		}
		return (errcount == 0);
	}

	/**
	 * Reads a whole file into memory; returns null and reports to stderr if reading fails.
	 */
	private byte[] getFileBytes(File f) {
		FileInputStream data = null;
		ByteArrayOutputStream ret = null;
		try {
    		data = new FileInputStream(f);
    		ret = new ByteArrayOutputStream( (int)f.length());
       		byte[] buf = new byte[16 * 1024];
       		int nread = 0;
        	while( (nread = data.read( buf, 0, buf.length )) != -1) {
            	ret.write( buf, 0, nread );
        	}
        	ret.flush();
    	} catch( Exception e ) {
        	System.err.println("Failed to load data from '" + f.getAbsolutePath() + "': " + e);
        	ret = null;
		}		
		try { if(data != null) data.close(); } catch( Exception e1 ) {}
		return (ret != null) ? ret.toByteArray() : null;
	}

	/**
	 * Accepts "y-m-d" with missing parts as 1, years raised to at least 2000, months clamped to
	 * 1..12 and days to 1..31, or a plain yyyymmdd integer. Unparsable text uses the fixed
	 * fallback, and the result passes through SimpleCalendar.
	 */
	static int toDate(String s)
    {
        int bd = 20000101;
        int t = 0;
        try {
			if(s.indexOf('-') != -1)
			{
	        	int y_y = 2000, y_m = 1, y_d = 1;
	        	String[] ymd = split(s, '-');
	            if(ymd != null)
	        	{
	        		if(ymd.length > 0)
	        			y_y = Math.max(Integer.parseInt(ymd[0]),2000);
	        		if(ymd.length > 1)
	        			y_m = Math.min(12,Math.max(Integer.parseInt(ymd[1]),1));
	        		if(ymd.length > 2)
	        			y_d = Math.min(31,Math.max(Integer.parseInt(ymd[2]),1));
	        	}
	        	bd = y_y * 10000 + y_m * 100 + y_d;
			} else 
				bd = Integer.parseInt(s);
			t = bd;
        } catch( Exception e ) {
            t = 20000101;
        }
        return new SimpleCalendar(t).getDate();
    }
    
    /**
     * Formats a yyyymmdd integer as year-month-day with widths 4, 2 and 2.
     */
    static String sDate(int date)
    {
        int y = date / 10000;
        int m = (date / 100) % 100;
        int d = (date % 100);
        DecimalFormat f4 = new DecimalFormat("0000");
        DecimalFormat f2 = new DecimalFormat("00");
        return f4.format(y)+"-"+f2.format(m)+"-"+f2.format(d);
    }

	/**
	 * Sizes the result as separators plus one, so a trailing separator leaves the last slot null;
	 * "a-b-" gives {"a", "b", null}, and "" gives {null}.
	 */
	public static String[] split(String s, char sep)
    {
        int i = 0;
        int items = 1;
        while( (i = s.indexOf(sep, i)) != -1)
        {
            items += 1;
            i += 1;
        }
        int start = 0;
        String[] result = new String[items];
        items = 0;
        while( (i = s.indexOf(sep, start)) != -1)
        {
           result[items++] = s.substring(start,i);
           start = i + 1;
        }
        if(start < s.length())
            result[items++] = s.substring(start);
        return result;
    }

	/**
	 * Unknown letters fall back to MONTH.
	 */
	public static int calendarField(char freq_type)
	{
		/* Maps a frequency type to a SimpleCalendar field.
		 */
		int ret = SimpleCalendar.MONTH;
		switch(freq_type)
		{
			case 'W':
				ret = SimpleCalendar.NTH_WEEKDAY;
				break;
			case 'd':
				ret = SimpleCalendar.DAY_OF_MONTH;
				break;
			case 'm':
				ret = SimpleCalendar.MONTH;
				break;
			case 'w':
				ret = SimpleCalendar.WEEK;
				break;
			case 'y':
				ret = SimpleCalendar.YEAR;
				break;
		}
		return ret;
	}
	
    /**
     * Takes the payment out of each day it was placed on, in all three lists, and forgets those
     * days so a later update starts empty.
     */
    private void removeFromBudgetDays(Payment payment) {
    	// remove payment from existing occurrence days
    	Iterator iter = payment.calendarDays.iterator();
    	while(iter.hasNext()) {
    		BudgetDay bd = (BudgetDay) iter.next();
    		bd.remove(payment);
    		bd.removeRegular(payment);
    		bd.removeRestorable(payment);
    		updateCount++;
    		in_sync = false;
    	}
    	payment.calendarDays.clear();
    }

	/**
	 * Clears every override flag and reapplies each in-range adjustment as a fixed closing
	 * balance.
	 */
	private void updateAdjustments(SimpleCalendar calendar) {
		PaymentOption po;
		int sz = adjustments.opt.size();
		int i;
		updateCount++;
        
        // reset all budget days closing balance
        for(i=0;i<budgetDay.length;i++)
	    	budgetDay[i].closing_balance_adjusted = false;

        // now populate or re-populate 
        for(i=0;i < sz;i++)
        {
            po = (PaymentOption) adjustments.opt.get(i);
            
            int idx;
            if(-1 != (idx = calIndex(new SimpleCalendar(po.date))))
            {
            	budgetDay[idx].closing_balance_adjusted = true;                	
            	budgetDay[idx].closing_balance = po.amount;
            }
        }
    
        // Balances are recomputed now from calendar only if they were current; otherwise the next
        // getDay recomputes them from the start.
        if(in_sync)
        {
            in_sync = false;
            if(calendar != null)
            {
            	calcBalances(calendar);
            }
        }
	}

	/**
	 * Assigns one more than the highest id in use, so the first entry of an empty budget gets 1,
	 * then places the payment.
	 */
	public int add(Payment pmt)
    {
    	// find a unique id
    	int id = 0;
    	int sz = payments.size();
		for(int i=0;i < sz;i++)
    		if(id < ((Payment) payments.get(i)).id)
    			id = ((Payment) payments.get(i)).id; 
		id++;
    	pmt.id = id;
        payments.add(pmt);
        update(pmt);
        return id;
    }
	
    /**
     * Result of calcLoanSchedule: the span actually covered, where regular payments end, the
     * remainder due at the last one and the number of occurrences.
     */
    class LoanSchedule {
    	public SimpleCalendar actualStartCal;
		public SimpleCalendar actualEndCal;
		public SimpleCalendar endCal;
		public double last_payment_amount;
		public int n_pays;
    }
    
    /**
     * True if any option, deleted or not, sits on that day; such days do not consume the regular
     * instalment in calcLoanSchedule.
     */
    private boolean isModifiedOn(Payment pmt, SimpleCalendar day) {
		int day_date = day.getDate();
		for(int i=0;i < pmt.opt.size();i++)
		{
			PaymentOption po = (PaymentOption) pmt.opt.get(i);
			if(po.date == day_date)
				return true;
		}
    	return false;
    }

    // calculate actual start and end date, number of payments and last payment amount
	public LoanSchedule calcLoanSchedule(Payment pmt) {
		LoanSchedule ret = new LoanSchedule();
		int loan_received_date = pmt.startDate;
		int ac_start_date = pmt.startDate;
		int ac_end_date = pmt.startDate;
		double total_paid = 0.0;
		// Non-deleted, non-zero options count as paid and stretch the actual span to their
		// earliest and latest dates.
		for(int i=0;i < pmt.opt.size();i++)
		{
			PaymentOption po = (PaymentOption) pmt.opt.get(i);
			if(!po.deleted && po.amount != 0) {
				total_paid += Math.abs(po.amount);
				if(ac_start_date > po.date)
					ac_start_date = po.date;
				if(ac_end_date < po.date)
					ac_end_date = po.date;
			}
		}
		
		ret.actualStartCal = new SimpleCalendar(Math.min(loan_received_date, ac_start_date));
		ret.actualEndCal = new SimpleCalendar(ac_end_date);
		ret.endCal = new SimpleCalendar(ac_end_date);
		ret.n_pays = 0;
		double actual_amount = Math.abs(pmt.amount);
	    double payments_remaining = Math.abs(pmt.loan_amount) - total_paid;
   	    SimpleCalendar day;
		int field = BudgetDB.calendarField(pmt.freq_type);
		day = new SimpleCalendar(pmt.startDate);
		// A fully paid loan just counts the periods from the start until the last paid date is
		// reached.
		if(payments_remaining <= 0.0)
		{
			/* Fully paid loan */
			while(day.before(ret.actualEndCal)) {
				ret.n_pays++;
				addPeriod(day, field, pmt.frequency, pmt.startDate, ret.n_pays);
			}
		} else {
			/* Loan with remaining balance */
			while(payments_remaining > 0 && actual_amount > 0)
			{
				ret.n_pays++;
				if(!isModifiedOn(pmt, day))
				{
					if(day.after(ret.endCal))
						ret.endCal.set(day.get());
					
					if(payments_remaining <= actual_amount) {
						ret.last_payment_amount = (pmt.amount >= 0 ? 1 : -1) * payments_remaining;
						break;
					}
					payments_remaining -= actual_amount;
				}
				addPeriod(day, field, pmt.frequency, pmt.startDate, ret.n_pays);
			}
		}
		// endCal ends on the occurrence where counting stopped, and actualEndCal is stretched to
		// it if later.
		ret.endCal = day;
	    if(ret.endCal.after(ret.actualEndCal))
	    {
	    	ret.actualEndCal.set(ret.endCal.get());
	    }
		return ret;
	}
	
	/**
	 * Advances day by one period. n_pays must be the number of periods since pmt_date, because
	 * nth-weekday schedules and month or year steps from after the 27th are rebuilt from pmt_date
	 * instead of from the previous day.
	 */
	private void addPeriod(SimpleCalendar day, int field, int frequency, int pmt_date, int n_pays) {
		if(field == SimpleCalendar.NTH_WEEKDAY)
		{
			// weekly payments are recomputed from the payment date
			day.set(pmt_date);
			day.add(field, n_pays);
		} else {
			if((field == SimpleCalendar.MONTH || field == SimpleCalendar.YEAR) &&
					day.getDay() > 27) {
				// days after the 27th are recomputed from the payment date
				day.set(pmt_date);
				day.add(field, frequency * n_pays);
			} else
				day.add(field, frequency);
		}
	}

    /**
     * Walks occurrences from the start; indefinite payments stop after endDate and others after
     * n_pays occurrences, returning early once past date.
     */
    public boolean isRegularPaymentOn(Payment pmt, int date)
    {
    	int n_pays = 0;
        SimpleCalendar day = new SimpleCalendar(pmt.startDate);
        int field = BudgetDB.calendarField(pmt.freq_type);
        int end_mode = pmt.getEndMode();
		while((end_mode == Payment.END_MODE_INDEFINITE || n_pays < pmt.n_pays) &&
			  (end_mode != Payment.END_MODE_INDEFINITE || !day.after(endDate)))
        {
    	    if(day.getDate() == date)
    	        return true;
    	    if(day.getDate() > date)
    	    	return false;
            n_pays++;
			addPeriod(day, field, pmt.frequency, pmt.startDate, n_pays);
        }
        return false;
    }
    
    /**
     * Number of days from the start to the second occurrence, i.e. one period's length.
     */
    private int get_period_days(Payment pmt) {
        SimpleCalendar day1 = new SimpleCalendar(pmt.startDate);
        SimpleCalendar day2 = new SimpleCalendar(day1);
        int field = BudgetDB.calendarField(pmt.freq_type);
		addPeriod(day2, field, pmt.frequency, pmt.startDate, 1);
		return SimpleCalendar.getDiff(day1, day2);
    }

	/**
	 * Within a one-month window starting at new SimpleCalendar(day,1), finds the first regular
	 * occurrence that day may be paid against and returns the gpd consecutive dates starting
	 * there. Tentative payments use a whole period as the window, others their grace days; none
	 * found, or gpd of 0, gives an empty set.
	 */
	public Set get_valid_payment_days(Payment p, SimpleCalendar day) {
    	int gpd = p.isTentative()  ?  get_period_days(p) :  p.grace_period_days;
        SimpleCalendar temp_day = new SimpleCalendar(day,1);
        SimpleCalendar month_end_day = new SimpleCalendar(day,1).addMonths(1);

        Set result = new HashSet(20);

        while(temp_day.before(month_end_day))
        {
        	if(isRegularPaymentOn(p, temp_day.getDate()) &&
        		(!p.isTentative() || day.inRange(temp_day, new SimpleCalendar(temp_day).addDays(gpd-1))) &&
        		(!day.after(temp_day) || day.inRange(temp_day, new SimpleCalendar(temp_day).addDays(gpd-1))))
        	{
        		SimpleCalendar end_day = new SimpleCalendar(temp_day);
        		for(int i=0;i<gpd;i++) {
        			result.add(new Integer(end_day.getDate()));
        			end_day.nextDay();
        		}
        		break;
        	}
        	temp_day.nextDay();
        }
        return result;
	}
	
	/**
	 * Counts occurrences on or after day: -1 means indefinite. End-by-date steps until past
	 * endDate, fixed-count checks the first max(n_pays,1) occurrences, and loans step from the
	 * actual start anchored to that date.
	 */
	public int getPaymentsRemaining(Payment pmt, SimpleCalendar day)
	{
        int result = 0;
        int field = BudgetDB.calendarField(pmt.freq_type);
        switch(pmt.getEndMode())
        {
        case Payment.END_MODE_INDEFINITE:
        	result = -1;
            break;
        case Payment.END_MODE_DATE:
        {
            SimpleCalendar endCal = new SimpleCalendar(pmt.endDate);
            SimpleCalendar start = new SimpleCalendar(pmt.startDate);
            int i=1;
		    for(;;i++)
		    {
			    if(start.ge(day))
			        result++;
				addPeriod(start, field, pmt.frequency, pmt.startDate, i);
				if(start.after(endCal))
				   	break;
		    }
            break;
        }
        case Payment.END_MODE_N_PAYS:
        {
           	int occurs = (pmt.n_pays < 1) ? 1 : pmt.n_pays;
           	SimpleCalendar start = new SimpleCalendar(pmt.startDate);
        	for(int i=0;;i++)
        	{
        		if(start.ge(day))
        			result++;
        		if(i+1 >= occurs)
        			break;
        		addPeriod(start, field, pmt.frequency, pmt.startDate, i+1);
        	}
            break;
		}
        case Payment.END_MODE_LOAN_PAID:
        {
        	LoanSchedule schedule = calcLoanSchedule(pmt);
        	SimpleCalendar start = new SimpleCalendar(schedule.actualStartCal);
	        int pmt_day = schedule.actualStartCal.get();
	       	for(int i=0;;i++)
        	{
        		if(start.ge(day))
        			result++;
				addPeriod(start, field, pmt.frequency, pmt_day, i+1);
        		if(start.after(schedule.actualEndCal))
        		   	break;
        	}
            break;
        }
        }
        return result;
	}
    
	/**
	 * Public entry point: clears the payment's previous placements before placing it again.
	 */
	public int update(Payment pmt)
    {
        return update(pmt, true);
    }

    /**
     * Recomputes n_pays and endDate from the end mode, places each occurrence on budgetDay, then
     * overlays options. As a side effect it drops options that change nothing and, for tentative
     * payments, deleted ones.
     */
    private int update(Payment pmt, boolean ignoreCurrentBudgetDays)
    {
        int n_pays = 0;
		SimpleCalendar day = new SimpleCalendar(pmt.startDate);
        SimpleCalendar end_date;
		int field = BudgetDB.calendarField(pmt.freq_type);
        double last_payment_amount = 0;
		boolean skip_weekends = pmt.isNoWeekends();
		boolean added_payment = false;
		PaymentOption po;

        updateCount++;

        int end_mode = pmt.getEndMode();
        switch(end_mode)
        {
        // Counts periods until the step passes the end date; with a monthly step and an end two
        // months after the start, i goes 1, 2, 3 and n_pays becomes 3.
        case Payment.END_MODE_DATE:
        	if(pmt.endDate < pmt.startDate)
        		pmt.endDate = pmt.startDate;
            end_date = new SimpleCalendar(pmt.endDate);
            SimpleCalendar start = new SimpleCalendar(pmt.startDate);
            int i = 1;
		    for(;;i++)
		    {
				addPeriod(start, field, pmt.frequency, pmt.startDate, i);
				if(start.after(end_date))
			    	break;
		    }
		    pmt.n_pays = i;
            break;
        // The end date becomes the date of the last of n_pays occurrences, with n_pays raised to
        // at least 1.
        case Payment.END_MODE_N_PAYS:
        	if(pmt.n_pays < 1)
        		pmt.n_pays = 1;
        	SimpleCalendar end_date2 = new SimpleCalendar(pmt.startDate);
        	for(i=0;i+1 < pmt.n_pays;i++)
				addPeriod(end_date2, field, pmt.frequency, pmt.startDate, i+1);
        	pmt.endDate = end_date2.getDate();
            end_date = new SimpleCalendar(pmt.endDate);
            break;
        case Payment.END_MODE_LOAN_PAID:
        {
        	LoanSchedule schedule = calcLoanSchedule(pmt);
        	pmt.endDate = schedule.endCal.getDate();
        	pmt.n_pays = schedule.n_pays;
        	last_payment_amount = schedule.last_payment_amount;
            break;
        }
        }

    	if(ignoreCurrentBudgetDays == true)
    		removeFromBudgetDays(pmt);

        in_sync = false;
        
        double dayAmount;
        boolean tentative = pmt.isTentative();
        char suffix = '\0';
        
        // Indefinite payments run until endDate; the others run for exactly n_pays occurrences.
        while((end_mode == Payment.END_MODE_INDEFINITE || n_pays < pmt.n_pays) &&
			  (end_mode != Payment.END_MODE_INDEFINITE || !day.after(endDate)))
        {
            dayAmount = pmt.amount;
            // A loan's last occurrence carries the computed remainder instead of the full amount.
            if(end_mode == Payment.END_MODE_LOAN_PAID && n_pays+1 == pmt.n_pays)
            {
        	    dayAmount = last_payment_amount;
				if(null == pmt.getOptAfter(day.getDate()))
					added_payment = true;
            }
        	
			// Marks the final occurrence with '*' when no option follows it.
			if(!added_payment && end_mode != Payment.END_MODE_INDEFINITE &&
		       n_pays+1 == pmt.n_pays && null == pmt.getOptAfter(day.getDate()))
			{
				added_payment = true;
			}
			
			// A tentative payment is placed once per period rather than on its due date: on the
			// period start if that is today or later, on today if today falls inside it, and not
			// at all for past periods.
			if(tentative)
			{
				int day_date = day.getDate();
				SimpleCalendar periodEnd = new SimpleCalendar(day);
				addPeriod(periodEnd, field, pmt.frequency, pmt.startDate, n_pays+1);
				periodEnd.add(SimpleCalendar.DAY_OF_MONTH,-1);
				if(periodEnd.after(day))
				{
					int d2 = periodEnd.getDate();
					PaymentOption[] pov = pmt.getOpt(day_date, d2);
					int idx;
					SimpleCalendar updateDay = day;
					boolean do_not_update = true;
					if(day_date >= BudgetDB.today) 
						do_not_update = false;
					if(day_date <= BudgetDB.today &&
							BudgetDB.today <= d2)
					{
						do_not_update = false;
						updateDay = new SimpleCalendar(BudgetDB.today);
					}
					// Only when the period has no option at all is the regular amount added.
					if(pov == null) {
						/* No modified payment entries were found between [day_date,d2].
						 * add tentative payment on updateDay
						 */
						if(do_not_update != true && -1 != (idx = calIndex(updateDay)))
							budgetDay[idx].addRegular(pmt, pmt.amount, suffix);
					} else {
						// Deleted options in the period are discarded; if every option there was
						// deleted, a single skip is recorded on the placement day instead.
						int cnt = 0;
						for(int j=0;j<pov.length;j++)
						{
							if(pov[j].deleted) {
								pmt.opt.remove(pov[j]);
								cnt++;
							}
						}
						/* All modified payment entries were marked deleted.
						 * We must place new skip entry at [updateDay].
						 */
						if(pov.length == cnt && do_not_update != true)
						{
							pmt.setNoTransaction(updateDay.getDate());
						}
					}
				}
			} else {
				// Weekend occurrences of no-weekend payments move with a "'" suffix: early pay
				// moves a Sunday back two days and another weekend day back one, otherwise a
				// Sunday moves ahead one day and another weekend day two.
				if(skip_weekends && day.isWeekend())
				{
			        SimpleCalendar day2 = new SimpleCalendar(day);
					if(pmt.isEarlyPay())
						day2.add(SimpleCalendar.DAY_OF_MONTH, (day.getDayOfWeek() == SimpleCalendar.SUNDAY) ? -2 : -1);
					else
						day2.add(SimpleCalendar.DAY_OF_MONTH, (day.getDayOfWeek() == SimpleCalendar.SUNDAY) ? 1 : 2);
					int k;
					if(-1 != (k = calIndex(day2)))
						budgetDay[k].addRegular(pmt, dayAmount, added_payment ? '*' : '\'');
				} else {
					int k;
					if(-1 != (k = calIndex(day)))
						budgetDay[k].addRegular(pmt, dayAmount, added_payment ? '*' : suffix);
				}
			}
			n_pays++;
			addPeriod(day, field, pmt.frequency, pmt.startDate, n_pays);
        }
		// Options override the regular placements, and out-of-range ones are ignored.
		for(Iterator itopt = pmt.opt.iterator(); itopt.hasNext();)
        {
            po = (PaymentOption) itopt.next();
            int idx;
            if(-1 == (idx = calIndex(new SimpleCalendar(po.date))))
            	continue;

            if(po.deleted)
            {
                // A deletion with no regular transaction to remove on that day is redundant and
                // dropped, unless the payment is tentative; otherwise the day keeps it as
                // restorable.
                if(false == budgetDay[idx].remove(pmt) && !tentative)
                	itopt.remove();
                else
                	budgetDay[idx].addRestorable(pmt);
            } else {
                suffix = '\'';
				// A custom amount after which no option follows, on or after the end date, is
				// marked '*' as the last payment.
				if(end_mode != Payment.END_MODE_INDEFINITE && null == pmt.getOptAfter(po.date) && po.date >= pmt.endDate)
					suffix = '*';
                Transaction tr;
                if(null == (tr = budgetDay[idx].get(pmt)))
                    budgetDay[idx].add(pmt, po.amount, suffix);
                else
                {
                	// A custom amount equal to the placed one is redundant and dropped for
                	// non-tentative payments; otherwise it replaces the amount and keeps any
                	// existing suffix.
                	if(tr.amount == po.amount && !tentative)
                		itopt.remove();
                	else {
	                	tr.amount = po.amount;
                		if(tr.suffix == '\0')
                			tr.suffix = suffix;
                	}
                }
            }
        }
        return 0;
    }
	
	/**
	 * Returns null outside the window; otherwise brings balances up to date first, so the returned
	 * day has valid opening and closing balances.
	 */
	public BudgetDay getDay(SimpleCalendar day)
	{
		int idx;
		if(-1 != (idx = calIndex(day)))
		{
			if(!in_sync)
				calcBalances(null);
            return budgetDay[idx];
		}
		return null;
	}

	/**
	 * Runs a balance over budgetDay from the earliest slot, or from from_calendar's slot seeded
	 * with the previous day's closing. Opening 100 with +50 and -30 gives 120; an adjusted closing
	 * of 110 records a difference of -10, and the next day opens at 110.
	 */
	public void calcBalances(SimpleCalendar from_calendar)
	{
		int i = 0;	/* index for budgetDay[], 0-based */
		int sz = budgetDay.length;
		double balance = 0.0;	/* total balance running */
		BudgetDay day;
		
		if(in_sync)
		{
			/* balances are already calculated up to date */
			return;
		}
		in_sync = true;
		
		if(from_calendar != null &&
			from_calendar.inRange(startDate, endDate))
		{
			/*
			 * Offset is inside our working range! Re-calculate only
			 * from offset to end.
			 */
			i = calIndex(from_calendar);
			if(i > 0)
			{
				/* initialize running counter with the closing
				   balance of the previous day */
				balance = budgetDay[i-1].closing_balance;
			} else {
				i = 0;
			}
		}
		for( ;i<sz; i++)
		{
			day = budgetDay[i];
			day.opening_balance = balance;
			if(day.transactions != null)
			{
				/*
				 * Update transaction balances.
				 */
				for(Iterator iter = day.transactionIterator(); iter.hasNext(); )
				{
					Transaction tr = (Transaction) iter.next();
					// Disabled payments still get a balance stamped but do not move it.
					if(!tr.pmt.disabled)
						balance += tr.amount;
					tr.balance = balance;
				}
			}
			if(day.closing_balance_adjusted) 
			{
				day.adjustment_diff = day.closing_balance - balance;
				balance = day.closing_balance;
			} else {
				day.closing_balance = balance;
				day.adjustment_diff = 0.0;
			}
		}
	}
	
	/**
	 * Single-level undo for moving one occurrence: the source date's amount, flag, note and
	 * highlight, and whether the target already had a transaction with its own values.
	 */
	class MoveUndoInfo {
		boolean available = false;
		Payment pmt;
		int src_date, dst_date;
		boolean dst_existed;
		String src_note, dst_note;
		char src_flag, dst_flag;
		double src_amount, dst_amount;
		int src_hilight = -1, dst_hilight = -1;
	}

	MoveUndoInfo moveUndoInfo = new MoveUndoInfo();
	
	public boolean hasMoveUndo() {
		return moveUndoInfo.available;
	}
	
	/**
	 * Must be called before the move is applied, since it reads flags, notes and highlights from
	 * the payment as they still are; transaction is what already sat on the target date, or null.
	 */
	public void addMoveUndo(Payment pmt, int src_date, double src_amount,
			int dst_date, Transaction transaction) {
		moveUndoInfo.available = true;
		moveUndoInfo.pmt = pmt;
		moveUndoInfo.src_amount = src_amount;
		moveUndoInfo.src_date = src_date;
		moveUndoInfo.dst_date = dst_date;
		moveUndoInfo.src_flag = pmt.getFlag(src_date);
		moveUndoInfo.src_note = pmt.getNote(src_date);
		moveUndoInfo.src_hilight = pmt.getHilighting(src_date);
		if(transaction == null) {
			moveUndoInfo.dst_existed = false;
		} else {
			moveUndoInfo.dst_existed = true;
			moveUndoInfo.dst_amount = transaction.amount;
			moveUndoInfo.dst_note = pmt.getNote(dst_date);
			moveUndoInfo.dst_flag = pmt.getFlag(dst_date);
			moveUndoInfo.dst_hilight = pmt.getHilighting(dst_date);
		}
	}
	
	/**
	 * Restores the target date, or clears it if it was empty, then restores the source and
	 * re-places the payment; the undo is then used up.
	 */
	public void doMoveUndo() {
		if(moveUndoInfo.available)
		{
			if(moveUndoInfo.dst_existed) {
				moveUndoInfo.pmt.setCustomAmount(moveUndoInfo.dst_date, moveUndoInfo.dst_amount);
				moveUndoInfo.pmt.setFlag(moveUndoInfo.dst_date, moveUndoInfo.dst_flag);
				if(moveUndoInfo.dst_note != null)
					moveUndoInfo.pmt.setNote(moveUndoInfo.dst_date, moveUndoInfo.dst_note);
				moveUndoInfo.pmt.setHilighting(moveUndoInfo.dst_date, moveUndoInfo.dst_hilight);
			} else {
				moveUndoInfo.pmt.clear(moveUndoInfo.dst_date);
			}
			moveUndoInfo.pmt.setCustomAmount(moveUndoInfo.src_date, moveUndoInfo.src_amount);
			moveUndoInfo.pmt.setFlag(moveUndoInfo.src_date, moveUndoInfo.src_flag);
			if(moveUndoInfo.src_note != null)
				moveUndoInfo.pmt.setNote(moveUndoInfo.src_date, moveUndoInfo.src_note);
			moveUndoInfo.pmt.setHilighting(moveUndoInfo.src_date, moveUndoInfo.src_hilight);
			update(moveUndoInfo.pmt);
			moveUndoInfo.available = false;
			moveUndoInfo.pmt = null;
		}
	}

	/**
	 * Discards the pending undo once that payment is changed some other way, since its saved state
	 * would no longer match.
	 */
	public void updateMoveUndo(Payment pmt) {
		if(moveUndoInfo.available && moveUndoInfo.pmt == pmt)
		{
			moveUndoInfo.available = false;
			moveUndoInfo.pmt = null;
		}
	}
    
	/**
	 * Also voids a pending undo for this payment, then removes its placements before dropping it
	 * from the list.
	 */
	public int deletePayment(Payment pmt)
    {
		if(moveUndoInfo.available && moveUndoInfo.pmt == pmt)
		{
			moveUndoInfo.available = false;
		}
        removeFromBudgetDays(pmt);
        payments.remove(pmt);
        return 0;
    }
    
    /**
     * Linear search by id; returns null when absent.
     */
    public Payment getByID(int id) {
    	Iterator iter = payments.iterator();
    	while(iter.hasNext()) {
    		Payment p = (Payment) iter.next();
    		if(p.id == id) return p;
    	}
    	return null;
    }
    
    public Payment get(int i)
    {
    	return (Payment) payments.get(i);
    }

    public int size() { return payments.size(); }
    
    /**
     * Setting or replacing an override recalculates balances from that day if they were current.
     */
    public void updateAdjustment(SimpleCalendar day, double amount)
    {
    	adjustments.setCustomAmount(day.getDate(), amount);
    	updateAdjustments(day);
    }
    
    public void removeAdjustment(SimpleCalendar day) {
    	adjustments.clear(day.getDate());
    	updateAdjustments(day);
    }
    
	public int adjustmentsSize() {
		return adjustments.opt.size();
	}

	public PaymentOption getAdjustment(int i) {
    	return adjustments.getOption(i);
    }

    /**
     * Day notes are notes on the adjustments pseudo-payment, so they are saved with the ":" line.
     */
    public String getDayNote(SimpleCalendar day) {
    	return adjustments.getNote(day.getDate());
    }
    
    public void setDayNote(SimpleCalendar day, String note) {
    	adjustments.setNote(day.getDate(), note);
    }

    /**
     * Odd-length input is left-padded with '0', so "abc" becomes bytes 0x0a and 0xbc.
     */
    public static byte[] hex2bytes(String h)
    {
    	if(h.length() % 2 != 0)
    		h = "0" + h;	// pad zeroes
    	byte[] ret = new byte[h.length()/2];
    	for(int i=0;i<h.length();i+=2)
    	{
    		ret[i/2] = (byte) Integer.parseInt(h.substring(i, i+2), 16);
    	}
    	return ret;
    }
    private static char[] hexd = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
    	'c', 'd', 'e', 'f'};
    /**
     * Masks each byte to 0..255 before splitting it into two lowercase hex digits, so byte -1
     * becomes "ff".
     */
    public static String bytes2hex(byte[] b) {
    	int j = 0;
    	int i;
    	int sz = b.length;
    	char[] hd = new char[sz*2]; 
    	for(i=0;i<sz;i++)
    	{
    		int k = 0xff & b[i];
    		hd[j++] = hexd[k >> 4];
    		hd[j++] = hexd[k & 0x0f];
    	}
    	return new String(hd);
    }
    
    /**
     * Without Blowfish and with a non-empty password, XORs each char with the password cycled; a
     * result of CR or LF keeps the original char so a line never splits. The same call reverses
     * it: 'a' XOR 'k' would give LF, so 'a' is kept both ways.
     */
    public static String encryptString(String str, String password)
    {
        if(password != null && password.length() > 0 && bf == null)
        {
        	/* No blowfish.
        	 * just use xor with the password..
        	 */
            StringBuffer buf = new StringBuffer(str);
	    	int len = str.length();
	    	int pass_len = password.length();
	    	int j = 0;
            for(int i=0;i<len;i++,j++)
            {
            	if(j >= pass_len)
            		j = 0;
	        	char c = (char) (str.charAt(i) ^ password.charAt(j));
	        	if((c == 0xa) || (c == 0x0d))
	        		continue;
				buf.setCharAt(i, c);
            }
            return buf.toString();
        }
        // Blowfish output is stored as hex, keeping each line plain text.
        if(bf != null)
            return bytes2hex(bf.encrypt(str.getBytes()));
        return str;
    }

    /**
     * Blowfish input is hex, and the decrypted bytes are cut at the first zero byte; otherwise the
     * call is the self-inverse XOR of encryptString, or a pass-through when no password is set.
     */
    public static String decryptString(String h, String pass)
    {
       	if(bf != null) {
       		byte[] b = bf.decrypt(hex2bytes(h));
       		int len = 0;
       		for(;len < b.length;len++)
       			if(b[len] == 0)
       				break;
       		return new String( b, 0, len);
       	} else
       		return encryptString(h, pass);
    }

    /**
     * Returns each non-null category once, sorted case-insensitively; no categories gives an empty
     * array.
     */
    public String[] getCategories() {
    	String[] ret;
    	Set set = new HashSet();
    	Iterator iter = payments.iterator();
    	while(iter.hasNext()) {
    		Payment p = (Payment) iter.next();
    		if(p.category != null)
    			set.add(p.category);
    	}
    	ret = (String[]) set.toArray(new String[set.size()]);
    	if(set.size() > 0) {
    		Arrays.sort(ret, new Comparator() {
	        	public int compare(Object o1, Object o2) {
	        		return ((String)o1).compareToIgnoreCase((String)o2);
	        	}
	        });
    	}
    	return ret;
	}
    
    /**
     * Compares whole year-month values, so any day in the window's first or last month counts.
     */
    public boolean isMonthAvailable(SimpleCalendar cal) {
    	return (startDate.getYM() <= cal.getYM() && cal.getYM() <= endDate.getYM());
    }

	/**
	 * Counts occurrences, across all payments whose description matches case-insensitively, that
	 * fall within [start, end], stopping each walk once it passes end.
	 */
	public int getNumberOfPlannedTransactions(String description,
			SimpleCalendar start, SimpleCalendar end) {

		int ret = 0;
        SimpleCalendar day;
		Iterator iter = payments.iterator();
    	while(iter.hasNext()) {
    		Payment pmt = (Payment) iter.next();
    		if(pmt.description.equalsIgnoreCase(description)) {
    			int n_pays = 0;
    	        day = new SimpleCalendar(pmt.startDate);
    	        int field = BudgetDB.calendarField(pmt.freq_type);
    	        int end_mode = pmt.getEndMode();
    			while((end_mode == Payment.END_MODE_INDEFINITE || n_pays < pmt.n_pays) &&
    				  (end_mode != Payment.END_MODE_INDEFINITE || !day.after(endDate)))
    	        {
    	    	    if(day.inRange(start, end))
    	    	        ret++;
    	    	    if(day.after(end))
    	    	      	break;
    	            n_pays++;
    				addPeriod(day, field, pmt.frequency, pmt.startDate, n_pays);
    	        }
    		}
    	}
		return ret;
	}
}
