/*
 * Read-only view of one column of a DataSet: every read goes to the owner through
 * cell(columnIndex, row), getRowCount and columnIndexToName, so the view reflects the owner's
 * current data. columnIndex is package-visible and not final; once it is -1, each accessor that
 * calls checkAccess throws IllegalStateException. The search, copy and slice methods are built on
 * value(i) and getValueCount.
 */
package cat.util;

import cat.types.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * 二维数据表的列对象，该对象只能作不增删的分析用途。
 * 
 */
public final class DataColumn {

	// 归属数据集对象
	final DataSet owner;
	// 列索引
	int columnIndex = -1;

	DataColumn(DataSet owner, int columnIndex) {
		this.owner = owner;
		this.columnIndex = columnIndex;
	}

	private void checkAccess() {
		// -1 marks the view as no longer usable.
		if (columnIndex == -1) {
			throw new IllegalStateException("访问已删除的列对象"); //$NON-NLS-1$
		}
	}

	/**
	 * 获取行列归属的数据集对象。
	 */
	public DataSet getOwner() {
		checkAccess();
		return owner;
	}

	/**
	 * 获取列索引。
	 */
	public int getIndex() {
		checkAccess();
		return columnIndex;
	}

	/**
	 * 获取数据个数。
	 */
	public int getValueCount() {
		checkAccess();
		return owner.getRowCount();
	}

	/**
	 * 获取指定索引位置的值。
	 */
	public Value value(int index) {
		checkAccess();
		return owner.cell(columnIndex, index);
	}

	/**
	 * 获取列对应的列名称。
	 */
	public String getColumnName() {
		checkAccess();
		return owner.columnIndexToName(columnIndex);
	}

	/**
	 * 从指定索引开始求给定对象在列数据中第一次出现的索引位置。
	 * 
	 * @return 若存在给定数据则返回参照所有数据的位置索引否则返回-1
	 */
	public int indexOfValue(Object o) {
		return indexOfValue(o, 0);
	}

	/**
	 * 从指定索引开始求给定对象在列数据中第一次出现的索引位置。
	 * 
	 * @return 若存在给定数据则返回参照所有数据的位置索引否则返回-1
	 */
	public int indexOfValue(Object o, int index) {
		checkAccess();
		// getValueCount is read again on each pass, and equality is decided by the cell's
		// Value.equals; a start index at or past the row count returns -1.
		for (int i = index; i < getValueCount(); i++) {
			if (value(i).equals(o)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 从指定索引位置求给定对象在列数据中最后一次出现的索引位置。
	 * 
	 * @return 若存在给定数据则返回参照所有数据的位置索引否则返回-1
	 */
	public int lastIndexOfValue(Object o) {
		// Starts from the last row; an empty column gives a start of -1, so the loop is skipped
		// and -1 is returned.
		return lastIndexOfValue(o, getValueCount() - 1);
	}

	/**
	 * 从指定索引位置求给定对象在列数据中最后一次出现的索引位置。
	 * 
	 * @return 若存在给定数据则返回参照所有数据的位置索引否则返回-1
	 */
	public int lastIndexOfValue(Object o, int index) {
		checkAccess();
		for (int i = index; i >= 0; i--) {
			if (value(i).equals(o)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 复制所有数据集复制为数据数组。
	 */
	public Value[] toArray() {
		checkAccess();
		Value[] dvs = new Value[getValueCount()];
		toArray(dvs);
		return dvs;
	}

	/**
	 * 复制所有数据集复制为数据数组。
	 */
	public void toArray(Value dvs[]) {
		checkAccess();
		// Copies the smaller of the array length and the row count; array slots beyond that are
		// left untouched.
		for (int i = 0; i < dvs.length && i < getValueCount(); i++) {
			dvs[i] = value(i);
		}
	}

	/**
	 * 复制所有列数据复制为Java对象数组。
	 */
	public Object[] toObjectArray() {
		checkAccess();
		Object[] os = new Object[getValueCount()];
		toObjectArray(os);
		return os;
	}

	/**
	 * 复制所有列数据复制为Java对象数组。
	 */
	public void toObjectArray(Object os[]) {
		checkAccess();
		for (int i = 0; i < os.length && i < getValueCount(); i++) {
			// Stores each cell's underlying object from get(), not the Value wrapper.
			os[i] = value(i).get();
		}
	}

	/**
	 * 复制所有列数据复制为Java对象列表。
	 */
	public List toObjectList() {
		List os = new ArrayList();
		toObjectList(os);
		return os;
	}

	/**
	 * 复制所有列数据复制为Java对象列表。
	 */
	public void toObjectList(List os) {
		checkAccess();
		// Appends to os without clearing it first.
		for (int i = 0; i < getValueCount(); i++) {
			os.add(value(i).get());
		}
	}

	/**
	 * 获取指定范围子列表横添加新列产生一个新集合。
	 */
	public ValueList sliceValueList(int fromIndex, int toIndex) {
		checkAccess();
		// fromIndex is inclusive and toIndex exclusive: 2 and 5 give a list of size 3 holding rows
		// 2, 3 and 4. Each row's object is copied into the list's own Value rather than sharing
		// the cell.
		ValueList dl = new ValueList(toIndex - fromIndex);
		dl.resize(toIndex - fromIndex);
		for (int i = fromIndex, j = 0; i < toIndex; i++, j++) {
			dl.getValue(j).set(value(i).get());
		}
		return dl;
	}

	/**
	 * 打印栏位值集合。
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// No checkAccess here; an unnamed column is shown as col followed by its one-based index,
		// for example col3 for index 2.
		String name = owner.columnIndexToName(columnIndex);
		if (name == null) {
			name = new StringBuffer("col").append(columnIndex + 1).toString(); //$NON-NLS-1$
		}
		sb.append(new StringBuffer("\t").append(name).append("\r\n").toString());
		sb.append("----------------\r\n"); //$NON-NLS-1$
		// At most 100 rows are printed, numbered from 1, and a further line numbered 101 with an
		// ellipsis shows that more rows exist.
		for (int i = 0; i < getValueCount() && i < 100; i++) {
			sb.append(new StringBuffer(String.valueOf(i + 1)).append(".\t") //$NON-NLS-1$
			.append(value(i)).append("\r\n").toString());
		}
		if (getValueCount() > 100)
			sb.append("101.\t...\r\n"); //$NON-NLS-1$
		sb.append("----------------\r\n"); //$NON-NLS-1$
		return sb.toString();
	}
}
