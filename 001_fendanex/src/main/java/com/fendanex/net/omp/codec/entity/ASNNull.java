/*
 * Represents the empty TLV of the NULL tag, with zero length and no value bytes. The shared NULL
 * instance is encoded once at construction, and both valueOf methods return it. The buffer form
 * first checks the tag and that the length is zero.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class ASNNull extends TLVObject {
	
	static ASNNull NULL = new ASNNull() ;
	
	public ASNNull(){
		super();
		this.type = INNPTag.NULL ;
		encodeValue();
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() {		
		length = 0;
		totalBuffer = super.allocate(type, length);
		totalBuffer.flip();
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer){}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) {
		return NULL  ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.nio.ByteBuffer)
	 */
	public TLVObject valueOf(ByteBuffer buff) throws DecodeException,IllegalTypeException {
		
		// A null buffer yields NULL rather than an exception.
		if( buff == null ){
			return NULL ;
		}
		
		if( (buff.get() & 0xff) != this.type ){
			StringBuffer sb = new StringBuffer() ;
			sb.append("Negative type::");
			throwableBuffer(buff,sb);
			throw new DecodeException(sb.toString());
		}
		
		// Any length byte other than 0 is rejected.
		if( buff.get() != 0 ){
			StringBuffer sb = new StringBuffer() ;
			sb.append("Negative length::");
			throwableBuffer(buff,sb);
			throw new DecodeException(sb.toString());
		}
		
		return NULL ;
	}
}
