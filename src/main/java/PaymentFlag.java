/**                
 * Flags are attached to payments and describe whether they are paid etc..
 */                        
public class PaymentFlag {
    /**
     * Marks a date with no flag; returned by getFlag when nothing is set.
     */
    public static final char FLAG_NONE = '^';
    public static final char FLAG_PAID = ';'; // paid
    public static final char FLAG_IMPORTANT = '#'; // very important
    public int date;  // valid payment date for which status applies
    public char value = FLAG_NONE; // value for the payment date, or FLAG_NONE
}
