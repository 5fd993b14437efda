/*
 * Stores loosely typed values under arbitrary keys in insertion order and reads them back as a
 * requested type, with a default supplied by the caller. The typed setters store a value and
 * return it. The add methods are built from a getter and a setter: read the current value or an
 * empty default, combine it with the argument, and write the result back. Most scalar conversions
 * are delegated to Type, so the rules for turning one stored kind into another live there. The
 * sort methods reorder keys by removing each entry and inserting it again in the new order.
 */
package cat.util;

import cat.types.Type;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A raw LinkedHashMap, so keys and values may be any object, and iteration follows insertion order
 * unless access order is chosen at construction.
 */
public class Mapping extends LinkedHashMap
{

    public Mapping()
    {
        super();
    }

    public Mapping(Map map)
    {
        super(map);
    }

    public Mapping(int capacity)
    {
        super(capacity);
    }

    public Mapping(int capacity, float loadFactor)
    {
        super(capacity, loadFactor);
    }

    /**
     * With accessOrder true, every read moves the entry it touches to the end, including the get
     * calls made by the typed getters and add methods, and the sort methods then see that order.
     */
    public Mapping(int capacity, float loadFactor, boolean accessOrder)
    {
        super(capacity, loadFactor, accessOrder);
    }

    /**
     * Each typed setter returns its argument unchanged, so the add methods can return the stored
     * result from a single expression.
     */
    public boolean setBoolean(Object prop, boolean data)
    {
        put(prop, new Boolean(data));
        return data;
    }

    public byte setByte(Object prop, byte data)
    {
        put(prop, new Byte(data));
        return data;
    }

    public char setChar(Object prop, char data)
    {
        put(prop, new Character(data));
        return data;
    }

    public short setShort(Object prop, short data)
    {
        put(prop, new Short(data));
        return data;
    }

    public int setInt(Object prop, int data)
    {
        put(prop, new Integer(data));
        return data;
    }

    public long setLong(Object prop, long data)
    {
        put(prop, new Long(data));
        return data;
    }

    public float setFloat(Object prop, float data)
    {
        put(prop, new Float(data));
        return data;
    }

    public double setDouble(Object prop, double data)
    {
        put(prop, new Double(data));
        return data;
    }

    /**
     * A null string is stored as a null value, which later getters treat the same as a missing
     * key.
     */
    public String setString(Object prop, String data)
    {
        put(prop, data);
        return data;
    }

    public Date setDate(Object prop, Date data)
    {
        put(prop, data);
        return data;
    }

    /**
     * The set itself is stored, not a copy, so later changes made by the caller show through the
     * map, and addSet merges into it in place.
     */
    public Set setSet(Object prop, Set data)
    {
        put(prop, data);
        return data;
    }

    public List setList(Object prop, List data)
    {
        put(prop, data);
        return data;
    }

    public Map setMap(Object prop, Map data)
    {
        put(prop, data);
        return data;
    }

    public Object set(Object prop, Object data)
    {
        put(prop, data);
        return data;
    }

    /**
     * Primitive arrays are stored as they are, without boxing, so the matching getArray overload
     * can return the same array object without conversion.
     */
    public boolean[] setArray(Object prop, boolean[] data)
    {
        put(prop, data);
        return data;
    }

    public byte[] setArray(Object prop, byte[] data)
    {
        put(prop, data);
        return data;
    }

    public char[] setArray(Object prop, char[] data)
    {
        put(prop, data);
        return data;
    }

    public short[] setArray(Object prop, short[] data)
    {
        put(prop, data);
        return data;
    }

    public int[] setArray(Object prop, int[] data)
    {
        put(prop, data);
        return data;
    }

    public long[] setArray(Object prop, long[] data)
    {
        put(prop, data);
        return data;
    }

    public float[] setArray(Object prop, float[] data)
    {
        put(prop, data);
        return data;
    }

    public double[] setArray(Object prop, double[] data)
    {
        put(prop, data);
        return data;
    }

    public String[] setArray(Object prop, String[] data)
    {
        put(prop, data);
        return data;
    }

    public Object[] setArray(Object prop, Object[] data)
    {
        put(prop, data);
        return data;
    }

