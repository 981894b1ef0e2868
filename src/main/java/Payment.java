/*
 * Holds one recurring expense: its schedule fields, and a bit field that packs both the on/off
 * options and the end mode. Per-date exceptions live in separate Vectors searched linearly by
 * exact date: options (amount overrides or skipped transactions), flags (paid/important status),
 * notes and highlight colours. Setters update the first entry with that date or append a new one;
 * a null note or a -1 colour removes the entry instead. opt is created by the constructor, while
 * flag, note and hilighting start null and are created on first write, so every reader checks for
 * null first. Fixed sentinel dates let the default colour and a URL share the note and highlight
 * lists.
 */
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

// expense item
 public class Payment{
     public int id;         // unqique payment ID
     public double amount;  // expected cost of item
     public String description;
     public int startDate;
     public int frequency;  // repeat interval, in units of freq_type
     public char freq_type; // units of frequency, m, w, d
     public int []days;     // weekdays to charge
     public int n_pays;     // number of times for a limited number payment
     public int endDate=0;
     public String image_path;// path to associated iamge, or null if none
     public int flags;  // bit flags
     public Vector opt; // expections to regular occurance
     public Vector flag;   // flag for payment on a given date
     public Vector note;      // note attached to paymnet on a given date
     public Vector hilighting;  // background colour for a given payment on a give date/mask
     public boolean disabled; // if true then this item is disabled
     public String category; // optional category id
     public double loan_amount; // original loan amount for the loan

     /**
      * Returns the value of the first flag entry with exactly this date; with no list or no entry
      * it falls back to flag_value, so an unset date and one set to that same value read alike.
      */
     public char getFlag(int date) {
         if(null != flag) {
             for(Iterator it = flag.iterator(); it.hasNext(); ) {
                 PaymentFlag f = (PaymentFlag)it.next();
                 if(f.date != date) continue;
                 return f.value;
             }
         }
         return flag_value;
     }

     /**
      * Overwrites the first entry with this date in place, otherwise appends one. It never removes
      * an entry, so setting FLAG_NONE stores it rather than deleting it.
      */
     public void setFlag(int date, char value) {
         PaymentFlag pf = null;
         if(null != flag) {
             for(Iterator it = flag.iterator(); it.hasNext(); ) {
                 PaymentFlag f = (PaymentFlag)it.next();
                 if(f.date != date) continue;
                 f.value = value; 
                 return;
             }
         }
         pf = new PaymentFlag();
         pf.date = date;
         pf.value = value;
         if(null == flag) {
             flag = new Vector();
         }
         flag.add(pf);
     }

     /**
      * Fallback for getFlag when a date has no entry of its own.
      */
     public char flag_value = PaymentFlag.FLAG_NONE; // flag returned when no flag is set for a date

     // grace period in days
     public int grace_period_days;

     // cache of calendar days
     public HashSet calendarDays = new HashSet(); 
     /**
      * Kept in step by setHilighting only when it is called with DEFAULT_COLOR_DATE, so
      * getDefaultHilighting can skip scanning the list.
      */
     public  Integer default_bg_color_cache = null; // cache of the default colour

     // values to be set in the Payment's flags field (see also equi. methods)
     public static final int NO_WEEKENDS  = 1; // do not charge on weekends.
     public static final int TENTATIVE    = 2; // tentative transaction
     public static final int EARLY_PAY    = 4; // early pay
     public static final int REMINDER     = 8; // reminder

     // ending modes, and related method
     public final static int END_MODE_MASK       = 0xF0; // mask

     /**
      * setEndMode rejects this value, so it can only appear when the mode bits are zero and no
      * mode has been set yet.
      */
     public final static int END_MODE_UNDEFINED  = 0;    // undefined
     public final static int END_MODE_INDEFINITE = 0x10; // no end date
     public final static int END_MODE_DATE       = 0x20; // end based on date
     public final static int END_MODE_N_PAYS     = 0x30; // payment end after a certain numbe of transactins
     public final static int END_MODE_LOAN_PAID  = 0x40; // ends when the loan is paid off


     public int getEndMode(){ return flags & END_MODE_MASK; }
     /**
      * Ignores any value other than the four real modes. It clears bits 4-7 before OR-ing, so the
      * option bits survive: flags 0x25 (DATE, NO_WEEKENDS, EARLY_PAY) set to N_PAYS becomes 0x35.
      */
     public void setEndMode(int mode) {
         if(mode != END_MODE_DATE  && 
                 mode != END_MODE_INDEFINITE && 
                 mode != END_MODE_N_PAYS &&
                 mode != END_MODE_LOAN_PAID) return;
         flags &= ~END_MODE_MASK;
         flags |= mode;
     }

     public boolean isNoWeekends() { return (flags&NO_WEEKENDS)      == NO_WEEKENDS; }
     public void setNoWeekends(boolean on)      { if(on) flags |= NO_WEEKENDS;      else flags &= ~NO_WEEKENDS; }
     
     public boolean isReminder() { return (flags&REMINDER)        == REMINDER; }
     public void setReminder(boolean on)        { if(on) flags |= REMINDER;        else flags &= ~REMINDER; }
     
     public boolean isEarlyPay() { return (flags&EARLY_PAY)       == EARLY_PAY; }
     public void setEarlyPay(boolean on)        { if(on) flags |= EARLY_PAY;       else flags &= ~EARLY_PAY; }
     
     public boolean isTentative()  { return (flags&TENTATIVE)         == TENTATIVE; }
     public void setTentative(boolean on)       { if(on) flags |= TENTATIVE;       else flags &= ~TENTATIVE; }

     /**
      * Direct index into opt; an index outside 0..size-1 makes Vector.get throw.
      */
     public PaymentOption getOption(int which) { return (PaymentOption)(opt.get(which));  }

     public PaymentOption getOptionByDate(int date) {
         int index = getOptionIndex( date);
         if(-1 != index) {
             return getOption(index);
         }
         return null;
     }

     /**
      * Linear scan in list order that returns the first option with an equal date, or -1.
      */
     public int getOptionIndex(int date) { 
         for (int a=0, b=opt.size(); a<b; a++) if(date==((PaymentOption)opt.get(a)).date)  return a;
         return -1; 
     }

     /**
      * Removes the option and the first flag on this date; notes and highlights on that date are
      * kept.
      */
     public void clear(int date) {
         int index = getOptionIndex(date);  // clear any previous verions
         if(-1 != index) {
             opt.remove(index);
         }

         if(null != flag) {
             for(Iterator it = flag.iterator(); it.hasNext(); ) {
                 PaymentFlag f = (PaymentFlag)it.next();
                 if(f.date != date) continue;
                 it.remove();
                 break;
             }
         }
     }

     /**
      * Drops options and flags dated strictly after date, so entries on date itself stay; notes
      * and highlights are untouched.
      */
     public void clearAfter(int date) {
         for(Iterator it = opt.iterator(); it.hasNext(); ) {
             PaymentOption poi = (PaymentOption)it.next();
             if(poi.date <= date) continue;
             it.remove();
         }
         if(null != flag) {
             for(Iterator it = flag.iterator(); it.hasNext(); ) {
                 PaymentFlag f = (PaymentFlag)it.next();
                 if(f.date <= date) continue;
                 it.remove();
             }
         }
     }

     /**
      * Clears options only; flags, notes and highlights remain.
      */
     public void clearAll() {
         opt.clear();
     }

     /**
      * Moves the flag, note and colour found at date_to over to date_from. date_from becomes a
      * custom amount of amount and date_to is marked as no transaction. The flag entry is removed
      * while it is read, and the local char hides the flag field, so the field is reached through
      * this.flag.
      */
     public void moveTransaction(int date_from, int date_to, double amount) {
         char flag = PaymentFlag.FLAG_NONE;
         if(null != this.flag) {
             for(Iterator it = this.flag.iterator(); it.hasNext(); ) {
                 PaymentFlag f = (PaymentFlag)it.next();
                 if(f.date != date_to) continue;
                 flag = f.value;
                 it.remove();
                 break;
             }
         }
         
         // fuction requires: get (note, hilighting, amount, value), update (amount), set (note, hilight and value)
         // note get.
         String note = getNote(date_to); 

         // colour get
         int colour = getHilighting(date_to); 

         // Both updates reuse an existing option at their date or add one; they do not touch notes
         // or colours, which were read beforehand.
         update(date_from, amount, false);
         update(date_to, amount, true);

         if(flag != PaymentFlag.FLAG_NONE) {
             setFlag(date_from, flag);
         }

         // done: note,  clear note from old date
         if(null != note) {
             setNote(date_from, note);
             setNote(date_to,  null); 
         }

         // done:  colour, clear colour from old date 
         if(colour != -1) {
             setHilighting(date_from, colour);
             setHilighting(date_to, -1); 
         }
     }

     /**
      * A deleted option still records the amount passed in; readers decide from the deleted bit
      * whether the amount applies.
      */
     private void update(int date, double amount, boolean is_delete) {
         int index = getOptionIndex(date);  // find any existing option
         PaymentOption po = null;
         if(-1 != index)
         po = getOption(index);
         else {
             po = new PaymentOption();
             opt.add(po);
             po.date = date;
         }
         po.amount = amount;
         po.deleted = is_delete;
     }

     public void setCustomAmount(int date, double amount) {
         update(date, amount, false);
     }

     /**
      * Stores the regular amount with the deleted bit, so the date keeps an option entry rather
      * than losing it.
      */
     public void setNoTransaction(int date) {
         update(date, amount, true);
     }

     /**
      * Appends without looking for an existing entry, so a date can end up with two options;
      * lookups by date then see only the earlier one.
      */
     public void addNoTransaction(int date) {
         PaymentOption po = new PaymentOption();
         po.date = date;
         po.amount = amount;
         po.deleted = true;
         opt.add(po);
     }

     public void addCustomAmount(int date, double amount) {
         PaymentOption po = new PaymentOption();
         po.date = date;
         po.amount = amount;
         po.deleted = false;
         opt.add(po);
     }

     /**
      * Stored under the sentinel date, which also refreshes default_bg_color_cache.
      */
     public void setDefaultHighlighting(int colour) {
         setHilighting(DEFAULT_COLOR_DATE, colour);
     }
     
     static class Hilight {
         int date;
         int bg_color;
     }

     /**
      * A colour of -1 removes the first entry for the date, or does nothing if there is none; any
      * other value updates that entry or appends one. Because -1 means removal, it can never be
      * stored as a colour.
      */
     public void setHilighting(int date, int colour) {
         if(date == DEFAULT_COLOR_DATE) {
             if(-1 == colour) default_bg_color_cache = null;
             else default_bg_color_cache =  new Integer(colour);
         }
         if(null != hilighting) {
             for(Iterator it = hilighting.iterator(); it.hasNext(); ) {
                 Hilight h = (Hilight)it.next();
                 if(h.date != date) { 
                     continue;
                 }
                 if(-1 == colour) {  // remove entry fo -1
                     it.remove();
                     break;
                 }
                 h.bg_color = colour;
                 return;
             }
         }
         

         if(-1 == colour) return; // operatio ok

         // create or add a new colour to the list
         Hilight h = new Hilight();
         h.date = date;
         h.bg_color = colour;
         if(null == hilighting) hilighting = new Vector();
         hilighting.add(h);
     }

     /**
      * Reads only the cache, returning -1 when no default is set.
      */
     public int getDefaultHilighting() { 
         if(default_bg_color_cache != null) return default_bg_color_cache.intValue();
         return -1;
     }

     /**
      * Returns -1 when there is no list or no entry for the date.
      */
     public int getHilighting(int date) { 
         if(null != hilighting) {
             for(Iterator it = hilighting.iterator(); it.hasNext(); ) {
                 Hilight h = (Hilight)it.next();
                 if(h.date != date) continue;
                 return h.bg_color;
             }
         }
         return -1;
     }

     /**
      * A null note removes the first entry for the date, or does nothing if there is none;
      * otherwise it replaces that entry's text or appends a new Note.
      */
     public void setNote(int date, String note) { 
         Note n = null;
         if(null != this.note) {
             for(Iterator it = this.note.iterator(); it.hasNext(); ) {
             n = (Note)it.next();
             if(n.date == date) {
                 if(null != note) { 
                     n.note = note;
                 } else {
                     it.remove();
                 }
                 return;
             }    
             }
         }

         if(null == note) return; // null
         
         n = new Note();
         n.date = date;
         n.note = note;
         if(null == this.note) this.note = new Vector();
         this.note.add(n);
     }

     /**
      * The URL is kept as a note under URL_NOTE_DATE, so it also shows up in the all-notes text
      * that getNote(0) builds.
      */
     public void setURL(String note) {
         setNote(URL_NOTE_DATE, note);
     }

     /**
      * Date 0 joins every note, including the URL entry, each followed by a space: notes "a" and
      * "b" give "a b ". An existing but empty list gives "". Any other date returns the first
      * exact match, or null.
      */
     public String getNote(int date) {
         if(null != note) {
             Note n = null;
             String note_all = "";
             if(date == 0) {            
                 for(Iterator it = this.note.iterator(); it.hasNext(); ) {
                     n = (Note)it.next();
                     note_all += n.note + " ";
                 }
                 return note_all;
             }
             for(Iterator it = this.note.iterator(); it.hasNext(); ) {
                 n = (Note)it.next();
                 if(n.date == date) return n.note;
             }
         }
         return null;
     }

     public String getURL() {
         return getNote(URL_NOTE_DATE);
     }

     /**
      * Newlines are removed and the text trimmed, then " -- " is put in front. A 100-character
      * note gives 104 characters, which is not under 80, so it is cut to 78 characters plus "...",
      * giving 81 in all.
      */
     public String getOneLineNote(int date) {
         String note = getNote(date);
         if(note == null) return "";
         note = " -- " + Budget.remove_new_lines(note).trim();
         if(note.length() < 80) return note;
         return note.substring(0, 78) + "..."; 
     }

      /** Creates null entry. */
     public Payment() {
         opt = new Vector(5);
         description = "";
         startDate = endDate = new SimpleCalendar().getDate();
         amount = 0;
         n_pays = 1;
         frequency = 1;
         freq_type = 'm';
         flags = 0;
         setEndMode(END_MODE_N_PAYS);

         disabled = false;
         flag = note = null;
         this.grace_period_days = 0;
     }
     
     /**
      * Text before the first ';', for example "Rent;flat 2" gives "Rent"; with no ';' the whole
      * description is returned.
      */
     public String getShortDescription() {
         int index = description.indexOf(';');
         if(index != -1)  {
             return description.substring(0, index);
         }
         return description;
     }

     /** creates a payment item which fully describes another. */
     public Payment clonePayment(boolean include_custom_amounts) {
         Payment pp = new Payment();

         pp.amount = amount;

         pp.description = description;

         pp.endDate = endDate;

         pp.freq_type = freq_type;

         if(null != days) {
             pp.days = new int[days.length];
             for(int a=0; a<days.length; a++) pp.days[a] = days[a];
         } else
         pp.days = null;

         pp.frequency = frequency;

         pp.image_path = image_path;

         pp.n_pays = n_pays;

         pp.startDate = startDate;


         pp.flags = flags;

         pp.disabled = disabled;

         pp.category = category;

         pp.loan_amount = loan_amount;

         pp.opt = include_custom_amounts ? (Vector)opt.clone() : new Vector(5);
         pp.grace_period_days = this.grace_period_days;
         return pp;
     }

     /** tests to see if this payments curretn schedule is the same as the
      * the schedule of another payment */
     public boolean isSameSchedule(Payment p) {
         // Compares dates, frequency, end mode, count and the disabled state only; amount, days
         // and grace period do not affect the result.
         return startDate == p.startDate 
         &&     endDate == p.endDate
             &&    freq_type == p.freq_type 
             &&     frequency == p.frequency
             &&    disabled == p.disabled
             && getEndMode() == p.getEndMode()
             && n_pays == p.n_pays;
     }

     /**
      * Returns the first option in list order with a later date, or null. The list keeps insertion
      * order, so this need not be the nearest later option.
      */
     public PaymentOption getOptAfter(int date) {
         for(Iterator it = opt.iterator(); it.hasNext(); ) {
             PaymentOption po = (PaymentOption)it.next();
             if(po.date > date) return po;
         }
         return null;
     }

     /**
      * Both bounds are inclusive, and no match gives null rather than an empty array; Filter's
      * year test relies on that null.
      */
     public PaymentOption[] getOpt(int minStartDate, int maxStartDate) {
         Vector v = new Vector();
         for(Iterator it = opt.iterator(); it.hasNext(); ) {
             PaymentOption po = (PaymentOption)it.next();
             if (minStartDate <= po.date && po.date <= maxStartDate) v.add(po);
         }
         if(v.size() == 0) return null;
         return (PaymentOption [])v.toArray(new PaymentOption[v.size()]);
     }

     /**
      * True if any flag dated within the inclusive range has the paid value.
      */
     public boolean isPaid(int minStartDate, int maxStartDate) {
         if(null != flag) {
             for(Iterator it = this.flag.iterator(); it.hasNext(); ) {
                 PaymentFlag f = (PaymentFlag)it.next();
                 if (minStartDate <= f.date && f.date <= maxStartDate && f.value == PaymentFlag.FLAG_PAID) return true;
             }
         }
         return false;
     }

     /**
      * Used as the date key for the default colour in hilighting, and the next constant as the key
      * for the URL in note.
      */
     public static final int DEFAULT_COLOR_DATE = 99990101; // no transaction on this date can occur
     public static final int URL_NOTE_DATE = 99990102; // no transaction on this date can occur
     public static final int DATA_FILE_NUM_LINES = 99990103; // line count
     public static final int DATA_FILE_EOD       = 99990104; // end of data
 }
