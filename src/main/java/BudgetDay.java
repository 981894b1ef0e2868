import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * BudgetDay keeps information on all payments associated with a calendar cell 
 */
public class BudgetDay
{
	public double opening_balance, closing_balance, adjustment_diff;
	public boolean closing_balance_adjusted;
	public boolean sorted=false;
	Vector transactions;
	Vector restorable;
	Vector regulars;
	/**
	 * exposed closing balance to other objects. 
	 * truncated to whole units if withPennies flag is not set
	 */ 
	public double getClosingBalance(boolean withPennies) {
		// Adds 0.05 before truncating toward zero, so 12.97 gives 13 but 12.50 gives 12; negative
		// balances mirror this.
		if (withPennies) return closing_balance;
		if (this.closing_balance > 0)
			return (int) (this.closing_balance + 0.05f);
		else return (int) (this.closing_balance - 0.05f);
	}
	/*
	 * Exposed unadjusted balance to other objects. 
	 * Returns the closing balance without the adjustment,
	 * if the balance was adjusted
	 */
	public double getUnadjustedBalance() {
		// adjustment_diff is only taken into account while closing_balance_adjusted is set.
		if(closing_balance_adjusted)
			return closing_balance - adjustment_diff;
		else
			return closing_balance;
	}
	
	/**
	 * Disabled payments last. 
	 * Positive amounts largest first, negative amounts most negative first
	 */
	private static Comparator comparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			Transaction t1, t2;
			t1 = (Transaction) o1;
			t2 = (Transaction) o2;
			// Two payments with the same disabled state are ordered by amount; otherwise the
			// disabled one goes last.
			if (t1.pmt.disabled == t2.pmt.disabled){
				/**
				 * If both negative, return most negative first
				 */
				if (t1.amount < 0 && t2.amount < 0){
					// With both negative, e.g. -30 and -10, -30 comes first.
					return Double.compare(t1.amount, t2.amount);
				}
				// Otherwise the larger amount comes first, e.g. 50 before 20.
				return Double.compare(t2.amount, t1.amount);
			}
			else if (t1.pmt.disabled && !t2.pmt.disabled) return 1;
			return -1;
		}
	};
	
	/**
	 * Any earlier transaction for the same payment is replaced, and this day is registered with
	 * the payment.
	 */
	public void add(Payment pmt, double amount, char suffix){
		Transaction tmp = new Transaction();
		tmp.pmt = pmt;
		tmp.amount = amount;
		tmp.suffix = suffix;
		if (null == this.transactions)
			this.transactions = new Vector(5);
		// Matching is by identity, so a cell holds at most one transaction per Payment object.
		this.remove(pmt); // check to make sure we don't add same payment twice for the same cell

		this.transactions.add(tmp);
		// A new entry breaks the order; transactionIterator resorts on next use.
		this.sorted = false;
		pmt.calendarDays.add(this);
	}
	/**
	 * Records the payment in regulars too; repeated calls add it to regulars again.
	 */
	public void addRegular(Payment pmt, double amount, char suffix) {
		this.add(pmt, amount, suffix);
		if (null == regulars)
			regulars = new Vector(5);
		regulars.add(pmt);
	}
	/**
	 * Stays true once anything was added, even if later removals empty the vector.
	 */
	public boolean hasTransactions() {return this.transactions != null;}
	/**
	 * Sorting happens lazily here, only when something changed since the last sort.
	 */
	public Iterator transactionIterator() {
		if( !sorted ) {
			Collections.sort(this.transactions, comparator);
			sorted = true;
		}
		return this.transactions.iterator();
	}
	
	/**
	 * Returns the transaction whose payment is this same object, or null.
	 */
	public Transaction get(Payment pmt) {
		if (null == this.transactions) 
			return null;
		Iterator itr = transactions.iterator();
		while (itr.hasNext()) {
			Transaction t = (Transaction)itr.next();
			if (pmt == t.pmt)
				return t;
		}
		return null;
	}
	public boolean isRestorable(Payment pmt) {
		if (null == this.restorable) return false;
		Iterator itr = this.restorable.iterator();
		while (itr.hasNext()){
			if (pmt == (Payment)itr.next())
				return true;
		}
		return false;
	}
	/**
	 * Removes only the first identity match; regulars, restorable and the payment's day list are
	 * left as they are.
	 */
	public boolean remove(Payment pmt) {
		boolean removed = false;
		if (null == this.transactions) return false;
		Iterator itr = transactions.iterator();
		while (itr.hasNext()) {
			Transaction t = (Transaction)itr.next();
			if (pmt == t.pmt) {
				itr.remove();
				removed = true;
				break;
			}
		}
		return removed;
	}
	public boolean removeRestorable(Payment pmt) {
		if (null == restorable) return false;
		Iterator itr = restorable.iterator();
		while (itr.hasNext()) {
			Payment p = (Payment)itr.next();
			if (p == pmt) {
				itr.remove();
				return true;
			}
		}
		return false;
	}
	/**
	 * No duplicate check; the payment also records this day.
	 */
	public void addRestorable(Payment pmt) {
		if (null == this.restorable)
			this.restorable = new Vector();
		this.restorable.add(pmt);
		pmt.calendarDays.add(this);
	}
	/* 
	 * an array of Payment[] that could be restored to this.
	 * 
	 */
	public Payment[] getRestorable() {
		// An empty list gives null, not an empty array.
		if (null == this.restorable || this.restorable.size()<=0)
			return null;
		Payment[] pmts = new Payment[this.restorable.size()];
		pmts = (Payment[])this.restorable.toArray(pmts);
		return pmts;
	}
	public Vector getRegulars() {return this.regulars;}
	public boolean removeRegular(Payment pmt) {
		if (this.regulars != null)
			return regulars.remove(pmt);
		return false;
	}
}
