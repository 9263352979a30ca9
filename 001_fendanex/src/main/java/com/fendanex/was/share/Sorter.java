package com.fendanex.was.share;

import java.util.Enumeration;

/**
 * Static quicksort helpers using Hoare partitioning with the first element as pivot. Every method
 * sorts the array it is given in place, and equal values do not keep their input order.
 */
public class Sorter {
	private Sorter() {
	}

	/**
	 * 기본적으로 quick_sort로 정렬한다.
	 */
	public static String[] sort(Enumeration en, int n) {
		return sort_string(en, n);
	}

	/**
	 * Reads at most n elements into an array of length n and sorts only the filled prefix. Each
	 * element must be a String. If the enumeration runs out early, the trailing slots stay null
	 * after the sorted part. An n below 1 returns an empty array without reading anything.
	 */
	public static String[] sort_string(Enumeration en, int n) {
		if (n < 1) {
			String[] s = new String[0];
			return s;
		}
		int len = n;
		String[] s = new String[len];
		int j;
		for (j = 0; j < len; j++) {
			if (!en.hasMoreElements())
				break;
			s[j] = (String) en.nextElement();
		}
		// order를 찾는다.
		quickSort(s, 0, j - 1);
		return s;
	}

	/**
	 * Sorts the caller's array in place and returns that same array. Null or empty input returns a
	 * new empty array instead.
	 */
	public static String[] sort_string(String[] s) {
		if (s == null || s.length < 1) {
			String[] sa = new String[0];
			return sa;
		}
		quickSort(s, 0, s.length - 1);
		return s;
	}

	// quickSort( data, low, high ) --> rearranges data[low..high]
	// so that for each i, j
	// low <= i <= j <= high ---> data[ i ] <= data[ j ]
	private static void quickSort(String[] data, int low, int high) {
		if (data == null)
			return;
		if (low < high) {
			int pivotLoc = partition(data, low, high);
			// The left call must include pivotLoc. The split index is only a boundary, not the
			// pivot's final position, so recursing on pivotLoc - 1 would leave that element
			// unsorted.
			quickSort(data, low, pivotLoc);
			quickSort(data, pivotLoc + 1, high);
		}
	}

	// return a split index p, such that
	// low <= p < high
	// and items[low..p] <= items[p+1..high]
	//
	private static int partition(String[] items, int low, int high) {
		// Taking the pivot from low makes the first i scan stop at low, and the j scan can never
		// pass low. Neither scan leaves the range, and the split stays below high, so both halves
		// shrink. Example: [3,1,2] becomes [2,1,3] and returns 1, splitting [2,1] from [3].
		String pivot = items[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot
			do {
				j--;
			} while (compare(items[j], pivot) > 0);

			do {
				i++;
			} while (compare(items[i], pivot) < 0);

			// Both scans stop on values equal to the pivot. Runs of equal values are therefore
			// swapped and split rather than all pushed to one side.
			if (i < j) {
				String temp = items[i];
				items[i] = items[j];
				items[j] = temp;
			} else {
				// Once the scans meet or cross, j is the last index of the left part.
				return j;
			}
		}
	}

	/**
	 * Same as sort_string(Enumeration), but every element must be an Integer. Slots that are not
	 * filled stay 0 and lie outside the sorted range.
	 */
	public static int[] sort_int(Enumeration en, int n) {
		if (n < 1) {
			int[] s = new int[0];
			return s;
		}
		int len = n;
		int[] s = new int[len];
		int j;
		for (j = 0; j < len; j++) {
			if (!en.hasMoreElements())
				break;
			s[j] = (Integer) en.nextElement();
		}
		// order를 찾는다.
		quickSort(s, 0, j - 1);
		return s;
	}

	/**
	 * IntEnumeration variant. Short input leaves the trailing slots at 0, unsorted.
	 */
	public static int[] sort_int(IntEnumeration en, int n) {
		if (n < 1) {
			int[] s = new int[0];
			return s;
		}

		int len = n;
		int[] s = new int[len];

		int j;
		for (j = 0; j < len; j++) {
			if (!en.hasMoreElements())
				break;
			s[j] = en.nextElement();
		}
		// order를 찾는다.
		quickSort(s, 0, j - 1);
		return s;
	}

