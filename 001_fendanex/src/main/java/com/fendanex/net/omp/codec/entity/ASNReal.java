/*
 * Sends a float as its 32-bit IEEE 754 bit pattern through the inherited integer encoding and
 * decoding, under the REAL tag. Because the integer encoding picks the shortest form, 0.0f, whose
 * bits are 0, encodes in one byte.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class ASNReal extends ASNInteger {
	
	public ASNReal(){
		type = INNPTag.REAL ;	
	}
	
	ASNReal(ASNReal o){
		this();
		this.value = o.value ;
		this.length = o.length ;
		this.totalBuffer = o.totalBuffer ;
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() throws EncodeException {
		// the float is sent as its int bit pattern using the integer encoding
		Object tmp = value ;
		// The value is swapped for the Integer of its bits only for the duration of
		// super.encodeValue and then restored, so value stays a Float. For example, 1.0f has the
		// bits 0x3F800000 and encodes as four bytes.
		float f = ((Number)value).floatValue() ;
		value = new Integer(Float.floatToIntBits(f)) ;
		super.encodeValue();
		value = tmp ;
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer) throws DecodeException,IllegalTypeException {
		super.decodeValue(buffer) ;
		// super.decodeValue leaves an Integer of the bits in value, and it is turned back into a
		// Float here.
		float f = Float.intBitsToFloat(((Integer)value).intValue()) ;		
		this.value = new Float(f) ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) throws IllegalTypeException,EncodeException {
		
		if( value != null && value.equals(o) )
			return this ;
		
		if( o instanceof Float ){
			value = (Float)o ;
		}		 
		else if( o instanceof Number ){
			// Any other Number, such as a Double or an Integer, is narrowed to float, so precision
			// may be lost.
			value = new Float(((Number)o).floatValue()) ;
		}		 
		else if( o instanceof ASNReal ){
			return (TLVObject)o ;
		}
		else{
			throw new IllegalTypeException("Negative object=" + o);
		}
		
		encodeValue() ;
		return this ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.nio.ByteBuffer)
	 */
	public TLVObject valueOf(ByteBuffer buff) throws DecodeException,IllegalTypeException {

		if( buff == null ){
			throw new IllegalTypeException("param(buff) is null");
		}
		
		if( (buff.get() & 0xff) != this.type ){
			StringBuffer sb = new StringBuffer() ;
			sb.append("Negative type::");
			ASNInteger.throwableBuffer(buff,sb);
			throw new DecodeException(sb.toString());
		}

		// The length is taken as a signed byte here; the valid lengths 1 to 4 read the same either
		// way.
		length = buff.get() ;
		decodeValue(buff) ;
		return this ;
	}
}
