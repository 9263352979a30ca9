package com.fendanex.net.omp;

/**
 * Thrown when a call breaks the adaptor's policy, such as a missing or changed identification key.
 */
public class PolicyViolationException extends OMPRuntimeException {
	private static final long serialVersionUID = 3093717360523467612L;

	public PolicyViolationException(String message) {
		super(message);
	}

}
