/*
 * Encodes and decodes an octet-string TLV whose content bytes are bit-inverted on the wire;
 * ASNSequence uses it in cipher mode. Encoding takes the text of any non-null object, turns it
 * into bytes with the platform default charset and inverts them. Decoding inverts the bytes back
 * and builds a String with the same charset.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class CipherOctetString extends TLVObject
{

    public CipherOctetString()
    {
        type = INNPTag.OCTET_STRING;
    }
    
    /**
     * Takes the state of an ASNOctetString, including its buffer reference, while keeping the
     * OCTET_STRING tag.
     */
    CipherOctetString(ASNOctetString o)
    {
        this();
        value = o.value;
        length = o.length;
        totalBuffer = o.totalBuffer;
    }

    /**
     * An ASNOctetString argument is returned unchanged, keeping its own encoding. Any other
     * non-null object is stored as its toString text and encoded.
     */
    public TLVObject valueOf(Object o)
        throws IllegalTypeException
    {
        if(null != value && value.equals(o))
            return this;
        if(o instanceof ASNOctetString)
            return (TLVObject)o;
        if(null == o)
        {
            throw new IllegalTypeException((new StringBuffer()).append("Negative object=").append(o).toString());
        } else
        {
            value = o.toString();
            encodeValue();
            return this;
        }
    }



    public TLVObject valueOf(ByteBuffer buff)
        throws com.fendanex.net.omp.DecodeException, IllegalTypeException
    {
        if(buff == null)
            throw new IllegalTypeException("param(buff) is null");
        if((buff.get() & 255) != type)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Negative type::");
            throwableBuffer(buff, sb);
            throw new com.fendanex.net.omp.DecodeException(sb.toString());
        } else
        {
            decodeLength(buff);
            decodeValue(buff);
            return this;
        }
    }

    void encodeValue()
        throws IllegalTypeException
    {
        // length is the byte count, not the character count, so it depends on the default charset.
        byte b[] = value.toString().getBytes();
        length = b.length;
        totalBuffer = super.allocate(type, length);
        if(0 < b.length)
        {
            // Inversion happens after length is taken and before the bytes are copied, so for
            // example 'A' (0x41) is written as 0xBE. An empty string gets only the header.
            cipher(b);
            totalBuffer.put(b);
        }
        totalBuffer.flip();
    }

    /**
     * Relies on decodeLength having set length first. A zero length reads nothing and gives the
     * empty string.
     */
    void decodeValue(ByteBuffer buffer)
    {
        byte ba[] = new byte[length];
        
        if(0 < ba.length)
        {
            buffer.get(ba);
            ba = cipher(ba);
            value = new String(ba);
        } else
        {
            value = "";
        }
    }
    
    // inverts every bit in place; applying it twice restores the input
    byte[] cipher(byte[] ba)
    {
        for(int i = 0; i < ba.length; i++)
            ba[i] = (byte)(ba[i] ^ 255);
        return ba;
    }
    
    

}