    /**
     * The scalar getters pass the raw value, or null when the key is absent, to Type and let it
     * pick between a conversion and the default dv.
     */
    public boolean getBoolean(Object prop, boolean dv)
    {
        return Type.getBoolean(get(prop), dv);
    }

    public byte getByte(Object prop, byte dv)
    {
        return Type.getByte(get(prop), dv);
    }

    public char getChar(Object prop, char dv)
    {
        return Type.getChar(get(prop), dv);
    }

    public short getShort(Object prop, short dv)
    {
        return Type.getShort(get(prop), dv);
    }

    public int getInt(Object prop, int dv)
    {
        return Type.getInt(get(prop), dv);
    }

    public long getLong(Object prop, long dv)
    {
        return Type.getLong(get(prop), dv);
    }

    public float getFloat(Object prop, float dv)
    {
        return Type.getFloat(get(prop), dv);
    }

    public double getDouble(Object prop, double dv)
    {
        return Type.getDouble(get(prop), dv);
    }

    /**
     * A String comes back as is, and any other non-null value goes through String.valueOf, so an
     * Integer 5 yields "5". The default is used only for null, which covers both a missing key and
     * a key mapped to null.
     */
    public String getString(Object prop, String dv)
    {
        Object o = get(prop);
        if (o instanceof String)
        {
            o = (String)o;
        }
        else if (o != null)
        {
            o = String.valueOf(o);
        }
        else
        {
            o = dv;
        }
        return (String)o;
    }

    /**
     * No conversion is attempted here: only a real Date is returned, and a string or number under
     * the key yields dv.
     */
    public Date getDate(Object prop, Date dv)
    {
        Object o = get(prop);
        if (o instanceof Date)
        {
            o = (Date)o;
        }
        else
        {
            o = dv;
        }
        return (Date)o;
    }

    /**
     * The stored set is returned itself, not a copy, so changes to the result change the value
     * held in the map.
     */
    public Set getSet(Object prop, Set dv)
    {
        Object o = get(prop);
        if (Type.isSet(o))
        {
            o = (Set)o;
        }
        else
        {
            o = dv;
        }
        return (Set)o;
    }

    public List getList(Object prop, List dv)
    {
        Object o = get(prop);
        if (Type.isList(o))
        {
            o = (List)o;
        }
        else
        {
            o = dv;
        }
        return (List)o;
    }

    public Map getMap(Object prop, Map dv)
    {
        Object o = get(prop);
        if (Type.isMap(o))
        {
            o = (Map)o;
        }
        else
        {
            o = dv;
        }
        return (Map)o;
    }

    /**
     * A key that is absent and a key mapped to null cannot be told apart here, because both give
     * dv.
     */
    public Object get(Object prop, Object dv)
    {
        Object o = get(prop);
        if (o == null)
        {
            o = dv;
        }
        return o;
    }

