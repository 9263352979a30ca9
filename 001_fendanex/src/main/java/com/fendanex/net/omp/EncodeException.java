package com.fendanex.net.omp;

/**
 * Thrown when a PDU cannot be encoded into bytes.
 */
public class EncodeException extends OMPException {
	private static final long serialVersionUID = 6152349081754020781L;

	public EncodeException(String message) {
		super(message);
	}

	public EncodeException(Throwable cause) {
		super(cause);
	}

}
