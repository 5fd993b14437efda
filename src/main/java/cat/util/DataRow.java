/*
 * Holds one row of a DataSet as a list of Value cells in column order, and converts those cells to
 * and from arrays, lists and maps. The owning DataSet writes rowIndex as rows are inserted,
 * removed, sorted or reversed, and sets it to -1 when the row leaves the set. The public accessors
 * check rowIndex, so a detached row throws IllegalStateException. DataSet also edits the value
 * list directly when columns are added, removed or reversed, so its length follows the owner's
 * column count. Name-based accessors resolve names through the owner's current column names.
 */
package cat.util;

import cat.types.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//***********************************************************************************
//**** 单个数据行
//**** 由于性能原因，本类内部未对索引值的有效性进行检测。领编程序员应该注意使用有效索引值
//***********************************************************************************
public final class DataRow {
  // 当前行的真正索引，仅在DataSet内部被维护。使用已删除行对象时，引发IllegalStateException
  int rowIndex = -1;
  // 当前行的值列表。列对象维护此列表中对应的项目
  final List values = new ArrayList();
  
  // 属主数据源
  final DataSet owner;
  
  // 创建指定长度的空行
  DataRow(DataSet owner, int rowIndex, int valueCount) {
    // Each cell gets its own new Value, so a row built here shares no cell objects with any other
    // row.
    for (int i = 0; i < valueCount; i++)
      values.add(new Value());
    this.owner = owner;
    this.rowIndex = rowIndex;
  }
  
  // 创建与指定对象共享内存的行对象
  DataRow(DataSet owner, int rowIndex, Value[] values, int offset, int count) {
    // Takes the Value references values[offset] through values[offset + count - 1] as they are,
    // with no new Value created; e.g. offset 2 and count 3 take elements 2, 3 and 4, and this row
    // then holds the same objects as the array's source.
    for (int i = offset; i < offset + count; i++)
      this.values.add(values[i]);
    this.owner = owner;
    this.rowIndex = rowIndex;
  }
  
  // 禁止访问已删除的行对象
  private void checkAccess() {
    // -1 is the marker DataSet writes on removal or clear; a row constructed with index -1 is
    // rejected the same way.
    if (rowIndex == -1)
      throw new IllegalStateException("访问已删除的行对象");
  }
  
  // 返回当前数据源对象
  public DataSet getOwner() {
    checkAccess();
    return owner;
  }
  
  // 返回此行的索引
  public int getIndex() {
    checkAccess();
    return rowIndex;
  }
  
  // 由于DataRow是被动变长的，因此此方法很重要
  public int getValueCount() {
    // The length is changed from outside by the owner as columns come and go, which is why the
    // loops below call this on every pass instead of caching it.
    checkAccess();
    return values.size();
  }
  
  // 设置当前行的指定列值
  public void setValue(int index, Value v) {
    checkAccess();
    // setValue never stores null; the search and conversion methods call methods on value(i)
    // without a null check.
    if (v == null)
      throw new NullPointerException("值对象不能为空");
    // Replaces the cell object itself rather than its contents, so a row built by wrapFrom stops
    // sharing that cell with its source.
    values.set(index, v);
  }
  
  // 设置当前行指定的列名对应值，与各列对象无关
  public void setValue(String valueName, Value v) {
    // Unknown names throw IllegalArgumentException; matching is case-insensitive unless the
    // owner's setting is turned off.
    setValue(owner.checkColumnNameIndex(valueName), v);
  }
  
  // 返回当前行的指定列值
  public Value value(int index) {
    checkAccess();
    return (Value)values.get(index);
  }
  
  // 是否存在指定列的值
  public boolean hasValue(String valueName) {
    checkAccess();
    // Asks only the owner's column names; this row's cells are not looked at.
    return owner.hasColumnName(valueName);
  }
  
  // 返回当前行指定的列名对应值，与各列对象无关
  public Value value(String valueName) {
    checkAccess();
    return value(owner.checkColumnNameIndex(valueName));
  }
  
  public int indexOfValue(Object o) {
    return indexOfValue(o, 0);
  }
  
  /**
   * Returns the first position at or after index whose Value equals o, or -1; a start at or past
   * the count returns -1 at once, e.g. index 3 on a four-cell row checks only cell 3.
   */
  public int indexOfValue(Object o, int index) {
    checkAccess();
    for (int i = index; i < getValueCount(); i++) {
      if (value(i).equals(o))
        return i;
    }
    return -1;
  }
  
  /**
   * On an empty row the start is -1, so the loop in the overload does not run and -1 is returned.
   */
  public int lastIndexOfValue(Object o) {
    return lastIndexOfValue(o, getValueCount() - 1);
  }
  
  /**
   * Walks from index down to 0; a negative start returns -1.
   */
  public int lastIndexOfValue(Object o, int index) {
    checkAccess();
    for (int i = index; i >= 0; i--) {
      if (value(i).equals(o))
        return i;
    }
    return -1;
  }
  
