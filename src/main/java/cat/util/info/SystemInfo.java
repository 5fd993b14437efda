package cat.util.info;

import cat.types.Type;
import cat.util.Bytes;
import cat.util.DataRow;
import cat.util.DataSet;
import cat.util.Mapping;
import cat.util.StringList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * 这个类用于获取当前系统的信息，它可以在Windows平台和Linux平台工作。
 * 注意：在Linux平台工作时，部分数据是通过"ps -eo comm,pid,thcount,pcpu,rss,cmd"获取的。
 * 此外，在Linux平台上，部分数据使用了Shell命令，如果引号中的关键字与系统环境不符或不受版本支持，
 * 应该相应的调整代码。
 */
public class SystemInfo {
	public static final int OS_UNKNOWN	= 0;
	public static final int OS_WINDOWS	= 1;
	public static final int OS_LINUX	= 2;

	public static int getOS(){
		String s = System.getProperty("os.name").toLowerCase();
		if( s.startsWith("windows") ) return OS_WINDOWS;
		if( s.startsWith("linux") ) return OS_LINUX;
		return OS_UNKNOWN;
	}

	/**
	 * 获取系统信息，并将其封装在Map对象中，参数如下：
	 * <pre>
	 * disk-info : DataSet [device,free,size]
	 * memery-info : Mapping [free,total,used]
	 * process-info : DataSet [cmd,name,pid,threads,cpu,memery]
	 * cpu-ratio : double
	 * net-stat : Mapping [in,out]
	 * </pre>
	 * 具体的含义如下：
	 * <pre>
	 * 磁盘信息包含以下字段
	 *   device - 磁盘号
	 *   free - 可用字节数
	 *   size - 总字节数
	 * 内存信息包含以下字段
	 *   free - 可用字节数
	 *   total - 总字节数
	 *   used - 已使用字节数
	 * 进程信息包含以下字段
	 *   cmd - 命令行
	 *   memery - 进程占用内存
	 *   name - 进程名称
	 *   pid - 进程ID
	 *   threads - 进程线程数
	 *   cpu - 进程CPU占用比例
	 * 网络使用情况包含以下数值
	 *   in - 接收字节数
	 *   out - 发送字节数
	 * </pre>
	 * @return 描述当前系统各种指标的映射
	 * @throws Exception 获取信息时程序中止，则抛出异常
	 */
	public static Mapping getSystemInfo() throws Exception{
		Mapping info = new Mapping();
		info.put("disk-info", getDiskInfo() );
		info.put("memery-info", getMemeryInfo() );
		info.put("process-info", getProcessInfo() );
		// Windows reuses the process sample just taken rather than sampling again, which would add
		// another second of waiting.
		if( getOS() == OS_WINDOWS)
			info.setDouble("cpu-ratio", getWindowsCpuRatio( (DataSet)info.get("process-info")) );
		else
			info.setDouble("cpu-ratio", getCpuRatio());
		info.put("net-stat", getNetStat());
		return info;
	}

	/**
	 * 获取网络状态
	 * @return 网络状态，已封装在Mapping对象中
	 * @throws Exception 读取网络状态时发生错误
	 */
	public static Mapping getNetStat() throws Exception{
		int os = getOS();
		if(os == OS_WINDOWS)
			return getWindowsNetStat();
		else if(os == OS_LINUX)
			return getLinuxNetStat();
		else
			return null;
	}

	/**
	 * 适用于Windows平台，获取网络状态，状态信息已经被封装在Mapping对象中。
	 * 结果由如下两个字段组成：
	 * <pre>
	 * in  接收的字节数
	 * out 发出的字节数
	 * </pre>
	 * 此方法间隔一秒对网络情况进行两次采样，并这两个数字的差值返回。
	 * @return 网络情况
	 * @throws Exception 读取网络状态发生错误时，抛出某种异常
	 */
	public static Mapping getWindowsNetStat() throws Exception{
		Mapping info = new Mapping();

		StringList lines = readCommandOutput( "netstat -e" );
		// The two readings are one second apart, so the differences below are bytes moved in that
		// second.
		Thread.sleep(1000);
		StringList lines2 = readCommandOutput( "netstat -e" );

		String line = lines.getString(4);
		line = line.substring(6).trim();
		String[] ar = line.split("[\\s]+");
		long in1 = Type.getLong( ar[0], 0 );
		long out1 = Type.getLong( ar[1], 0 );

		line = lines2.getString(4);
		line = line.substring(6).trim();
		String[] ar2 = line.split("[\\s]+");
		long in2 = Type.getLong( ar2[0], 0 );
		long out2 = Type.getLong( ar2[1], 0 );

		info.setLong("in", in2-in1);
		info.setLong("out", out2-out1);

		return info;
	}

