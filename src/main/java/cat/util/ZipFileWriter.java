/*
 * Builds a zip archive by collecting entries in a map from normalized entry name to a source file,
 * a byte array, or null, and writes them all only when close is called. In append mode the
 * constructor moves an existing archive to a temporary file beside it and records the names of its
 * file entries as null. Close then writes the newly added entries first and afterwards copies each
 * old entry whose name still maps to null. Adding under an existing name replaces the old entry,
 * and deleteFile drops names before anything is written. If writing fails, the partial output is
 * deleted and the moved archive is renamed back.
 */
package cat.util;

import cat.io.Stdio;

import java.util.Map;

public class ZipFileWriter {
	// entry name -> File, byte[], or null for an entry kept from the existing archive
	private Map entries = new java.util.HashMap();
	/**
	 * oldFile is the moved original archive in append mode; zipFile stays null when writing to a
	 * caller's stream.
	 */
	private java.io.File oldFile = null, zipFile = null;
	private java.util.zip.ZipOutputStream zos = null;

	/**
	 * Picks "~zip-" plus Random.nextInt(100000) plus ".~tmp" in basedir and draws a new number
	 * while that name exists, throwing once 10000 redraws are also taken. The file is only named
	 * here, not created.
	 */
	static java.io.File getZipTmpFile(java.io.File basedir) throws java.io.IOException {
		java.io.File tmp = new java.io.File(basedir, new StringBuffer("~zip-")
				.append(Random.nextInt(100000)).append(".~tmp").toString());
		int i = 0;
		while (tmp.exists()) {
			i++;
			if (i > 10000) {
				throw new java.io.IOException("获得临时文件对象失败");
			}
			tmp = new java.io.File(basedir, new StringBuffer("~zip-").append(
					Random.nextInt(100000)).append(".~tmp").toString());
		}
		return tmp;
	}

