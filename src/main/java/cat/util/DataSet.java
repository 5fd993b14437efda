/*
 * Stores a table as a list of DataRow objects, each with one Value per column, alongside parallel
 * lists of column names and lazily created DataColumn objects. Structural changes keep three
 * things in step: the length of every row's value list, the rowIndex stored in each row and the
 * columnIndex stored in each created column. Rows and columns that leave the set are marked -1.
 * copy and copyFrom move cell contents into newly created Value objects. wrap and wrapFrom build
 * rows that hold the Value objects handed out by the source's rows, or by its columns when
 * transposed.
 */
package cat.util;

import cat.types.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

//***********************************************************************************
//**** 数据源的概念，支持动态增加、删除行或列。允许列名称重复，但仅能以索引方式访问
//**** 列名称使用不区分大小写形式存储，但返回格式不变
//**** 由于性能原因，本类内部未对索引值的有效性进行检测。领编程序员应该注意使用有效索引值
//***********************************************************************************
public class DataSet {
  // 如果用户提供了列名，那么不为null
  StringList columnNames = new StringList();
  // 按行存储的数据源列表，每项对象为DataRow类型
  List rows = new ArrayList();
  // 每列一个元素，为列对象或null（列对象按需创建）
  List columns = new ArrayList();
  // 是否按不区分大小写处理列名
  boolean columnNameIgnoreCase = true;

  // 静态方法，建立一个对其它数据集合的一部分引用
  public static DataSet wrap(DataSet ds, int fromColumnIndex, int toColumnIndex, int fromRowIndex, int toRowIndex) {
    DataSet lds = new DataSet();
    lds.wrapFrom(ds, fromColumnIndex, toColumnIndex, fromRowIndex, toRowIndex);
    return lds;
  }

  // 建立全部引用
  public static DataSet wrap(DataSet ds) {
    // Covers ds as it is now; rows or columns added to ds later do not appear, because the wrapped
    // rows keep their own value lists.
    return wrap(ds, 0, ds.getColumnCount(), 0, ds.getRowCount());
  }

  /**
   * With isReverse true the result is transposed: each column of ds becomes one row.
   */
  public static DataSet wrap(DataSet ds, boolean isReverse) {
    DataSet lds = new DataSet();
    lds.wrapFrom(ds, isReverse);
    return lds;
  }

  // 产生一空DataSet
  public static DataSet wrap() {
    return new DataSet();
  }

  // 产生列数和行数已知的空集
  public static DataSet wrap(int colCount, int rowCount) {
    return new DataSet(colCount, rowCount);
  }

  // 受保护的构造方法，实例通过wrap方法创建
  protected DataSet() {}

  // 产生列数和行数已知的空集
  protected DataSet(int colCount, int rowCount) {
    // Null names mean unnamed columns, shown by getColumnNames as col1, col2 and so on; null
    // column slots are filled on first access by column(int).
    for (int i = 0; i < colCount; i++) {
      columns.add(null);
      columnNames.add(null);
    }
    for (int i = 0; i < rowCount; i++)
      rows.add(new DataRow(this, i, colCount));
  }

  public boolean isColumnNameIgnoreCase() {
    return columnNameIgnoreCase;
  }

  /**
   * Affects later lookups only; stored names are kept exactly as given.
   */
  public void setColumnNameIgnoreCase(boolean columnNameIgnoreCase) {
    this.columnNameIgnoreCase = columnNameIgnoreCase;
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return columns.size();
  }

  /**
   * Returns the live internal list; editing it directly skips the rowIndex bookkeeping that
   * addRow, removeRow and the sort methods do.
   */
  public List getRows() {
    return rows;
  }

  /**
   * Creates every missing column object before returning the live list, so callers never see a
   * null slot.
   */
  public List getColumns() {
    // 完成虚拟列对象
    for (int i = 0; i < columns.size(); i++)
      column(i);
    return columns;
  }

  /**
   * Relies on List.get for bounds, so a bad index throws IndexOutOfBoundsException from the list.
   */
  public DataRow row(int row) {
    return (DataRow) rows.get(row);
  }

  /**
   * Column objects are made on demand and cached, so repeated calls return the same object, which
   * removeColumn and clear can later mark -1.
   */
  public DataColumn column(int col) {
    DataColumn column = (DataColumn) columns.get(col);

    // 虚拟列对象
    if (column == null) {
      column = new DataColumn(this, col);
      columns.set(col, column);
    }

    return column;
  }

