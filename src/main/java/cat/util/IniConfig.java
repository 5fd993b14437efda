/*
 * Wraps a java.util.Properties table with file load and save plus string and int getters and
 * setters. Only load and save are synchronized; the other accessors call the Properties directly,
 * and its Hashtable methods are themselves synchronized.
 */
package cat.util;

import cat.types.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class IniConfig {
    private Properties prop = new Properties();

    public IniConfig() {}

    public IniConfig(File file) throws IOException {
        load(file);
    }

    public IniConfig(Map prop) {
        this.prop.putAll(prop);
    }

    public IniConfig(String file) throws IOException {
        this(new File(file));
    }

    /**
     * Properties.load adds or overwrites keys without clearing existing ones, so call clear()
     * first for a fresh load. The stream is closed in finally even when load throws.
     */
    public synchronized void load(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            prop.load(in);
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Overwrites the file, writing this comment line and a timestamp header before the entries.
     */
    public synchronized void save(File file) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            prop.store(out, "Modified by IniConfig");
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns the live table, so changes made through it are seen by every accessor here.
     */
    public Properties getProperties() {
        return prop;
    }

    /**
     * Keys are copied into an array sized to the current count. A non-String key, which the Map
     * constructor can insert, makes toArray throw ArrayStoreException.
     */
    public String[] ConfigNames() {
        String[] names = new String[prop.size()];
        prop.keySet().toArray(names);
        return names;
    }

    public void clear() {
        prop.clear();
    }

    public String getConfigString(String name) {
        return getConfigString(name, "");
    }

    public String getConfigString(String name, String dv) {
        return prop.getProperty(name, dv);
    }

    public void setConfigString(String name, String value) {
        prop.setProperty(name, value);
    }

    public int getConfigInt(String name) {
        return getConfigInt(name, 0);
    }

    /**
     * The raw stored string, or null when the key is absent, is parsed by Type.getInt with dv as
     * the fallback.
     */
    public int getConfigInt(String name, int dv) {
        return Type.getInt(prop.getProperty(name), dv);
    }

    /**
     * Stores the decimal text, so 42 becomes "42".
     */
    public void setConfigInt(String name, int value) {
        prop.setProperty(name, value + "");
    }
}
