package com.fendanex.net.omp;

/**
 * Thrown when a socket channel cannot be opened, written or closed.
 */
public class ChannelException extends OMPException {
	private static final long serialVersionUID = 4417206839921537745L;

	public ChannelException(String message) {
		super(message);
	}

	public ChannelException(String message, Throwable cause) {
		super(message, cause);
	}

	public ChannelException(Throwable cause) {
		super(cause);
	}

}
