/*
 * Encodes a dotted object identifier into base-128 sub-identifier bytes and decodes those bytes
 * back into dotted text. encodeValue builds the value bytes with encode, then copies them into a
 * buffer from allocate sized to that byte count. valueOf(ByteBuffer) reads the tag and lets
 * decodeLength set length; decodeValue then consumes exactly length bytes.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class ASNObjectID extends TLVObject {	
		
	/**
	 * The starting capacity of the scratch buffer in encode; it doubles whenever the next
	 * sub-identifier would not fit.
	 */
	final static int DEFAULT_LEN = 16 ;
	final static String SEPARATOR = "." ;
	
	public ASNObjectID(){
		super();
		this.type = INNPTag.OBJECT_IDENTIFIER ;
	}
	
	ASNObjectID(ASNObjectID o){
		this();
		this.value = o.value ;
		this.length = o.length ;
		this.totalBuffer = o.totalBuffer ;
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#encodeValue()
	 */
	void encodeValue() throws NumberFormatException,BufferOverflowException,IllegalTypeException {		
		ByteBuffer buffer = encode(value.toString()) ;		
		totalBuffer = super.allocate(type,buffer.remaining()) ;
		totalBuffer.put(buffer) ;
		totalBuffer.flip() ;
	
		buffer = null ;
	}
	
	//Encodes a dotted OID; the first two sub-identifiers are packed into one byte (first * 40 + second).
	protected ByteBuffer encode(String oid){
		ByteBuffer result = ByteBuffer.allocate(DEFAULT_LEN)	;			
		if( !oid.endsWith(SEPARATOR) ){			
			oid = oid.concat(SEPARATOR);				
		}
		
		int now = 0 , next = 0 ;
		int val = 0 ;
		
		//first
		if( 0 < (next = oid.indexOf(SEPARATOR,now)) )
			val = Integer.parseInt(oid.substring(now,next)) * 40 ;
		else
			throw new IllegalArgumentException("Negative oid="+ oid) ;
		
		now = next + 1 ;
	
		//second
		if( 0 < (next = oid.indexOf(SEPARATOR,now))){
			val += Integer.parseInt(oid.substring(now,next)) ;
			// The combined first byte must fit in seven bits.
			if( 0x7f < val )
				throw new IllegalArgumentException("Negative oid="+ oid) ;
			
			result.put((byte)val) ;
			
			now = next + 1 ;
			
			//continue
			while( 0 < (next = oid.indexOf(SEPARATOR,now)) ){
				val = Integer.parseInt(oid.substring(now,next)) ;
				// Each later part is written in base 128, most significant group first, with the
				// top bit set on every byte except the last. For example, 200 = 1*128 + 72 is
				// written as 0x81 0x48.
				if( 0x80 > val ){
					// When fewer bytes remain than this part needs, the contents are copied into a
					// buffer of double the capacity.
					if( 1 > result.remaining() ){
						result.flip();
						ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1) ;
						tmp.put(result) ;
						result = tmp ;
					}
					result.put((byte)(val & 0x7f)) ;
				}
				else if( 0x4000 > val ){
					if( 2 > result.remaining() ){
						result.flip();
						ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1) ;
						tmp.put(result) ;
						result = tmp ;
					}
					result.put((byte)((val >> 7) | 0x80)) ;
					result.put((byte)(val & 0x7f)) ;
				}
				else if( 0x200000 > val ){
					if( 3 > result.remaining() ){
						result.flip();
						ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1) ;
						tmp.put(result) ;
						result = tmp ;
					}
					result.put((byte)((val >> 14) | 0x80)) ;
					result.put((byte)((val >> 7) | 0x80)) ;
					result.put((byte)(val & 0x7f)) ;
				}
				else if( 0x10000000 > val ){
					if( 4 > result.remaining() ){
						result.flip();
						ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1) ;
						tmp.put(result) ;
						result = tmp ;
					}
					result.put((byte)((val >> 21) | 0x80)) ;
					result.put((byte)((val >> 14) | 0x80)) ;
					result.put((byte)((val >> 7) | 0x80)) ;
					result.put((byte)(val & 0x7f)) ;
				}
				else{
					if( 5 > result.remaining() ){
						result.flip();
						ByteBuffer tmp = ByteBuffer.allocate(result.capacity() << 1) ;
						tmp.put(result) ;
						result = tmp ;
					}
					result.put((byte)((val >> 28) | 0x80)) ;
					result.put((byte)((val >> 21) | 0x80)) ;
					result.put((byte)((val >> 14) | 0x80)) ;
					result.put((byte)((val >> 7) | 0x80)) ;
					result.put((byte)(val & 0x7f)) ;
				}
				
				now = next + 1 ;
			}
		}
		else
			result.put((byte)val) ;
		
		result.flip() ;
		return result;
	}
	
	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#decodeValue(java.nio.ByteBuffer)
	 */
	void decodeValue(ByteBuffer buffer) throws DecodeException {
		StringBuffer sb = new StringBuffer();
		int val=0 ;
		int i=0 ;
       	// A zero length is rejected below. Otherwise the first byte is split back into the first
       	// two parts, so 43 gives 1 and 3.
       	if( i < length ){
       		val = buffer.get() & 0x7f ;
			sb.append(val / 40).append(SEPARATOR);
			sb.append(val % 40).append(SEPARATOR);
			i++;
			val = 0 ;
			
			int tmp=0;
			while( i < length ){
				tmp = (buffer.get() & 0xff) ;
				// A byte with the top bit set carries more groups; the byte without it completes
				// the part, which is then appended. For example, 0x81 0x48 gives (1 << 7) | 72 =
				// 200.
				if( 0 < (tmp & 0x80) ){
					val = val << 7|(tmp & 0x7f) ;					
					i++;
				}
				else{
					val = val << 7|(tmp & 0x7f) ;					
					sb.append(val).append(SEPARATOR);					
					val = 0 ;
					i++;
				}
			}
			
			if( 0 < sb.length() ){
				// Removes the trailing separator.
				sb.setLength(sb.length()-1);
				this.value = sb.toString() ;				
			}
       	}
       	else{
   		 	sb = new StringBuffer() ;
	 		sb.append("Negative length::").append(length);
	 		throwableBuffer(buffer, sb);
	 		throw new DecodeException(sb.toString());
       	}
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.lang.Object)
	 */
	public TLVObject valueOf(Object o) throws EncodeException,IllegalTypeException {
		
		// An equal String returns this without re-encoding, and another ASNObjectID is returned as
		// given.
		if( value != null && value.equals(o) )
			return this ;
		
		if( o instanceof String ){
			value = o ;
			encodeValue() ;
			return this ;
		}
		else if( o instanceof ASNObjectID ){
			return (TLVObject)o ;
		}
		else{
			throw new IllegalTypeException("Negative object=" + o);
		}
	}

	/**
	 * @see com.fendanex.net.omp.codec.entity.TLVObject#valueOf(java.nio.ByteBuffer)
	 */
	public TLVObject valueOf(ByteBuffer buff) throws IllegalTypeException,DecodeException {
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
