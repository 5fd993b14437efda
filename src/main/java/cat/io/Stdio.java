package cat.io;

import cat.util.Bytes;
import cat.util.DateTime;
import cat.util.HandyList;
import cat.util.Random;
import cat.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * 用于各种输入输出处理
 */
public class Stdio {
    /**
    * 用于过滤只列举目录
    */
   public final static FileFilter DIR_FILTER = new FileFilter() {
       // Accepts only directories. searchDirs uses it, so plain files are never listed or
       // descended into.
       public boolean accept(File file) {
           return file.isDirectory();
       }
   };

	/**
	 * Builds a 20-character stamp: 17 digits of yyyyMMddHHmmssSSS plus a zero-padded random
	 * 000-999. The first timeLen characters name the subdirectory, so 4 gives yyyy, 6 yyyyMM, 8
	 * yyyyMMdd and 10 yyyyMMddHH. The file itself is named prefix + full stamp + suffix.
	 */
	private static File createTimelyFile(File dir, String prefix,
			String suffix, int timeLen) throws IOException {
		for (int i = 0;; i++) {
			String name = DateTime.getDateTime("yyyyMMddHHmmssSSS");
			// Padding keeps the stamp at a fixed length, so substring(0, timeLen) always cuts at
			// the same field.
			name += Strings.fillHeadString(String.valueOf(Random.nextInt(1000)), 3, '0');
			String dateInfo = name.substring(0, timeLen);
			File sdir = new File(dir, dateInfo);
			if (!sdir.exists() && !sdir.mkdirs())
				throw new IOException("无法创建目录：" + sdir);
			name = prefix + name + suffix;
			File file = new File(sdir, name);
			if (!file.exists()) {
				file.createNewFile();
				return file;
			}
			// Checked only after a collision, so up to 10001 names are tried before giving up.
			if (i >= 10000)
				throw new IOException(dir + "中无法创建唯一文件");
		}
	}
	/**
	 * 在指定的目录下创建一个以年命名的子目录，并在其中创建一个唯一性的文件
	 * 
	 * @param dir
	 *            要创建文件的目录
	 * @param prefix
	 *            文件名前缀
	 * @param suffix
	 *            文件名后缀
	 * @return 返回创建的唯一性文件
	 */
	public static File createYearlyFile(File dir, String prefix, String suffix)
			throws IOException {
		return createTimelyFile(dir, prefix, suffix, 4);
	}

	/**
	 * 在指定的目录下创建一个以月命名的子目录，并在其中创建一个唯一性的文件
	 * 
	 * @param dir
	 *            要创建文件的目录
	 * @param prefix
	 *            文件名前缀
	 * @param suffix
	 *            文件名后缀
	 * @return 返回创建的唯一性文件
	 */
	public static File createMonthlyFile(File dir, String prefix, String suffix, int len)
			throws IOException {
		return createTimelyFile(dir, prefix, suffix, 6);
	}

	/**
	 * 在指定的目录下创建一个以天命名的子目录，并在其中创建一个唯一性的文件
	 * 
	 * @param dir
	 *            要创建文件的目录
	 * @param prefix
	 *            文件名前缀
	 * @param suffix
	 *            文件名后缀
	 * @return 返回创建的唯一性文件
	 */
	public static File createDailyFile(File dir, String prefix, String suffix)
			throws IOException {
		return createTimelyFile(dir, prefix, suffix, 8);
	}

	/**
	 * 在指定的目录下创建一个以小时命名的子目录，并在其中创建一个唯一性的文件
	 * 
	 * @param dir
	 *            要创建文件的目录
	 * @param prefix
	 *            文件名前缀
	 * @param suffix
	 *            文件名后缀
	 * @return 返回创建的唯一性文件
	 */
	public static File createHourlyFile(File dir, String prefix, String suffix)
			throws IOException {
		return createTimelyFile(dir, prefix, suffix, 10);
	}

