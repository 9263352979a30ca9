package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Writes whole frames to the non-blocking channels that the ReadHandlers select for reading.
 * Several threads write to one channel, so each frame is written under the channel's lock and
 * frames never interleave.
 */
class WriteHandler {
	/** Longest time a frame may wait for the socket to take its bytes, in milliseconds. */
	private static final long WRITE_TIMEOUT = 10 * 1000;

	private static final WriteHandler instance = new WriteHandler();

	private WriteHandler() {
	}

	static WriteHandler getInstance() {
		return instance;
	}

	/**
	 * Writes the buffer's remaining bytes to channel, leaving the buffer as it was. An I/O error or
	 * a socket that takes no bytes for WRITE_TIMEOUT ms becomes a ChannelException.
	 */
	void write(String agent_key, SocketChannel channel, ByteBuffer buffer, boolean addLast) throws ChannelException {
		ByteBuffer data = buffer.duplicate();
		synchronized (channel) {
			long deadline = System.currentTimeMillis() + WRITE_TIMEOUT;
			try {
				while (data.hasRemaining()) {
					if (0 < channel.write(data)) {
						deadline = System.currentTimeMillis() + WRITE_TIMEOUT;
						continue;
					}
					if (System.currentTimeMillis() > deadline) {
						throw new ChannelException(new StringBuffer("write timeout --agent_key=").append(agent_key)
								.append(",channel=").append(channel).toString());
					}
					Thread.sleep(5);
				}
			} catch (IOException e) {
				throw new ChannelException(e.getMessage(), e);
			} catch (InterruptedException e) {
				throw new ChannelException(e.getMessage(), e);
			}
		}
	}
}
