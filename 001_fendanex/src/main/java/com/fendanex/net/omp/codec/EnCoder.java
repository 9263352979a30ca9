/*
 * Builds the wire form of a single value or a name/value pair, the inverse of DeCoder's
 * per-sequence read. A pair becomes a SEQUENCE of an N_OBJECT_ID holding the name, followed by the
 * entity for the given type holding the value. The choice of cipher table comes from Properties on
 * every call, not from a PDU header. Errors are logged and surface as EncodeException.
 */
package com.fendanex.net.omp.codec;

import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.entity.TLVObject;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

class EnCoder extends Codec {
	protected final static EnCoder instance = new EnCoder();
		
	static EnCoder getInstance() {
		return instance;
	}
	
	static EnCoder newInstance() {
		return new EnCoder();
	}
	
	/**
	 * Parallel-array form: only the entry at index is encoded, so names, types and values must
	 * each have that index.
	 */
	synchronized ByteBuffer encode(String[] names, int[] types, Object[] values, int index) throws EncodeException {
		ByteBuffer result = null;
		try {
			if (Properties.getInstance().isCipher()) {
				// The type code indexes the 256-slot table directly. An unregistered code hits a
				// null slot, and a negative or too-large one throws
				// ArrayIndexOutOfBoundsException. Both are wrapped into EncodeException below.
				final TLVObject[] tmp = {cipher_entities[INNPTag.N_OBJECT_ID].valueOf(names[index]), cipher_entities[types[index]].valueOf(values[index])};
				result = cipher_entities[INNPTag.SEQUENCE].valueOf(tmp).getTLVBuffer();
			} else {
				final TLVObject[] tmp = {entities[INNPTag.N_OBJECT_ID].valueOf(names[index]), entities[types[index]].valueOf(values[index])};
				result = entities[INNPTag.SEQUENCE].valueOf(tmp).getTLVBuffer();
			}
		} catch (Throwable t) {	
			Logger.getLogger(getClass()).error(t, t);
			if (t instanceof EncodeException) throw (EncodeException)t;
			throw new EncodeException(t);
		}
		return result;
 	}
	
	synchronized ByteBuffer encode(String name, int type, Object value) throws EncodeException {
		ByteBuffer result = null;
		try {
			if (Properties.getInstance().isCipher()) {
				final TLVObject[] tmp = {cipher_entities[INNPTag.N_OBJECT_ID].valueOf(name), cipher_entities[type].valueOf(value)};
				result = cipher_entities[INNPTag.SEQUENCE].valueOf(tmp).getTLVBuffer();
			} else {
				final TLVObject[] tmp = {entities[INNPTag.N_OBJECT_ID].valueOf(name), entities[type].valueOf(value)};
				result = entities[INNPTag.SEQUENCE].valueOf(tmp).getTLVBuffer();
			}
		} catch (Throwable t) {
			Logger.getLogger(getClass()).error(t, t);
			if (t instanceof EncodeException) throw (EncodeException)t;
			throw new EncodeException(t);
		}
		return result;
 	}
		
	/**
	 * Encodes the value alone as one TLV, without the SEQUENCE and name wrapper.
	 */
	synchronized ByteBuffer encode(int type, Object value) throws EncodeException {
		ByteBuffer result = null;
		try {
			if (Properties.getInstance().isCipher()) result = cipher_entities[type].valueOf(value).getTLVBuffer();
			else result = entities[type].valueOf(value).getTLVBuffer();
		} catch (Throwable t) {		
			Logger.getLogger(getClass()).error(t, t);
			if (t instanceof EncodeException) throw (EncodeException)t;
			throw new EncodeException(t);
		}
		return result;
	}
}
