/*
 * Handles a time-tick value that is carried as whole seconds and uses the unsigned 32-bit encoding
 * and decoding it inherits. Callers may give the seconds as an Integer or a Long, or give a Date,
 * which is cut to whole seconds; getValue turns the number back into a Date.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;
import java.util.Date;

public class ASNTimeTick extends ASNUnsigned32
{

    public ASNTimeTick()
    {
        type = INNPTag.TIMETICK;
    }

    ASNTimeTick(ASNTimeTick o)
    {
        this();
        value = o.value;
        length = o.length;
        totalBuffer = o.totalBuffer;
    }

    /**
     * Multiplies the stored seconds by 1000 for the Date, so a Date given as 1500 ms is stored as
     * 1 second and comes back as 1000 ms.
     */
    public Object getValue()
    {
        if(null == value)
            return null;
        if(value instanceof Date)
            return value;
        else
            return new Date(((Number)value).longValue() * 1000L);
    }

    /**
     * Returns at once, without re-encoding, when the new value equals the current one. Stored
     * numbers pass the inherited range check, so a negative count or one above 4294967295 seconds
     * fails with EncodeException.
     */
    public TLVObject valueOf(Object o)
        throws IllegalTypeException, EncodeException
    {
        if(null != value && value.equals(o))
            return this;
        if(o instanceof Integer)
            value = o;
        else
        if(o instanceof Long)
            value = o;
        else
        if(o instanceof Date)
            value = new Long(((Date)o).getTime() / 1000L);
        else
        if(o instanceof ASNTimeTick)
            return (TLVObject)o;
        else
            throw new IllegalTypeException((new StringBuffer()).append("Negative object=").append(o).toString());
        encodeValue();
        return this;
    }

    public TLVObject valueOf(ByteBuffer buff)
        throws IllegalTypeException, com.fendanex.net.omp.DecodeException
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
            // Reads the one-byte length without the 1-to-4 check that the parent's valueOf
            // applies; decodeValue's default branch rejects any other length.
            length = buff.get();
            decodeValue(buff);
            return this;
        }
    }
}