	/**
	 * 适用于Linux平台，获取网络状态，状态信息已经被封装在Mapping对象中。
	 * 结果由如下两个字段组成：
	 * <pre>
	 * in  接收的字节数
	 * out 发出的字节数
	 * </pre>
	 * 此方法间隔一秒对网络情况进行两次采样，并这两个数字的差值返回。
	 * @return 网络情况
	 * @throws Exception 读取网络状态发生错误时，抛出某种异常
	 */
	public static Mapping getLinuxNetStat() throws Exception{
		Mapping info = new Mapping();

		StringList lines1 = readCommandOutput( "cat /proc/net/dev" );
		Thread.sleep(1000);
		StringList lines2 = readCommandOutput( "cat /proc/net/dev" );

		StringList[] sls = new StringList[]{lines1,lines2};
		long[] in = new long[2];
		long[] out = new long[2];

		for(int i=0;i<2;i++){
			StringList lines = sls[i];
			// The first two lines of /proc/net/dev are headers. Only interfaces named ethN are
			// summed.
			for(int j=2;j<lines.size();j++){
				String line = lines.getString(j);
				int pos = line.indexOf(':');
				if( pos==-1 ) continue;

				String f = line.substring(0,pos).trim();
				line = line.substring(pos+1).trim();
				if( f.matches("eth\\d+") ){
					String[] ar = line.split("[\\s]+");
					in[i] += Type.getLong( ar[0], 0 );
					// Field 0 after the colon is received bytes and field 8 is transmitted bytes.
					out[i] += Type.getLong( ar[8], 0 );
				}
			}
		}

		info.setLong("in", in[1]-in[0]);
		info.setLong("out", out[1]-out[0]);
		return info;
	}

	/**
	 * 获取CPU使用率，不同操作系统使用的命令不同，因此该方法会处理各种不同状况
	 * @return CPU使用率
	 * @throws Exception 获取CPU使用率发生问题
	 */
	public static double getCpuRatio() throws Exception{
		int os = getOS();
		if(os == OS_WINDOWS)
			return getWindowsCpuRatio();
		else if(os == OS_LINUX)
			return getLinuxCpuRatio();
		else
			return 0;
	}


	/**
	 * 获取此服务器上CPU的使用率，注意本方法仅适用于Windows平台使用
	 * @return CPU使用率
	 * @throws Exception 获取CPU使用率发生问题
	 */
	public static double getWindowsCpuRatio() throws Exception{
		return getWindowsCpuRatio( getProcessInfo() );
	}

	/*
	 *	累加除System和System Idle Process之外各进程的CPU占用率
	 */
	private static double getWindowsCpuRatio(DataSet processInfo){
		double ratio = 0;
		for(int i=0;i<processInfo.getRowCount();i++){
			// Sums the per-process shares, leaving out the two system entries named here.
			String name = processInfo.cell("name", i).getString();
			if( "System".equalsIgnoreCase(name) ||
				"System Idle Process".equalsIgnoreCase(name) )
				continue;

			ratio += processInfo.cell("cpu", i).getDouble();
		}
		return ratio;
	}

