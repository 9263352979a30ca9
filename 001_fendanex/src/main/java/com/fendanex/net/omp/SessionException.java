package com.fendanex.net.omp;

/**
 * Thrown when no connected session is available.
 */
public class SessionException extends OMPRuntimeException {
	private static final long serialVersionUID = 7764417032891266390L;

	public SessionException() {
		super();
	}

}
