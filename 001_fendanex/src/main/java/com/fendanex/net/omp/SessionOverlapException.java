/*
 * Exception declared by three of the Session.request overloads; it carries no state of its own,
 * and each constructor passes message and cause to OMPRuntimeException.
 */
package com.fendanex.net.omp;

public class SessionOverlapException extends OMPRuntimeException {
	private static final long serialVersionUID = 2882973265591237066L;

	public SessionOverlapException() {
		super();
	}

	public SessionOverlapException(String message) {
		super(message);
	}

	public SessionOverlapException(String message, Throwable cause) {
		super(message, cause);
	}

	public SessionOverlapException(Throwable cause) {
		super(cause);
	}

}
