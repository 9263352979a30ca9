/*
 * Carries text as the raw bytes of a string value, with length equal to the byte count.
 * valueOf(Object) converts any non-null argument with toString and re-encodes the receiver, except
 * that an ASNOctetString argument is returned as it is. valueOf(ByteBuffer) reads the tag, then
 * decodeLength, then exactly length value bytes.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class ASNOctetString extends TLVObject {
	
	public ASNOctetString(){
		super();
		this.type = INNPTag.OCTET_STRING;
	}
	
	ASNOctetString(ASNOctetString o){
		this();
		this.value = o.value ;
		this.length = o.length ;
		this.totalBuffer = o.totalBuffer ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() throws IllegalTypeException {
		// getBytes uses the platform default charset, so length counts bytes rather than
		// characters; decodeValue decodes with the same default.
		byte b[] = value.toString().getBytes();
		
		length = b.length ;
		totalBuffer = super.allocate(type,length);
		
		if( 0 < b.length ){
			totalBuffer.put(b) ;
		}

		totalBuffer.flip();
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer){
		byte ba[] = new byte[length];
		// A zero length yields an empty string without touching the buffer.
		if( 0 < ba.length ){
			buffer.get(ba) ;
			value = new String(ba) ;
		}
		else{
			value = "" ;
		}
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) throws IllegalTypeException{

		if( this.value != null && this.value.equals(o) )
			return this ;

		if( o instanceof ASNOctetString ){
			return (TLVObject)o ;
		}
		
		// A null argument is rejected here, before toString would be called on it.
		if( null == o )
			throw new IllegalTypeException("Negative object="+o) ;
			
		this.value = o.toString();
		this.encodeValue() ;
		return this ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.nio.ByteBuffer)
	 */
	public TLVObject valueOf(ByteBuffer buff) throws DecodeException,IllegalTypeException{
		if( buff == null ) {
			throw new IllegalTypeException("param(buff) is null");
		}
		
		if( (buff.get() & 0xff) != type ){
			StringBuffer sb = new StringBuffer() ;
			sb.append("Negative type::");
			throwableBuffer(buff,sb);
			throw new DecodeException(sb.toString());
		}
		
		decodeLength(buff) ;
		decodeValue(buff) ;
		return this ;
	}
}
