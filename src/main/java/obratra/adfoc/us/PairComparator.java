/*
 * Sorts Pairs by value alone, ascending when order is 0. Any other order negates the result, so
 * values 3 and 5 then sort as 5, 3.
 */
package obratra.adfoc.us;

import java.util.Comparator;

public class PairComparator implements Comparator {

	int order;

	public PairComparator(int order) {
		this.order = order;
	}

	public int compareWithOrder(Pair a, Pair b) {
		int value = a.compareValue(b);

		if (order != 0)
			value = -value;

		return value;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareWithOrder((Pair)(arg0), (Pair)(arg1));
	}
}
