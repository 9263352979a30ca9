/*
 * Checks StringHashMap, which keys each string by its hashCode. Starting from capacity 3 with load
 * factor 0.75, twenty puts force rehashing. After that, get, contains, put by explicit key,
 * elements, remove and clear must all agree.
 */
package com.fendanex.was.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.Test;

public class StringHashMapTest {

	@Test
	public void putsGetsEnumeratesAndRemovesPastARehash() {
		StringHashMap map = new StringHashMap(3, 0.75f);
		TreeSet<String> put = new TreeSet<>();
		for (int i = 0; i < 20; i++) {
			String value = "value-" + i;
			// Putting a new string returns null.
			assertNull(map.put(value));
			put.add(value);
		}
		assertEquals(20, map.size());
		assertEquals("value-7", map.get("value-7".hashCode()));
		assertTrue(map.contains("value-13"));
		// put with an int key replaces the string stored under it and returns the previous one.
		assertEquals("value-7", map.put("value-7".hashCode(), "seven"));
		assertEquals("seven", map.get("value-7".hashCode()));

		TreeSet<String> listed = new TreeSet<>();
		for (Enumeration e = map.elements(); e.hasMoreElements();) {
			listed.add((String) e.nextElement());
		}
		put.remove("value-7");
		put.add("seven");
		assertEquals(put, listed);

		assertEquals("value-13", map.remove("value-13"));
		assertFalse(map.containsKey("value-13".hashCode()));
		// Removing a string a second time finds nothing and returns null.
		assertNull(map.remove("value-13"));
		assertEquals(19, map.size());
		map.clear();
		assertTrue(map.isEmpty());
		assertFalse(map.elements().hasMoreElements());
	}
}