  // 复制当前对象所有值到数组中
  public Value[] toArray() {
    // The array is sized to the current count, so List.toArray fills and returns this very array,
    // holding the row's own Value objects.
    checkAccess();
    Value[] dvs = new Value[getValueCount()];
    values.toArray(dvs);
    return dvs;
  }
  
  // 复制当前对象所有值到指定数组中
  public void toArray(Value[] dvs) {
    checkAccess();
    // dvs must hold at least getValueCount() elements to receive the values; a longer array gets
    // null in the element just after the last value.
    values.toArray(dvs);
  }
  
  // 由数组填充当前行
  public void fromArray(Value[] dvs) {
    checkAccess();
    // 先做校验
    for (int i = 0; i < dvs.length && i < getValueCount(); i++) {
      if (dvs[i] == null)
        throw new NullPointerException("值对象不能为空");
    }
    // Assignment starts only after every element in range passed the null check, so a null leaves
    // the row untouched; only min(dvs.length, count) cells change, e.g. a 2-element array on a
    // 5-cell row replaces cells 0 and 1.
    for (int i = 0; i < dvs.length && i < getValueCount(); i++) {
      values.set(i, dvs[i]);
    }
  }
  
  // 由当前行各值填充对象数组
  public Object[] toObjectArray() {
    checkAccess();
    Object[] os = new Object[getValueCount()];
    toObjectArray(os);
    return os;
  }
  
  // 由当前行各值填充对象数组
  public void toObjectArray(Object[] os) {
    checkAccess();
    for (int i = 0; i < os.length && i < getValueCount(); i++) {
      // Stores each cell's contents from Value.get(), filling at most min(os.length, count) slots.
      os[i] = value(i).get();
    }
  }
  
  // 由当前行各值填充列表对象
  public List toObjectList() {
    List os = new ArrayList();
    toObjectList(os);
    return os;
  }
  
  // 由当前行各值填充列表对象
  public void toObjectList(List os) {
    checkAccess();
    for (int i = 0; i < getValueCount(); i++) {
      // Appends after any items already in os.
      os.add(value(i).get());
    }
  }
  
  // 由当前行各值填充映射对象
  public Map toObjectMap() {
    checkAccess();
    Mapping map = new Mapping();
    toObjectMap(map);
    return map;
  }
  
  // 由当前行各值填充映射对象，未命名的列以"col"加序号为键（同getColumnNames）
  public void toObjectMap(Map map) {
    checkAccess();
    // Keys come from getColumnNames, so unnamed columns become col1, col2, and so on; for a
    // standard Map, two columns with the same name give one key holding the later column's value.
    String[] names = owner.getColumnNames();
    for (int i = 0; i < getValueCount(); i++) {
      map.put(names[i], value(i).get());
    }
  }
  
  // 由指定对象填充当前行值
  public void fromObjectArray(Object[] os) {
    checkAccess();
    for (int i = 0; i < os.length && i < getValueCount(); i++) {
      // Calls set on the existing cell objects instead of replacing them, so cells shared with a
      // wrapped DataSet remain shared.
      value(i).set(os[i]);
    }
  }
  
  // 由指定对象填充当前行值，未命名的列以"col"加序号为键（同getColumnNames）
  public void fromObjectMap(Map map) {
    checkAccess();
    String[] names = owner.getColumnNames();
    for (int i = 0; i < getValueCount(); i++) {
      // Every cell is set, including ones whose name is absent from the map; those receive what
      // map.get returns for a missing key (null for a standard Map).
      value(i).set(map.get(names[i]));
    }
  }
  
  /**
   * Fills a ValueList of toIndex - fromIndex slots by copying contents with get/set; e.g.
   * fromIndex 1, toIndex 4 copies cells 1, 2 and 3 into slots 0, 1 and 2.
   */
  public ValueList sliceValueList(int fromIndex, int toIndex) {
    checkAccess();
    ValueList dl = new ValueList(toIndex - fromIndex);
    dl.resize(toIndex - fromIndex);
    for (int i = fromIndex, j = 0; i < toIndex; i++, j++) {
      dl.getValue(j).set(value(i).get());
    }
    return dl;
  }
  
  /**
   * Prints the owner's column names as a tab-separated header, then the 1-based row number and at
   * most the first 100 values, adding "..." when the row is longer.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\t" + Strings.join(owner.getColumnNames(), "\t") + "\r\n");
    sb.append(Strings.join("--------", getValueCount() + 1) + "\r\n");
    sb.append((getIndex() + 1) + ".");
    for (int i = 0; i < getValueCount() && i < 100; i++)
      sb.append("\t" + value(i));
    if (getValueCount() > 100)
      sb.append("\t...");
    sb.append("\r\n");
    sb.append(Strings.join("--------", getValueCount() + 1) + "\r\n");
    return sb.toString();
  }
}
