/*
 * Sorts arrays and lists in place, in ascending order or, with desc, descending, and shuffles
 * them. The array and List overloads mirror each other step for step. quickSort partitions ranges
 * wider than twenty positions and hands smaller ranges to insertionSort. The sort methods without
 * bounds delegate to Arrays.sort or Collections.sort and reverse the result for descending order,
 * while the bounded sort picks quickSort or insertionSort by range width. SimpleComparator is the
 * default order, and RandomComparator gives a random order that stays consistent across calls.
 */
package cat.util;

import cat.types.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Sorter
{
    /**
     * Sorts ar[lo..hi] inclusive. It first orders the values at lo, mid and hi so that ar[lo] <=
     * ar[mid] <= ar[hi] under the comparator. For a range of two or three elements these compares
     * alone finish the job, because left < right then fails: for hi = lo + 2, left and right are
     * both lo + 1.
     */
    private static void quickSortBak(Object[] ar, int lo, int hi, Comparator comparator)
    {
        if (lo < hi)
        {
            int mid = (lo + hi) / 2;
            if (comparator.compare(ar[lo], ar[mid]) > 0)
                MiscUtil.swap(ar, lo, mid);
            if (comparator.compare(ar[mid], ar[hi]) > 0)
            {
                MiscUtil.swap(ar, hi, mid);
                if (comparator.compare(ar[lo], ar[mid]) > 0)
                    MiscUtil.swap(ar, lo, mid);
            }

            int left = lo + 1, right = hi - 1;
            if (left < right)
            {
                // The pivot value is copied out because the swaps below may move the element that
                // sat at mid.
                Object tmp = ar[mid];
                while (true)
                {
                    while (right >= left && comparator.compare(ar[right], tmp) > 0)
                        right--; 
// Skip the bigger ones on the right side.
                    while (left < right && comparator.compare(ar[left], tmp) <= 0)
                        left++; 
// Skip the smaller ones on the left side.
                    if (left < right)
                    {
                        MiscUtil.swap(ar, left, right);
// Swap the bigger one on the left with the smaller one on the right.
                        right--;
                    }
// Completed & start new dealing.
                    else 
// Skipped & complete the swaping.
                        break;
                }
                // Both recursive ranges use inclusive bounds, the first ending at left and the
                // second starting just after it.
                quickSortBak(ar, lo, left, comparator);
                quickSortBak(ar, left + 1, hi, comparator);
            }
        }
    }

    /**
     * List version of the routine above, using get and MiscUtil.swap on the list in place of array
     * access.
     */
    private static void quickSortBak(List ls, int lo, int hi, Comparator comparator)
    {
        if (lo < hi)
        {
            int mid = (lo + hi) / 2;
            if (comparator.compare(ls.get(lo), ls.get(mid)) > 0)
                MiscUtil.swap(ls, lo, mid);
            if (comparator.compare(ls.get(mid), ls.get(hi)) > 0)
            {
                MiscUtil.swap(ls, hi, mid);
                if (comparator.compare(ls.get(lo), ls.get(mid)) > 0)
                    MiscUtil.swap(ls, lo, mid);
            }

            int left = lo + 1, right = hi - 1;
            if (left < right)
            {
                Object tmp = ls.get(mid);
                while (true)
                {
                    while (right >= left && comparator.compare(ls.get(right), tmp) > 0)
                        right--; 
// Skip the bigger ones on the right side.
                    while (left < right && comparator.compare(ls.get(left), tmp) <= 0)
                        left++; 
// Skip the smaller ones on the left side.
                    if (left < right)
                    {
                        MiscUtil.swap(ls, left, right);
// Swap the bigger one on the left with the smaller one on the right.
                        right--;
                    }
// Completed & start new dealing.
                    else 
// Skipped & complete the swaping.
                        break;
                }
                quickSortBak(ls, lo, left, comparator);
                quickSortBak(ls, left + 1, hi, comparator);
            }
        }
    }

    /**
     * Sorts the inclusive range [low, high]. Ranges of 21 or more elements (high - low >= 20) are
     * partitioned, smaller ones go to insertionSort, and low >= high does nothing.
     */
    public static void quickSort(Object[] ar, int low, int high, Comparator comparator, boolean desc)
    {
        if (low < high)
        {
            if ((high - low) >= 20)
            {
                // the middle element as pivot, so that sorted input splits evenly
                MiscUtil.swap(ar, low, (low + high) >>> 1);
                // p_pos marks the last slot holding an element that belongs before the pivot, and
                // each such element found at i is swapped just past it.
                int p_pos = low;
                Object pivot = ar[p_pos];
                for (int i = low + 1; i <= high; i++)
                {
                    // With desc the test flips, so larger elements are the ones moved to the
                    // front.
                    int c = comparator.compare(ar[i], pivot);
                    // elements equal to the pivot go to both sides in turn, so that equal values split evenly too
                    if ((desc ? c > 0 : c < 0) || (c == 0 && (i & 1) == 0))
                    {
                        p_pos++;
                        MiscUtil.swap(ar, p_pos, i);
                    }
                }
                // Swapping the pivot into p_pos leaves the elements that belong before it, plus
                // the even-indexed equals, on its left and the rest on its right. The pivot is
                // then in its final slot, and both recursive ranges exclude it. For example, if 5
                // of the 20 elements after low pass the test, p_pos ends at low + 5.
                MiscUtil.swap(ar, low, p_pos);
                quickSort(ar, low, p_pos - 1, comparator, desc);
                quickSort(ar, p_pos + 1, high, comparator, desc);
            }
            else
            {
                insertionSort(ar, low, high, comparator, desc);
            }
        }
    }

    /**
     * List version of the partitioning quickSort above, working through get and MiscUtil.swap.
     */
    public static void quickSort(List ls, int low, int high, Comparator comparator, boolean desc)
    {
        if (low < high)
        {
            if ((high - low) >= 20)
            {
                // the middle element as pivot, so that sorted input splits evenly
                MiscUtil.swap(ls, low, (low + high) >>> 1);
                int p_pos = low;
                Object pivot = ls.get(p_pos);
                for (int i = low + 1; i <= high; i++)
                {
                    int c = comparator.compare(ls.get(i), pivot);
                    // elements equal to the pivot go to both sides in turn, so that equal values split evenly too
                    if ((desc ? c > 0 : c < 0) || (c == 0 && (i & 1) == 0))
                    {
                        p_pos++;
                        MiscUtil.swap(ls, p_pos, i);
                    }
                }
                MiscUtil.swap(ls, low, p_pos);
                quickSort(ls, low, p_pos - 1, comparator, desc);
                quickSort(ls, p_pos + 1, high, comparator, desc);
            }
            else
            {
                insertionSort(ls, low, high, comparator, desc);
            }
        }
    }

    /**
     * An empty array gives high = -1, so the low < high check makes this a no-op.
     */
    public static void quickSort(Object[] ar, Comparator comparator, boolean desc)
    {
        quickSort(ar, 0, ar.length - 1, comparator, desc);
    }

    public static void quickSort(Object[] ar, Comparator comparator)
    {
        quickSort(ar, comparator, false);
    }

    public static void quickSort(List ls, Comparator comparator, boolean desc)
    {
        // An empty list gives high = -1 and a single-element list gives high = 0, so both are left
        // as they are.
        quickSort(ls, 0, ls.size() - 1, comparator, desc);
    }

    public static void quickSort(List ls, Comparator comparator)
    {
        quickSort(ls, comparator, false);
    }

    /**
     * Inserts each ar[i] into the already sorted prefix [low, i-1], shifting elements right while
     * they do not belong before v. Because equal elements are shifted too, v lands ahead of
     * earlier equal values. Example, ascending on {3, 1, 2}: i=1 shifts 3 and gives {1, 3, 2}; i=2
     * shifts only 3, since 1 < 2, giving {1, 2, 3}.
     */
    public static void insertionSort(Object[] ar, int low, int high, Comparator comparator, boolean desc)
    {
        for (int i = low + 1; i <= high; i++)
        {
            Object v = ar[i];
            int j = i - 1;
            while (j >= low)
            {
                if (desc ? comparator.compare(ar[j], v) <= 0 : comparator.compare(ar[j], v) >= 0)
                {
                    ar[j + 1] = ar[j];
                    j--;
                }
                else
                {
                    break;
                }
            }
            // j + 1 is the slot just after the last element that stayed put, or low when every
            // element was shifted.
            ar[j + 1] = v;
        }
    }

    /**
     * List version of insertionSort, using one get and one set per shift.
     */
    public static void insertionSort(List ls, int low, int high, Comparator comparator, boolean desc)
    {
        for (int i = low + 1; i <= high; i++)
        {
            Object v = ls.get(i);
            int j = i - 1;
            while (j >= low)
            {
                if (desc ? comparator.compare(ls.get(j), v) <= 0 : comparator.compare(ls.get(j), v) >= 0)
                {
                    ls.set(j + 1, ls.get(j));
                    j--;
                }
                else
                {
                    break;
                }
            }
            ls.set(j + 1, v);
        }
    }

    public static void insertionSort(Object[] ar, Comparator comparator, boolean desc)
    {
        insertionSort(ar, 0, ar.length - 1, comparator, desc);
    }

    public static void insertionSort(Object[] ar, Comparator comparator)
    {
        insertionSort(ar, comparator, false);
    }

    public static void insertionSort(List ls, Comparator comparator, boolean desc)
    {
        insertionSort(ls, 0, ls.size() - 1, comparator, desc);
    }

    public static void insertionSort(List ls, Comparator comparator)
    {
        insertionSort(ls, 0, ls.size() - 1, comparator, false);
    }

    /**
     * For each position i, finds the extreme element in i..len-1 (smallest, or largest with desc)
     * and swaps it into i. The strict comparison keeps the first of equal extremes, and arrays
     * shorter than two are left alone.
     */
    public static void selectionSort(Object[] ar, Comparator comparator, boolean desc)
    {
        int len = ar.length;
        if (len >= 2)
        {
            for (int i = 0; i < len - 1; i++)
            {
                int p = i;
                for (int j = i + 1; j < len; j++)
                {
                    if (desc ? comparator.compare(ar[j], ar[p]) > 0 : comparator.compare(ar[j], ar[p]) < 0)
                        p = j;
                }
                if (p != i)
                    MiscUtil.swap(ar, p, i);
            }
        }
    }

    /**
     * List version of selectionSort above.
     */
    public static void selectionSort(List ls, Comparator comparator, boolean desc)
    {
        int len = ls.size();
        if (len >= 2)
        {
            for (int i = 0; i < len - 1; i++)
            {
                int p = i;
                for (int j = i + 1; j < len; j++)
                {
                    if (desc ? comparator.compare(ls.get(j), ls.get(p)) > 0 : comparator.compare(ls.get(j), ls.get(p)) < 0)
                        p = j;
                }
                if (p != i)
                    MiscUtil.swap(ls, p, i);
            }
        }
    }

    public static void selectSort(Object[] ar, Comparator comparator)
    {
        selectionSort(ar, comparator, false);
    }

    public static void selectSort(List ls, Comparator comparator)
    {
        selectionSort(ls, comparator, false);
    }
    /*
     * Sorting Use Comparator
     */

    public static void sort(List ls)
    {
        sort(ls, false);
    }

    public static void sort(List ls, boolean desc)
    {
        // A fresh ascending SimpleComparator is used. Descending order comes from the reversal in
        // sort(List, Comparator, boolean), not from the comparator.
        sort(ls, new SimpleComparator(), desc);
    }

    public static void sort(List ls, Comparator comparator)
    {
        sort(ls, comparator, false);
    }

    public static void sort(List ls, Comparator comparator, boolean desc)
    {
        // Collections.sort is stable, so reversing afterward gives descending order, with equal
        // elements in the reverse of their earlier relative order.
        Collections.sort(ls, comparator);
        if (desc)
            MiscUtil.reverse(ls);
    }

    public static void sort(List ls, int low, int high, Comparator comparator, boolean desc)
    {
        // Ranges wider than 100 positions go to quickSort, which itself falls back to
        // insertionSort once a sub-range has fewer than 21 elements. Smaller ranges are insertion
        // sorted directly.
        if (high - low > 100)
            quickSort(ls, low, high, comparator, desc);
        else
            insertionSort(ls, low, high, comparator, desc);
    }

    public static void sort(Object[] ar)
    {
        sort(ar, false);
    }

    public static void sort(Object[] ar, boolean desc)
    {
        sort(ar, new SimpleComparator(), desc);
    }

    public static void sort(Object[] ar, Comparator comparator)
    {
        sort(ar, comparator, false);
    }

    public static void sort(Object[] ar, Comparator comparator, boolean desc)
    {
        // Arrays.sort with a comparator is stable as well, so the reversal for desc flips equal
        // elements just as in the List version.
        Arrays.sort(ar, comparator);
        if (desc)
            MiscUtil.reverse(ar);
    }

    public static void sort(Object[] ar, int low, int high, Comparator comparator, boolean desc)
    {
        // Same width threshold as the List version: quickSort above 100 positions, insertionSort
        // otherwise.
        if (high - low > 100)
            quickSort(ar, low, high, comparator, desc);
        else
            insertionSort(ar, low, high, comparator, desc);
    }

    /**
     * Shuffles in place in two passes. First, every index i is swapped with a random index; then
     * len more swaps are made between random index pairs. Lists of zero or one element are
     * untouched.
     */
    public static void randomSort(List ls)
    {
        int len = ls.size();
        if (len > 1)
        {
            // The seed mixes the clock with the list's content-based hashCode, so two calls in the
            // same millisecond on lists with different contents usually get different sequences.
            Random rd = new Random(System.currentTimeMillis() ^ ls.hashCode());
            int i, rn;
            for (i = 0; i < len; i++)
            {
                rn = rd.nextInt(len);
                if (i != rn)
                    MiscUtil.swap(ls, i, rn);
            }
            int rn1, rn2;
            for (i = 0; i < len; i++)
            {
                rn1 = rd.nextInt(len);
                rn2 = rd.nextInt(len);
                if (rn1 != rn2)
                    MiscUtil.swap(ls, rn1, rn2);
            }
        }
    }

    public static void randomSort(Object[] ar)
    {
        int len = ar.length;
        if (len > 1)
        {
            // An array's hashCode is identity-based, so distinct arrays usually get different
            // seeds even when their contents are equal.
            Random rd = new Random(System.currentTimeMillis() ^ ar.hashCode());
            int i, rn;
            for (i = 0; i < len; i++)
            {
                rn = rd.nextInt(len);
                if (i != rn)
                    MiscUtil.swap(ar, i, rn);
            }
            int rn1, rn2;
            for (i = 0; i < len; i++)
            {
                rn1 = rd.nextInt(len);
                rn2 = rd.nextInt(len);
                if (rn1 != rn2)
                    MiscUtil.swap(ar, rn1, rn2);
            }
        }
    }

    public static Comparator getSimpleComparator()
    {
        return new SimpleComparator();
    }

    public static Comparator getSimpleComparator(boolean desc)
    {
        return new SimpleComparator(desc);
    }

    public static Comparator getRandomComparator()
    {
        return new RandomComparator();
    }

    /**
     * Multiplies Type.objectCompares by sign, which is 1 for ascending and -1 for descending.
     */
    public static class SimpleComparator implements Comparator
    {

        private int sign;

        public SimpleComparator()
        {
            this(false);
        }

        public SimpleComparator(boolean desc)
        {
            this.sign = desc ? -1 : 1;
        }

        @Override
        public int compare(Object first, Object second)
        {
            return sign * Type.objectCompares(first, second);
        }
    }

    public static class RandomComparator implements Comparator
    {

        /**
         * Seeded from the clock and this comparator's identity hash.
         */
        private Random rd = new Random(System.currentTimeMillis() ^ this.hashCode());
        // one random key per element, so that all comparisons agree with each other
        private Map keys = new IdentityHashMap();

        @Override
        public int compare(Object first, Object second)
        {
            // A key is drawn the first time an element is seen and then kept, so each element
            // compares the same way against the others for as long as this comparator lives. The
            // map keeps a reference to every element it has seen until the comparator is
            // discarded.
            if (!keys.containsKey(first))
                keys.put(first, Long.valueOf(rd.nextLong()));
            if (!keys.containsKey(second))
                keys.put(second, Long.valueOf(rd.nextLong()));
            // Two distinct elements that happen to draw the same long compare as equal.
            return ((Long)keys.get(first)).compareTo((Long)keys.get(second));
        }
    }
}
