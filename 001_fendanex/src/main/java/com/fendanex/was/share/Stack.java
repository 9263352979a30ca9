/*
 * Keeps objects last-in, first-out in an array. push stores at index size and calls expand to
 * double the array when it is full. pop and peek read the top at size - 1. Only push and pop are
 * synchronized.
 */
package com.fendanex.was.share;

public final class Stack {
	private transient Object[] element = null;

	private transient int size = 0;

	public Stack(int initCapacity) {
		element = new Object[initCapacity];
	}

	public synchronized Object push(Object item) {
		if (size + 1 > element.length)
			expand();

		element[size++] = item;
		return item;
	}

	public synchronized Object pop() {
		// An empty stack answers null, as peek does, and stays empty.
		if (size == 0)
			return null;
		Object obj = peek();
		size--;
		// Clearing the slot drops the array's reference to the popped object.
		element[size] = null;
		return obj;
	}

	public Object peek() {
		if (size == 0)
			return null;

		return element[size - 1];
	}

	public boolean isEmpty() {
		if (size == 0)
			return true;
		else
			return false;
	}

	public int size() {
		return size;
	}

	private final void expand() {
		int i = element.length;
		Object[] buff = element;
		// A zero capacity grows to one.
		element = new Object[i == 0 ? 1 : i * 2];
		System.arraycopy(buff, 0, element, 0, size);
		buff = null;
	}
}
