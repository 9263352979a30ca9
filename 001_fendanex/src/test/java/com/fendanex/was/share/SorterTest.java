/*
 * Checks the static sorts of Sorter: sort and sort_string over Enumerations of strings, sort_int
 * over Enumerations of Integers or over an IntEnumeration, and sort_with_key, which orders values
 * by double keys. The second argument sets the length of the result, and unfilled slots stay null
 * or 0.
 */
package com.fendanex.was.share;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SorterTest {

	@Test
	public void sortsStringsAndLeavesAShortInputsTailEmpty() {
		Vector<String> words = new Vector<>(Arrays.asList("pear", "apple", "fig", "apple", "banana"));
		assertArrayEquals(new String[] { "apple", "apple", "banana", "fig", "pear" },
				Sorter.sort(words.elements(), 5));
		assertArrayEquals(new String[] { "apple", "apple", "banana", "fig", "pear", null, null },
				Sorter.sort_string(words.elements(), 7));
		// Only the first two elements, "pear" and "apple", are read and then sorted. The two
		// smallest strings overall would be "apple" and "apple".
		assertArrayEquals(new String[] { "apple", "pear" }, Sorter.sort_string(words.elements(), 2));
		assertArrayEquals(new String[0], Sorter.sort_string(words.elements(), 0));
	}

	@Test
	public void sortsIntsFromEitherEnumeration() {
		Vector<Integer> numbers = new Vector<>(Arrays.asList(5, -3, 9, 0, 5, 2));
		// Six values go into eight slots. The trailing zeros are unfilled slots and are not sorted
		// in among the values, so they sit after 9.
		assertArrayEquals(new int[] { -3, 0, 2, 5, 5, 9, 0, 0 }, Sorter.sort_int(numbers.elements(), 8));

		final int[] values = { 42, 7, 19 };
		IntEnumeration ints = new IntEnumeration() {
			int next = 0;

			public boolean hasMoreElements() {
				return next < values.length;
			}

			public int nextElement() {
				return values[next++];
			}
		};
		assertArrayEquals(new int[] { 7, 19, 42, 0 }, Sorter.sort_int(ints, 4));

		Vector<Integer> far = new Vector<>(Arrays.asList(Integer.MAX_VALUE, -2, Integer.MIN_VALUE + 1, 3));
		// Extreme values must still order correctly. Integer.MAX_VALUE minus (Integer.MIN_VALUE +
		// 1) would overflow an int.
		assertArrayEquals(new int[] { Integer.MIN_VALUE + 1, -2, 3, Integer.MAX_VALUE }, Sorter.sort_int(far.elements(), 4));
	}

	@Test
	public void sortsByDoubleKeysWithNaNLast() {
		double[] key = { Double.NaN, 2.5, -1, 0 };
		// Sorted by key: -1 gives 30, 0 gives 40, 2.5 gives 20, and the NaN key puts 10 last.
		assertArrayEquals(new int[] { 30, 40, 20, 10 }, Sorter.sort_with_key(new int[] { 10, 20, 30, 40 }, key));
	}
}
