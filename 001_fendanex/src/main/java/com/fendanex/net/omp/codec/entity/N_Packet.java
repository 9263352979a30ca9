/*
 * Carries an opaque byte array as a tag-length-value element tagged INNPTag.N_PACKET, with the
 * array's size as the element length.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class N_Packet extends TLVObject {

	public N_Packet() {
		super();
		type = INNPTag.N_PACKET;
	}

	N_Packet(N_Packet tmp) {
		this();
		super.value = tmp.value;
		super.length = tmp.length;
		super.totalBuffer = tmp.totalBuffer;
	}

	public void encodeValue() throws IllegalTypeException {
		// value must be a byte[]; its bytes are copied into the newly allocated buffer, which is
		// then flipped for reading.
		byte[] bResult = (byte[]) value;
		length = bResult.length;
		totalBuffer = super.allocate(type, length);
		totalBuffer.put(bResult);
		totalBuffer.flip();
	}

	void decodeValue(ByteBuffer buffer) {
		// Checked first, so a length larger than the remaining bytes fails before anything is
		// consumed.
		if (length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bResult = new byte[length];
		buffer.get(bResult);
		value = bResult;
	}

	public TLVObject valueOf(Object object) throws IllegalTypeException, EncodeException {
		// There is no equality shortcut, so every byte[] is re-encoded; another N_Packet is
		// returned as it is.
		if (object instanceof byte[]) {
			value = object;
			encodeValue();
			return this;
		} else {
			if (object instanceof N_Packet) {
				return (TLVObject)object;
			}
			throw new IllegalTypeException(new StringBuffer().append("Negative object=").append(object).toString());
		}
	}

	public TLVObject valueOf(ByteBuffer buff) throws IllegalTypeException, DecodeException {
		if (buff == null) {
			throw new IllegalTypeException("param(buff) is null");
		}
		// The tag is consumed before it is compared, then the length and the payload are read in
		// that order.
		if ((buff.get() & 0xFF) != type) {
			StringBuffer sb = new StringBuffer();
			sb.append("Negative type::");
			throwableBuffer(buff, sb);
			throw new DecodeException(sb.toString());
		}
		decodeLength(buff);
		decodeValue(buff);
		return this;
	}

}
