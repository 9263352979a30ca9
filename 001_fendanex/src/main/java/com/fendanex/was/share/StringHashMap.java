/*
 * Maps an int key to a String with chained buckets. The entries hold only the key and the value.
 * Lookups compare the key alone, so put(String) keys a value by its hashCode, and a second string
 * with the same hashCode replaces the first. put grows the table through rehash. elements walks
 * the buckets with Enumerator, or returns the shared EmptyEnumerator when the map is empty.
 */
package com.fendanex.was.share;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * int 해시 키로 String 값을 보관하는 hash map.
 */
public class StringHashMap {
	
	private transient Entry[] table;
	private transient int count;
	
	private int threshold;
	private float loadFactor;

	public StringHashMap(int initialCapacity, float loadFactor) {
		if (initialCapacity <= 0) {
			// 기본 용량으로 소수 107을 사용한다
			initialCapacity = 107; 
		}
		this.loadFactor = loadFactor;
		table = new Entry[initialCapacity];
		// With the default 107 buckets and a loadFactor of 0.75, the threshold is (int) 80.25 =
		// 80.
		threshold = (int) (initialCapacity * loadFactor);
	}

	public int size() {
		return count;
	}

	public boolean isEmpty() {
		if (count == 0) return true;
		else return false;
	}

	public java.util.Enumeration elements() {
		return newEnumerator();
	}

	public boolean contains(String value) {
		if(value == null) return false;
		return containsKey(value.hashCode());
	}
	
	public boolean containsKey(int key) {
		Entry tab[] = table;
		int hash = key;
		// The mask clears the sign bit so a negative key still gives a non-negative bucket. For
		// example, key 250 in 107 buckets lands in bucket 250 % 107 = 36.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == key) {
				return true;
			}
		}
		return false;
	}

	public String get(int key) {
		Entry tab[] = table;
		int hash = key; 
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == key) {
				return e.value;
			}
		}
		return null;
	}

	protected void rehash() {
		int oldCapacity = table.length;
		Entry oldTable[] = table;

		// Capacity grows to 2n+1, so 107 becomes 215 and the threshold at 0.75 becomes 161.
		int newCapacity = oldCapacity * 2 + 1;
		Entry newTable[] = new Entry[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		table = newTable;

		// Each old entry is reused and pushed onto the head of its new bucket, so entries that
		// share a bucket come out in reverse order.
		for (int i = oldCapacity; i-- > 0;) {
			for (Entry old = oldTable[i]; old != null;) {
				Entry e = old;
				old = old.next;

				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	public synchronized String put(String value) {
		if(value == null) return null;
		return put(value.hashCode(),  value);
	}
	
	public String put(int key, String value) {
		if (value == null) {
			return null;
		}
		Entry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == key) {
				String old = e.value;
				e.value = value;
				return old;
			}
		}
		// Growth is checked only for a new key, after the scan for an existing one. The index is
		// then recomputed because the bucket count has changed.
		if (count >= threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();
			tab = table;
			index = (hash & 0x7FFFFFFF) % tab.length;
		}

		// Creates the new entry.
		Entry e = new Entry(hash, value, tab[index]);
		// The new entry becomes the head of its bucket.
		tab[index] = e;
		count++;
		return null;
	}

	public String remove(String value) {
		if(value == null) return null;
		return remove(value.hashCode());
	}
	public String remove(int key) {
		Entry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		Entry e = tab[index];
		for (Entry prev = null; e != null; prev = e, e = e.next) {
			if (e.hash == key) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}
				count--;
				String oldValue = e.value;
				// The removed entry is cleared, so it keeps no value and no link into the chain.
				e.value = null;
				e.next = null;
				return oldValue;
			}
		}
		return null;
	}

	public void clear() {
		Entry tab[] = table;
		for (int index = tab.length; --index >= 0;)
			tab[index] = null;
		count = 0;
	}

	private Enumeration newEnumerator() {
		if (size() == 0)
			return emptyEnumerator;
		return new Enumerator();
	}

	private static class EmptyEnumerator implements Enumeration {

		EmptyEnumerator() {
		}

		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			throw new NoSuchElementException("StringHashMap Enumerator");
		}
	}

	private static EmptyEnumerator emptyEnumerator = new EmptyEnumerator();

	private class Enumerator implements Enumeration  {
		Entry table[];
		int index;
		Entry nextEntry;
		Entry lastEntry;

		Enumerator() {
			// Keeps the table array current at creation, so a later rehash does not change which
			// array this walk reads.
			table = StringHashMap.this.table;
			// 마지막 bucket부터 역순으로 순회한다
			index = table.length;
			nextEntry = null;
			lastEntry = null;
		}

		/**
		 * Finds the next non-empty bucket, moving toward index 0. The entry it finds is saved in
		 * nextEntry and index, so that nextElement goes on from there without skipping it.
		 */
		public boolean hasMoreElements() {
			Entry e = nextEntry;
			int i = index;
			Entry t[] = table;
			while (e == null && i > 0) {
				e = t[--i];
			}
			nextEntry = e;
			index = i;
			if (e != null) {
				return true;
			}
			return false;
		}

		public Object nextElement() {
			Entry e = nextEntry;
			int i = index;
			Entry t[] = table;
			while (e == null && i > 0) {
				e = t[--i];
			}
			nextEntry = e;
			index = i;
			if (e != null) {
				lastEntry = nextEntry;
				nextEntry = lastEntry.next;
				return lastEntry.value;
			}
			throw new NoSuchElementException("StringHashMap Enumerator");
		}
	}

	private static class Entry {
		int hash; 
		String value;
		Entry next;

		protected Entry(int hash, String value, Entry next) {
			this.hash = hash;
			this.value = value;
			this.next = next;
		}
	}
}
