/*
 * A key and value holder whose comparison uses only the value, cast to Comparable.
 */
package obratra.adfoc.us;

public class Pair {
	public Object key, value;

	public Pair(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public int compareValue(Pair b) {
		return ((Comparable) (value)).compareTo(b.value);
	}
}
