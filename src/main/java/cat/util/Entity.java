/*
 * Gives subclasses an id, a name and a table of arbitrary properties kept in a
 * java.util.Properties object. Typed setters box primitives before storing, and typed getters pass
 * the stored object and a default to the matching Type conversion. An instance initializer sets
 * the default id to the hex form of hashCode() and the default name to the runtime class name, and
 * toString joins them as name@id.
 */
package cat.util;

import cat.types.Type;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class Entity {
  /**
   * Values are stored with Hashtable's put, so they may be any object, not just strings; a null
   * name or value makes put throw NullPointerException.
   */
  private Properties props = new Properties();
  private String id, name;

  {
    // getClass() gives the runtime class, so a subclass instance is named after the subclass, not
    // Entity.
    id = Integer.toHexString(hashCode());
    name = getClass().getName();
  }

  public final void setProperty(String name, Object value) {
    props.put(name, value);
  }

  public final void setProperty(String name, int value) {
    setProperty(name, new Integer(value));
  }

  public final void setProperty(String name, long value) {
    setProperty(name, new Long(value));
  }

  public final void setProperty(String name, float value) {
    setProperty(name, new Float(value));
  }

  public final void setProperty(String name, double value) {
    setProperty(name, new Double(value));
  }

  public final boolean hasProperty(String name) {
    return props.containsKey(name);
  }

  public final void removeProperty(String name) {
    props.remove(name);
  }

  public final Object getProperty(String name) {
    return props.get(name);
  }

  /**
   * Each typed getter passes the stored object, null when the name is absent, along with the
   * default; how a value of another type is converted is up to Type.
   */
  public final String getProperty(String name, String defaultValue) {
    return Type.getString(getProperty(name), defaultValue);
  }

  public final Date getProperty(String name, Date defaultValue) {
    return Type.getDate(getProperty(name), defaultValue);
  }

  public final int getProperty(String name, int defaultValue) {
    return Type.getInt(getProperty(name), defaultValue);
  }

  public final long getProperty(String name, long defaultValue) {
    return Type.getLong(getProperty(name), defaultValue);
  }

  public final float getProperty(String name, float defaultValue) {
    return Type.getFloat(getProperty(name), defaultValue);
  }

  public final double getProperty(String name, double defaultValue) {
    return Type.getDouble(getProperty(name), defaultValue);
  }

  public final Enumeration getPropertyNames() {
    return props.propertyNames();
  }

  public final void clearProperties() {
    props.clear();
  }

  /**
   * Returns the live table, so changes made through it skip the typed setters.
   */
  public final Properties getProperties() {
    return props;
  }

  public String getId() {
    return id;
  }

  protected void setId(String id) {
    // null becomes an empty string, so getId never returns null; setName treats null the same way.
    this.id = id == null ? "" : id;
  }

  public String getName() {
    return name;
  }

  protected void setName(String name) {
    this.name = name == null ? "" : name;
  }

  public String toString() {
    return getName() + "@" + getId();
  }
}
