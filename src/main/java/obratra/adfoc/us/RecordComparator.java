/*
 * Sorts SortableRecords by key, then by date. Order 0 keeps ascending order, and any other value
 * negates each result so later records come first.
 */
package obratra.adfoc.us;

import java.util.Comparator;

public class RecordComparator implements Comparator {

	int order;

	public RecordComparator(int order) {
		this.order = order;
	}

	public int compareRecords(SortableRecord a, SortableRecord b) {
		int value = a.compareByKeyAndDate(b);

		if (order != 0)
			value = -value;

		return value;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareRecords((SortableRecord)(arg0), (SortableRecord)(arg1));
	}
}
