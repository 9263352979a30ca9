package com.fendanex.was.share;

/**
 * An Enumeration of primitive ints, read by Sorter.sort_int.
 */
public interface IntEnumeration {

	public boolean hasMoreElements();

	public int nextElement();
}
