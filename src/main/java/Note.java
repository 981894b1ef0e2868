// note attached to a payment occurrence
public class Note{
    /**
     * A Note whose date is Payment.URL_NOTE_DATE holds the payment's link.
     */
    public String note; // note to be displayed against this occurrence of the payment as text
    public int date;    // date of the occurrence of the payment the note is to be associated with
}
