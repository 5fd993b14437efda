/*
 * Decides whether a dotted IPv4 address string is allowed by testing it against three collections
 * in turn: a set of exact addresses, a list of numeric ranges and a list of per-octet patterns.
 * Each address is packed into a 32-bit value held in a long, so ranges compare as plain numbers.
 * add(from, to) either expands a short range into single addresses or stores it as a range,
 * depending on the threshold field. check returns at the first hit, so the set lookup runs before
 * the range scan and the pattern scan.
 */
package cat.net;

import cat.types.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * check the approved client ip list.
 * <p>
 * examples:
 * 
 * <pre>
 * &lt;code&gt;
 * IPChecker checker = new IPChecker(100);
 * checker.addPattern(&quot;10.10.102.*&quot;);
 * checker.addPattern(&quot;10.10.103.10-20&quot;);
 * checker.add(&quot;10.10.103.51&quot;, &quot;10.10.103.99&quot;);  //smaller than the valve, so added to the ips set, which checks faster than the range list
 * checker.add(&quot;10.1.1.8&quot;);
 * checker.add(&quot;10.1.1.9&quot;);
 * 
 * // check after accepted a server socket.
 * if (!checker.check(socket.getInetAddress().getHostAddress())) {
 * 	socket.close();
 * 	return;
 * }
 * &lt;/code&gt;
 * </pre>
 * 
 * </p>
 */
public class IPChecker {

	// single ips
	protected final Set ips = new HashSet();

	// ranges as long[] { from, to }
	protected final List ranges = new ArrayList();

	// patterns, each part a number, * or from-to
	protected final List ptns = new ArrayList();
	
	protected int convertRangeToIPValve = 0;

	public static long ipToLong(String ip) {
		String[] ips = ip.split("\\.");
		long value;
		if (ips.length == 4) {
			long a = Type.getInt(ips[0], 0);
			long b = Type.getInt(ips[1], 0);
			long c = Type.getInt(ips[2], 0);
			long d = Type.getInt(ips[3], 0);
			value = (a << 24) + (b << 16) + (c << 8) + d;
		} else {
			value = 0;
		}
		return value;
	}
	
	public static String longToIP(long ipv) {
		// Keeps only the low 32 bits, so larger or negative values wrap before the four octets are
		// shifted out.
		long l = ipv & 0xffffffffl;
		long a = ((l >> 24) & 0XFF);
		long b = ((l >> 16) & 0XFF);
		long c = ((l >> 8) & 0XFF);
		long d = (l & 0XFF);
		return new StringBuffer(String.valueOf(a)).append(".").append(b).append(".")
				.append(c).append(".").append(d).toString();
	}

