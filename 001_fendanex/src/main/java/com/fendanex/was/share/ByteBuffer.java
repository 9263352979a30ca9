package com.fendanex.was.share;

/**
 * Fixed-size byte array written front to back, numbers in network byte order (big-endian).
 */
public class ByteBuffer {
	private byte[] data;
	private int offset = 0;

	public ByteBuffer(int size) {
		data = new byte[size];
	}

	public void writeByte(byte b) {
		data[offset++] = b;
	}

	public void writeInt(int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			data[offset++] = (byte) (value >>> shift);
		}
	}

	public void writeLong(long value) {
		for (int shift = 56; shift >= 0; shift -= 8) {
			data[offset++] = (byte) (value >>> shift);
		}
	}

	/**
	 * The bytes written so far.
	 */
	public byte[] getBytes() {
		byte[] result = new byte[offset];
		System.arraycopy(data, 0, result, 0, offset);
		return result;
	}
}
