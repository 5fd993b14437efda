/*
 * Orders Map elements numerically by the value under one key, read through Type.getDouble with 0.0
 * as the fallback, ascending or descending.
 */
package cat.util;

import cat.types.Type;

import java.util.Comparator;
import java.util.Map;

public class MapValueComparator
    implements Comparator {
    boolean desc = false;
    String key;

    public MapValueComparator(String key, boolean desc) {
        this.key = key;
        this.desc = desc;
    }

    /**
     * Non-Map elements throw ClassCastException. For values 3 and 7 this returns -1 ascending and
     * 1 descending. NaN fails both comparisons and so compares as equal (0).
     */
    public int compare(Object o1, Object o2) {
        int result = 0;
        double v1 = Type.getDouble( ( (Map) o1).get(key), 0.0);
        double v2 = Type.getDouble( ( (Map) o2).get(key), 0.0);
        if (desc) {
            if (v1 > v2) {
                result = -1;
            }
            else if (v1 < v2) {
                result = 1;
            }
            else {
                result = 0;
            }
        }
        else {
            if (v1 > v2) {
                result = 1;
            }
            else if (v1 < v2) {
                result = -1;
            }
            else {
                result = 0;
            }
        }
        return result;
    }
}