	public static boolean validateIP(String ip) {
		boolean result = false;
		if (ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			String[] ips = ip.split("\\.");
			if (ips.length == 4) {
				int part = Type.getInt(ips[0], 0);
				if (part > 0 && part <= 255) {
					part = Type.getInt(ips[1], 0);
					if (part >= 0 && part <= 255) {
						part = Type.getInt(ips[2], 0);
						if (part >= 0 && part <= 255) {
							part = Type.getInt(ips[3], 0);
							if (part > 0 && part <= 255) {
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	public static boolean matchesIP(String ip, String pattern) {
		boolean rv = true;
		if (!ip.equals(pattern)) {
			String[] ips = ip.split("\\.");
			String[] pts = pattern.split("\\.");
			if (ips.length != pts.length) {
				rv = false;
			} else {
				for (int i=0; i<ips.length; i++) {
					if (!pts[i].equals("*") && !ips[i].equals(pts[i])) {
						int pos = pts[i].indexOf('-');
						if (pos != -1) {
							int from = Type.getInt(pts[i].substring(0, pos), 0);
							int to = Type.getInt(pts[i].substring(pos+1), 0);
							// A span with from below 0 or to above 255 is ignored and the part
							// fails.
							if (from >= 0 && to <= 255) {
								int value = Type.getInt(ips[i], 0);
								if (value >= from && value <= to) {
									continue;
								}
							}
						}
						return false;
					}
				}
			}
		}
		return rv;
	}
	
	public IPChecker() {
	
	}

	/**
	 * IP段转为单一IP的阈值
	 * @param convertRangeToIPValve 大于0时，添加的IP段若小于此值则展开为单一IP集合（查询更快，过大消耗内存）；否则保存为IP段
	 */
	public IPChecker(int convertRangeToIPValve) {
		this.setConvertRangeToIPValve(convertRangeToIPValve);
	}

	public int getConvertRangeToIPValve() {
		return convertRangeToIPValve;
	}

	public void setConvertRangeToIPValve(int convertRangeToIPValve) {
		this.convertRangeToIPValve = convertRangeToIPValve;
	}
	
	public boolean addPattern(String pattern) {
		// The regex checks only the shape; octet values above 255 are not rejected here.
		if (pattern.matches("((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))\\.((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))\\.((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))\\.((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))")) {
			return ptns.add(pattern);
		} else {
			throw new IllegalArgumentException("invalid ip pattern! [" + pattern + "]");
		}
	}

	public boolean add(String ip) {
		String s = ip.trim();
		// The address is stored in the form longToIP prints, and check looks up the untrimmed
		// caller string, so lookups must use that same form.
		return validateIP(s) ? ips.add(longToIP(ipToLong(s))) : false;
	}

	public boolean add(String fromIP, String toIP) {
		boolean result = false;
		String from = fromIP.trim();
		String to = toIP.trim();
		if (validateIP(from) && validateIP(to)) {
			// Equal endpoints become one address; from greater than to returns false and adds
			// nothing.
			if (from.equals(to)) {
				result = add(from);
			} else {
				long ip1 = ipToLong(from);
				long ip2 = ipToLong(to);
				if (ip1 <= ip2) {
					// ip2 - ip1 is the span minus one. After expansion the result is true even if
					// some addresses were already present.
					if (this.convertRangeToIPValve > 0 && (ip2 - ip1) < this.convertRangeToIPValve) {
						for (long i=ip1; i<=ip2; i++) {
							add(longToIP(i));
						}
						return true;
					} else {
						result = ranges.add(new long[] { ip1, ip2 });
					}
				}
			}
		}
		return result;
	}

	public void clearIPs() {
		ips.clear();
	}
	
	public void clearRanges() {
		ranges.clear();
	}
	
	public void clearPatterns() {
		ptns.clear();
	}

	public void clear() {
		ips.clear();
		ranges.clear();
		ptns.clear();
	}

	/**
	 * Getters return new collections, so changing them does not alter the checker.
	 */
	public Set getIPSet() {
		return new HashSet(this.ips);
	}

	public List getRangeList() {
		return new ArrayList(this.ranges);
	}
	
	public List getPatternList() {
		return new ArrayList(this.ptns);
	}
	
	public boolean isEmpty() {
		return this.ips.isEmpty() && ranges.isEmpty() && ptns.isEmpty();
	}

	public boolean check(String ip) {
		// - single ip
		if (ips.contains(ip)) {
			return true;
		}
		// - partial ip range
		if (ranges.size() > 0) {
			long value = ipToLong(ip);
			// Only an address that converts to a nonzero value is compared against the ranges;
			// patterns are still tried either way.
			if (value > 0) { // check valid, if not, value is 0
				for (int i=0; i<ranges.size(); i++) {
					long[] range = (long[]) ranges.get(i);
					if (value >= range[0] && value <= range[1]) {
						return true;
					}
				}
			}
		}
		// - pattern
		if (ptns.size() > 0) {
			for (int i=0; i<ptns.size(); i++) {
				if (matchesIP(ip, (String) ptns.get(i))) {
					return true;
				}
			}
		}
		return false;
	}
	
}
