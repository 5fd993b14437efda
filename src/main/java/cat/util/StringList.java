/*
 * Holds a list of strings that can be read and written as one text, split and joined on a
 * separator that defaults to CR LF. Text goes in through setText and addText, which split it with
 * Strings.splitString, and comes out through getText and toString, which join with Strings.join.
 * The add and set overrides turn any non-null, non-String element into its toString form. The
 * case-insensitive search, count, remove and retain methods let a null match only null. The
 * separator must be set before any text is split, so the constructors call setSeparator before
 * setText or setAll.
 */
package cat.util;

import cat.types.Type;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class StringList extends HandyList
{

    /**
     * Never null: setSeparator maps null to the empty string, which turns splitting off.
     */
    private String sep = "\r\n";

    public StringList()
    {
        super();
    }

    public StringList(String separator)
    {
        super();
        setSeparator(separator);
    }

    public StringList(String text, String separator)
    {
        super();
        setSeparator(separator);
        setText(text);
    }

    public StringList(Collection c)
    {
        super();
        setAll(c);
    }

    public StringList(Collection c, String separator)
    {
        super();
        setSeparator(separator);
        setAll(c);
    }

    public StringList(Object[] strings)
    {
        super();
        setAll(strings);
    }

    public StringList(Object[] strings, String separator)
    {
        super();
        setSeparator(separator);
        setAll(strings);
    }

    public void setSeparator(String separator)
    {
        sep = separator == null ? "" : separator;
    }

    public String getSeparator()
    {
        return sep;
    }

    /**
     * A null text is ignored. With an empty separator the whole text becomes one element;
     * otherwise each split piece is appended at the end in order.
     */
    public void addText(String text)
    {
        if (text != null)
        {
            if (sep.length() > 0)
            {
                addAll(Strings.splitString(text, sep));
            }
            else
            {
                add(text);
            }
        }
    }

    /**
     * Same as addText, but inserts the pieces starting at index, keeping their order.
     */
    public void addText(int index, String text)
    {
        if (text != null)
        {
            if (sep.length() > 0)
            {
                addAll(index, Strings.splitString(text, sep));
            }
            else
            {
                add(index, text);
            }
        }
    }

    /**
     * A null text leaves the list unchanged, and an empty string clears it. Otherwise the split
     * pieces, or the text itself when the separator is empty, are handed to setAll.
     */
    public void setText(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (sep.length() > 0)
                setAll(Strings.splitString(text, sep));
            else
                setAll(new String[] { text });
        }
        else if (text != null)
        {
            clear();
        }
    }

    public String getText()
    {
        return Strings.join(this, sep);
    }

    /**
     * These typed accessors cast the element. The add and set overrides keep elements String or
     * null, so the cast holds for values added through them.
     */
    public String getString(int index)
    {
        return (String) get(index);
    }

    public String getFirstString()
    {
        return (String) getFirst();
    }

    public String getLastString()
    {
        return (String) getLast();
    }

    public String removeString(int index)
    {
        return (String) remove(index);
    }

    public String removeFirstString()
    {
        return (String) removeFirst();
    }

    public String removeLastString()
    {
        return (String) removeLast();
    }

    public String setString(int index, Object element)
    {
        return (String) set(index, element);
    }

    /**
     * Returns the index of the first case-insensitive match, or -1, counting positions as it walks
     * an iterator. A null element matches only a null argument.
     */
    public int indexOfIgnoreCase(String element)
    {
        Iterator ite = iterator();
        int i = 0;
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (s == null ? element == null : s.equalsIgnoreCase(element))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Scans from the end, so the last match wins.
     */
    public int lastIndexOfIgnoreCase(String element)
    {
        for (int i = size() - 1; i >= 0; i--)
        {
            String s = getString(i);
            if (s == null ? element == null : s.equalsIgnoreCase(element))
                return i;
        }
        return -1;
    }

    /**
     * Removes only the first match, then stops.
     */
    public boolean removeIgnoreCase(String element)
    {
        boolean modified = false;
        Iterator ite = iterator();
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (s == null ? element == null : s.equalsIgnoreCase(element))
            {
                ite.remove();
                modified = true;
                break;
            }
        }
        return modified;
    }

    /**
     * Removes every element that matches any entry of c, ignoring case. A null element is removed
     * only when c contains null, and entries of c that are not Strings never match a non-null
     * element.
     */
    public boolean removeAllIgnoreCase(Collection c)
    {
        boolean modified = false;
        Iterator ite = iterator();
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (s == null)
            {
                if (c.contains(s))
                {
                    ite.remove();
                    modified = true;
                }
                continue;
            }

            Iterator ite2 = c.iterator();
            while (ite2.hasNext())
            {
                Object o = ite2.next();
                if (Type.isString(o) && s.equalsIgnoreCase((String) o))
                {
                    ite.remove();
                    modified = true;
                    break;
                }
            }
        }
        return modified;
    }

    public boolean removeAllIgnoreCase(Object[] objs)
    {
        return removeAllIgnoreCase(Type.arrayToList(objs));
    }

    /**
     * Wraps the single value in a list so that removeAllIgnoreCase removes every match, not just
     * the first.
     */
    public boolean removeAllElementIgnoreCase(String element)
    {
        LinkedList ll = new LinkedList();
        ll.add(element);
        return removeAllIgnoreCase(ll);
    }

    /**
     * Performs one removal per entry of c, so a value listed twice removes two matches. String
     * entries match ignoring case, and other entries go through remove(Object). Returns how many
     * removals succeeded.
     */
    public int removeElementsIgnoreCase(Collection c)
    {
        int count = 0;
        Iterator ite = c.iterator();
        while (ite.hasNext())
        {
            Object o = ite.next();
            if (Type.isString(o))
            {
                if (removeIgnoreCase((String) o))
                    count++;
            }
            else
            {
                if (remove(o))
                    count++;
            }
        }
        return count;
    }

    public int removeElementsIgnoreCase(Object[] objs)
    {
        return removeElementsIgnoreCase(Type.arrayToList(objs));
    }

    public int countElementIgnoreCase(String element)
    {
        return countElementIgnoreCase(element, 0, size());
    }

    public int countElementIgnoreCase(String element, int fromIndex)
    {
        return countElementIgnoreCase(element, fromIndex, size());
    }

    /**
     * Counts matches in [fromIndex, toIndex). The listIterator is created before toIndex is
     * checked, and the loop stops once nextIndex reaches toIndex. Example: on {"a", "A", "b"} with
     * element "a", fromIndex 0 and toIndex 2, the count is 2.
     */
    public int countElementIgnoreCase(String element, int fromIndex, int toIndex)
    {
        ListIterator li = listIterator(fromIndex);
        if (toIndex < 0 || toIndex > size())
            throw new IndexOutOfBoundsException(new StringBuffer("Index: ").append(toIndex).append(", Size: ").append(size())
                    .toString());
        int count = 0;
        while (li.nextIndex() < toIndex)
        {
            String o = (String) li.next();
            if (o == null ? element == null : o.equalsIgnoreCase(element))
                count++;
        }
        return count;
    }

    public boolean containsIgnoreCase(String anotherString)
    {
        Iterator ite = iterator();
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (s == null ? anotherString == null : s.equalsIgnoreCase(anotherString))
                return true;
        }
        return false;
    }

    /**
     * Each entry of c is cast to String, so c must hold only Strings or null.
     */
    public boolean containsAllIgnoreCase(Collection c)
    {
        Iterator ite = c.iterator();
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (!containsIgnoreCase(s))
                return false;
        }
        return true;
    }

    public boolean containsAllIgnoreCase(Object[] objs)
    {
        return containsAllIgnoreCase(Type.arrayToList(objs));
    }

    /**
     * Keeps the elements that match some String entry of c, ignoring case, and drops the rest. A
     * null element survives only when c contains null.
     */
    public boolean retainAllIgnoreCase(Collection c)
    {
        boolean modified = false;
        Iterator ite = iterator();
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (s == null)
            {
                if (!c.contains(s))
                {
                    ite.remove();
                    modified = true;
                }
                continue;
            }

            boolean find = false;
            Iterator ite2 = c.iterator();
            while (ite2.hasNext())
            {
                Object o = ite2.next();
                if (Type.isString(o) && s.equalsIgnoreCase((String) o))
                {
                    find = true;
                    break;
                }
            }
            if (!find)
            {
                ite.remove();
                modified = true;
            }
        }
        return modified;
    }

    public boolean retainAllIgnoreCase(Object[] objs)
    {
        return retainAllIgnoreCase(Type.arrayToList(objs));
    }

    /**
     * Replaces each non-empty element with its trimmed form through the iterator's set; null and
     * empty elements are skipped.
     */
    public void trim()
    {
        ListIterator ite = listIterator();
        while (ite.hasNext())
        {
            String s = (String) ite.next();
            if (s != null && s.length() > 0)
                ite.set(s.trim());
        }
    }
    
    public void nullToEmpty()
    {
        ListIterator ite = listIterator();
        while (ite.hasNext())
        {
            if (ite.next() == null)
                ite.set("");
        }
    }
    
    public void removeEmpty()
    {
        Iterator ite = iterator();
        while (ite.hasNext())
        {
            String s = (String)ite.next();
            if (s == null || s.length() == 0)
                ite.remove();
        }
    }

    /**
     * ar is sized to the list, so toArray fills it in place and the same array is returned.
     */
    public String[] toStringArray()
    {
        String[] ar = new String[size()];
        toArray(ar);
        return ar;
    }

    @Override
    public HandyList slice(int fromIndex, int toIndex)
    {
        // The slice keeps this list's separator.
        return new StringList(subList(fromIndex, toIndex), sep);
    }

    @Override
    public String toString()
    {
        return getText();
    }

    @Override
    public void add(int index, Object element)
    {
        super.add(index, checkString(element));
    }

    @Override
    public boolean add(Object element)
    {
        return super.add(checkString(element));
    }

    @Override
    public void addFirst(Object element)
    {
        super.addFirst(checkString(element));
    }

    @Override
    public void addLast(Object element)
    {
        super.addLast(checkString(element));
    }

    @Override
    public Object set(int index, Object element)
    {
        return super.set(index, checkString(element));
    }

    /**
     * Leaves null and Strings as they are and converts anything else with toString, so Integer 5
     * becomes "5".
     */
    private static Object checkString(Object o)
    {
        return o == null || o instanceof String ? o : o.toString();
    }
}