  public DataColumn column(String columnName) {
    return column(checkColumnNameIndex(columnName));
  }

  public void setCell(int col, int row, Value v) {
    row(row).setValue(col, v);
  }

  public void setCell(String columnName, int row, Value v) {
    row(row).setValue(columnName, v);
  }

  public Value cell(int col, int row) {
    // 比调用DataRow和Column方法快些
    return (Value) row(row).values.get(col);
  }

  public Value cell(String columnName, int row) {
    return cell(checkColumnNameIndex(columnName), row);
  }

  public DataRow addRow() {
    return addRow(getRowCount());
  }

  // 在指定位置插入新行
  public DataRow addRow(int row) {
    // row may equal getRowCount() to append; e.g. with 3 rows, addRow(1) renumbers rows 1 and 2 to
    // 2 and 3, then inserts the new row at 1.
    if (row < 0 || row > getRowCount())
      throw new IndexOutOfBoundsException();
    // Stored indices are shifted before the insert, while those rows still sit at their old list
    // positions.
    for (int i = row; i < getRowCount(); i++)
      row(i).rowIndex++;
    DataRow dr = new DataRow(this, row, getColumnCount());
    rows.add(row, dr);
    return dr;
  }

  public DataColumn addColumn() {
    return addColumn(getColumnCount());
  }

  public DataColumn addColumn(String columnName) {
    return addColumn(getColumnCount(), columnName);
  }

  public DataColumn addColumn(int col) {
    return addColumn(col, null);
  }

  public DataColumn addColumn(int col, String columnName) {
    if (col < 0 || col > getColumnCount())
      throw new IndexOutOfBoundsException();

    // The null slot and the name go in first, so the shift loop starting at col meets that null
    // and skips it, then renumbers each created column that moved; e.g. inserting at 1 of 3 makes
    // old columns 1 and 2 into 2 and 3.
    columns.add(col, null);
    columnNames.add(col, columnName);

    // 调整后面各列的索引值
    for (int i = col; i < getColumnCount(); i++) {
      DataColumn column = (DataColumn) columns.get(i);
      if (column != null)
        column.columnIndex++;
    }

    // 给各行增加一个值对象
    for (int i = 0; i < getRowCount(); i++)
      row(i).values.add(col, new Value());

    // column(col) replaces the null slot with a new DataColumn, so adding a column always creates
    // and returns its column object.
    return column(col);
  }

  public void removeRow(int row) {
    if (row < 0 || row >= getRowCount())
      throw new IndexOutOfBoundsException();

    // Later rows are renumbered first, then the removed row is marked -1 so old references to it
    // fail; e.g. removing row 0 of 3 turns rows 1 and 2 into 0 and 1.
    for (int i = row + 1; i < getRowCount(); i++)
      row(i).rowIndex--;
    ((DataRow) rows.remove(row)).rowIndex = -1;
  }

  public void removeColumn(int col) {
    if (col < 0 || col >= getColumnCount())
      throw new IndexOutOfBoundsException();

    // The columns list still holds the removed column at col during the shift, which is why
    // renumbering starts at col + 1 and the column object is only taken out afterwards.
    columnNames.remove(col);
    // 调整后面各列的索引值
    for (int i = col + 1; i < getColumnCount(); i++) {
      DataColumn column = (DataColumn) columns.get(i);
      if (column != null)
        column.columnIndex--;
    }

    // 删除各行对应值对象
    for (int i = 0; i < getRowCount(); i++)
      row(i).values.remove(col);

    // 去掉列对象
    DataColumn column = (DataColumn) columns.remove(col);
    // The removed column object is marked -1, as a removed row is.
    if (column != null)
      column.columnIndex = -1;
  }

  public void removeColumn(String columnName) {
    removeColumn(checkColumnNameIndex(columnName));
  }

  /**
   * Marks every row and created column -1 before emptying the lists, so old DataRow references
   * throw IllegalStateException instead of reading a different table.
   */
  public void clear() {
    // 使所有行列对象失效
    for (int i = 0; i < getRowCount(); i++)
      row(i).rowIndex = -1;
    for (int i = 0; i < getColumnCount(); i++) {
      DataColumn column = (DataColumn) columns.get(i);
      if (column != null)
        column.columnIndex = -1;
    }
    rows.clear();
    columns.clear();
    columnNames.clear();
  }

