/*
 * Reads a zip archive and extracts its entries to disk or memory. The constructor indexes every
 * entry under its name trimmed and with backslashes turned into slashes, and lookups normalize
 * names the same way before using that map. Closing nulls the map, which checkClose treats as the
 * closed state. extract(name, dir) extracts everything for an empty name, every file under a
 * prefix for a name ending in "/", and one file otherwise.
 */
package cat.util;

import cat.io.Stdio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileReader extends ZipFile {
    private Map entries = new HashMap();
    private File zipFile = null;
    public ZipFileReader(File zipFile) throws IOException {
        super(zipFile);
        this.zipFile = zipFile;
        Enumeration e = entries();
        while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            entries.put(ze.getName().trim().replace('\\', '/'), ze);
        }
    }

    private void checkClose() throws IOException {
        if (entries == null) {
            throw new IOException("对象已关闭");
        }
    }

    public ZipFileReader(String zipFile) throws IOException {
        this(new File(zipFile));
    }
    public Set names() throws IOException {
        checkClose();
        return entries.keySet();
    }

    public void extract(String name, String dir) throws IOException {
        extract(name, new File(dir == null ? "" : dir));
    }

    /**
     * A null dir means the current directory, via new File("").
     */
    public void extract(String name, File dir) throws IOException {
        checkClose();
        if (dir == null)
            dir = new File("");
        String entryName = name.trim().replace('\\', '/');
        if (entryName.length() == 0) {
            Iterator ite = names().iterator();
            while (ite.hasNext()) {
                String n = (String) ite.next();
                extract(n, dir);
            }
        } else if (entryName.endsWith("/")) {
            Iterator ite = names().iterator();
            while (ite.hasNext()) {
                String n = (String) ite.next();
                // Directory entries are skipped, so only files are written; their parent folders
                // are made as each file is extracted.
                if (n.startsWith(entryName) && !n.endsWith("/")) {
                    extract(n, dir);
                }
            }
        } else {
            if (!entries.containsKey(entryName)) {
                throw new IOException("没有" + entryName + "这个文档");
            } else {
                File file = new File(dir, entryName);
                // 防止文档名通过".."写到目标目录之外
                String root = dir.getCanonicalPath();
                // The trailing separator keeps a sibling such as /out2 from passing the prefix
                // test for /out.
                if (!root.endsWith(File.separator)) root += File.separator;
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("非法的文档路径" + entryName);
                }
                // dir now holds the file's own parent folder, which may be nested below the target
                // directory.
                dir = file.getAbsoluteFile().getParentFile();
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("无法创建目录" + dir);
                    }
                }
                ZipEntry ze = (ZipEntry) entries.get(entryName);
                long t = ze.getTime(); // 保存时间戳
                InputStream is = getInputStream(ze);
                OutputStream os;
                try {
                    os = new FileOutputStream(file);
                } catch (IOException e) {
                    is.close();
                    throw e;
                }
                // On a copy failure the partial file is deleted and both streams closed before
                // rethrowing.
                try {
                    Stdio.copyStream(is, os);
                } catch (IOException e) {
                    os.close();
                    file.delete();
                    is.close();
                    throw e;
                }
                os.close();
                file.setLastModified(t); // 还原时间戳
                is.close();
            }
        }
    }
    /**
     * Returns null when the name is missing or a directory.
     */
    public byte[] extract(String name) throws IOException {
        InputStream is = getInputStream(name);
        if (is != null) {
            return Stdio.readStream(is);
        } else
            return null;
    }
    public InputStream getInputStream(String name) throws IOException {
        checkClose();
        String entryName = name.trim().replace('\\', '/');
        if (!entryName.endsWith("/") && entries.containsKey(entryName)) {
            ZipEntry ze = (ZipEntry) entries.get(entryName);
            if (!ze.isDirectory())
                return getInputStream(ze);
        }
        return null;
    }
    public File getFile() {
        return zipFile;
    }
    /**
     * A second call finds the map null and does nothing.
     */
    public void close() throws IOException {
        if (entries != null) {
            super.close();
            entries = null;
        }
    }
}
