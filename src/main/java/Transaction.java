/**
 * Groups a Payment with an amount, a balance and a suffix character.
 */
public class Transaction
{
    Payment pmt;
    double amount;
    double balance;
    char suffix;
}