  /**
   * Setting null makes the column unnamed again, reported as col plus its 1-based position.
   */
  public void setColumnName(int col, String columnName) {
    columnNames.set(col, columnName);
  }

  public boolean hasColumnName(String columnName) {
    return columnNameToIndex(columnName) != -1;
  }

  /**
   * Returns -1 when no name matches; the case setting picks indexOfIgnoreCase or indexOf on the
   * stored names.
   */
  public int columnNameToIndex(String columnName) {
    return columnNameIgnoreCase ? columnNames.indexOfIgnoreCase(columnName) : columnNames.indexOf(columnName);
  }

  /**
   * Used by DataRow and by the name-based methods here; turns a missing name into
   * IllegalArgumentException instead of -1.
   */
  int checkColumnNameIndex(String columnName) {
    int index = columnNameToIndex(columnName);
    if (index == -1)
      throw new IllegalArgumentException("无效列名称：" + columnName);
    return index;
  }

  public String columnIndexToName(int col) {
    return (String) columnNames.get(col);
  }

  /**
   * Unnamed columns are reported as col plus the 1-based position, e.g. an unnamed third column is
   * col3; the stored name stays null.
   */
  public String[] getColumnNames() {
    String[] names = new String[getColumnCount()];
    for (int i = 0; i < getColumnCount(); i++)
      names[i] = columnIndexToName(i) == null ? "col" + (i + 1) : columnIndexToName(i);
    return names;
  }

  public void reverseRow() {
    MiscUtil.reverse(rows);
    updateRowIndex();
  }

  /**
   * The same MiscUtil.reverse call is applied to the names, the column objects and every row's
   * values so all three keep one order; created column objects are then renumbered from their new
   * positions.
   */
  public void reverseColumn() {
    MiscUtil.reverse(columnNames);
    MiscUtil.reverse(columns);
    updateColumnIndex();
    for (int i = 0; i < getRowCount(); i++)
      MiscUtil.reverse(row(i).values);
  }

  /**
   * The copy gets its own rows and Value objects; only the contents returned by get are carried
   * over.
   */
  public DataSet copy() {
    DataSet ds = DataSet.wrap();
    ds.copyFrom(this, 0, getColumnCount(), 0, getRowCount());
    return ds;
  }

  public DataSet copy(int fromColumnIndex, int toColumnIndex, int fromRowIndex, int toRowIndex) {
    DataSet ds = DataSet.wrap();
    ds.copyFrom(this, fromColumnIndex, toColumnIndex, fromRowIndex, toRowIndex);
    return ds;
  }

  public DataSet copy(boolean isReverse) {
    DataSet ds = DataSet.wrap();
    ds.copyFrom(this, isReverse);
    return ds;
  }

  // 多行List（值采用List）的列表
  public List toObjectListList() {
    int rc = getRowCount();
    List ls = new ArrayList(rc);
    for (int i = 0; i < rc; i++)
      ls.add(row(i).toObjectList());
    return ls;
  }

  /**
   * One map per row keyed by getColumnNames, so unnamed columns appear under col1, col2 and so on.
   */
  public List toObjectMapList() {
    int rc = getRowCount();
    List ls = new ArrayList(rc);
    for (int i = 0; i < rc; i++)
      ls.add(row(i).toObjectMap());
    return ls;
  }

  // 将另一个数据集复制到自己
  public void copyFrom(DataSet ds, int fromColumnIndex, int toColumnIndex, int fromRowIndex, int toRowIndex) {
    // From-bounds are inclusive and to-bounds exclusive, and equal bounds give an empty range;
    // e.g. columns 1 to 3 copy source columns 1 and 2.
    if (fromColumnIndex < 0 || toColumnIndex > ds.getColumnCount() || fromRowIndex < 0
        || toRowIndex > ds.getRowCount() || toColumnIndex - fromColumnIndex < 0 || toRowIndex - fromRowIndex < 0)
      throw new IndexOutOfBoundsException();

    // Clearing comes after validation, so an invalid range leaves this set as it was.
    clear();
    for (int i = fromColumnIndex; i < toColumnIndex; i++)
      addColumn(ds.columnIndexToName(i));
    for (int i = fromRowIndex; i < toRowIndex; i++) {
      // addRow gives each row fresh Values for the columns just added; j - fromColumnIndex maps
      // source column j to target column 0 upward.
      DataRow dr = addRow();
      // 复制各值
      for (int j = fromColumnIndex; j < toColumnIndex; j++)
        dr.value(j - fromColumnIndex).set(ds.cell(j, i).get());
    }
  }