	/**
	 * 在指定的目录下创建一个以时间戳命名的文件
	 * 
	 * @param dir
	 *            目录
	 * @param prefix
	 *            文件名前缀
	 * @param suffix
	 *            文件名后缀
	 * @return 返回创建的文件
	 */
	public static File createTimesliceFile(File dir, String prefix, String suffix)
			throws IOException {
		// Same stamp as the dated files, but written straight into dir with no subdirectory;
		// createNewFile throws if dir does not exist.
		for (int i = 0;; i++) {
			File file = new File(dir, prefix
					+ DateTime.getDateTime("yyyyMMddHHmmssSSS")
					+ Strings.fillHeadString(String.valueOf(Random.nextInt(1000)), 3, '0')
					+ suffix);
			if (!file.exists()) {
				file.createNewFile();
				return file;
			}
			if (i >= 10000)
				throw new IOException(dir + "中无法创建唯一文件");
		}
	}

	/**
	 * 在指定的目录下创建一个唯一的文件名
	 * 
	 * @param dir
	 *            目录
	 * @param prefix
	 *            文件名前缀
	 * @param suffix
	 *            文件名后缀
	 * @return 返回创建的文件
	 */
	public static File createUniqueFile(File dir, String prefix, String suffix)
			throws IOException {
		for (int i = 0;; i++) {
			// Names differ only by the hex of a random int. After 10001 collisions an IOException
			// is thrown.
			File file = new File(dir, prefix
					+ Strings.toHexString(Random.nextInt())
					+ suffix);
			if (!file.exists()) {
				file.createNewFile();
				return file;
			}
			if (i >= 10000)
				throw new IOException(dir + "中无法创建唯一文件");
		}
	}

	/**
	 * 获取文件或者路径的扩展名
	 * 
	 * @param name
	 *            文件名或者路径名
	 * @return 如果路径中有扩展名，则返回.xxx形式的扩展名，否则返回""
	 */
	public static String getExtName(String name) {
		String s = name.replace('\\', '/');
		int slashPos = s.lastIndexOf('/');
		int pos = s.lastIndexOf('.');
		// A dot counts only after the last slash or backslash, so "a.b/c" yields "" while
		// "dir/.cfg" yields ".cfg". The replace swaps one char for one, so indices found in s are
		// valid in name.
		if (pos != -1 && pos >= slashPos)
			return name.substring(pos);
		else
			return "";
	}

	/**
	 * 去掉文件或路径的扩展名
	 * 
	 * @param name
	 *            文件名或者路径名
	 * @return 返回去掉扩展名后的文件名
	 */
	public static String removeExtName(String name) {
		String s = name.replace('\\', '/');
		int slashPos = s.lastIndexOf('/');
		int pos = s.lastIndexOf('.');
		if (pos != -1 && pos >= slashPos)
			return name.substring(0, pos);
		else
			return name;
	}

	/**
	 * 改变文件或者路径的扩展名
	 * 
	 * @param name
	 *            文件名或者路径名
	 * @param extName
	 *            扩展名
	 * @return 返回新的文件名
	 */
	public static String changeExtName(String name, String extName) {
		String ename;
		// Accepts the extension with or without its dot: ("a.txt", "md") and ("a.txt", ".md") both
		// give "a.md".
		if (extName.startsWith("."))
			ename = extName;
		else
			ename = "." + extName;
		return removeExtName(name) + ename;
	}

	/**
	 * 从输入流中读取数据到缓冲区中
	 * 
	 * @param is
	 *            输入流
	 * @param buf
	 *            缓冲区
	 * @return 读取到的字节数
	 */
	public static int readStream(InputStream is, byte[] buf) throws IOException {
		return readStream(is, buf, 0, buf.length);
	}

