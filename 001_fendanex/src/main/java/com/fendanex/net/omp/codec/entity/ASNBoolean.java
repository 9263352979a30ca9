/*
 * Encodes and decodes a one-byte boolean TLV whose value byte is 0xff for true and 0 for false.
 * Two shared instances, TRUE and FALSE, are built once with their buffers already encoded. Both
 * valueOf methods hand back one of these constants, or the argument itself, rather than filling in
 * the receiver. Decoding reads the tag, then a length that must be 1, then the value byte, in that
 * order.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class ASNBoolean extends TLVObject {
	
	/**
	 * Only 0xff decodes as true; any other value byte, including 1, decodes as false.
	 */
	private static byte TRUE_VALUE=(byte)0xff;
	private static byte FALSE_VALUE=(byte)0;
	
	static ASNBoolean TRUE = new ASNBoolean(true) ;
	static ASNBoolean FALSE = new ASNBoolean(false) ;
	
	/**
	 * Encodes at construction so the shared constants carry ready buffers; an encoding failure is
	 * logged rather than thrown.
	 */
	private ASNBoolean(boolean bool){
		this();
		this.value = Boolean.valueOf(bool) ;
		try{
			this.encodeValue() ;
		}
		catch(EncodeException e){
			Logger logger = Logger.getLogger(this.getClass()) ;
			logger.error(e,e) ;
		}
	}
	
	public ASNBoolean(){
		super();
		this.type = INNPTag.BOOLEAN;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() throws EncodeException {
		length = 1;
		totalBuffer = super.allocate(type, length);
		if( ((Boolean)value).booleanValue() )
			totalBuffer.put(TRUE_VALUE) ;
		else
			totalBuffer.put(FALSE_VALUE);
		
		totalBuffer.flip() ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer) throws DecodeException{}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) throws IllegalTypeException {
		if( o instanceof Boolean ){
			if( ((Boolean)o).booleanValue() )
				return TRUE ;
			else
				return FALSE ;			
		}
		else if( o instanceof String ){
			// The match ignores case, so "true" and "True" both give TRUE; every other string,
			// including an empty one, gives FALSE.
			if( "TRUE".equals(o.toString().toUpperCase()) )
				return TRUE ;
			 else
				 return FALSE ;
		}		 
		else if( o instanceof ASNBoolean ){
			return (ASNBoolean)o ;
		}
		else{
			throw new IllegalTypeException("Negative object=" + o);
		}
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.nio.ByteBuffer)
	 */
	public TLVObject valueOf(ByteBuffer buff) throws DecodeException,IllegalTypeException {

		if( buff == null ) {
			throw new IllegalTypeException("param(buff) is null");
		}
		try{
			// Tag, length and value are each read with a relative get that advances the buffer; an
			// underflow from a short buffer is rethrown as DecodeException below.
			if( (buff.get() & 0xff) != this.type ){
				StringBuffer sb = new StringBuffer() ;
				sb.append("Negative type::");
				throwableBuffer(buff,sb);				
				throw new DecodeException(sb.toString());
			}
			if( buff.get() != 1 ){
				StringBuffer sb = new StringBuffer() ;
				sb.append("Negative length::");
				throwableBuffer(buff,sb);
				throw new DecodeException(sb.toString());
			}
			
			if( ASNBoolean.TRUE_VALUE == buff.get() )
				return TRUE ;
			else
				return FALSE ;
		}
		catch(RuntimeException e){ //buffers underflow or overflow.
			throw new DecodeException(e.getMessage(),e);
		}
	}
}
