/*
 * Encodes a Java int as a big-endian two's-complement TLV value in the fewest bytes (1 to 4) that
 * hold it, and decodes such a value back into an Integer. valueOf(Object) stores the new value in
 * this instance and re-encodes it, so callers get the receiver back changed. valueOf(ByteBuffer)
 * reads the tag and a one-byte length into the length field, then calls decodeValue, which relies
 * on that length having been set first. ASNReal reuses both the encoding and the decoding paths.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class ASNInteger extends TLVObject{
	
	public ASNInteger(){
		this.type = INNPTag.INTEGER ;	
	}

	/**
	 * The copy shares the source's value and its buffer object rather than duplicating the bytes.
	 */
	ASNInteger(ASNInteger o){
		this();
		this.value = o.value ;
		this.length = o.length ;
		this.totalBuffer = o.totalBuffer ;
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() throws EncodeException {
		int iValue = ((Number)this.value).intValue() ;
		// The negative thresholds mirror the positive ones: -128 fits in one byte (0x80), while
		// -129 needs two (0xFF 0x7F), so the top bit of the first byte matches the value's sign.
		if( iValue < 0 ) {
			if( -129 < iValue ){ //1byte.
				length = 1;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue));
			}
			else if( -32769 < iValue ){ //2bytes.
				length = 2;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue >> 8));
				totalBuffer.put((byte)(iValue));
			}
			else if( -8388609 < iValue ){ //3bytes.
				length = 3;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue >> 16));
				totalBuffer.put((byte)(iValue >> 8));
				totalBuffer.put((byte)(iValue));
			}
			else{ //4bytes.
				length = 4;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue >> 24));
				totalBuffer.put((byte)(iValue >> 16));
				totalBuffer.put((byte)(iValue >> 8));				
				totalBuffer.put((byte)(iValue));
			}
		}
		else{			
			// Each positive bound stops one short of a power of two so the top bit stays clear:
			// 127 is 0x7F in one byte, but 128 becomes 0x00 0x80 in two.
			if( 128 > iValue ){ //1byte.
				length = 1;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue));
			}
			else if( 32768 > iValue ){ //2bytes.
				length = 2;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue >> 8));
				totalBuffer.put((byte)(iValue));
			}
			else if( 8388608 > iValue ){ //3bytes.
				length = 3;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue >> 16));
				totalBuffer.put((byte)(iValue >> 8));
				totalBuffer.put((byte)(iValue));
			}
			else{ //4bytes.
				length = 4;
				totalBuffer = super.allocate(type, length);
				totalBuffer.put((byte)(iValue >> 24));
				totalBuffer.put((byte)(iValue >> 16));
				totalBuffer.put((byte)(iValue >> 8));				
				totalBuffer.put((byte)(iValue));
			}
		}
		// The flip makes the buffer readable from its start up to the last byte written.
		totalBuffer.flip() ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer) throws DecodeException,IllegalTypeException {
		
		int val=0 ;
    	// Peeks at the first value byte without advancing. If its top bit is set, that byte is
    	// taken signed so the sign spreads into the upper bits, and the remaining bytes are masked
    	// to unsigned. For example, length 2 with 0xFF 0x7F gives val = -1, then (-1 << 8) | 0x7F
    	// = -129.
    	if( 0 < (((int)buffer.get(buffer.position())) & 0x80) ){  //sign flag.
    		 switch( length ){
    		 	case 1:
    		 		val = (val << 8) | buffer.get() ;
    		 		break ;
    		 	case 2:
    		 		val = (val << 8) | buffer.get() ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	case 3:
    		 		val = (val << 8) | buffer.get() ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	case 4:
    		 		val = (val << 8) | buffer.get() ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	// Lengths outside 1 to 4 end decoding with a DecodeException that includes the
    		 	// buffer contents.
    		 	default:
    		 		StringBuffer sb = new StringBuffer() ;
    		 		sb.append("Negative length::").append(length);
    		 		throwableBuffer(buffer, sb);
    		 		throw new DecodeException(sb.toString());
    		 }    		 
    	}
    	else{
    		 switch( length ){
    		 	case 1:
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	case 2:
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	case 3:
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	case 4:
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		val = (val << 8) | (buffer.get() & 0xff) ;
    		 		break ;
    		 	default:
    		 		StringBuffer sb = new StringBuffer() ;
			 		sb.append("Negative length::").append(length);
			 		throwableBuffer(buffer, sb);
			 		throw new DecodeException(sb.toString());
    		 }
    	}
    	
    	this.value = new Integer(val) ;
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) throws IllegalTypeException,EncodeException {
		
		// A value equal to the current one returns this unchanged and skips the re-encode.
		if( value != null && value.equals(o) )
			return this ;
		
		if( o instanceof Integer ){
			value = (Integer)o ;
		}		 
		else if( o instanceof String ){
			// Integer.valueOf throws NumberFormatException for non-numeric text, and it is not
			// caught here.
			value = Integer.valueOf(o.toString()) ;
		}		 
		else if( o instanceof ASNInteger ){
			// Another ASNInteger is returned as it is, leaving this instance untouched.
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
		try{
			if( (buff.get() & 0xff) != this.type ){
				StringBuffer sb = new StringBuffer() ;
				sb.append("Negative type::");
				throwableBuffer(buff, sb);
				throw new DecodeException(sb.toString());
			}
			
			// The length is read as an unsigned byte and kept in the field that decodeValue
			// switches on.
			length = buff.get() & 0xff ;
			decodeValue(buff) ;
			return this ;
		}
		catch(RuntimeException e){ //buffers underflow or overflow.
			throw new DecodeException(e.getMessage(),e);
		}
	}
}
