/*
 * Unit tests for two TorusUtils behaviours: setProp treating GB, GW and GBWC as marks that clear
 * each other on a Board, and versionCompare ordering dotted version strings part by part.
 */
package quanefen.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TorusUtilsTest {

	@Test
	void goodForMarksClearEachOther() {
		Board b = new Board(9);
		TorusUtils.setProp(b, "GB", "2");
		TorusUtils.setProp(b, "GW", "1");
		assertFalse(b.hasProp("GB"));
		// The stored value is read from index 1 of the list that getProp returns.
		assertEquals("1", b.getProp("GW").get(1));
		TorusUtils.setProp(b, "GB", "1");
		assertFalse(b.hasProp("GW"));
		// Setting GBWC clears both GB and GW, and GBWC itself is not stored.
		TorusUtils.setProp(b, "GBWC", "x");
		assertFalse(b.hasProp("GB") || b.hasProp("GW") || b.hasProp("GBWC"));
		TorusUtils.setProp(b, "C", "kept");
		assertEquals("kept", b.getProp("C").get(1));
	}

	@Test
	void versionCompareGoesNumberByNumber() {
		assertTrue(TorusUtils.versionCompare("2.2.0", "2.2.1") < 0);
		// The third parts compare as 10 against 1, so the longer version ranks higher.
		assertTrue(TorusUtils.versionCompare("2.2.10", "2.2.1") > 0);
		assertEquals(0, TorusUtils.versionCompare("2.2.2", "2.2.2"));
		assertThrows(NumberFormatException.class, () -> TorusUtils.versionCompare("2.x", "2.2.1"));
		// A null version is expected to raise NumberFormatException, not NullPointerException.
		assertThrows(NumberFormatException.class, () -> TorusUtils.versionCompare(null, "2.2.1"));
	}
}
