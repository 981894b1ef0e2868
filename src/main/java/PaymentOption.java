// describes an exception to the regular payment
// can describe a different cost on a given date.
public class PaymentOption{
    /**
     * yyyymmdd date of the occurrence being overridden.
     */
    public int date;
    public double amount;
    public boolean deleted; // if not deleted the new amount overrides the default, if deleted there is no transaction
}
