/*
 * A raw LinkedList subclass that adds array-based bulk operations, removal of nulls and
 * duplicates, element counting over an index range, and slicing into new lists. Array overloads
 * either insert one element at a time or pass the array through Type.arrayToList and reuse the
 * Collection form. The sort overloads go either to Sorter or to the inherited List sort.
 */
package cat.util;

import cat.types.Type;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class HandyList
    extends LinkedList {
    public HandyList() {}

    public HandyList(Collection c) {
        super(c);
    }

    public HandyList(Object[] objs) {
        setAll(objs);
    }

    public boolean setAll(Collection c) {
        clear();
        return addAll(c);
    }

    public boolean setAll(Object[] objs) {
        clear();
        return addAll(objs);
    }

    public boolean addAll(Object[] objs) {
        return addAll(size(), objs);
    }

    /**
     * Inserts each element at index+i so the array keeps its order. For example, index 2 with
     * {a,b} puts a at 2 and b at 3. Returns true only if the array is non-empty. An index beyond
     * size() throws from add, and a null array throws NullPointerException at objs.length.
     */
    public boolean addAll(int index, Object[] objs) {
        boolean modified = false;
        for (int i = 0; i < objs.length; i++) {
            add(index + i, objs[i]);
            if (!modified) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Advancing index after each add keeps c's iteration order at the insertion point. Returns
     * true only if c yielded at least one element.
     */
    public boolean addAll(int index, Collection c) {
        boolean modified = false;
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            add(index++, ite.next());
            if (!modified) {
                modified = true;
            }
        }
        return modified;
    }

    public boolean removeAll(Object[] objs) {
        return removeAll(Type.arrayToList(objs));
    }

    public boolean containsAll(Object[] objs) {
        return containsAll(Type.arrayToList(objs));
    }

    public boolean retainAll(Object[] objs) {
        return retainAll(Type.arrayToList(objs));
    }

    /**
     * Removing through the iterator lets nulls be deleted during the traversal without a
     * ConcurrentModificationException.
     */
    public void removeNull() {
        for (Iterator ite = iterator(); ite.hasNext(); ) {
            if (ite.next() == null) {
                ite.remove();
            }
        }
    }

    /**
     * The LinkedHashSet keeps the first occurrence of each equal element in its original order, so
     * [b,a,b,c,a] becomes [b,a,c]. The copy must be taken before clear().
     */
    public void makeUnique() {
        LinkedHashSet set = new LinkedHashSet(this);
        clear();
        addAll(set);
    }

    public int countElement(Object element) {
        return countElement(element, 0, size());
    }

    public int countElement(Object element, int fromIndex) {
        return countElement(element, fromIndex, size());
    }

    /**
     * Only toIndex is checked here; a bad fromIndex throws from listIterator. If fromIndex is at
     * or past toIndex, the loop never runs and the result is 0. Example: for [x,y,x,x], counting x
     * from 1 to 3 checks indices 1 and 2 and returns 1.
     */
    public int countElement(Object element, int fromIndex, int toIndex) {
        if (toIndex < 0 || toIndex > size()) {
            throw new IndexOutOfBoundsException("Index: " + toIndex + ", Size: " + size());
        }
        ListIterator li = listIterator(fromIndex);
        int count = 0;
        while (li.nextIndex() < toIndex) {
            if (Type.objectEquals(li.next(), element)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wrapping the element in a one-item list lets removeAll drop every occurrence, whereas
     * remove(Object) drops only the first.
     */
    public boolean removeAllElement(Object element) {
        LinkedList ll = new LinkedList();
        ll.add(element);
        return removeAll(ll);
    }

    /**
     * Each element of c removes at most one match, so duplicates in c remove that many
     * occurrences. For example, removing [a,a] from [a,b,a] leaves [b] and returns 2.
     */
    public int removeElements(Collection c) {
        int count = 0;
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            if (remove(ite.next())) {
                count++;
            }
        }
        return count;
    }

    public int removeElements(Object[] objs) {
        return removeElements(Type.arrayToList(objs));
    }

    /**
     * Copies the subList view into an independent HandyList, so later structural changes to either
     * list don't affect the other. The elements themselves are shared.
     */
    public HandyList slice(int fromIndex, int toIndex) {
        return new HandyList(subList(fromIndex, toIndex));
    }

    public HandyList startSlice(int count) {
        return slice(0, count);
    }

    /**
     * A count larger than size() gives a negative start, and subList throws. For size 5 and count
     * 2, this becomes slice(3,5).
     */
    public HandyList endSlice(int count) {
        return slice(size() - count, size());
    }

    /**
     * LinkedList.clone is shallow, so the copy holds the same element objects.
     */
    public HandyList copy() {
        return (HandyList) clone();
    }

    /**
     * Makes the inherited protected removeRange public. It removes from fromIndex inclusive to
     * toIndex exclusive.
     */
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }

    public void sort() {
        Sorter.sort(this);
    }

    /**
     * Unlike the other overloads, which go to Sorter, this one uses the inherited List sort.
     */
    public void sort(Comparator comparator) {
        super.sort(comparator);
    }

    public void sort(boolean desc) {
        Sorter.sort(this, desc);
    }

    public void sort(Comparator comparator, boolean desc) {
        Sorter.sort(this, comparator, desc);
    }
}
