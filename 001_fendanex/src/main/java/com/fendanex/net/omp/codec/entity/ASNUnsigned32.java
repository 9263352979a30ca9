/*
 * Encodes and decodes an unsigned 32-bit integer TLV whose content is the value in one to four
 * big-endian bytes. Encoding checks the range and then picks the shortest width that holds the
 * value. Decoding reads a one-byte length, requires it to be 1 to 4, and rebuilds the number as a
 * Long. valueOf accepts Integer and Long input, and getValue returns a Long whenever a value is
 * set.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class ASNUnsigned32 extends ASNInteger
{
    /**
     * These bounds are checked by encodeValue: 0 up to 4294967295, the largest value that four
     * bytes hold.
     */
    protected static long MIN_VALUE = 0L;
    protected static long MAX_VALUE = 0xffffffffL;

    public ASNUnsigned32()
    {
        type = INNPTag.UNSIGNED32;
    }

    ASNUnsigned32(ASNUnsigned32 o)
    {
        this();
        value = o.value;
        length = o.length;
        totalBuffer = o.totalBuffer;
    }

    /**
     * Widens a stored Integer to a Long, so callers get the same type whichever was supplied.
     */
    public Object getValue()
    {
        if(null == value)
            return null;
        if(value instanceof Long)
            return value;
        else
            return new Long(((Number)value).longValue());
    }

    /**
     * For example, 300 is above 255 but within 65535, so length is 2 and the content bytes are
     * 0x01 0x2C; 70000 needs three bytes, 0x01 0x11 0x70.
     */
    void encodeValue()
        throws EncodeException
    {
    	long val = ((Number)value).longValue();
        if(MIN_VALUE > val || val > MAX_VALUE)
        {
            throw new EncodeException((new StringBuffer()).append("over the range..").append(val).toString());
        } else
        {
            // use the fewest big-endian bytes that hold the value
            if(255L >= val)
            {
                length = 1;
                totalBuffer = super.allocate(type, length);
                totalBuffer.put((byte)val);
            } else
            if(65535L >= val)
            {
                length = 2;
                totalBuffer = super.allocate(type, length);
                totalBuffer.put((byte)(val >> 8 & 255L));
                totalBuffer.put((byte)(val & 255L));
            } else
            if(16777215L >= val)
            {
                length = 3;
                totalBuffer = super.allocate(type, length);
                totalBuffer.put((byte)(val >> 16 & 255L));
                totalBuffer.put((byte)(val >> 8 & 255L));
                totalBuffer.put((byte)(val & 255L));
            } else
            {
                length = 4;
                totalBuffer = super.allocate(type, length);
                totalBuffer.put((byte)(val >> 24 & 255L));
                totalBuffer.put((byte)(val >> 16 & 255L));
                totalBuffer.put((byte)(val >> 8 & 255L));
                totalBuffer.put((byte)(val & 255L));
            }
            // rewind sets the position back to the start and leaves the limit alone, so the buffer
            // is ready for reading.
            totalBuffer.rewind();
            return;
        }
    }

    /**
     * Needs length to hold the content byte count. The bytes are combined high byte first: for
     * length 3 and bytes 0x01 0x02 0x03, the result is 0x010203, which is 66051.
     */
    void decodeValue(ByteBuffer buffer)
        throws com.fendanex.net.omp.DecodeException
    {
        long result = 0L;
        switch(length)
        {
        case 1:
            result = buffer.get() & 255;
            break;

        case 2:
            result = (buffer.get() & 255) << 8;
            result |= buffer.get() & 255;
            break;

        case 3:
            result = (buffer.get() & 255) << 8;
            result |= buffer.get() & 255;
            result <<= 8;
            result |= buffer.get() & 255;
            break;

        case 4:
            result = (buffer.get() & 255) << 8;
            result |= buffer.get() & 255;
            result <<= 8;
            result |= buffer.get() & 255;
            result <<= 8;
            result |= buffer.get() & 255;
            break;

        // Four bytes is the widest form this type uses, so any other length ends decoding with
        // DecodeException.
        default:
            StringBuffer sb = new StringBuffer();
            sb.append("Negative length::").append(length);
            throwableBuffer(buffer, sb);
            throw new com.fendanex.net.omp.DecodeException(sb.toString());
        }
        value = new Long(result);
    }

    /**
     * An Integer never equals a Long, so switching between the two types always re-encodes, even
     * when the number is the same.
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
        if(o instanceof ASNUnsigned32)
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
        }
        // The length byte is read as a signed value, so a byte of 0x80 or higher is negative and
        // fails the check below.
        length = buff.get();
        if(1 <= length && 4 >= length)
        {
            decodeValue(buff);
            return this;
        } else
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Negative length::");
            throwableBuffer(buff, sb);
            throw new com.fendanex.net.omp.DecodeException(sb.toString());
        }
    }
}
