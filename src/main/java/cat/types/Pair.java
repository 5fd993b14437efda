/*
 * A mutable key/value holder whose equals compares both slots with Type.objectEquals, so a null
 * slot matches a null slot. hashCode XORs the two hashes, so a pair and its swapped form hash
 * alike.
 */
package cat.types;

public class Pair {

	private Object key = null;
	private Object value = null;

	public Pair() {
	}
	public Pair(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() { return key; }
	public Object getValue() { return value; }

	public void set(Object key, Object value) {
		this.key = key;
		this.value = value;
	}
	public void swap() {
		Object t = key;
		key = value;
		value = t;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair)) { return false; }
		Pair p = (Pair) o;
		return Type.objectEquals(key, p.key) && Type.objectEquals(value, p.value);
	}
	public int hashCode() {
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}
	public String toString() {
		return key + "=" + value;
	}
}
