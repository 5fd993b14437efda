/*
 * Checks validation of 18- and 15-digit identity numbers, the upgrade from 15 to 18 digits with a
 * computed check character, and the reading of area, birthday and age. The invalid cases append a
 * correct check character where needed, so each one fails only on the part it names.
 */
package cat.util.info;

import static org.junit.Assert.*;

import java.util.Calendar;

import cat.util.DateTime;
import org.junit.Test;

public class IdNumberTest {

	@Test
	public void validateUpgradeAndAge() {
		assertTrue(IdNumber.validate("11010519491231002X"));
		// A lower-case x is accepted as the check character, the same as X.
		assertTrue(IdNumber.validate("11010519491231002x"));
		// upgrade inserts "19" before the two-digit year and appends the check character: "110105"
		// + "19" + "491231002" + "X".
		assertEquals("11010519491231002X", IdNumber.upgrade("110105491231002"));
		assertTrue(IdNumber.validate("110105491231002"));
		assertEquals("北京", IdNumber.AREAS.get(IdNumber.getArea("11010519491231002X")));
		assertEquals("19491231", IdNumber.getBirthday("11010519491231002X"));
		// A 15-digit number gives the same age as its upgraded form.
		assertEquals(IdNumber.getAge(IdNumber.upgrade("110105491205123")), IdNumber.getAge("110105491205123"));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		// Age counts full years. A birthday exactly 30 years ago gives 30, and one a day later
		// gives 29 because that birthday has not yet come.
		assertEquals(30, IdNumber.getAgeByBirthday(DateTime.getDateTime("yyyyMMdd", c.getTime())));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(29, IdNumber.getAgeByBirthday(DateTime.getDateTime("yyyyMMdd", c.getTime())));
	}

	@Test
	public void invalidNumbers() {
		assertFalse("check digit", IdNumber.validate("110105194912310021"));
		assertFalse("area", IdNumber.validate("99010519491231002X"));
		String feb30 = "11010519490230001";
		assertFalse("date", IdNumber.validate(feb30 + IdNumber.getCheckSum(feb30)));
		String future = "110105" + (Calendar.getInstance().get(Calendar.YEAR) + 1) + "0101001";
		assertFalse("future", IdNumber.validate(future + IdNumber.getCheckSum(future)));
		// Sixteen digits are rejected, and so is "Y" in the check position.
		assertFalse(IdNumber.validate("1101051949123100"));
		assertFalse(IdNumber.validate("11010519491231002Y"));
		try {
			// upgrade refuses a number that already has 18 characters. getCheckSum refuses a
			// 10-character prefix.
			IdNumber.upgrade("11010519491231002X");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			IdNumber.getCheckSum("1101051949");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
