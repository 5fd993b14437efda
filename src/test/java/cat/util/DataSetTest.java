/*
 * Tests a table whose cells are value holders: filling it, sorting on several columns, reading by
 * column name without regard to case, transposed copies, wraps that share cells with their source,
 * and adding or removing rows and columns while DataRow and DataColumn handles follow their new
 * positions. Handles taken before the table is cleared are expected to throw
 * IllegalStateException.
 */
package cat.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import cat.types.Value;

import org.junit.Test;

public class DataSetTest {

	/**
	 * Rows a and c share age 30, b and d share 20, so the second sort key decides within each age.
	 */
	private static DataSet people() {
		DataSet ds = DataSet.wrap();
		ds.addColumn("Name");
		ds.addColumn("Age");
		ds.addColumn("Score");
		Object[][] rows = { { "a", 30, 1.0 }, { "b", 20, 2.0 }, { "c", 30, 3.0 }, { "d", 20, 0.5 } };
		for (int i = 0; i < rows.length; i++) {
			ds.addRow().fromObjectArray(rows[i]);
		}
		return ds;
	}

	// a table filled, sorted on two columns, read by name, turned into lists and maps
	@Test
	public void sortsByTwoColumnsDescendingAndReadsByName() {
		DataSet ds = people();
		// Descending on age, then score: age 30 gives c (3.0) before a (1.0), age 20 gives b (2.0)
		// before d (0.5); the upper-case names still find the columns.
		ds.sort(new String[] { "AGE", "score" }, true);
		assertEquals(Arrays.asList("c", "a", "b", "d"), ds.column("name").toObjectList());
		for (int i = 0; i < ds.getRowCount(); i++) {
			assertEquals(i, ds.row(i).getIndex());
		}
		assertEquals(3.0, ds.cell("SCORE", 0).get());
		assertEquals(30, ds.row(1).value("age").get());
		Map m = (Map) ds.toObjectMapList().get(2);
		assertEquals("b", m.get("Name"));
		assertEquals(Arrays.asList("d", 20, 0.5), ds.toObjectListList().get(3));

		ds.sort("Name", false);
		assertEquals("a", ds.cell(0, 0).get());
		ds.setColumnNameIgnoreCase(false);
		assertFalse(ds.hasColumnName("name"));
		assertTrue(ds.hasColumnName("Name"));
	}

	@Test
	public void transposesCopiesAndWraps() {
		DataSet ds = people();
		// Transposing turns 3 columns by 4 rows into 4 columns by 3 rows, with generated names
		// col1 onward.
		DataSet t = ds.copy(true);
		assertEquals(4, t.getColumnCount());
		assertEquals(3, t.getRowCount());
		assertEquals(Arrays.asList("a", "b", "c", "d"), t.row(0).toObjectList());
		assertEquals(Arrays.asList(30, 20, 30, 20), t.row(1).toObjectList());
		assertEquals("col4", t.getColumnNames()[3]);
		t.cell(0, 0).set("x");
		assertEquals("a", ds.cell(0, 0).get()); // a copy

		// Also transposed, but the cells are the same objects as in ds, so a set through the wrap
		// shows in ds.
		DataSet w = DataSet.wrap(ds, true);
		assertEquals(Arrays.asList(1.0, 2.0, 3.0, 0.5), w.row(2).toObjectList());
		w.cell(0, 0).set("x");
		assertEquals("x", ds.cell(0, 0).get()); // shared values

		// Both ranges run 1 to 3, end exclusive, so part has columns Age and Score and its row 0
		// is b.
		DataSet part = DataSet.wrap(ds, 1, 3, 1, 3);
		assertArrayEquals(new String[] { "Age", "Score" }, part.getColumnNames());
		assertEquals(Arrays.asList(20, 2.0), part.row(0).toObjectList());
		part.setCell("age", 1, new Value(31));
		// cell takes the column first, so cell(1, 2) is c's age, the cell that part's row 1
		// showed.
		assertEquals(30, ds.cell(1, 2).get()); // setCell puts a new value object in the wrap only

		// Columns 0 and 1, rows 2 and 3; a column end of 4 is past the 3 columns and throws.
		DataSet c = ds.copy(0, 2, 2, 4);
		assertEquals(Arrays.asList("c", "d"), c.column(0).toObjectList());
		try {
			ds.copy(0, 4, 0, 1);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Test
	public void rowsOfUnnamedColumnsToAndFromMaps() {
		// Two unnamed columns and one row; maps use the generated keys col1 and col2.
		DataSet ds = DataSet.wrap(2, 1);
		ds.row(0).fromObjectArray(new Object[] { "a", "b" });
		Map m = ds.row(0).toObjectMap();
		assertEquals(2, m.size());
		assertEquals("b", m.get("col2"));
		m.put("col1", "x");
		ds.row(0).fromObjectMap(m);
		assertEquals(Arrays.asList("x", "b"), ds.row(0).toObjectList());
	}

	@Test
	public void addsAndRemovesRowsAndColumns() {
		DataSet ds = people();
		DataColumn score = ds.column("Score");
		DataRow last = ds.row(3);
		// Inserting at column 0 moves the Score handle from 2 to 3, and the new column's cells
		// hold null.
		ds.addColumn(0, "Id");
		assertEquals(3, score.getIndex());
		assertEquals(2.0, score.value(1).get());
		assertNull(ds.cell("id", 0).get());
		// Inserting at row 0 moves the held row handle from 3 to 4.
		ds.addRow(0).fromObjectArray(new Object[] { 0, "z", 1, 1.5 });
		assertEquals(4, last.getIndex());
		assertEquals("d", last.value("Name").get());

		ds.removeColumn("age");
		assertEquals(2, score.getIndex());
		assertArrayEquals(new String[] { "Id", "Name", "Score" }, ds.getColumnNames());
		assertEquals(Arrays.asList(0, "z", 1.5), ds.row(0).toObjectList());
		ds.removeRow(0);
		assertEquals(3, last.getIndex());
		assertEquals(2, ds.indexOfRow("c", "Name"));
		assertEquals(-1, ds.indexOfRow("zz", 1));
		// Score, last of three columns, becomes index 0 and keeps its name and values.
		ds.reverseColumn();
		assertEquals(0, score.getIndex());
		assertEquals("Score", score.getColumnName());
		assertEquals(2.0, score.value(1).get());

		try {
			ds.column("nope");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// With 4 rows, index 9 is out of range.
			ds.addRow(9);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			ds.row(0).setValue(0, null);
			fail();
		} catch (NullPointerException e) {
		}
		ds.removeColumn(2);
		// After clear, the earlier row and column handles throw on use.
		ds.clear();
		try {
			last.getIndex();
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			score.value(0);
			fail();
		} catch (IllegalStateException e) {
		}
	}
}