	/**
	 * 获取此服务器上CPU的使用率，注意本方法仅适用于Linux平台使用
	 * @return CPU使用率
	 * @throws Exception 获取CPU使用率发生问题
	 */
	public static double getLinuxCpuRatio() throws Exception{
		StringList sl = readCommandOutput( "top -bi -n 1" );

		double ratio;
		if( getLinuxReleaseVersion().startsWith("2.4") ){
			String line = sl.getString(4);
			int pos = line.indexOf("iowait");
			line = line.substring(pos+6);
			pos = line.indexOf("%");
			ratio = Type.getDouble( line.substring(0,pos).trim(), 0 );
		}else{
			String line = sl.getString(2);
			int pos = line.indexOf(" ni,");
			line = line.substring(pos+4);
			pos = line.indexOf(" id");
			ratio = Type.getDouble( line.substring(0,pos).trim(), 0 );
		}
		return 100-ratio;
	}

	/**
	 * 返回正在运行的进程信息，此数据主要用于获取此服务器上当前正在运行的进程，以及
	 * 进程做占用的内存，线程数等资源使用情况。查看进程信息的数据表，包含的栏位名称如下：
	 * <pre>
	 * Windows 平台：
	 *     字段   类型   含义
	 *     cmd   String 命令行
	 *     cpu   double  CPU占用率
	 *     memery long  内存占用
	 *     name  String 进程名称
	 *     pid   int    进程ID
	 *     threads int  线程数
	 * Linux平台：
	 *    字段   类型   含义
	 *     cmd   String 命令行
	 *     cpu   double CPU占用率
	 *     memery long  内存占用
	 *     name  String 进程名称
	 *     pid   int    进程ID
	 *     threads int  进程开户线程数
	 * </pre>
	 * @return DataSet 包含所有进程信息的数据列表
	 * @throws Exception 获取进程信息失败
	 */
	public static DataSet getProcessInfo() throws Exception{
		int os = getOS();
		if( os == OS_WINDOWS )
			return getWindowsProcessInfo();
		else if( os == OS_LINUX )
			return getLinuxProcessInfo();
		else
			return null;
	}


	/**
	 * 返回正在运行的进程信息，此数据主要用于获取此服务器上当前正在运行的进程，以及
	 * 进程做占用的内存，线程数等资源使用情况。查看进程信息的数据表，包含的栏位名称如下：
	 * <pre>
	 *     字段   类型   含义
	 *     cmd   String 命令行
	 *     cpu   double  CPU占用率
	 *     memery long  内存占用
	 *     name  String 进程名称
	 *     pid   int    进程ID
	 *     threads int  线程数
	 * </pre>
	 * 本函数适用于Windows平台。
	 * @return DataSet 包含所有进程信息的数据列表
	 * @throws Exception 获取进程信息失败
	 */
	public static DataSet getWindowsProcessInfo() throws Exception{
		// Names are assigned by position, so this order must match the wmic header's column order,
		// which is alphabetical by property name rather than the order in the query.
		String[] fields = new String[]{"cmd","ktime","name","pid","threads","utime","memery"};

		DataSet ds = readWindowsWMIC("wmic process get Name,ProcessId,ThreadCount,KernelModeTime,UserModeTime,WorkingSetSize,CommandLine");
		Thread.sleep(1000);
		DataSet ds2 = readWindowsWMIC("wmic process get Name,ProcessId,ThreadCount,KernelModeTime,UserModeTime,WorkingSetSize,CommandLine");
		int i;
		for(i=0;i<fields.length;i++) ds.setColumnName(i, fields[i] );
		// Re-storing pid as an int makes the sort numeric rather than textual.
		for(i=0;i<ds.getRowCount();i++)
			ds.cell("pid",i).setInt( ds.cell("pid",i).getInt() );
		ds.sort("pid", false);

		for(i=0;i<fields.length;i++) ds2.setColumnName(i, fields[i] );
		for(i=0;i<ds2.getRowCount();i++)
			ds2.cell("pid",i).setInt( ds2.cell("pid",i).getInt() );
		ds2.sort("pid", false);

		long total = 0;
		// This merge assumes both sets are in ascending pid order. A pid present in only one
		// sample has its row removed, and i-- re-checks the same index against the next row.
		for(i=0;i<ds.getRowCount() && i<ds2.getRowCount();i++){
			int p1 = ds.cell("pid",i).getInt();
			int p2 = ds2.cell("pid",i).getInt();
			if(p1 == p2){
				long kt1 = ds.cell("ktime",i).getLong();
				long kt2 = ds2.cell("ktime",i).getLong();
				long ut1 = ds.cell("utime",i).getLong();
				long ut2 = ds2.cell("utime",i).getLong();
				long kt = kt2-kt1;
				long ut = ut2-ut1;
				long ct = kt+ut;
				// The ktime column now holds kernel plus user time used during the interval; it is
				// renamed ctime below.
				ds.cell("ktime",i).setLong(ct);
				total += ct;
			}else if(p1 < p2){
				ds.removeRow(i);
				i--;
			}else if(p1>p2){
				ds2.removeRow(i);
				i--;
			}
		}
		while( ds.getRowCount() > ds2.getRowCount() ) ds.removeRow( ds.getRowCount()-1 );
		ds.setColumnName(1,"ctime");

		// The utime column is reused to hold the percentage.
		ds.setColumnName(5,"cpu");
		for(i=0;i<ds.getRowCount();i++)
			ds.cell("cpu",i).setDouble( ds.cell("ctime",i).getLong() * 1000 / total / 10.0 );
		ds.removeColumn("ctime");

		return ds;
	}

