/*
 * Wraps a payload with a key and a date for sorting. compareByKeyAndDate orders by key and falls
 * back to the date only when the keys compare equal.
 */
package obratra.adfoc.us;

import java.util.Date;

public class SortableRecord {
	private Date date;
	public Object payload;
	private Object key;

	public SortableRecord(Object payload, Object key, Date date) {
		this.payload = payload;
		this.key = key;
		this.date = date;
	}

	public int compareByKeyAndDate(SortableRecord b) {
		int value = ((Comparable) (key)).compareTo(b.key);

		if (value == 0) {
			value = date.compareTo(b.date);
		}

		return value;
	}
}