    /**
     * Three cases: an array of the exact type is returned as the same object, any other array is
     * converted element by element into a new array, and a missing or non-array value gives dv.
     */
    public boolean[] getArray(Object prop, boolean[] dv)
    {
        Object o = get(prop);
        if (o instanceof boolean[])
        {
            o = (boolean[])o;
        }
        else if (Type.isArray(o))
        {
            // The dv parameter is reused as the new result array. For example, a stored Object[]
            // of length 3 becomes a new boolean[3], and each slot is filled by Type.getBoolean
            // with false as the fallback.
            int len = Array.getLength(o);
            dv = new boolean[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getBoolean(Array.get(o, i), false);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (boolean[])o;
    }

    public byte[] getArray(Object prop, byte[] dv)
    {
        Object o = get(prop);
        if (o instanceof byte[])
        {
            o = (byte[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new byte[len];
            for (int i = 0; i < len; i++)
            {
                // Each element gets 0 as its fallback, so an element that Type cannot read as a
                // byte leaves a zero in that slot instead of aborting the conversion.
                dv[i] = Type.getByte(Array.get(o, i), (byte)0);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (byte[])o;
    }

    public char[] getArray(Object prop, char[] dv)
    {
        Object o = get(prop);
        if (o instanceof char[])
        {
            o = (char[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new char[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getChar(Array.get(o, i), '\0');
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (char[])o;
    }

    public short[] getArray(Object prop, short[] dv)
    {
        Object o = get(prop);
        if (o instanceof short[])
        {
            o = (short[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new short[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getShort(Array.get(o, i), (short)0);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (short[])o;
    }

    public int[] getArray(Object prop, int[] dv)
    {
        Object o = get(prop);
        if (o instanceof int[])
        {
            o = (int[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new int[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getInt(Array.get(o, i), 0);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (int[])o;
    }

    public long[] getArray(Object prop, long[] dv)
    {
        Object o = get(prop);
        if (o instanceof long[])
        {
            o = (long[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new long[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getLong(Array.get(o, i), 0);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (long[])o;
    }

    public float[] getArray(Object prop, float[] dv)
    {
        Object o = get(prop);
        if (o instanceof float[])
        {
            o = (float[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new float[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getFloat(Array.get(o, i), 0);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (float[])o;
    }

    public double[] getArray(Object prop, double[] dv)
    {
        Object o = get(prop);
        if (o instanceof double[])
        {
            o = (double[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new double[len];
            for (int i = 0; i < len; i++)
            {
                dv[i] = Type.getDouble(Array.get(o, i), 0);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (double[])o;
    }

    public String[] getArray(Object prop, String[] dv)
    {
        Object o = get(prop);
        if (o instanceof String[])
        {
            o = (String[])o;
        }
        else if (Type.isArray(o))
        {
            int len = Array.getLength(o);
            dv = new String[len];
            for (int i = 0; i < len; i++)
            {
                // Elements fall back to the empty string, not null, so a converted array has no
                // null slots produced by this default.
                dv[i] = Type.getString(Array.get(o, i), "");
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (String[])o;
    }

    /**
     * Any array of references, such as a String[], is returned as is. A primitive array is boxed
     * into a wrapper array of the same length, and anything else gives dv.
     */
    public Object[] getArray(Object prop, Object[] dv)
    {
        Object o = get(prop);
        if (o instanceof Object[])
        {
            o = (Object[])o;
        }
        else if (Type.isArray(o))
        {
            // The wrapper array's component type follows the primitive source, so an int[] of
            // length 2 becomes an Integer[2]. Array.get returns boxed elements that fit into that
            // wrapper array.
            int len = Array.getLength(o);
            if (o instanceof boolean[])
            {
                dv = new Boolean[len];
            }
            else if (o instanceof boolean[])
            {
                dv = new Boolean[len];
            }
            else if (o instanceof byte[])
            {
                dv = new Byte[len];
            }
            else if (o instanceof char[])
            {
                dv = new Character[len];
            }
            else if (o instanceof short[])
            {
                dv = new Short[len];
            }
            else if (o instanceof int[])
            {
                dv = new Integer[len];
            }
            else if (o instanceof long[])
            {
                dv = new Long[len];
            }
            else if (o instanceof float[])
            {
                dv = new Float[len];
            }
            else if (o instanceof double[])
            {
                dv = new Double[len];
            }
            else
            {
                dv = new Object[len];
            }
            for (int i = 0; i < len; i++)
            {
                dv[i] = Array.get(o, i);
            }
            o = dv;
        }
        else
        {
            o = dv;
        }
        return (Object[])o;
    }

    /**
     * The sum is cast back to byte, so it wraps instead of failing: a stored 127 plus 1 is written
     * back as -128. A missing key counts as 0.
     */
    public byte addByte(Object prop, byte data)
    {
        return setByte(prop, (byte)(getByte(prop, (byte)0) + data));
    }

    /**
     * Adding to a char adds its code value, for example 'a' plus 1 stores 'b'. The result wraps
     * within the 16-bit char range.
     */
    public char addChar(Object prop, char data)
    {
        return setChar(prop, (char)(getChar(prop, '\0') + data));
    }

    public short addShort(Object prop, short data)
    {
        return setShort(prop, (short)(getShort(prop, (short)0) + data));
    }

    public int addInt(Object prop, int data)
    {
        return setInt(prop, getInt(prop, 0) + data);
    }

    public long addLong(Object prop, long data)
    {
        return setLong(prop, getLong(prop, 0) + data);
    }

    public float addFloat(Object prop, float data)
    {
        return setFloat(prop, getFloat(prop, 0) + data);
    }

    public double addDouble(Object prop, double data)
    {
        return setDouble(prop, getDouble(prop, 0) + data);
    }

    /**
     * A missing key starts from the empty string. A null data is appended by StringBuffer as the
     * text "null".
     */
    public String addString(Object prop, String data)
    {
        return setString(prop, new StringBuffer(getString(prop, "")).append(data).toString());
    }

    /**
     * When a set is already stored, data is merged into that same set and that set is returned.
     * Otherwise data is copied into a new set before it is stored, so the map does not hold the
     * caller's object.
     */
    public Set addSet(Object prop, Set data)
    {
        Set v = getSet(prop, null);
        if (v != null)
        {
            v.addAll(data);

        }
        else
        {
            if (data != null)
            {
                // The copy keeps the caller's set class when possible. It first tries a
                // no-argument constructor and addAll, then a public constructor that takes a
                // Collection, and finally falls back to LinkedHashSet.
                Class c = data.getClass();
                try
                {
                    v = (Set)c.newInstance();
                    v.addAll(data);
                    data = v;
                }
                catch (Exception e)
                {
                    try
                    {
                        Class[] paramTypes = new Class[1];
                        paramTypes[0] = Collection.class;
                        Constructor ct = c.getConstructor(paramTypes);
                        v = (Set)ct.newInstance(data);
                        data = v;
                    }
                    catch (Exception e2)
                    {
                        data = new LinkedHashSet(data);
                    }
                }
            }
            // When data is null no copy is made and null is stored. The return value is then null,
            // which the getters later treat as absent.
            v = setSet(prop, data);
        }
        return v;
    }

    /**
     * This follows the same plan as addSet: merge in place into an existing list, or store a copy
     * of data, falling back to ArrayList.
     */
    public List addList(Object prop, List data)
    {
        List v = getList(prop, null);
        if (v != null)
        {
            // addAll appends, so the existing elements keep their positions and the new ones
            // follow in data's iteration order.
            v.addAll(data);
        }
        else
        {
            if (data != null)
            {
                Class c = data.getClass();
                try
                {
                    v = (List)c.newInstance();
                    v.addAll(data);
                    data = v;
                }
                catch (Exception e)
                {
                    try
                    {
                        Class[] paramTypes = new Class[1];
                        paramTypes[0] = Collection.class;
                        Constructor ct = c.getConstructor(paramTypes);
                        v = (List)ct.newInstance(data);
                        data = v;
                    }
                    catch (Exception e2)
                    {
                        data = new ArrayList(data);
                    }
                }
            }
            v = setList(prop, data);
        }
        return v;
    }

    /**
     * A stored map receives data through putAll, so keys that already exist are overwritten by
     * data's values.
     */
    public Map addMap(Object prop, Map data)
    {
        Map v = getMap(prop, null);
        if (v != null)
        {
            v.putAll(data);

        }
        else
        {
            if (data != null)
            {
                // Only the no-argument constructor is tried for the copy. If it fails, a
                // LinkedHashMap copy is used, which keeps data's iteration order.
                Class c = data.getClass();
                try
                {
                    v = (Map)c.newInstance();
                    v.putAll(data);
                    data = v;
                }
                catch (Exception e)
                {
                    data = new LinkedHashMap(data);
                }
            }
            v = setMap(prop, data);
        }
        return v;
    }

    /**
     * Builds a new array holding the stored elements followed by data, then stores it in place of
     * the old one. For example, a stored {true} plus {false, false} gives a new boolean[3]. data
     * must not be null, because its length is read.
     */
    public boolean[] addArray(Object prop, boolean[] data)
    {
        // A stored value that is not an array reads as empty here, so it is replaced by a copy of
        // data. An array of another type is converted first and then extended.
        boolean[] v = getArray(prop, new boolean[0]);
        boolean[] nv = new boolean[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public byte[] addArray(Object prop, byte[] data)
    {
        byte[] v = getArray(prop, new byte[0]);
        byte[] nv = new byte[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public char[] addArray(Object prop, char[] data)
    {
        char[] v = getArray(prop, new char[0]);
        char[] nv = new char[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public short[] addArray(Object prop, short[] data)
    {
        short[] v = getArray(prop, new short[0]);
        short[] nv = new short[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public int[] addArray(Object prop, int[] data)
    {
        int[] v = getArray(prop, new int[0]);
        int[] nv = new int[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public long[] addArray(Object prop, long[] data)
    {
        long[] v = getArray(prop, new long[0]);
        long[] nv = new long[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public float[] addArray(Object prop, float[] data)
    {
        float[] v = getArray(prop, new float[0]);
        float[] nv = new float[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    public double[] addArray(Object prop, double[] data)
    {
        double[] v = getArray(prop, new double[0]);
        double[] nv = new double[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    /**
     * A stored Object[] such as {1, 2} is converted by getArray into a String[] before the new
     * strings are appended, using Type.getString with "" as the fallback.
     */
    public String[] addArray(Object prop, String[] data)
    {
        String[] v = getArray(prop, new String[0]);
        String[] nv = new String[v.length + data.length];
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    /**
     * The combined array keeps the runtime type of both arrays when they share one. Otherwise it
     * is an Object[], so appending an Integer[] to a stored String[] stores an Object[].
     */
    public Object[] addArray(Object prop, Object[] data)
    {
        // A stored int[] arrives here boxed as an Integer[]. It keeps its type only if data is
        // also an Integer[].
        Object[] v = getArray(prop, new Object[0]);
        Object[] nv = null;
        if (v.getClass().equals(data.getClass()))
        {
            try
            {
                Class c = v.getClass().getComponentType();
                nv = (Object[])Array.newInstance(c, v.length + data.length);
            }
            catch (Exception e)
            {
            }
        }
        // This covers both a class mismatch and a failed Array.newInstance call.
        if (nv == null)
        {
            nv = new Object[v.length + data.length];
        }
        System.arraycopy(v, 0, nv, 0, v.length);
        System.arraycopy(data, 0, nv, v.length, data.length);
        return setArray(prop, nv);
    }

    /**
     * Keys are matched against the whole pattern, not searched within it, so "a.*" removes "abc"
     * but keeps "xabc". Keys that are not strings are never removed.
     */
    public void removePattern(String regex)
    {
        Pattern ptn = Pattern.compile(regex);
        Iterator ite = keySet().iterator();
        while (ite.hasNext())
        {
            Object key = ite.next();
            if (key instanceof String && ptn.matcher((String)key).matches())
            {
                // Removing through the iterator is what allows deleting entries during iteration
                // without a ConcurrentModificationException.
                ite.remove();
            }
        }
    }

    public void sortKey()
    {
        sortKey(false);
    }

    /**
     * Delegates to Sorter's simple comparator, so the ordering of mixed key types is decided
     * there.
     */
    public void sortKey(boolean desc)
    {
        sortKey(Sorter.getSimpleComparator(), desc);
    }

    /**
     * The keys are copied into an array first, so the map can be modified while the loop walks the
     * sorted snapshot.
     */
    public void sortKey(Comparator comparator, boolean desc)
    {
        Object[] keys = keySet().toArray();
        Sorter.sort(keys, comparator, desc);
        for (int i = 0; i < keys.length; i++)
        {
            // A plain put on an existing key would keep its old position. Removing it first moves
            // each key to the end, so after the loop the iteration order follows the sorted array.
            Object o = remove(keys[i]);
            put(keys[i], o);
        }
    }

    /**
     * The comparator receives Map.Entry objects, not keys, so values can drive the order as well
     * as keys.
     */
    public void sortEntry(Comparator comparator, boolean desc)
    {
        Object[] entries = entrySet().toArray();
        Sorter.sort(entries, comparator, desc);
        // The array keeps the entry objects, and their keys and values are read back from them
        // after the map has been cleared.
        clear();
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry e = (Map.Entry)entries[i];
            put(e.getKey(), e.getValue());
        }
    }
}