	/**
	 * 返回正在运行的进程信息，此数据主要用于获取此服务器上当前正在运行的进程，以及
	 * 进程做占用的内存，线程数等资源使用情况。查看进程信息的数据表，包含的栏位名称如下：
	 * <pre>
	 *     字段   类型   含义
	 *     cmd   String 命令行
	 *     cpu   double CPU占用率
	 *     memery long  内存占用
	 *     name  String 进程名称
	 *     pid   int    进程ID
	 *     threads int  进程开户线程数
	 * </pre>
	 * 本函数适用于Linux平台。
	 * @return DataSet 包含所有进程信息的数据列表
	 * @throws Exception 获取进程信息失败
	 */
	public static DataSet getLinuxProcessInfo() throws Exception{
		DataSet ds = DataSet.wrap();
		ds.addColumn("cmd");
		ds.addColumn("name");
		ds.addColumn("pid");
		ds.addColumn("threads");
		ds.addColumn("cpu");
		ds.addColumn("memery");

		int pn = getLinuxProcessorCount();
		if( pn <= 0 ) pn = 1;

		StringList sl = readCommandOutput("ps -eo comm,pid,thcount,pcpu,rss,cmd");
		// Drops the ps header line.
		sl.removeFirstString();
		Iterator ite = sl.iterator();
		while(ite.hasNext()){
			String line = (String)ite.next();
			StringTokenizer st = new StringTokenizer(line);
			String name = st.nextToken();
			String pid  = st.nextToken();
			String threads = st.nextToken();
			String cpu = st.nextToken();
			String memery = st.nextToken();
			// An empty delimiter returns the rest of the line, so a command line with spaces stays
			// whole, including its leading whitespace.
			String cmd = st.nextToken("");

			DataRow dr = ds.addRow();
			dr.value("cmd").set( cmd );
			dr.value("name").set( name );
			dr.value("pid").setInt( Type.getInt(pid,0) );
			dr.value("threads").setInt( Type.getInt(threads,0) );
			// pcpu is divided by the processor count to give a share of the whole machine; rss is
			// in KiB, so it is multiplied by 1024.
			dr.value("cpu").setDouble( Type.getDouble(cpu,0) / pn );
			dr.value("memery").setLong( Type.getLong(memery,0) * 1024  );
		}
		return ds;
	}

	public static int getLinuxProcessorCount() throws Exception{
		StringList sl = readCommandOutput("cat /proc/cpuinfo");
		int count=0;
		for(int i=0;i<sl.size();i++) {
			String s = sl.getString(i);
			// /proc/cpuinfo has one "processor" line per logical CPU.
			if(s.startsWith("processor")) count++;
		}
		if( count<=0 ) count=1;
		return count;
	}

    public static String getLinuxReleaseVersion() throws Exception{
    	StringList sl = readCommandOutput("uname -r");
    	return sl.getFirstString();
    }

