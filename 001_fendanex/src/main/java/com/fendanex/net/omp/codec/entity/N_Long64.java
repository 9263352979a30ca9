/*
 * Encodes and decodes a signed 64-bit integer as a tag-length-value element tagged
 * INNPTag.N_LONG64. Values that fit an int go through the inherited integer encoder. Larger values
 * are written here in the shortest big-endian two's-complement form, 5 to 8 bytes long. Decoding
 * reads the tag, then the length through decodeLength, then 1 to 8 value bytes, sign-extending
 * from the leading byte. value, length and totalBuffer are the shared state: valueOf sets value
 * and re-encodes, and getValue turns value into a Long when it is read.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class N_Long64 extends ASNInteger {

	public N_Long64() {
		super();
		type = INNPTag.N_LONG64;
	}

	/**
	 * Shares the other element's value object and encoded ByteBuffer by reference, so both
	 * instances see the same buffer position.
	 */
	N_Long64(N_Long64 tmp) {
		this();
		super.value = tmp.value;
		super.length = tmp.length;
		super.totalBuffer = tmp.totalBuffer;
	}

	public Object getValue() {
		// An Integer stored by valueOf is widened to a Long here and cached back into value, so
		// later calls return that same Long; value must be a Number.
		if (!(value instanceof Long)) {
			value = new Long(((Number) value).longValue());
		}
		return value;
	}

	void encodeValue() throws EncodeException {
		long lValue = ((Number) value).longValue();
		if (Integer.MIN_VALUE <= lValue && lValue <= Integer.MAX_VALUE) {
			// The inherited encoder builds the short form, then the tag byte, which
			// valueOf(ByteBuffer) expects first, is overwritten at absolute index 0 with this
			// type; an absolute put leaves position and limit as the superclass set them.
			super.encodeValue();
			totalBuffer.put(0, (byte) type);
		} else {
			// Each threshold is one below the smallest value the next width holds:
			// 0xFFFFFF7FFFFFFFFF is -2^39 - 1, so -2^39 through -2^31 - 1 take 5 bytes. For -2^31
			// - 1 the bytes are FF 7F FF FF FF, and the set top bit makes the decoder sign-extend.
			if (lValue < 0) {
				if (0xFFFFFF7FFFFFFFFFL < lValue) {
					length = 5;
					totalBuffer = super.allocate(type, length);
					// Most significant byte first; each cast keeps the low 8 bits of the shifted
					// value.
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				} else
				if (0xFFFF7FFFFFFFFFFFL < lValue) {
					length = 6;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 40));
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				} else
				if (0xFF7FFFFFFFFFFFFFL < lValue) {
					length = 7;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 48));
					totalBuffer.put((byte) (lValue >> 40));
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				} else {
					length = 8;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 56));
					totalBuffer.put((byte) (lValue >> 48));
					totalBuffer.put((byte) (lValue >> 40));
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				}
			} else {
				// Below 2^39 the value fits 5 bytes with the top bit clear. For example, 2^32 is
				// written as 01 00 00 00 00, which the decoder reads as non-negative.
				if (0x0000008000000000L > lValue) {
					length = 5;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				} else
				if (0x0000800000000000L > lValue) {
					length = 6;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 40));
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				} else
				if (0x0080000000000000L > lValue) {
					length = 7;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 48));
					totalBuffer.put((byte) (lValue >> 40));
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				} else {
					length = 8;
					totalBuffer = super.allocate(type, length);
					totalBuffer.put((byte) (lValue >> 56));
					totalBuffer.put((byte) (lValue >> 48));
					totalBuffer.put((byte) (lValue >> 40));
					totalBuffer.put((byte) (lValue >> 32));
					totalBuffer.put((byte) (lValue >> 24));
					totalBuffer.put((byte) (lValue >> 16));
					totalBuffer.put((byte) (lValue >> 8));
					totalBuffer.put((byte) (lValue));
				}
			}
			// Sets the limit at the last written byte and rewinds so the encoding can be read out;
			// the int branch leaves this to the superclass encoder.
			totalBuffer.flip();
		}
	}

	/**
	 * Needs length already set by decodeLength and the buffer at the first value byte; consumes
	 * exactly length bytes.
	 */
	void decodeValue(ByteBuffer buffer) throws DecodeException, IllegalTypeException {
		if (null == buffer) {
			throw new IllegalArgumentException("buffer is null");
		}
		// The sign test below peeks with an absolute get, so the switch still reads that leading
		// byte.
		long val = 0;
		// negative: sign-extend the leading byte only
		if (0 < (buffer.get(buffer.position()) & 0x80)) {
			// Example: length 2 with bytes FF 7E gives -1, then (-1 << 8) | 0x7E = -130.
			switch (length) {
			case 1:
				val = buffer.get();
				break;
			case 2:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 3:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 4:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 5:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 6:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 7:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 8:
				val = buffer.get();
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			// Any length outside 1 to 8 ends in a DecodeException, whose message throwableBuffer
			// extends first.
			default:
				StringBuffer sb = new StringBuffer();
				sb.append("Negative length::").append(length);
				throwableBuffer(buffer, sb);
				throw new DecodeException(sb.toString());
			}
		} else {
			switch (length) {
			case 1:
				// Every byte is masked here, so bytes 00 FF decode to 255, not -1.
				val = buffer.get() & 0xFF;
				break;
			case 2:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 3:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 4:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 5:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 6:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 7:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			case 8:
				val = buffer.get() & 0xFF;
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				val = (val << 8) | (buffer.get() & 0xFF);
				break;
			default:
				StringBuffer sb = new StringBuffer();
				sb.append("Negative length::").append(length);
				throwableBuffer(buffer, sb);
				throw new DecodeException(sb.toString());
			}
		}
		value = new Long(val);
	}

	public TLVObject valueOf(Object object) throws IllegalTypeException, EncodeException {
		// Returns early without re-encoding; Long.equals rejects an Integer, so Integer 5 against
		// a stored Long 5 still re-encodes.
		if (null != value && value.equals(object)) {
			return this;
		}
		if (object instanceof Long || object instanceof Integer) {
			value = object;
		} else if (object instanceof String){
			// A non-numeric string makes the Long constructor throw NumberFormatException before
			// value changes.
			value = new Long(object.toString());
		} else {
			// Another N_Long64 lends its value, length and buffer by reference and skips encoding. Null
			// and every other type throw IllegalTypeException.
			if (object instanceof N_Long64) {
				TLVObject tmp = (TLVObject) object;
				value = tmp.value;
				length = tmp.length;
				totalBuffer = tmp.totalBuffer;
				return this;
			}
			throw new IllegalTypeException(new StringBuffer().append("Negative object=").append(object).toString());
		}
		// Reached only for Long, Integer or String input; rebuilds totalBuffer from the new value.
		encodeValue();
		return this;
	}

	public TLVObject valueOf(ByteBuffer buff) throws IllegalTypeException, DecodeException {
		if (buff == null) {
			throw new IllegalTypeException("param(buff) is null");
		}
		// The tag byte is consumed before the comparison, so on a mismatch the buffer is already
		// past it.
		if ((buff.get() & 0xFF) != type) {
			StringBuffer sb = new StringBuffer();
			sb.append("Negative type::");
			throwableBuffer(buff, sb);
			throw new DecodeException(sb.toString());
		}
		// Order matters: decodeValue reads the length that decodeLength has just set.
		decodeLength(buff);
		decodeValue(buff);
		return this;
	}
	
}
