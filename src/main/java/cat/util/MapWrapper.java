package cat.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Delegates to m when set, otherwise to the storage inherited from Mapping. defaults is read only
 * by get. containsKey, size, keySet and the other views ignore it.
 */
public class MapWrapper
    extends Mapping {
    protected Map defaults = null;
    protected Map m = null;

    public MapWrapper() {}

    /**
     * Wraps map object.You can write wrapper with new child Class
     * to change the memory storage of Map to others
     * such like Lock Map Object.Of course,defaults Map is sopport,
     * Attention, if you want write a wrapper,the conctructor
     * must call the setInnerMap or call super(Map);
     * @param m Map
     */
    public MapWrapper(Map m) {
        setInnerMap(m);
    }

    /**
     * Set inner Map with a defaults
     * @param m Map
     * @param defaults Map
     */
    public MapWrapper(Map m, Map defaults) {
        setInnerMap(m);
        setDefaults(defaults);
    }

    /**
     * Same as getInnerMap; null until a map is set.
     */
    public Map getMap() {
        return m;
    }

    public Map getInnerMap() {
        return m;
    }

    public Map getDefaults() {
        return defaults;
    }

    /**
     * No entries are copied. Entries held in the inherited storage are hidden while m is non-null.
     */
    public void setInnerMap(Map m) {
        this.m = m;
    }

    public void setDefaults(Map defaults) {
        this.defaults = defaults;
    }

    public Object put(Object prop, Object value) {
        return m != null ? m.put(prop, value) : super.put(prop, value);
    }

    public void putAll(Map t) {
        if (m != null) {
            m.putAll(t);
        }
        else {
            super.putAll(t);
        }
    }

    /**
     * defaults is used only when the key is absent. A key present with a null value returns null,
     * not the default.
     */
    public Object get(Object prop) {
        Object o = null;
        if (m != null) {
            if (m.containsKey(prop)) {
                o = m.get(prop);
            }
            else if (defaults != null) {
                o = defaults.get(prop);
            }
        }
        else {
            if (super.containsKey(prop)) {
                o = super.get(prop);
            }
            else if (defaults != null) {
                o = defaults.get(prop);
            }
        }
        return o;
    }

    public Object remove(Object key) {
        return m != null ? m.remove(key) : super.remove(key);
    }

    public Set entrySet() {
        return m != null ? m.entrySet() : super.entrySet();
    }

    public Set keySet() {
        return m != null ? m.keySet() : super.keySet();
    }

    public Collection values() {
        return m != null ? m.values() : super.values();
    }

    public int size() {
        return m != null ? m.size() : super.size();
    }

    public boolean containsKey(Object key) {
        return m != null ? m.containsKey(key) : super.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return m != null ? m.containsValue(value) : super.containsValue(value);
    }

    public boolean isEmpty() {
        return m != null ? m.isEmpty() : super.isEmpty();
    }

    public void clear() {
        if (m != null) {
            m.clear();
        }
        else {
            super.clear();
        }
    }
}
