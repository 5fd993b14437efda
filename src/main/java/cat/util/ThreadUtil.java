/*
 * Finds and describes the live threads and thread groups of the JVM. Lookups start at a given
 * group or, when that is null, at the root group reached by walking parent links from the current
 * thread's group. findAllThreads and findAllThreadGroups snapshot a group recursively into
 * exact-size arrays. The find methods scan those snapshots by name or hash code, and getThreadInfo
 * renders the group tree as indented text.
 */
package cat.util;

import cat.types.Type;

public class ThreadUtil
{

    public static ThreadGroup getRootThreadGroup()
    {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        // The root group is the one whose parent is null.
        while (tg.getParent() != null)
        {
            tg = tg.getParent();
        }
        return tg;
    }

    public static Thread[] findAllThreads()
    {
        return findAllThreads(null);
    }

    public static Thread[] findAllThreads(ThreadGroup tg)
    {
        if (tg == null)
            tg = getRootThreadGroup();
        // activeCount is only an estimate, and enumerate copies at most the array's length,
        // including threads of subgroups. The array is trimmed when fewer were copied, and threads
        // started in between beyond the array size are left out.
        int count = tg.activeCount();
        Thread[] ts = new Thread[count];
        int ic = tg.enumerate(ts);
        if (ic != count)
        {
            Thread[] its = new Thread[ic];
            System.arraycopy(ts, 0, its, 0, ic);
            ts = its;
        }
        return ts;
    }

    public static ThreadGroup[] findAllThreadGroups()
    {
        return findAllThreadGroups(null);
    }

    public static ThreadGroup[] findAllThreadGroups(ThreadGroup tg)
    {
        if (tg == null)
            tg = getRootThreadGroup();
        // Same snapshot-and-trim steps as findAllThreads, for descendant groups only; the starting
        // group itself is not in the result.
        int count = tg.activeGroupCount();
        ThreadGroup[] ts = new ThreadGroup[count];
        int ic = tg.enumerate(ts);
        if (ic != count)
        {
            ThreadGroup[] its = new ThreadGroup[ic];
            System.arraycopy(ts, 0, its, 0, ic);
            ts = its;
        }
        return ts;
    }

    public static Thread findThread(String name)
    {
        return findThread(null, name);
    }

    public static Thread findThread(ThreadGroup tg, String name)
    {
        // Returns the first thread in enumeration order whose name matches, or null.
        Thread[] ts = findAllThreads(tg == null ? getRootThreadGroup() : tg);
        for (int i = 0; i < ts.length; i++)
            if (Type.objectEquals(ts[i].getName(), name))
                return ts[i];
        return null;
    }

    public static Thread findThread(int hashCode)
    {
        return findThread(null, hashCode);
    }

    /**
     * Hash codes need not be unique, so this returns the first thread with that value.
     */
    public static Thread findThread(ThreadGroup tg, int hashCode)
    {
        Thread[] ts = findAllThreads(tg == null ? getRootThreadGroup() : tg);
        for (int i = 0; i < ts.length; i++)
            if (ts[i].hashCode() == hashCode)
                return ts[i];
        return null;
    }

    public static ThreadGroup findThreadGroup(String name)
    {
        return findThreadGroup(null, name);
    }

    public static ThreadGroup findThreadGroup(ThreadGroup tg, String name)
    {
        ThreadGroup[] ts = findAllThreadGroups(tg == null ? getRootThreadGroup() : tg);
        for (int i = 0; i < ts.length; i++)
            if (Type.objectEquals(ts[i].getName(), name))
                return ts[i];
        return null;
    }

    public static ThreadGroup findThreadGroup(int hashCode)
    {
        return findThreadGroup(null, hashCode);
    }

    public static ThreadGroup findThreadGroup(ThreadGroup tg, int hashCode)
    {
        // As with threads, the first group in enumeration order with that hash code is returned.
        ThreadGroup[] ts = findAllThreadGroups(tg == null ? getRootThreadGroup() : tg);
        for (int i = 0; i < ts.length; i++)
            if (ts[i].hashCode() == hashCode)
                return ts[i];
        return null;
    }

    public static String getThreadInfo()
    {
        return getThreadInfo(null);
    }

    public static String getThreadInfo(ThreadGroup tg)
    {
        ThreadGroup group = tg == null ? getRootThreadGroup() : tg;
        StringBuffer sb = new StringBuffer();
        getThreadInfo(sb, group, 0);
        return sb.toString();
    }

    /**
     * Appends one line for the group with its active thread and group counts, then its direct
     * threads numbered from 1 and indented one tab deeper, then recurses into its direct subgroups
     * at lvl + 1.
     */
    private static void getThreadInfo(StringBuffer sb, ThreadGroup tg, int lvl)
    {
        String margin = Strings.join("\t", lvl);
        sb.append(margin);
        int ac = tg.activeCount();
        int agc = tg.activeGroupCount();
        sb.append(new StringBuffer().append(tg).append("(hash:").append(tg.hashCode()).append(")").append(" active:").append(ac)
                .append("/").append(agc).toString()).append("\r\n");
        margin = new StringBuffer(margin).append("\t").toString();
        Thread[] ths = new Thread[ac];
        // Passing false limits enumerate to this group's own members, so the recursion lists no
        // thread or group twice.
        int c = tg.enumerate(ths, false);
        for (int i = 0; i < c; i++)
        {
            sb
                    .append(
                            new StringBuffer(margin).append(i + 1).append(".").append(ths[i]).append("(hash:")
                                    .append(ths[i].hashCode()).append(")").toString())
                    .append("\r\n");
        }
        ThreadGroup[] tgs = new ThreadGroup[agc];
        c = tg.enumerate(tgs, false);
        for (int i = 0; i < c; i++)
        {
            getThreadInfo(sb, tgs[i], lvl + 1);
        }
    }
}