	/**
	 * 从输入流中读取数据到缓冲区中
	 * 
	 * @param is
	 *            输入流
	 * @param buf
	 *            缓冲区
	 * @param offset
	 *            数据在缓冲区中的偏移值
	 * @param len
	 *            要读取的字节数
	 * @return 实际读取到的字节数
	 */
	public static int readStream(InputStream is, byte[] buf, int offset, int len) throws IOException {
		// Fills exactly len bytes unless the stream ends first; partial reads are accumulated
		// rather than returned.
		int total = 0;
		while (total < len) {
			int count = is.read(buf, offset + total, len - total);
			// A read of 0 bytes is not end of stream: it waits 20 ms and tries again. Only -1 or
			// an interrupt ends early, so a short result means the stream ended or the thread was
			// interrupted.
			if (count <= 0) {
				if (count >= 0) {
					try {
						Thread.sleep(20);
					} catch (Exception ex) {
						return total;
					}
					continue;
				}
				return total;
			}
			total += count;
		}
		return total;
	}

	/**
	 * 从输入流中读取指定长度的数据
	 * 
	 * @param is  输入流
	 * @param len 要读入的数据长度
	 * @return 读入的数据
	 */
	public static byte[] readStream(InputStream is, int len) throws IOException {
	    // The whole len is allocated up front; on early end of stream the result is trimmed to the
	    // bytes actually read.
	    byte[] buf = new byte[len];
	    int count = readStream(is, buf);
		if (count < buf.length) {
			buf = Bytes.subBytes(buf, 0, count);
		}
		return buf;
	}
	
	/**
	 * 读取输入流信息，通过回调函数进行处理
	 * @param is 输入流
	 * @param charset 行读取的字符集，若为null则使用缺省字符集读取
	 * @param bz 读取缓存大小，如果<=0则使用系统缺省大小
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readStreamByLine(InputStream is, String charset, int bz, ReadLineCallBack cb) throws IOException {
		InputStreamReader isr;
		if(charset!=null && charset.length()>0) {
			isr=new InputStreamReader(is, charset);
		}else {
			isr=new InputStreamReader(is);
		}
		BufferedReader br;
		if(bz>0) {
			br=new BufferedReader(isr, bz);
		}else {
			br=new BufferedReader(isr);
		}
		int lc=0;
		while(true) {
			String line=br.readLine();
			if(line==null)break;
			// The line whose callback returns false is still counted. The stream is not closed
			// here; the caller owns it.
			lc++;
			if(!cb.onReadLine(line)){
				break;
			}
		}
		return lc;
	}

	/**
	 * 读取输入流信息，通过回调函数进行处理。使用系统缺省的读取缓冲区大小
	 * @param is 输入流
	 * @param charset 行读取的字符集，若为null则使用缺省字符集读取
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readStreamByLine(InputStream is, String charset, ReadLineCallBack cb) throws IOException {
		return readStreamByLine(is, charset, 0, cb);
	}

	/**
	 * 读取输入流信息，通过回调函数进行处理。使用缺省的字符集编码
	 * @param is 输入流
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readStreamByLine(InputStream is, ReadLineCallBack cb) throws IOException {
		return readStreamByLine(is, null, 0, cb);
	}

	/**
	 * 从输入流中读取所有数据
	 * @param is 输入流
	 * @return 包含从输入流中读取字节的数组
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copyStream(is, os);
		return os.toByteArray();
	}

	/**
	 * 从输入流中拷贝数据到输出流中
	 * @param is 输入流
	 * @param os 输出流
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] data = new byte[4096];
		while (true) {
			int len = readStream(is, data);
			if (len > 0) {
				os.write(data, 0, len);
			}
			// A short readStream result happens only at end of stream or on interrupt, so it ends
			// the loop. A stream of exactly 8192 bytes needs one more, empty, read.
			if (len < data.length)
				break;
		}
	}

	/**
	 * 将字节数组中数据全部写入指定的文件中，如果文件存在会被覆盖
	 * @param fileName	文件名称
	 * @param data 字节数组
	 */
	public static void writeFile(String fileName, byte[] data)
			throws IOException {
		writeFile(new File(fileName), data);
	}

	/**
	 * 将字节数组中数据全部写入指定的文件中，如果文件存在会被覆盖
	 * @param file	文件
	 * @param data 字节数组
	 */
	public static void writeFile(File file, byte[] data) throws IOException {
		writeFile(file, data, false);
	}