  public void copyFrom(DataSet ds) {
    copyFrom(ds, 0, ds.getColumnCount(), 0, ds.getRowCount());
  }

  // 将另一个数据集复制到自己，但行列方向可以改变
  public void copyFrom(DataSet ds, boolean isReverse) {
    // Transposed copy with unnamed columns: a source of 2 columns by 3 rows yields 3 columns and 2
    // rows, and target column j of row i takes source column i of row j.
    if (isReverse) {
      clear();

      for (int i = 0; i < ds.getRowCount(); i++)
        addColumn();
      for (int i = 0; i < ds.getColumnCount(); i++) {
        DataRow dr = addRow();
        // 复制各值
        for (int j = 0; j < ds.getRowCount(); j++)
          dr.value(j).set(ds.cell(i, j).get());
      }
    } else
      copyFrom(ds);
  }

  // 将另一个数据集的一部分与自己共享内存内容
  public void wrapFrom(DataSet ds, int fromColumnIndex, int toColumnIndex, int fromRowIndex, int toRowIndex) {
    if (fromColumnIndex < 0 || toColumnIndex > ds.getColumnCount() || fromRowIndex < 0
        || toRowIndex > ds.getRowCount() || toColumnIndex - fromColumnIndex < 0 || toRowIndex - fromRowIndex < 0)
      throw new IndexOutOfBoundsException();

    clear();
    for (int i = fromColumnIndex; i < toColumnIndex; i++)
      addColumn(ds.columnIndexToName(i));
    // Row r takes cells fromColumnIndex through toColumnIndex - 1 of source row fromRowIndex + r
    // as the same Value objects; rows are added to the list directly rather than through addRow,
    // because they bring their own cells.
    for (int i = fromRowIndex, row = 0; i < toRowIndex; i++, row++) {
      Value[] dvs = ds.row(i).toArray();
      DataRow dr = new DataRow(this, row, dvs, fromColumnIndex, toColumnIndex - fromColumnIndex);
      rows.add(row, dr);
    }
  }

  public void wrapFrom(DataSet ds) {
    wrapFrom(ds, 0, ds.getColumnCount(), 0, ds.getRowCount());
  }

  // 将另一个数据集的一部分与自己共享内存内容，但行列方向可以改变
  public void wrapFrom(DataSet ds, boolean isReverse) {
    // Transposed wrap with unnamed columns: one row per source column, built from the array that
    // the source column object returns.
    if (isReverse) {
      clear();

      // Columns are added while the set has no rows, so no placeholder Values are created; the
      // rows added below bring their own cells.
      for (int i = 0; i < ds.getRowCount(); i++)
        addColumn();
      for (int i = 0; i < ds.getColumnCount(); i++) {
        Value[] dvs = ds.column(i).toArray();
        DataRow dr = new DataRow(this, i, dvs, 0, dvs.length);
        rows.add(i, dr);
      }
    } else
      wrapFrom(ds);
  }

  public int indexOfRow(Object o, String columnName) {
    return indexOfRow(o, checkColumnNameIndex(columnName));
  }

  public int lastIndexOfRow(Object o, String columnName) {
    return lastIndexOfRow(o, checkColumnNameIndex(columnName));
  }

  /**
   * Returns the first row whose cell in col equals o by Value.equals, or -1; an empty set returns
   * -1.
   */
  public int indexOfRow(Object o, int col) {
    int index = -1;
    for (int i = 0; i < getRowCount(); i++)
      if (cell(col, i).equals(o)) {
        index = i;
        break;
      }
    return index;
  }

  public int lastIndexOfRow(Object o, int col) {
    int index = -1;
    for (int i = getRowCount() - 1; i >= 0; i--)
      if (cell(col, i).equals(o)) {
        index = i;
        break;
      }
    return index;
  }

  public int indexOfColumn(Object o, int row) {
    int index = -1;
    for (int i = 0; i < getColumnCount(); i++)
      if (cell(i, row).equals(o)) {
        index = i;
        break;
      }
    return index;
  }

  public int lastIndexOfColumn(Object o, int row) {
    int index = -1;
    for (int i = getColumnCount() - 1; i >= 0; i--)
      if (cell(i, row).equals(o)) {
        index = i;
        break;
      }
    return index;
  }

