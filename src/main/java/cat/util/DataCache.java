/*
 * Abstract read-through cache: get returns the stored value for a key, or calls the subclass's
 * load when the key is absent or its entry has expired, and stores a non-null result with the
 * current time. Entries are two-element arrays of insertion time and value, kept in one map that
 * every access locks. A negative limitTime disables storing, zero keeps entries forever, and a
 * positive value is a lifetime in milliseconds counted from insertion, not from last use.
 */
package cat.util;

import cat.types.Type;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 用于缓存数据的类。
 * 
 */
public abstract class DataCache {

	private Map cacheMap; // 缓存表
	private long limitTime; // 数据项最大有效时间

	public DataCache() {
		cacheMap = new HashMap();
		limitTime = 0L;
	}

	public DataCache(long limitTime) {
		cacheMap = new HashMap();
		this.limitTime = limitTime;
	}

	/**
	 * 获取最大有效时间值。
	 */
	public final long getLimitTime() {
		return limitTime;
	}

	/**
	 * 设置最大有效时间值。
	 * 
	 * @param limitTime 毫秒单位的值，小于0为禁止缓存，0为永久有效正数为项的最长存活期。
	 */
	public final void setLimitTime(long limitTime) {
		this.limitTime = limitTime;
		if (limitTime < 0) {
			clear();
		}
	}

	/**
	 * 添加新项。
	 */
	protected final void add(Object prop, Object o) {
		synchronized (cacheMap) {
			// Slot 0 holds the insertion time read by get and checkIdle, slot 1 the value; adding
			// a key again resets its age.
			cacheMap.put(prop, new Object[] { new Long(System.currentTimeMillis()), o });
		}
	}

	/**
	 * 删除指定项。
	 */
	public final Object remove(Object prop) {
		synchronized (cacheMap) {
			Object m[] = (Object[]) cacheMap.remove(prop);
			return m == null ? null : m[1];
		}
	}

	/**
	 * 清除缓存表。
	 */
	public final void clear() {
		synchronized (cacheMap) {
			cacheMap.clear();
		}
	}

	/**
	 * 返回键集合的数组。
	 */
	public final Object[] keyset() {
		synchronized (cacheMap) {
			return cacheMap.keySet().toArray();
		}
	}

	/**
	 * 复制键集合至给定数组。
	 */
	public final void keyset(Object os[]) {
		synchronized (cacheMap) {
			cacheMap.keySet().toArray(os);
		}
	}

	/**
	 * 测试给定对象是否为缓存器之内。
	 */
	public boolean contains(Object prop) {
		// Does not check age, so an expired entry still reports true until get or checkIdle
		// removes it.
		synchronized (cacheMap) {
			return cacheMap.containsKey(prop);
		}
	}

	/**
	 * 获取指定对象的数据。
	 */
	public final Object get(Object prop) throws Exception {
		synchronized (cacheMap) {
			Object o;
			Object m[] = (Object[]) cacheMap.get(prop);

			// Example with limitTime 5000: an entry added at 1000 is still served at 5999 but
			// reloaded at 6000, since the test is age >= limitTime.
			if (m == null
					|| limitTime < 0
					|| (limitTime != 0 && (System.currentTimeMillis() - Type.getLong(m[0], 0) >= limitTime))) {
				cacheMap.remove(prop); // 可能为无效的项要被删除
				// load runs while the map lock is held, so other threads using the cache wait
				// until it returns; if load throws, the key stays removed.
				o = load(prop);
				// A null result, or a negative limitTime, means nothing is stored and the next get
				// calls load again.
				if (o != null && limitTime >= 0) {
					add(prop, o);
				}
			} else {
				o = m[1];
			}
			return o;
		}
	}

	/**
	 * 检测未被使用的缓存项，根据limitTime > 0进行检测。
	 */
	public final void checkIdle() {
		if (limitTime > 0) {
			synchronized (cacheMap) {
				Iterator ite;
				long now = System.currentTimeMillis();
				for (ite = cacheMap.values().iterator(); ite.hasNext();) {
					if (now - Type.getLong(((Object[]) ite.next())[0], 0) >= limitTime) {
						ite.remove();
					}
				}
			}
		}
	}

	/**
	 * 返回重新加载的数据。
	 */
	public final Object reload(Object prop) throws Exception {
		// Removing first forces get to call load even when the entry is still fresh.
		remove(prop);
		return get(prop);
	}

	/**
	 * 缓存项的实际数据加载方法，如果未能加载者，函数不会添加至缓存器。
	 */
	protected abstract Object load(Object prop) throws Exception;

}