	private static void quickSort(int[] data, int low, int high) {
		if (data == null)
			return;
		if (low < high) {
			int pivotLoc = partition(data, low, high);
			// As in the String version, the left half must include pivotLoc.
			quickSort(data, low, pivotLoc);
			quickSort(data, pivotLoc + 1, high);
		}
	}

	// return a split index p, such that
	// low <= p < high
	// and items[low..p] <= items[p+1..high]
	//
	private static int partition(int[] items, int low, int high) {
		int pivot = items[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot
			do {
				j--;
			} while (compare(items[j], pivot) > 0);

			do {
				i++;
			} while (compare(items[i], pivot) < 0);

			if (i < j) {
				int temp = items[i];
				items[i] = items[j];
				items[j] = temp;
			} else {
				return j;
			}
		}
	}

	/**
	 * Ascending shortcut for the three-argument form.
	 */
	public static int[] sort_with_key(int[] sorted, double[] key) {
		return sort_with_key(sorted, key, true);
	}

	/**
	 * Sorts key and moves sorted in step with it, so sorted[i] stays paired with key[i]. Both
	 * caller arrays are changed. Null, empty or unequal-length arrays return a new empty array and
	 * leave the inputs untouched.
	 */
	public static int[] sort_with_key(int[] sorted, double[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new int[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	private static void quickSort(int[] sorted, int low, int high,
			double[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(int[] sorted, int low, int high,
			double[] key, boolean asc) {
		// When asc is false the compare arguments are swapped, so larger keys move left. Example:
		// keys {1,3,2} with sorted {10,30,20} end as {3,2,1} and {30,20,10}.
		double pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			// Key and payload must be swapped together. Swapping only one would break the pairing.
			if (i < j) {
				double tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				int tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Ascending shortcut for the long-payload form.
	 */
	public static long[] sort_with_key(long[] sorted, double[] key) {
		return sort_with_key(sorted, key, true);
	}

	/**
	 * Same contract as the int-payload version, with a long payload.
	 */
	public static long[] sort_with_key(long[] sorted, double[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new long[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	private static void quickSort(long[] sorted, int low, int high,
			double[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(long[] sorted, int low, int high,
			double[] key, boolean asc) {
		double pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				double tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				long tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Same contract with long keys.
	 */
	public static int[] sort_with_key(int[] sorted, long[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new int[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	/**
	 * Sorts only the first cnt pairs and leaves entries from cnt onward in place. Both arrays must
	 * hold at least cnt entries, or a new empty array is returned. A cnt of 0 or less sorts
	 * nothing and returns sorted as given.
	 */
	public static int[] sort_with_key(int[] sorted, long[] key, int cnt,
			boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length < cnt || key.length < cnt) {
			return new int[0];
		}
		quickSort(sorted, 0, cnt - 1, key, asc);
		return sorted;
	}

	private static void quickSort(int[] sorted, int low, int high, long[] key,
			boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(int[] sorted, int low, int high, long[] key,
			boolean asc) {
		long pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				long tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				int tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Same contract with int keys.
	 */
	public static int[] sort_with_key(int[] sorted, int[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new int[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	private static void quickSort(int[] sorted, int low, int high, int[] key,
			boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(int[] sorted, int low, int high, int[] key,
			boolean asc) {
		int pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				int tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				int tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Same contract with float keys.
	 */
	public static int[] sort_with_key(int[] sorted, float[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new int[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	private static void quickSort(int[] sorted, int low, int high,
			float[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(int[] sorted, int low, int high, float[] key,
			boolean asc) {
		float pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				float tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				int tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Same contract with String keys. Null keys sort before any non-null key, or last when asc is
	 * false.
	 */
	public static int[] sort_with_key(int[] sorted, String[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new int[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	private static void quickSort(int[] sorted, int low, int high,
			String[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(int[] sorted, int low, int high, String[] key,
			boolean asc) {
		String pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				String tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				int tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * String keys with a long payload, same contract.
	 */
	public static long[] sort_with_key(long[] sorted, String[] key, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new long[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	private static void quickSort(long[] sorted, int low, int high,
			String[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(long[] sorted, int low, int high,
			String[] key, boolean asc) {
		String pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				String tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				long tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Object payload with long keys. Only the references in sorted are rearranged.
	 */
	public static Object[] sort_with_key(Object[] sorted, long[] key,
			boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new Object[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	/**
	 * Partial form: only indexes 0 to cnt - 1 are sorted, as in the int version.
	 */
	public static Object[] sort_with_key(Object[] sorted, long[] key, int cnt,
			boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length < cnt || key.length < cnt) {
			return new Object[0];
		}
		quickSort(sorted, 0, cnt - 1, key, asc);
		return sorted;
	}

	private static void quickSort(Object[] sorted, int low, int high,
			long[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(Object[] sorted, int low, int high,
			long[] key, boolean asc) {
		long pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				long tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				Object tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	public static Object[] sort_with_key(Object[] sorted, String[] key,
			boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length != key.length) {
			return new Object[0];
		}
		quickSort(sorted, 0, sorted.length - 1, key, asc);
		return sorted;
	}

	/**
	 * Partial form with String keys: only the first cnt pairs are sorted.
	 */
	public static Object[] sort_with_key(Object[] sorted, String[] key,
			int cnt, boolean asc) {
		if (sorted == null || key == null || sorted.length == 0
				|| sorted.length < cnt || key.length < cnt) {
			return new Object[0];
		}
		quickSort(sorted, 0, cnt - 1, key, asc);
		return sorted;
	}

	private static void quickSort(Object[] sorted, int low, int high,
			String[] key, boolean asc) {
		if (low < high) {
			int pivotLoc = partition(sorted, low, high, key, asc);
			quickSort(sorted, low, pivotLoc, key, asc);
			quickSort(sorted, pivotLoc + 1, high, key, asc);
		}
	}

	private static int partition(Object[] sorted, int low, int high,
			String[] key, boolean asc) {
		String pivot = key[low]; // pivot = partition object
		int i = low - 1; // i & j "frame" the unknown region
		int j = high + 1;
		while (true) { // invariant-- elements with indexes <=i are <= pivot,
			// elements with indexes >=j are >= pivot (reversed when !asc)
			if (asc) {
				do {
					j--;
				} while (compare(key[j], pivot) > 0);

				do {
					i++;
				} while (compare(key[i], pivot) < 0);
			} else {
				do {
					j--;
				} while (compare(pivot, key[j]) > 0);

				do {
					i++;
				} while (compare(pivot, key[i]) < 0);
			}
			if (i < j) {
				String tempKey = key[i];
				key[i] = key[j];
				key[j] = tempKey;
				Object tempSorted = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = tempSorted;
			} else {
				return j;
			}
		}
	}

	/**
	 * Returns -1, 0 or 1 because v1 - v2 overflows for far-apart values.
	 */
	private static int compare(int v1, int v2) {
		return (v1 < v2 ? -1 : (v1 > v2 ? 1 : 0));
	}

	private static int compare(short v1, short v2) {
		return v1 - v2;
	}

	/**
	 * Returns -1, 0 or 1 because v1 - v2 on longs would not fit in an int.
	 */
	private static int compare(long v1, long v2) {
		return (v1 < v2 ? -1 : (v1 > v2 ? 1 : 0));
	}

	/**
	 * Uses <= and >=, so -0.0 and 0.0 compare as equal. NaN is greater than any number and equal
	 * to NaN, so a NaN pivot still stops the scans.
	 */
	private static int compare(float v1, float v2) {
		return (v1 <= v2 ? (v1 >= v2 ? 0 : -1) : (v1 > v2 ? 1 : Float.compare(v1, v2)));
	}

	private static int compare(double v1, double v2) {
		return (v1 <= v2 ? (v1 >= v2 ? 0 : -1) : (v1 > v2 ? 1 : Double.compare(v1, v2)));
	}

	/**
	 * Null is less than any String and two nulls are equal, so the partitions need no null checks.
	 */
	private static int compare(String v1, String v2) {
		if (v1 == null)
			return (v2 != null ? -1 : 0);
		else if (v2 == null)
			return 1;
		else
			return v1.compareTo(v2);
	}
}