	/**
	 * 将字节数组中数据全部写入指定的文件中
	 *
	 * @param fileName	文件名称
	 * @param data 字节数组
	 * @param append	是否添加到已有文件末尾
	 */
	public static void writeFile(String fileName, byte[] data, boolean append) throws IOException {
		writeFile(new File(fileName), data, append);
	}

	/**
	 * 将字节数组中数据全部写入指定的文件中
	 *
	 * @param file	文件
	 * @param data 字节数组
	 * @param append	是否添加到已有文件末尾
	 */
	public static void writeFile(File file, byte[] data, boolean append) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(data);
		} finally {
			if (out != null)
				out.close();
		}
	}

	/**
	 * 以字节形式读取文件中的内容
	 *
	 * @param fileName	文件名
	 * @return	包含文件中数据的字节数组
	 */
	public static byte[] readFile(String fileName) throws IOException {
		return readFile(new File(fileName));
	}

	/**
	 * 以字节形式读取文件中的内容
	 *
	 * @param file	文件
	 * @return	包含文件中数据的字节数组
	 */
	public static byte[] readFile(File file) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			long len = file.length();
			// Buffer size is taken from length() once. Bytes appended after that are not read, and
			// if the file shrank, the tail stays zero.
			byte[] buf = new byte[(int) len];
			readStream(in, buf);
			return buf;
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * 读取文件信息，通过回调函数进行处理
	 * @param file 文件对象
	 * @param charset 行读取的字符集，若为null则使用缺省字符集读取
	 * @param bz 读取缓存大小，如果<=0则使用系统缺省大小
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readFileByLine(File file, String charset, int bz, ReadLineCallBack cb) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readStreamByLine(in, charset, bz, cb);
		}finally {
			if(in!=null)in.close();
		}
	}
	
	/**
	 * 读取文件信息，通过回调函数进行处理。使用系统缺省的读取缓冲区大小
	 * @param file 文件对象
	 * @param charset 行读取的字符集，若为null则使用缺省字符集读取
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readFileByLine(File file, String charset, ReadLineCallBack cb) throws IOException {
		return readFileByLine(file, charset, 0, cb);
	}

	/**
	 * 读取文件信息，通过回调函数进行处理。使用缺省的字符集编码
	 * @param file 文件对象
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readFileByLine(File file, ReadLineCallBack cb) throws IOException {
		return readFileByLine(file, null, 0, cb);
	}

	/**
	 * 将字符数组中数据全部写入指定的文件中，如果文件存在会被覆盖
	 * @param fileName 文件名称
	 * @param content 字符数组
	 */
	public static void writeTextFile(String fileName, String content) throws IOException {
		writeTextFile(new File(fileName), content);
	}

	/**
	 * 将字符数组中数据全部写入指定的文件中，如果文件存在会被覆盖
	 * @param file	文件
	 * @param content 字符数组
	 */
	public static void writeTextFile(File file, String content) throws IOException {
		writeTextFile(file, content, false);
	}

	/**
	 * 将字符数组中数据全部写入指定的文件中
	 *
	 * @param fileName	文件名称
	 * @param content	字符数组
	 * @param append	是否添加到已有文件末尾
	 */
	public static void writeTextFile(String fileName, String content, boolean append) throws IOException {
		writeTextFile(new File(fileName), content, append);
	}

	/**
	 * 将字符数组中数据全部写入指定的文件中
	 * @param file	文件
	 * @param content	字符数组
	 * @param append	是否添加到已有文件末尾
	 */
	public static void writeTextFile(File file, String content, boolean append) throws IOException {
		FileWriter writer = null;
		try {
			// FileWriter uses the platform default charset; readTextFile reads back with the same
			// default.
			writer = new FileWriter(file, append);
			writer.write(content);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * 以字符形式读取文件中的内容
	 * @param fileName	文件名
	 */
	public static String readTextFile(String fileName) throws IOException {
		return readTextFile(new File(fileName));
	}

	/**
	 * 以字符形式读取文件中的内容
	 * @param file	文件
	 */
	public static String readTextFile(File file) throws IOException {
		FileReader reader = null;
		StringBuffer buf = new StringBuffer();
		char[] cs = new char[1024];
		try {
			reader = new FileReader(file);
			while (true) {
				int len = reader.read(cs);
				if (len == -1)
					break;
				buf.append(cs, 0, len);
			}
		} finally {
			if (reader != null)
				reader.close();
		}
		return buf.toString();
	}

	/**
	 * 读取URL数据
	 * 
	 * @param url
	 *            URL
	 * @param retryCount
	 *            如果遇到错误，重试次数，超过次数后抛出异常
	 * @param errWaitTime
	 *            出错时等待的时间
	 * @return 返回URL的返回值
	 */
	public static byte[] readURL(URL url, int retryCount, long errWaitTime) throws IOException {
		for (int i = 0;;) {
			try {
				InputStream is = url.openStream();
				try {
					return readStream(is);
				} finally {
					is.close();
				}
			} catch (IOException ioe) {
				// retryCount counts total attempts: 3 means up to three reads and two waits, while
				// 0 or 1 means a single attempt. Only IOException is retried. An interrupted wait
				// is ignored and the next attempt follows.
				if (++i >= retryCount)
					throw ioe;
				else {
					try {
						System.out.println("Fetch " + url + " fail, waiting to retry...");
						if(errWaitTime>0)
							Thread.sleep(errWaitTime);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}
	/**
	 * 读取URL以行信息，通过回调函数进行处理。
	 * @param url URL对象
	 * @param charset 行读取的字符集，若为null则使用缺省字符集读取
	 * @param bz 读取缓存大小，如果<=0则使用系统缺省大小
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readUrlByLine(URL url, String charset, int bz, ReadLineCallBack cb) throws IOException {
		InputStream in=null;
		try {
			in = url.openStream();
			return readStreamByLine(in, charset, bz, cb);
		}finally {
			if(in!=null) {
				in.close();
			}
		}
	}

	/**
	 * 读取URL以行信息，通过回调函数进行处理。使用缺省的读取缓冲大小
	 * @param url URL对象
	 * @param charset 行读取的字符集，若为null则使用缺省字符集读取
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readUrlByLine(URL url, String charset, ReadLineCallBack cb) throws IOException {
		return readUrlByLine(url, charset, 0, cb);
	}

	/**
	 * 读取URL以行信息，通过回调函数进行处理。使用缺省的字符集编码
	 * @param url URL对象
	 * @param cb 读取到行信息后的回调处理函数
	 * @return 读取到的行信息数
	 * @throws IOException
	 */
	public static int readUrlByLine(URL url, ReadLineCallBack cb) throws IOException {
		return readUrlByLine(url, null, 0, cb);
	}
	
	/**
	 * 将源路径拷贝到目标路径中
	 * @param srcPath 原路径，路径可以是目录也可以是文件
	 * @param tarPath 目标路径，路径可以是目录也可以是文件
	 * @throws IOException
	 */
	public static void copyFile(String srcPath, String tarPath) throws IOException {
		copyFile(new File(srcPath), new File(tarPath));
	}

	/**
	 * 将源路径拷贝到目标路径中
	 * @param src 原路径，路径可以是目录也可以是文件
	 * @param dst 目标路径，路径可以是目录也可以是文件
	 * @throws IOException
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			String srcF=src.getCanonicalPath().toLowerCase();
			String dstF=dst.getCanonicalPath().toLowerCase();
			// A separator is appended to both paths before the prefix test, so "/a/bc" is not
			// taken as inside "/a/b". Equal paths are also rejected. The comparison is
			// case-insensitive.
			if((dstF+File.separator).startsWith(srcF.endsWith(File.separator)?srcF:srcF+File.separator))
				throw new IOException("重叠递归复制"+srcF+" -> "+dstF);
			// The source directory is recreated by name inside dst: copying "x" to "y" gives
			// "y/x".
			File dstDir = new File(dst, src.getName());
			if (!dstDir.isDirectory() && !dstDir.mkdirs())
				throw new IOException("无法创建目录" + dstDir);
			File[] fs = src.listFiles();
			for (int i = 0; i < fs.length; i++)
				copyFile(fs[i], dstDir);
		} else {
			FileInputStream is = new FileInputStream(src);
			try {
				// A directory target receives the file under its own name; any other target is
				// taken as the file path itself.
				if (dst.isDirectory())
					dst = new File(dst, src.getName());
				else {
					// 无父目录时目标位于当前目录，无需创建
					File dir = dst.getParentFile();
					if (dir != null && !dir.exists() && !dir.mkdirs())
						throw new IOException("无法创建目录" + dir);
				}
				// Copying a file onto itself is skipped, since opening the output would truncate
				// the input before it is read.
				if (!src.equals(dst)) {
					FileOutputStream os = new FileOutputStream(dst);
					try {
						copyStream(is, os);
					} finally {
						os.close();
					}
				}
			} finally {
				is.close();
			}
		}
	}

	/**
	 * 删除文件或路径
	 * 
	 * @param path
	 *            文件或路径
	 */
	public static void removeFile(String path) {
		removeFile(new File(path));
	}

	/**
	 * 删除文件或路径
	 * 
	 * @param path
	 *            文件或路径
	 */
	public static void removeFile(File path) {
		// Contents are removed first because File.delete fails on a non-empty directory. Its
		// result is ignored, so failures are silent.
		if (path.isDirectory())
			clearDir(path);
		path.delete();
	}

	/**
	 * 清空路径
	 * 
	 * @param dir
	 *            路径
	 */
	public static void clearDir(String dir) {
		clearDir(new File(dir));
	}

	/**
	 * 清空路径
	 * 
	 * @param dir
	 *            路径
	 */
	public static void clearDir(File dir) {
		if (dir.isDirectory()) {
			File[] fs = dir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				removeFile(fs[i]);
			}
		}
	}

	/**
	 * 递归列举所有文件
	 * 
	 * @param dir
	 *            开始搜索的目录
	 * @param filter
	 *            过滤器
	 * @param results
	 *            结果收集器
	 */
	public static void searchFiles(File dir, FileFilter filter, List results) {
		File[] fs = dir.listFiles();
		for (int i = 0; i < fs.length; i++) {
			// Directories are always descended into and never added; the filter applies only to
			// plain files.
			if (fs[i].isDirectory())
				searchFiles(fs[i], filter, results);
			else if (filter == null || filter.accept(fs[i])) {
				results.add(fs[i]);
			}
		}
	}

	/**
	 * 递归列举所有文件
	 * 
	 * @param dir
	 *            开始搜索的目录
	 * @param filter
	 *            过滤器
	 */
	public static List searchFiles(File dir, FileFilter filter) {
		HandyList hl = new HandyList();
		searchFiles(dir, filter, hl);
		return hl;
	}

	/**
	 * 递归列举所有目录
	 * 
	 * @param dir
	 *            开始搜索的目录
	 * @param filter
	 *            过滤器
	 * @param results
	 *            结果收集器
	 */
	public static void searchDirs(File dir, FilenameFilter filter, List results) {
		File[] fs = dir.listFiles(DIR_FILTER);
		for (int i = 0; i < fs.length; i++) {
			// The filter only decides what is added; subdirectories are searched whether or not
			// their parent matched.
			if (filter == null || filter.accept(fs[i].getParentFile(), fs[i].getName()))
				results.add(fs[i]);
			searchDirs(fs[i], filter, results);
		}
	}

	/**
	 * 递归列举所有文件目录
	 * 
	 * @param dir
	 *            开始搜索的目录
	 * @param filter
	 *            过滤器
	 */
	public static List searchDirs(File dir, FilenameFilter filter) {
		HandyList hl = new HandyList();
		searchDirs(dir, filter, hl);
		return hl;
	}
}
