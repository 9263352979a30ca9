/*
 * Turns a received buffer of back-to-back name/value TLV sequences into var binds on an OMPPDU.
 * The PDU header decides whether the cipher or plain entity table is used. Each sequence decodes
 * to a two-element TLVObject array: the first element gives the name, the second gives the type
 * and value. Any failure is logged with a buffer dump and rethrown as DecodeException.
 */
package com.fendanex.net.omp.codec;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.codec.entity.ASNSequence;
import com.fendanex.net.omp.codec.entity.TLVObject;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.util.ObjectConverter;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * 수신 byte[]를 TLV로 분석
 */
public class DeCoder extends Codec {
	/**
	 * Shared instance; decode is synchronized because of it.
	 */
	protected final static DeCoder instance = new DeCoder();
	
	static DeCoder getInstance() {
		return instance;
	}
	
	static DeCoder newInstance() {
		return new DeCoder();
	}
	
	DeCoder() {
		super();
	}
	
	synchronized void decode(ByteBuffer buffer, OMPPDU pdu) throws DecodeException {
		try {
			// -16777216 is 0xFF000000 and ~0xffffff keeps only the top byte, so a RESERVED value
			// of 0xFF000005 selects cipher mode while 0x7F000005 does not.
			boolean isCipher = false;
			// top byte of header 18 set to 0xFF marks a cipher request
			if (-16777216 == (pdu.getHeader(IHeader.RESERVED) & ~0xffffff)) isCipher = true;
			
			TLVObject[] varBind = null;
			if (isCipher) {			// Cipher OctetString
				int type = 0;
				while (buffer.hasRemaining()) {
					// Absolute get peeks at the tag without moving the position, so valueOf then
					// reads the whole TLV including its tag.
					type = buffer.get(buffer.position()) & 255;
					varBind = (TLVObject[])((ASNSequence)cipher_entities[type]).valueOf(buffer, true).getValue();
					pdu.addVarBind(varBind[0].getValue().toString(), varBind[1].getType(), varBind[1].getValue()); 
				}
			} else {
				int type = 0;
				while (buffer.hasRemaining()) {
					type = buffer.get(buffer.position()) & 255;
					varBind = (TLVObject[])entities[type].valueOf(buffer).getValue();
					pdu.addVarBind(varBind[0].getValue().toString(), varBind[1].getType(), varBind[1].getValue()); 
				}
			}
		} catch (Throwable t) {
			// Position and limit are saved and restored around the dump, which rewinds to 0, so
			// the caller sees the buffer where decoding stopped.
			int position = buffer.position();
			int limit = buffer.limit();
			StringBuffer sb = new StringBuffer();
			ObjectConverter converter = ObjectConverter.newInstance();
			sb.append("current Buffer=");
			converter.toString(buffer ,sb, true);
			buffer.position(0);
			sb.append(",rewind Buffer=");
			converter.toString(buffer, sb, false);
			buffer.position(position);
			buffer.limit(limit);
			Logger.getLogger(getClass()).error(sb.toString(), t);
			if (t instanceof DecodeException) throw (DecodeException)t;
			throw new DecodeException(t);
		}				
	}		
}
