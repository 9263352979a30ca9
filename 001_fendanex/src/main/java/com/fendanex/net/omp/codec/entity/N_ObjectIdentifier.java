/*
 * Encodes and decodes a dotted object identifier string as a tag-length-value element tagged
 * INNPTag.N_OBJECT_ID. Each dotted component, the first two included, is written as its own
 * base-128 group, and decodeValue turns those groups back into a dotted string.
 * valueOf(ByteBuffer) reads the tag, the length, then the value bytes; valueOf(Object) stores a
 * String and calls the inherited encodeValue.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class N_ObjectIdentifier extends ASNObjectID {

	public N_ObjectIdentifier() {
		super();
		type = INNPTag.N_OBJECT_ID;
	}

	N_ObjectIdentifier(N_ObjectIdentifier tmp) {
		this();
		super.value = tmp.value;
		super.length = tmp.length;
		super.totalBuffer = tmp.totalBuffer;
	}

	protected ByteBuffer encode(String oid) {
		ByteBuffer result = ByteBuffer.allocate(16);
		// The loop emits a component only when it finds a dot after it, so the trailing dot makes
		// it emit the last one.
		if (!oid.endsWith(".")) {
			oid = oid.concat(".");
		}
		int now = 0, next = 0, val = 0;
		// An OID that starts with a dot, or an empty string (which becomes "."), has its first dot
		// at index 0 and is rejected.
		if (0 >= (next = oid.indexOf(".", now))) {
			throw new IllegalArgumentException(new StringBuffer().append("Negative oid=").append(oid).toString());
		}
		// each component is written base-128, high bit set on all but its last byte
		while (0 < (next = oid.indexOf(".", now))) {
			// An empty component, as in "1..2", makes parseInt throw NumberFormatException.
			val = Integer.parseInt(oid.substring(now, next));
			// Example: "1.3.300" yields 01 03 82 2C, since 300 = 2 * 128 + 44.
			if (0x80 > val) {
				// The 16-byte buffer doubles when too few bytes remain; one doubling is enough
				// because a component needs at most 5 bytes.
				if (1 > result.remaining()) {
					result.flip();
					ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1);
					tmp.put(result);
					result = tmp;
				}
				result.put((byte) (val & 0x7F));
			} else
			if (0x4000 > val) {
				if (2 > result.remaining()) {
					result.flip();
					ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1);
					tmp.put(result);
					result = tmp;
				}
				result.put((byte) ((val >> 7) | 0x80));
				result.put((byte) (val & 0x7F));
			} else
			if (0x200000 > val) {
				if (3 > result.remaining()) {
					result.flip();
					ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1);
					tmp.put(result);
					result = tmp;
				}
				result.put((byte) ((val >> 14) | 0x80));
				result.put((byte) ((val >> 7) | 0x80));
				result.put((byte) (val & 0x7F));
			} else
			if (0x10000000 > val) {
				if (4 > result.remaining()) {
					result.flip();
					ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1);
					tmp.put(result);
					result = tmp;
				}
				result.put((byte) ((val >> 21) | 0x80));
				result.put((byte) ((val >> 14) | 0x80));
				result.put((byte) ((val >> 7) | 0x80));
				result.put((byte) (val & 0x7F));
			} else {
				if (5 > result.remaining()) {
					result.flip();
					ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1);
					tmp.put(result);
					result = tmp;
				}
				result.put((byte) ((val >> 28) | 0x80));
				result.put((byte) ((val >> 21) | 0x80));
				result.put((byte) ((val >> 14) | 0x80));
				result.put((byte) ((val >> 7) | 0x80));
				result.put((byte) (val & 0x7F));
			}
			now = next + 1;
		}
		result.flip();
		return result;
	}

	void decodeValue(ByteBuffer buffer) throws DecodeException {
		StringBuffer sb = new StringBuffer();
		int val = 0, i = 0;
		// A zero length is rejected before any byte is read.
		if (i >= length) {
			sb = new StringBuffer();
			sb.append("Negative length::").append(length);
			throwableBuffer(buffer, sb);
			throw new DecodeException(sb.toString());
		}
		for (int tmp = 0; i < length; i++) {
			tmp = buffer.get() & 0xFF;
			// For 82 2C: 0x82 adds 2, then 0x2C closes the component as (2 << 7) | 44 = 300 and
			// appends "300.".
			if (0 < (tmp & 0x80)) {
				val = (val << 7) | (tmp & 0x7F);
			} else {
				val = (val << 7) | (tmp & 0x7F);
				sb.append(val).append(".");
				val = 0;
			}
		}
		// Trims the trailing dot. A final byte with the high bit set leaves a component that is
		// never appended, and if no component ended, value stays unchanged.
		if (0 < sb.length()) {
			sb.setLength(sb.length() - 1);
			value = sb.toString();
		}
	}

	public TLVObject valueOf(Object object) throws EncodeException, IllegalTypeException {
		if (null != value && value.equals(object)) {
			return this;
		}
		if (object instanceof String) {
			value = object;
			encodeValue();
			return this;
		} else {
			if (object instanceof N_ObjectIdentifier) {
				// Another N_ObjectIdentifier is returned itself rather than copied into this one;
				// null and other types throw.
				return (TLVObject)object;
			}
			throw new IllegalTypeException(new StringBuffer().append("Negative object=").append(object).toString());
		}
	}

	public TLVObject valueOf(ByteBuffer buff) throws IllegalTypeException, DecodeException {
		if (buff == null) {
			throw new IllegalTypeException("param(buff) is null");
		}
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
