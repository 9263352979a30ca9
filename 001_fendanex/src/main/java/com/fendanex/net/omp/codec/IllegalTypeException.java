/*
 * Checked exception, since it extends Exception directly; the four constructors pass message and
 * cause through unchanged.
 */
package com.fendanex.net.omp.codec;

public class IllegalTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalTypeException() {
		super();
	}

	public IllegalTypeException(String msg) {
		super(msg);
	}

	public IllegalTypeException(String msg, Throwable thr) {
		super(msg, thr);
	}

	public IllegalTypeException(Throwable thr) {
		super(thr);
	}

}
