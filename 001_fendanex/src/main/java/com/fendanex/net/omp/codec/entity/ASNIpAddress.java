/*
 * Encodes a dotted IPv4 string as a four-byte TLV value and decodes four bytes back into dotted
 * text. valueOf(Object) accepts a dotted String or a four-byte array, which it first turns into
 * dotted text, and then re-encodes the receiver. valueOf(ByteBuffer) reads the tag and a one-byte
 * length before decodeValue, which accepts only length 4.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;
import com.fendanex.net.omp.util.ObjectConverter;

import java.nio.ByteBuffer;

public class ASNIpAddress extends TLVObject{
	
	public ASNIpAddress(){
		super();
		this.type = INNPTag.IP_ADDRESS;
	}
	
	ASNIpAddress(ASNIpAddress o){
		this();
		this.value = o.value ;
		this.length = o.length ;
		this.totalBuffer = o.totalBuffer ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() throws EncodeException {
		length = 4;
		totalBuffer = super.allocate(type, length);
		
		String str = value.toString();
		if( str.charAt(str.length()-1) != '.')
			str = str.concat(".");

		int now = 0 ;
		int next = 0 ;
		int tmp = 0 ;
		while( 0 < (next = str.indexOf(".",now)) ){
			tmp = Integer.parseInt(str.substring(now,next)) ;
			// Each part must lie between 0 and 255. A value such as 200 is stored as the bit
			// pattern 0xC8, and decodeValue reads it back as unsigned.
			if( 255 < tmp || 0 > tmp )
				throw new EncodeException("Negative range::"+tmp);
			
			totalBuffer.put((byte)tmp);
			now = next+1 ;
		}		
		totalBuffer.flip();
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer) throws DecodeException{		
		// At least four bytes must remain before any are read, and this is checked ahead of the
		// length switch.
		if( null == buffer || 4 > buffer.remaining() ){
			StringBuffer sb = new StringBuffer() ;
			sb.append("decode exception::");
			ObjectConverter.newInstance().toString(buffer,sb);
			throw new DecodeException(sb.toString());
		}
	
		switch( this.length ){
		 	case 4:
		 		StringBuffer sb = new StringBuffer() ;
		 		for( int i = 0; i < length; i++ ){
		 			sb.append(buffer.get() & 0xff).append(".");
		 		}
		 		// Drops the trailing dot left by the loop.
		 		sb.setLength(sb.length()-1);
		 		this.value = sb.toString() ;	
		 		break ;
		 	default:
		 		sb = new StringBuffer() ;
		 		sb.append("Negative length::").append(length);
		 		throwableBuffer(buffer,sb);
		 		throw new DecodeException(sb.toString());
		 }
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) throws IllegalTypeException,EncodeException {
		if( this.value != null && this.value.equals(o) )
			return this ;
		
		if( o instanceof String ){
			value = o ;
		}
		else if( o instanceof byte[] ){
			byte tmp[] = (byte[])o ;
			if( 4 != tmp.length )
				throw new IllegalTypeException("Negative object=" + o + ",length=" + tmp.length);
						
			StringBuffer sb = new StringBuffer() ;
			for( int i = 0; i < tmp.length; i++ ){
	 			// Masking with 0xff reads each byte as unsigned, so (byte)0xC0 becomes 192 rather
	 			// than -64.
	 			sb.append(tmp[i] & 0xff).append(".");
	 		}
			sb.setLength(sb.length()-1);
			value = sb.toString() ;
		}
		else if( o instanceof ASNIpAddress ){
			// Takes over the other address's value and shares its buffer without re-encoding.
			TLVObject tmp = (TLVObject)o ;
			this.value = tmp.value ;
			this.totalBuffer = tmp.totalBuffer ;
			return this ;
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
	public TLVObject valueOf(ByteBuffer buff) throws IllegalTypeException,DecodeException {

		if( buff == null ){
			throw new IllegalTypeException("param(buff) is null");
		}
		
		try{
			if( (buff.get() & 0xff) != type ){
				StringBuffer sb = new StringBuffer() ;
				sb.append("Negative type::");
				throwableBuffer(buff,sb);
				throw new DecodeException(sb.toString());
			}
			
			length = buff.get() & 0xff ;
			decodeValue(buff) ;
			return this ;
		}
		catch(RuntimeException e){ //buffers underflow or overflow.
			throw new DecodeException(e.getMessage(),e);
		}
	}
}