	/**
	 * 取得此系统中的内存信息，主要包括已用内存、未用内存和总内存。
	 * 结果包含以下数值：
	 * <pre>
	 *   free - 可用字节数
	 *   total - 总字节数
	 *   used - 已使用字节数
	 * </pre>
	 * @return 内存状况
	 * @throws Exception 获取内存状况失败时，抛出异常
	 */
	public static Mapping getMemeryInfo() throws Exception{
		int os = getOS();
		if(os == OS_WINDOWS)
			return getWindowsMemeryInfo();
		else if(os == OS_LINUX)
			return getLinuxMemeryInfo();
		else
			return null;
	}

	/**
	 * 取得此系统中的内存信息，主要包括已用内存、未用内存和总内存。本方法仅适用于Windows平台。
	 * @return 内存状况，包含以下数值：
	 * <pre>
	 *   free - 可用字节数
	 *   total - 总字节数
	 *   used - 已使用字节数
	 * </pre>
	 * @throws Exception 获取内存状况失败时，抛出异常
	 */
	public static Mapping getWindowsMemeryInfo() throws Exception{
		DataSet ds = readWindowsWMIC("wmic memlogical get TotalPhysicalMemory");
		// TotalPhysicalMemory is multiplied by 1024 here. Used memory below is the sum of all
		// process working sets, and free is total minus that sum.
		long total = ds.cell(0,0).getLong()*1024;

		ds = readWindowsWMIC("wmic process get WorkingSetSize");
		long used = 0;
		for(int i=0;i<ds.getRowCount();i++)
			used += ds.cell(0,i).getLong();

		long free = total-used;
		Mapping info = new Mapping();
		info.setLong("total", total);
		info.setLong("used", used);
		info.setLong("free", free);
		return info;
	}


	/**
	 * 取得此系统中的内存信息，主要包括已用内存、未用内存和总内存。本方法仅适用于Linux平台。
	 * @return 内存状况，包含以下数值：
	 * <pre>
	 *   free - 可用字节数
	 *   total - 总字节数
	 *   used - 已使用字节数
	 * </pre>
	 * @throws Exception 获取内存状况失败时，抛出异常
	 */
	public static Mapping getLinuxMemeryInfo() throws Exception{
		Mapping info = new Mapping();
		StringList lines = readCommandOutput("free");
		if( lines.size() == 0 ) return info;

		lines.removeFirstString();
		// First data line of free: label, total, used (read but not used), free, shared (skipped),
		// buffers. Buffers are counted as free.
		StringTokenizer st = new StringTokenizer( lines.getFirstString() );
		st.nextToken();
		long total = Type.getLong( st.nextToken(), 0 )*1024;
		long reported = Type.getLong( st.nextToken(), 0 )*1024;
		long free = Type.getLong( st.nextToken(), 0 )*1024;
		st.nextToken();
		long buffers = Type.getLong( st.nextToken(), 0 )*1024;
		free += buffers;

		long used = total - free;
		info.setLong("total", total);
		info.setLong("used", used);
		info.setLong("free", free);
		return info;
	}

	/**
	 * 取得磁盘使用状况，磁盘使用状况数据包含这些栏位字段：
	 * <pre>
	 *   device - 磁盘号
	 *   free - 可用字节数
	 *   size - 总字节数
	 * </pre>
	 * @return 磁盘状况
	 * @throws Exception 获取磁盘状况时出错，则抛出异常
	 */
	public static DataSet getDiskInfo() throws Exception{
		int os = getOS();
		if(os == OS_WINDOWS)
			return getWindowsDiskInfo();
		else if(os == OS_LINUX)
			return getLinuxDiskInfo();
		else
			return null;
	}

	/**
	 * 取得为所取得的逻辑磁盘信息，此方法适用于Windows平台。其中，磁盘状况数据包含这些栏位字段：
	 * <pre>
	 *   device - 磁盘号
	 *   free - 可用字节数
	 *   size - 总字节数
	 * </pre>
	 * @return 磁盘状况
	 * @throws Exception 获取磁盘状况时出错，则抛出异常
	 */
	public static DataSet getWindowsDiskInfo() throws Exception{
		DataSet ds = readWindowsWMIC("wmic logicaldisk where DriveType='3' get DeviceID,FreeSpace,Name,Size");
		ds.setColumnName(0,"device");
		ds.setColumnName(1,"free");
		ds.setColumnName(2,"name");
		ds.setColumnName(3,"size");
		return ds;
	}

