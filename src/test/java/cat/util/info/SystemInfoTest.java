/*
 * Compares SystemInfo's snapshot of a Linux host with values the test reads directly from the
 * system: total memory from /proc/meminfo, the root file system, the test's own process and the
 * network counters. The map keys are used exactly as SystemInfo spells them.
 */
package cat.util.info;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import cat.util.DataSet;
import cat.util.Mapping;
import org.junit.Test;

public class SystemInfoTest {

	/**
	 * Scans the rows in order and returns the first index whose cell, as a string, equals
	 * String.valueOf(value), or -1 if none does.
	 */
	static int row(DataSet ds, String column, Object value) {
		for (int i = 0; i < ds.getRowCount(); i++)
			if (String.valueOf(value).equals(ds.cell(column, i).getString())) return i;
		return -1;
	}

	@Test
	public void systemInfoOnLinux() throws Exception {
		assertEquals(SystemInfo.OS_LINUX, SystemInfo.getOS());
		Mapping info = SystemInfo.getSystemInfo();

		Mapping mem = (Mapping) info.get("memery-info");
		long total = 0;
		for (Iterator ite = Files.readAllLines(new File("/proc/meminfo").toPath()).iterator(); ite.hasNext();) {
			String[] f = ((String) ite.next()).split("\\s+");
			// /proc/meminfo gives kB, so "MemTotal: 16384 kB" becomes 16777216 bytes.
			if (f[0].equals("MemTotal:")) total = Long.parseLong(f[1]) * 1024;
		}
		assertEquals(total, mem.getLong("total", -1));
		long free = mem.getLong("free", -1);
		assertTrue(free > 0 && free < total);
		// used must be exactly total minus free.
		assertEquals(total, free + mem.getLong("used", -1));

		double cpu = info.getDouble("cpu-ratio", -1);
		assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 100);

		DataSet disks = (DataSet) info.get("disk-info");
		int root = row(disks, "name", "/");
		assertTrue(root >= 0);
		assertTrue(disks.cell("size", root).getLong() >= disks.cell("free", root).getLong());
		assertTrue(disks.cell("free", root).getLong() > 0);

		DataSet ps = (DataSet) info.get("process-info");
		// /proc/self resolves to /proc/<pid> of the running process, so its name is this JVM's
		// process id as text.
		int me = row(ps, "pid", new File("/proc/self").getCanonicalFile().getName());
		assertTrue(me >= 0);
		assertEquals("java", ps.cell("name", me).getString());
		assertTrue(ps.cell("threads", me).getInt() > 1);
		assertTrue(ps.cell("memery", me).getLong() > 1024 * 1024);
		assertTrue(ps.cell("cmd", me).getString().contains("java"));

		Mapping net = (Mapping) info.get("net-stat");
		assertTrue(net.getLong("in", -1) >= 0 && net.getLong("out", -1) >= 0);
	}
}
