/*
 * Orders Map elements by the value stored under one key using Type.objectCompares, and swaps the
 * arguments to reverse the order when desc is set.
 */
package cat.util;

import cat.types.Type;

import java.util.Comparator;
import java.util.Map;

public class MapObjectComparator
    implements Comparator {
    boolean desc = false;
    String key;

    public MapObjectComparator(String key, boolean desc) {
        this.key = key;
        this.desc = desc;
    }

    public int compare(Object o1, Object o2) {
        Object v1 = ( (Map) o1).get(key);
        Object v2 = ( (Map) o2).get(key);
        return desc ? Type.objectCompares(v2, v1) : Type.objectCompares(v1, v2);
    }
}
