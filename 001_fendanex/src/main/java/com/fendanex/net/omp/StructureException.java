package com.fendanex.net.omp;

/**
 * Thrown when a PDU's structure does not allow it to be written, such as an oversized frame.
 */
public class StructureException extends OMPRuntimeException {
	private static final long serialVersionUID = -5526903848137760019L;

	public StructureException(String message) {
		super(message);
	}

	public StructureException(String message, Throwable cause) {
		super(message, cause);
	}

}