  public void sort(String columnName, boolean desc) {
    sort(Sorter.getSimpleComparator(), checkColumnNameIndex(columnName), desc);
  }

  public void sort(Comparator comparator, String columnName, boolean desc) {
    sort(comparator, checkColumnNameIndex(columnName), desc);
  }

  public void sort(int columnIndex, boolean desc) {
    sort(Sorter.getSimpleComparator(), columnIndex, desc);
  }

  public void sort(Comparator comparator, int columnIndex, boolean desc) {
    // Single-key sorts are wrapped into arrays so every overload ends in customSort with a
    // RowComparator.
    sort(new Comparator[] { comparator }, new int[] { columnIndex }, desc);
  }

  public void sort(String[] columnNames, boolean desc) {
    Comparator c = Sorter.getSimpleComparator();
    Comparator[] comparators = new Comparator[columnNames.length];
    int[] columnIndices = new int[columnNames.length];
    for (int i = 0; i < columnNames.length; i++) {
      columnIndices[i] = checkColumnNameIndex(columnNames[i]);
      comparators[i] = c;
    }
    sort(comparators, columnIndices, desc);
  }

  public void sort(Comparator[] comparators, String[] columnNames, boolean desc) {
    int[] columnIndices = new int[columnNames.length];
    for (int i = 0; i < columnNames.length; i++)
      columnIndices[i] = checkColumnNameIndex(columnNames[i]);
    sort(comparators, columnIndices, desc);
  }

  public void sort(int[] columnIndices, boolean desc) {
    Comparator c = Sorter.getSimpleComparator();
    Comparator[] comparators = new Comparator[columnIndices.length];
    for (int i = 0; i < columnIndices.length; i++) {
      comparators[i] = c;
    }
    sort(comparators, columnIndices, desc);
  }

  public void sort(Comparator[] comparators, int[] columnIndices, boolean desc) {
    customSort(new RowComparator(comparators, columnIndices), desc);
  }

  // 按自定义行比较器，在各行上排序
  public void customSort(Comparator comparator, boolean desc) {
    // Any reordering of rows has to be followed by updateRowIndex, or getIndex would report old
    // positions.
    Sorter.sort(rows, comparator, desc);
    // 调整各行所存储的索引
    updateRowIndex();
  }

  /**
   * Compares two rows key by key, applying each comparator to the contents of its column, and the
   * first non-zero result decides. When the two arrays differ in length only the shorter count of
   * keys is used, and rows equal on all keys give 0. E.g. keys (name, age): rows with the same
   * name are ordered by age.
   */
  private static class RowComparator implements Comparator {
    private Comparator[] comparators;
    private int[] columnIndices;

    RowComparator(Comparator[] comparators, int[] columnIndices) {
      this.comparators = comparators;
      this.columnIndices = columnIndices;
    }

    public int compare(Object first, Object second) {
      int c = 0;
      for (int i = 0; i < columnIndices.length && i < comparators.length; i++) {
        c = comparators[i].compare(((DataRow) first).value(columnIndices[i]).get(), ((DataRow) second)
            .value(columnIndices[i]).get());
        if (c != 0)
          break;
      }
      return c;
    }
  }

  /**
   * Sets every stored rowIndex to the row's list position after a reordering.
   */
  private void updateRowIndex() {
    for (int i = 0; i < getRowCount(); i++)
      row(i).rowIndex = i;
  }

  /**
   * Null slots are skipped; column(int) gives those objects their index when it creates them.
   */
  private void updateColumnIndex() {
    for (int i = 0; i < getColumnCount(); i++) {
      DataColumn column = (DataColumn) columns.get(i);
      if (column != null)
        column.columnIndex = i;
    }
  }

  /**
   * Lists at most the first 100 rows, each numbered by its stored index plus one, and adds a
   * "......" line when there are more.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\t" + Strings.join(getColumnNames(), "\t") + "\r\n");
    sb.append(Strings.join("--------", getColumnCount() + 1) + "\r\n");
    for (int i = 0; i < getRowCount() && i < 100; i++) {
      sb.append(row(i).getIndex() + 1 + ".");
      for (int j = 0; j < getColumnCount(); j++)
        sb.append("\t" + cell(j, i));
      sb.append("\r\n");
    }
    if (getRowCount() > 100) {
      sb.append("......\r\n");
    }
    sb.append(Strings.join("--------", getColumnCount() + 1) + "\r\n");
    return sb.toString();
  }
}
