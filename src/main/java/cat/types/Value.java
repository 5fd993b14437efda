/*
 * A mutable box that acts like the object it holds. equals accepts either a raw object or another
 * Value and compares contents; hashCode and toString are the content's. compareTo runs
 * Type.objectCompares, which unwraps both sides. The typed getters convert through Type and fall
 * back to 0, or to null for getString.
 */
package cat.types;

public class Value implements Comparable {

	private Object value = null;

	public Value() {
	}
	public Value(Object value) {
		this.value = value;
	}

	public Object get() { return value; }
	public void set(Object value) { this.value = value; }

	public void setBoolean(boolean v) { value = Boolean.valueOf(v); }
	public void setByte(byte v) { value = Byte.valueOf(v); }
	public void setShort(short v) { value = Short.valueOf(v); }
	public void setInt(int v) { value = Integer.valueOf(v); }
	public void setLong(long v) { value = Long.valueOf(v); }
	public void setFloat(float v) { value = Float.valueOf(v); }
	public void setDouble(double v) { value = Double.valueOf(v); }

	/**
	 * The String "12" gives 12; null or "x" gives 0.
	 */
	public int getInt() { return Type.getInt(value, 0); }
	public long getLong() { return Type.getLong(value, 0); }
	public double getDouble() { return Type.getDouble(value, 0); }
	public String getString() { return Type.getString(value, null); }

	/**
	 * Compares the wrapped object with a raw object or with another Value's object
	 */
	public boolean equals(Object o) {
		return Type.objectEquals(value, o instanceof Value ? ((Value) o).value : o);
	}
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
	public String toString() {
		return String.valueOf(value);
	}
	public int compareTo(Object o) {
		return Type.objectCompares(this, o);
	}
}