	/**
	 * When append is false or the file does not exist, the target is just opened and truncated.
	 * Otherwise the rename happens before the scan, so a failed scan renames the file back before
	 * rethrowing, and the output stream on the original path opens only after that.
	 */
	public ZipFileWriter(java.io.File zipFile, boolean append, int level)
			throws java.io.IOException {
		if (zipFile.exists() && append) {
			// move the existing archive aside; its entries are copied back on close
			oldFile = getZipTmpFile(zipFile.getAbsoluteFile().getParentFile());
			// Marks the moved copy for removal at JVM exit in case close never deletes it.
			oldFile.deleteOnExit();

			if (!zipFile.renameTo(oldFile)) {
				throw new java.io.IOException("目标文件无法访问");
			}

			java.util.zip.ZipInputStream zis = null;
			try {
				zis = new java.util.zip.ZipInputStream(new java.io.FileInputStream(
						oldFile));
				java.util.zip.ZipEntry ze = zis.getNextEntry();
				while (ze != null) {
					// Normalized the same way as in addFile and finish so later adds and deletes
					// match these keys; directory entries are skipped and never copied.
					String name = ze.getName().trim().replace('\\', '/');
					if (!ze.isDirectory() && !name.endsWith("/")) {
						entries.put(name, null);
					}
					ze = zis.getNextEntry();
				}
				zis.close();
			} catch (java.io.IOException e) {
				if (zis != null) {
					zis.close();
				}
				oldFile.renameTo(zipFile);
				throw e;
			}
		}
		this.zipFile = zipFile;
		zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zipFile));
		zos.setLevel(level);
	}

	/**
	 * zipFile and oldFile stay null here, so getFile returns null and there is nothing to restore
	 * on failure.
	 */
	public ZipFileWriter(java.io.OutputStream os, int level) {
		zos = new java.util.zip.ZipOutputStream(os);
		zos.setLevel(level);
	}

	private void checkClose() throws java.io.IOException {
		if (entries == null) {
			throw new java.io.IOException("对象已关闭");
		}
	}

	public ZipFileWriter(String zipFileName) throws java.io.IOException {
		this(zipFileName, false, java.util.zip.Deflater.DEFAULT_COMPRESSION);
	}

	public ZipFileWriter(String zipFileName, int level) throws java.io.IOException {
		this(zipFileName, false, level);
	}

	public ZipFileWriter(String zipFileName, boolean append) throws java.io.IOException {
		this(zipFileName, append, java.util.zip.Deflater.DEFAULT_COMPRESSION);
	}

	public ZipFileWriter(String zipFileName, boolean append, int level) throws java.io.IOException {
		this(new java.io.File(zipFileName), append, level);
	}

	public ZipFileWriter(java.io.File zipFile) throws java.io.IOException {
		this(zipFile, false, java.util.zip.Deflater.DEFAULT_COMPRESSION);
	}

	public ZipFileWriter(java.io.File zipFile, int level) throws java.io.IOException {
		this(zipFile, false, level);
	}

	public ZipFileWriter(java.io.File zipFile, boolean append) throws java.io.IOException {
		this(zipFile, append, java.util.zip.Deflater.DEFAULT_COMPRESSION);
	}

	public ZipFileWriter(java.io.OutputStream os) {
		this(os, java.util.zip.Deflater.DEFAULT_COMPRESSION);
	}

	public java.io.File getFile() {
		return zipFile;
	}

	public void addFile(String pathName, String base) throws java.io.IOException {
		addFile(new java.io.File(pathName), base);
	}

	/**
	 * The entry name is base plus the path's name, and directories recurse with base extended by
	 * the directory name. For example, base "a\\" and a directory docs holding x.txt give "a/",
	 * then "a/docs/", then the entry "a/docs/x.txt". An empty directory adds nothing, and a
	 * same-named key, including one kept from the old archive, is overwritten. The file is only
	 * recorded here and is read during close, so it must still exist then.
	 */
	public void addFile(java.io.File path, String base) throws java.io.IOException {
		checkClose();
		String s;
		if (base == null) {
			s = "";
		} else {
			s = base.trim().replace('\\', '/');
		}
		if (s.length() > 0 && !s.endsWith("/")) {
			s = new StringBuffer(s).append("/").toString();
		}
		if (!path.exists()) {
			throw new java.io.IOException(new StringBuffer("文件").append(path).append(
					"不存在").toString());
		}
		if (path.isDirectory()) {
			addFile(path.listFiles(), new StringBuffer(s).append(path.getName())
					.toString());
		} else {
			entries.put(new StringBuffer(s).append(path.getName()).toString(), path);
		}
	}

	public void addFile(String[] pathNames, String base) throws java.io.IOException {
		java.io.File[] paths = new java.io.File[pathNames.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = new java.io.File(pathNames[i]);
		}
		addFile(paths, base);
	}

	public void addFile(java.io.File[] paths, String base) throws java.io.IOException {
		for (int i = 0; i < paths.length; i++) {
			addFile(paths[i], base);
		}
	}

	/**
	 * Stores the array itself, which is read only at close. A name ending in "/" is silently
	 * ignored, while a blank name throws IllegalArgumentException.
	 */
	public void addFile(byte[] data, String name) throws java.io.IOException {
		checkClose();
		if (data == null) {
			throw new NullPointerException();
		}
		String s = name.trim().replace('\\', '/');
		if (s.length() == 0) {
			throw new IllegalArgumentException();
		}
		if (!s.endsWith("/")) {
			entries.put(s, data);
		}
	}

	/**
	 * A name ending in "/" removes every key with that prefix, so "a/" removes "a/x" and "a/b/y";
	 * any other name removes only the exact key. Removing a name kept from the old archive keeps
	 * close from copying it.
	 */
	public void deleteFile(String name) throws java.io.IOException {
		String s = name.trim().replace('\\', '/');
		if (s.endsWith("/")) {
			String[] names = new String[entries.size()];
			entries.keySet().toArray(names);
			for (int i = 0; i < names.length; i++) {
				if (names[i].startsWith(s)) {
					deleteFile(names[i]);
				}
			}
			entries.remove(s);
		} else {
			String[] names = new String[entries.size()];
			entries.keySet().toArray(names);
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(s)) {
					entries.remove(names[i]);
				}
			}
		}
	}

	/**
	 * Returns the map's live key view, so removing a name from it also removes that entry from
	 * what close writes.
	 */
	public java.util.Set names() {
		return entries.keySet();
	}

	/**
	 * Works in two passes, new entries first and then retained old ones, because a null value
	 * marks exactly the old names that were neither replaced nor deleted.
	 */
	private void finish() throws java.io.IOException {
		try {
			java.util.Iterator ite = entries.keySet().iterator();
			byte buf[] = new byte[4096];
			while (ite.hasNext()) {
				String name = (String) ite.next();
				Object o = entries.get(name);
				// File entries carry the file's modification time and are copied in 4096-byte
				// chunks until read returns -1.
				if (o instanceof java.io.File) {
					java.io.File f = (java.io.File) o;
					java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(name);
					ze.setTime(f.lastModified());
					zos.putNextEntry(ze);
					java.io.InputStream is = new java.io.FileInputStream(f);
					int len;
					try {
						do {
							len = is.read(buf);
							if (len > 0) {
								zos.write(buf, 0, len);
							}
						} while (len >= 0);
					} finally {
						is.close();
					}
				} else {
					// A null value marks an old-archive entry, which is written in the second
					// pass.
					if (!(o instanceof byte[])) {
						continue;
					}
					zos.putNextEntry(new java.util.zip.ZipEntry(name));
					zos.write((byte[]) o);
				}
				zos.flush();
			}
		} catch (java.io.IOException e) {
			// Deletes the partial archive and moves any original back so a failed append leaves
			// the prior file in place.
			zos.close();
			if (zipFile != null) {
				zipFile.delete();
			}
			if (oldFile != null) {
				oldFile.renameTo(zipFile);
			}
			throw e;
		}
		if (oldFile != null) {
			// copy the retained entries of the old archive
			java.util.zip.ZipInputStream zis = null;
			try {
				zis = new java.util.zip.ZipInputStream(new java.io.FileInputStream(
						oldFile));
				java.util.zip.ZipEntry ze = zis.getNextEntry();
				while (ze != null) {
					String name = ze.getName().trim().replace('\\', '/');
					// Old entries that were deleted, replaced by a file or array, or are
					// directories are skipped.
					if (entries.containsKey(name)) {
						if (entries.get(name) == null && !ze.isDirectory()
								&& !name.endsWith("/")) {
							zos.putNextEntry(ze);
							Stdio.copyStream(zis, zos);
						}
					}
					ze = zis.getNextEntry();
				}
				zos.flush();
				zis.close();
				// The temporary copy is deleted only after every retained entry has been written.
				oldFile.delete();
			} catch (java.io.IOException e) {
				if (zis != null) {
					zis.close();
				}
				zos.close();
				zipFile.delete();
				oldFile.renameTo(zipFile);
				zipFile = null;
				throw e;
			}
		}
		zos.close();
	}

	/**
	 * Runs finish only once. entries is cleared only after finish returns, and from then on the
	 * add methods fail through checkClose.
	 */
	public void close() throws java.io.IOException {
		if (entries != null) {
			finish();
			entries = null;
		}
	}
}
