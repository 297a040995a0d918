/*
 * Exercises TiDataBase, a record file laid out by TiDataField definitions, through insert, find by
 * field index, update, delete, reopening from disk, slot reuse, over-long strings, missing values
 * and the mapped variant. Each test opens the table "games" with the same fields in a db folder
 * under a JUnit temporary directory, and closes it before reopening.
 */
package com.brilerix.tidatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TiDataBaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Field 0 is gameid, an int; field 1 is name, a string of at most 10 characters; find,
	 * setValue, getInteger and getString address fields by these positions.
	 */
	private static final TiDataField[] FIELDS = { TiDataField.createIntField("gameid"), TiDataField.createStringField("name", 10) };

	private TiDataBase open(String dir) {
		return TiDataBase.open(dir, "games", FIELDS);
	}

	@Test
	public void insertFindUpdateDeleteAndReopen() {
		String dir = tmp.getRoot().getPath() + File.separator + "db" + File.separator;
		TiDataBase db = open(dir);
		TiDataRecord a = db.insert(10, "alpha");
		db.insert(20, "beta");
		db.insert(30, "gamma");
		assertEquals(3, db.readAll().size());

		ArrayList<TiDataRecord> found = db.find(1, "beta");
		assertEquals(1, found.size());
		assertEquals(20, found.get(0).getInteger(0).intValue());

		a.setValue(1, "alpha2");
		db.update(a);
		// Ids start at 1 in insertion order here, so id 2 is beta, and the find that follows
		// returns no rows.
		db.delete(2);
		assertEquals(0, db.find(1, "beta").size());
		db.close();

		db = open(dir);
		ArrayList<TiDataRecord> all = db.readAll();
		assertEquals(2, all.size());
		assertEquals("alpha2", all.get(0).getString(1));
		assertEquals(30, all.get(1).getInteger(0).intValue());
		assertNull(db.readRecord(2));
		// The freed slot is reused by the next insert.
		TiDataRecord d = db.insert(40, "delta");
		// The new id is 4, not the deleted 2: ids keep counting even though the row takes the
		// freed slot.
		assertEquals(4, d.getId());
		assertEquals(40, db.find(0, 40).get(0).getInteger(0).intValue());
		// Three live rows (alpha2, gamma and delta), each getFieldsSize() bytes, show that the
		// file did not grow past its three slots.
		assertEquals(3 * db.getFieldsSize(), new File(dir + "games").length());
		db.close();
	}

	@Test
	public void tooLongValueKeepsTheRowReadableAndAMappedFileGrowsAndFinds() {
		String dir = tmp.getRoot().getPath() + File.separator + "db" + File.separator;
		TiDataBase db = open(dir);
		TiDataRecord a = db.insert(10, "alpha");
		db.insert(20, "beta");
		// 41 characters do not fit the 10-character field: the row stores the error marker
		a.setValue(1, "x".repeat(41));
		db.update(a);
		db.close();
		db = open(dir);
		ArrayList<TiDataRecord> all = db.readAll();
		assertEquals(10, all.get(0).getInteger(0).intValue());
		assertEquals("ERRORLENGTH", all.get(0).getString(1));
		assertEquals("beta", all.get(1).getString(1));
		db.close();

		TiDataBase mapped = TiDataBase.mapped(dir, "mapped", FIELDS);
		mapped.insert(1, "one");
		mapped.insert(2, "two");
		assertEquals(2, mapped.find(1, "two").get(0).getInteger(0).intValue());
		mapped.close();
	}

	@Test
	public void rowGivenFewerValuesThanFieldsIsStoredWithTheRestEmpty() {
		String dir = tmp.getRoot().getPath() + File.separator + "db" + File.separator;
		TiDataBase db = open(dir);
		db.insert(10);
		db.close();
		db = open(dir);
		ArrayList<TiDataRecord> all = db.readAll();
		assertEquals(10, all.get(0).getInteger(0).intValue());
		assertEquals("", all.get(0).getString(1));
		db.close();
	}
}
