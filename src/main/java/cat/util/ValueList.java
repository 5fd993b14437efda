/*
 * A growable, array-backed list whose elements are Value wrappers. Values passed to add, set and
 * addAll are not stored themselves: their content is taken with get() and put into a fresh Value,
 * so the list owns every Value it holds. get, getValue and toArray hand out those owned Values
 * directly. The Object methods add or read raw contents without wrappers. addValue() and
 * addValue(int) return the new empty Value stored in the list for the caller to fill. Growth goes
 * through ensureCapacity, which also advances modCount for the inherited iterators.
 */
package cat.util;

import cat.types.Type;
import cat.types.Value;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public class ValueList extends AbstractList implements List,
        RandomAccess, Cloneable {
    /**
     * Its length is the capacity; only slots below size hold elements.
     */
    private transient Value[] values = null;
    private int size = 0;
    public ValueList(int initialCapacity) {
        super();
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: "
                    + initialCapacity);
        }
        this.values = new Value[initialCapacity];
    }
    /**
     * Elements of c must be Values; each is copied into a new Value. Capacity is 10% above the
     * count, e.g. 25 elements give 27 slots; the long arithmetic avoids int overflow.
     */
    public ValueList(Collection c) {
        this.size = c.size();
        this.values = new Value[(int) Math.min((this.size * 110L) / 100,
                Integer.MAX_VALUE)];
        Iterator ite = c.iterator();
        int i = 0;
        while (ite.hasNext()) {
            Value v = (Value) ite.next();
            this.values[i++] = new Value(v.get());
        }
    }
    /**
     * Wraps each raw object directly; the Value class is not unwrapped here.
     */
    public ValueList(Object[] objects) {
        this.size = objects.length;
        this.values = new Value[(int) Math.min((this.size * 110L) / 100,
                Integer.MAX_VALUE)];
        for (int i = 0; i < this.size; i++)
            this.values[i] = new Value(objects[i]);
    }
    public ValueList() {
        this(10);
    }
    /**
     * The primitive-array constructors convert through Type.toObjectArray, then wrap like the
     * Object[] constructor.
     */
    public ValueList(byte[] bytes) {
        this(Type.toObjectArray(bytes));
    }
    public ValueList(char[] chars) {
        this(Type.toObjectArray(chars));
    }
    public ValueList(short[] shorts) {
        this(Type.toObjectArray(shorts));
    }
    public ValueList(int[] ints) {
        this(Type.toObjectArray(ints));
    }
    public ValueList(long[] longs) {
        this(Type.toObjectArray(longs));
    }
    public ValueList(float[] floats) {
        this(Type.toObjectArray(floats));
    }
    public ValueList(double[] doubles) {
        this(Type.toObjectArray(doubles));
    }
    /**
     * Grows to 1.5 times plus one, or to minCapacity if larger: capacity 10 needing 11 becomes 16,
     * and capacity 0 needing 1 becomes 1. modCount advances even without growth, so every add
     * invalidates open iterators.
     */
    public void ensureCapacity(int minCapacity) {
        modCount++;
        int oldCapacity = values.length;
        if (minCapacity > oldCapacity) {
            Object oldData[] = values;
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            values = new Value[newCapacity];
            System.arraycopy(oldData, 0, values, 0, size);
        }
    }
    public void trimToSize() {
        modCount++;
        int oldCapacity = values.length;
        if (size < oldCapacity) {
            Object oldData[] = values;
            values = new Value[size];
            System.arraycopy(oldData, 0, values, 0, size);
        }
    }
    public int size() {
        return size;
    }
    public boolean isEmpty() {
        return size == 0;
    }
    public boolean contains(Object elem) {
        return indexOf(elem) >= 0;
    }
    public int indexOf(Object elem) {
        return indexOf(elem, 0);
    }
    /**
     * Calls equals on the stored Value with elem as argument, so matching depends on Value.equals.
     */
    public int indexOf(Object elem, int fromIndex) {
        for (int i = fromIndex; i < size; i++)
            if (values[i].equals(elem)) {
                return i;
            }
        return -1;
    }
    public int lastIndexOf(Object elem) {
        return lastIndexOf(elem, size - 1);
    }
    public int lastIndexOf(Object elem, int fromIndex) {
        for (int i = fromIndex; i >= 0; i--)
            if (values[i].equals(elem)) {
                return i;
            }
        return -1;
    }
    /**
     * Copies each element into a new Value and resets modCount, so the clone shares no Value
     * objects; its capacity equals the current size.
     */
    public Object clone() {
        try {
            ValueList v = (ValueList) super.clone();
            v.values = new Value[size];
            for (int i = 0; i < size; i++) v.values[i] = new Value(
                    values[i].get());
            v.modCount = 0;
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
    public Object[] toArray() {
        return toValueArray();
    }
    /**
     * Copies the stored Value references, not their contents; if a is larger than size, the slot
     * after the last element is set to null.
     */
    public Object[] toArray(Object[] a) {
        if (a.length < size)
                a = (Object[]) Array.newInstance(a.getClass()
                        .getComponentType(), size);
        System.arraycopy(values, 0, a, 0, size);
        if (a.length > size) a[size] = null;
        return a;
    }
    public Value[] toValueArray() {
        return (Value[]) toArray(new Value[size]);
    }
    public Object[] toObjectArray() {
        return toObjectArray(new Object[size]);
    }
    /**
     * Sized like toArray(Object[]), but filled with each Value's content.
     */
    public Object[] toObjectArray(Object[] a) {
        if (a.length < size)
                a = (Object[]) Array.newInstance(a.getClass()
                        .getComponentType(), size);
        for (int i = 0; i < size; i++) a[i] = values[i].get();
        if (a.length > size) a[size] = null;
        return a;
    }
    public List toObjectList() {
        return toObjectList(new ArrayList(size));
    }
    public List toObjectList(List ls) {
        for (int i = 0; i < size; i++) ls.add(values[i].get());
        return ls;
    }
    public Object get(int index) {
        return getValue(index);
    }
    public Value getValue(int index) {
        RangeCheck(index);
        return values[index];
    }
    /**
     * The element must be a Value; its content goes into a new Value, and the replaced Value
     * object is returned.
     */
    public Object set(int index, Object element) {
        return setValue(index, (Value) element);
    }
    public Value setValue(int index, Value v) {
        return setObject(index, v.get());
    }
    public Value setObject(int index, Object o) {
        RangeCheck(index);
        Value oldValue = values[index];
        values[index] = new Value(o);
        return oldValue;
    }
    public boolean add(Object o) {
        return addValue((Value) o);
    }
    public boolean addValue(Value v) {
        return addObject(v.get());
    }
    public boolean addObject(Object o) {
        ensureCapacity(size + 1);
        values[size++] = new Value(o);
        return true;
    }
    /**
     * Returns the stored instance itself, so writing to it changes the list.
     */
    public Value addValue() {
        Value v = new Value();
        ensureCapacity(size + 1);
        values[size++] = v;
        return v;
    }
    public void add(int index, Object element) {
        addValue(index, (Value) element);
    }
    public void addValue(int index, Value v) {
        addObject(index, v.get());
    }
    /**
     * Index may equal size to append; elements from index on shift one slot right first.
     */
    public void addObject(int index, Object o) {
        RangeCheckForAdd(index);
        ensureCapacity(size + 1);
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = new Value(o);
        size++;
    }
    public Value addValue(int index) {
        RangeCheckForAdd(index);
        Value v = new Value();
        ensureCapacity(size + 1);
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = v;
        size++;
        return v;
    }
    public Object remove(int index) {
        return removeValue(index);
    }
    /**
     * Shifts the tail one slot left and nulls the freed last slot.
     */
    public Value removeValue(int index) {
        RangeCheck(index);
        modCount++;
        Value oldValue = values[index];
        int numMoved = size - index - 1;
        if (numMoved > 0) System.arraycopy(values, index + 1, values, index,
                numMoved);
        values[--size] = null;
        return oldValue;
    }
    /**
     * Shrinking nulls the dropped slots; growing fills new slots with empty Values so every
     * position below size is non-null.
     */
    public void resize(int newSize) {
        if (newSize < 0) throw new IllegalArgumentException("Illegal Size: "
                + newSize);
        modCount++;
        if (newSize < size) {
            Arrays.fill(values, newSize, size, null);
            size = newSize;
        } else if (newSize > size) {
            ensureCapacity(newSize);
            for (int i = size; i < newSize;) {
                values[i] = new Value();
                i++;
            }
            size = newSize;
            return;
        }
    }
    public void clear() {
        modCount++;
        for (int i = 0; i < size; i++) values[i] = null;
        size = 0;
    }
    /**
     * Every element is cast to Value and null-checked before anything is added, so a bad element
     * throws with the list unchanged.
     */
    public boolean addAll(Object[] array) {
        for (int i = 0; i < array.length; i++)
            NullCheck((Value) array[i]);
        int numNew = array.length;
        ensureCapacity(size + numNew);
        for (int i = 0; i < array.length; i++) {
            Value v = (Value) array[i];
            values[size++] = new Value(v.get());
        }
        return numNew != 0;
    }
    public boolean addAll(Collection c) {
        Iterator ite = c.iterator();
        while (ite.hasNext())
            NullCheck((Value) ite.next());
        int numNew = c.size();
        ensureCapacity(size + numNew);
        ite = c.iterator();
        while (ite.hasNext()) {
            Value v = (Value) ite.next();
            values[size++] = new Value(v.get());
        }
        return numNew != 0;
    }
    /**
     * Example: size 3, index 1, two new elements: elements 1 and 2 move to 3 and 4, the copies
     * fill 1 and 2, and size becomes 5.
     */
    public boolean addAll(int index, Collection c) {
        RangeCheckForAdd(index);
        Iterator ite = c.iterator();
        while (ite.hasNext())
            NullCheck((Value) ite.next());
        int numNew = c.size();
        ensureCapacity(size + numNew);
        int numMoved = size - index;
        if (numMoved > 0)
                System.arraycopy(this.values, index, this.values, index
                        + numNew, numMoved);
        ite = c.iterator();
        while (ite.hasNext()) {
            Value v = (Value) ite.next();
            this.values[index++] = new Value(v.get());
        }
        size += numNew;
        return numNew != 0;
    }
    /**
     * fromIndex is inclusive and toIndex exclusive; resize fills the new list with empty Values,
     * which then take each source content by set.
     */
    public ValueList sliceValueList(int fromIndex, int toIndex) {
        ValueList vl = new ValueList(toIndex - fromIndex);
        vl.resize(toIndex - fromIndex);
        for (int i = fromIndex, j = 0; i < toIndex; i++, j++)
            vl.values[j].set(values[i].get());
        return vl;
    }
    /**
     * Example: size 5, range 1 to 3: elements 3 and 4 move to 1 and 2, size drops to 3 and slots 3
     * and 4 are nulled.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        modCount++;
        int numMoved = size - toIndex;
        System.arraycopy(values, toIndex, values, fromIndex, numMoved);
        int newSize = size - (toIndex - fromIndex);
        while (size != newSize)
            values[--size] = null;
    }
    public void sort(boolean desc) {
        sort(Sorter.getSimpleComparator(), desc);
    }
    /**
     * Sorts only the used part, passing 0 and size - 1 as the range.
     */
    public void sort(Comparator comparator, boolean desc) {
        Sorter.sort(values, 0, size - 1, comparator, desc);
    }
    /**
     * Prints at most the first 100 elements.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size && i < 100; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i].toString());
        }
        return sb.toString();
    }
    /**
     * Allows index == size, the append position.
     */
    private void RangeCheckForAdd(int index) {
        if (index > size || index < 0) throw new IndexOutOfBoundsException(
                "Index: " + index + ", Size: " + size);
    }
    private void RangeCheck(int index) {
        if (index >= size) throw new IndexOutOfBoundsException("Index: "
                + index + ", Size: " + size);
    }
    private void NullCheck(Object e) {
        if (e == null) throw new NullPointerException();
    }
}
