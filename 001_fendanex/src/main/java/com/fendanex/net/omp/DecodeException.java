package com.fendanex.net.omp;

/**
 * Thrown when received bytes cannot be decoded into a PDU.
 */
public class DecodeException extends OMPException {
	private static final long serialVersionUID = -1728190455038912217L;

	public DecodeException(String message) {
		super(message);
	}

	public DecodeException(String message, Throwable cause) {
		super(message, cause);
	}

	public DecodeException(Throwable cause) {
		super(cause);
	}

}