	/**
	 * 取得为所取得的磁盘信息，此方法适用于Linux平台。其中，磁盘状况数据包含这些栏位字段：
	 * <pre>
	 *   device - 磁盘号
	 *   free - 可用字节数
	 *   size - 总字节数
	 * </pre>
	 * @return 磁盘状况
	 * @throws Exception 获取磁盘状况时出错，则抛出异常
	 */
	public static DataSet getLinuxDiskInfo() throws Exception{
		DataSet ds = DataSet.wrap();
		// With -P, df prints one line per filesystem: device, 1024-blocks, used, available,
		// capacity, mount point.
		StringList lines = readCommandOutput("df -lP");
		if( lines.size() == 0 ) return ds;

		lines.removeFirstString();
		ds.addColumn("device");
		ds.addColumn("free");
		ds.addColumn("name");
		ds.addColumn("size");

		while( !lines.isEmpty() ){
			String line = lines.removeFirstString();

			StringTokenizer st = new StringTokenizer( line );
			DataRow dr = ds.addRow();

			dr.value("device").set( st.nextToken() );
			dr.value("size").set( st.nextToken() );
			st.nextToken();
			dr.value("free").set( st.nextToken() );
			st.nextToken();
			dr.value("name").set( st.nextToken() );

			dr.value("free").setLong(dr.value("free").getLong()*1024);
			// Block counts are in 1024-byte units, so they are converted to bytes.
			dr.value("size").setLong(dr.value("size").getLong()*1024);
		}
		return ds;
	}

	public static DataSet readWindowsWMIC(String cmd) throws Exception{
		DataSet ds = DataSet.wrap();

		StringList lines = readCommandOutput(cmd);
		if( lines.size() == 0 ) return ds;

		String line = lines.removeFirstString();
		// A header of 10 characters or fewer yields an empty set with no columns.
		if( line == null || line.length() <= 10 ) return ds;

		StringTokenizer st = new StringTokenizer( line.trim() );
		while( st.hasMoreTokens() ){
			String t = st.nextToken();
			ds.addColumn(t);
		}

		// 以标题行中各列名的起始位置作为每列的截取位置
		int i;
		int[] ps = new int[ds.getColumnCount()];
		for(i=0;i<ds.getColumnCount();i++){
			// Each column starts where its name first appears in the header line.
			ps[i] = line.indexOf( ds.columnIndexToName(i) );
		}

		int maxPos = ps[ps.length-1];
		while( !lines.isEmpty() ){
			line = lines.removeFirstString();
			// Blank lines and lines ending before the last column starts are skipped.
			if( line.length() == 0 || line.length() < maxPos ) continue;

			DataRow dr = ds.addRow();
			// Positions are header character offsets applied to bytes in the platform charset, so
			// they line up only while the preceding text is single-byte.
			for(i=1;i<ps.length;i++) dr.value(i-1).set( subBytesString( line, ps[i-1], ps[i] ).trim() );
			dr.value(ps.length-1).set( subBytesString(line, ps[ps.length-1], -1 ).trim() );
		}

		return ds;
	}

	public static StringList readCommandOutput(String cmd) throws Exception{
		StringList ls = new StringList("\n");

		Process p;
		p = Runtime.getRuntime().exec(cmd);
		if (p != null) {
			String line;
			// Closing stdin keeps a command from waiting for input. Stderr is closed but never
			// read.
			p.getOutputStream().close();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				while ((line = input.readLine()) != null) ls.add(line);
			}finally {
				p.getInputStream().close();
				p.getErrorStream().close();
			}
		}

		return ls;

	}

	public static String subBytesString(String src, int start, int end){
		byte[] sb = src.getBytes();
		// An end of zero or less means the rest of the string.
		int i = end<=0 ? sb.length : end ;
		return new String( Bytes.subBytes(sb, start, i-start) );
	}
}
