/*
 * Holds one tag-length-value element and the byte-level rules for its header. Encoding goes
 * through allocate(), which writes the tag and a short or long-form length and leaves room for the
 * value. Decoding goes through divideBuffer() on totalBuffer, or decodeLength() on a caller's
 * buffer, and both read the same length forms back into the length field. Subclasses supply the
 * value side through valueOf, encodeValue and decodeValue. toString() and equals() read the shared
 * type, length, value and totalBuffer fields.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.util.ObjectConverter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public abstract class TLVObject
{
  protected ByteBuffer totalBuffer;
  protected Object value;
  protected int length;
  protected int type;
  public int getType(){ return type; }
  public Object getValue(){ return value; }
  /**
   * Counts only the bytes after the current position. After divideBuffer() that is the value
   * bytes, and after getTLVBuffer() it is the whole element. A null totalBuffer throws
   * NullPointerException.
   */
  public int getTotalLength() throws NullPointerException { return totalBuffer.remaining(); }
  public ByteBuffer getTLVBuffer() { totalBuffer.rewind(); return totalBuffer; }
   
  public TLVObject(){}
  /**
   * Reads type and length from totalBuffer's current position and leaves it at the first value
   * byte. Example: bytes 04 82 01 2C give type 0x04, and because 0x82 has the high bit set with
   * count 2, length is 0x012C = 300.
   */
  void divideBuffer() throws BufferUnderflowException,IndexOutOfBoundsException
  {
    try{  
      type = totalBuffer.get() & BITS_MASK_ALL_BITS;
      int len = totalBuffer.get() & BITS_MASK_ALL_BITS;
      
      if( 0 < (len & BITS_MASK_HIGH_BIT) ) {
        switch( (len & BITS_MASK_LOW_BITS) ) {
          case 0x01:
            length = totalBuffer.get() & BITS_MASK_ALL_BITS;
            break;
          case 0x02:
            length = totalBuffer.get() & BITS_MASK_ALL_BITS; length <<= 8;
            length |= totalBuffer.get() & BITS_MASK_ALL_BITS;
            break;
          case 0x03:
            length = totalBuffer.get() & BITS_MASK_ALL_BITS; length <<= 8;
            length |= totalBuffer.get() & BITS_MASK_ALL_BITS; length <<= 8;
            length |= totalBuffer.get() & BITS_MASK_ALL_BITS;
            break;
          case 0x04:
            length = totalBuffer.get() & BITS_MASK_ALL_BITS; length <<= 8;
            length |= totalBuffer.get() & BITS_MASK_ALL_BITS; length <<= 8;
            length |= totalBuffer.get() & BITS_MASK_ALL_BITS; length <<= 8;
            length |= totalBuffer.get() & BITS_MASK_ALL_BITS;
            break;
          // A count of 0 or above 4 is not a valid long form, and -1 forces the exception below.
          default: length = -1; break;
        }
      }
      else length = len;
  
      // This also catches a four-byte length whose top bit makes the int negative.
      if( 0 > length) throw new RuntimeException();
  
      else return;
    }
    catch(RuntimeException e){
      StringBuffer buffer = new StringBuffer();
      buffer.append("divideBuffer() ERROR::");
      throwableBuffer(totalBuffer,buffer);

      Logger l = Logger.getLogger(this.getClass());
      l.error(e,e);
      // Every caught exception is logged and rethrown, and the buffer position is left wherever
      // the failed read stopped.
      if( e instanceof BufferUnderflowException ) throw (BufferUnderflowException)e;
      else throw e;
    }
  }
  /**
   * Appends the converter's rendering of the buffer twice, first at its current position and then
   * at position 0. It then restores position and limit so the caller sees no change.
   */
  protected static final synchronized void throwableBuffer(ByteBuffer buffer,StringBuffer debug)
  {
    int p=buffer.position();
    int l=buffer.limit();
    ObjectConverter converter = ObjectConverter.newInstance();
    debug.append("current Buffer=");
    converter.toString(buffer,debug);
    buffer.position(0);
    debug.append(",rewind Buffer=");
    converter.toString(buffer,debug);
    buffer.position(p);
    buffer.limit(l);
  }

  public abstract TLVObject valueOf(Object obj) throws IllegalTypeException, EncodeException;
  public abstract TLVObject valueOf(ByteBuffer buffer) throws IllegalTypeException,DecodeException;
  abstract void encodeValue() throws EncodeException, IllegalTypeException;
  abstract void decodeValue(ByteBuffer buffer) throws DecodeException, IllegalTypeException;
  
  /**
   * 0x80 in a length byte marks the long form, 0x7f extracts its byte count, and 0xff widens a
   * signed byte to 0..255.
   */
  static final int BITS_MASK_HIGH_BIT = 0x80;
  static final int BITS_MASK_LOW_BITS = 0x7f;
  static final int BITS_MASK_ALL_BITS = 0xff;
  /**
   * Ceiling division: for example, 17 bits in 8-bit units gives 3. bitStringLength must be
   * positive, and a divide of 0 throws ArithmeticException.
   */
  protected int divideBitString(int bitStringLength, int divide) throws IllegalTypeException
  {
    if(0>=bitStringLength)
      throw new IllegalTypeException(
        new StringBuffer()
          .append("bitStringLength less then zero(0) --bitStringLength= ")
          .append(Integer.toHexString(bitStringLength)).toString() 
      );
    
    // Example: 16 bits by 8 gives 2 with remainder 0, so 2 is returned. The parameter is reused to
    // hold the remainder.
    int dev = bitStringLength/divide;
    bitStringLength = bitStringLength % divide;

    if( bitStringLength>0 ) return (dev+1);
    else return dev;
  }
  
  /**
   * Returns a buffer sized header plus length, with the header already written and the position
   * just past it, so the caller puts the value bytes next. The header is what divideBuffer() reads
   * back: for example, 300 gives 82 01 2C in a 304-byte buffer.
   */
  protected ByteBuffer allocate(int type, int length) throws IllegalArgumentException
  {
    if( 0>length )
      throw new IllegalArgumentException(new StringBuffer().append("len less then zero(0) --len=").append(length).toString());

    ByteBuffer buffer = null;

    // Below 128 the short form applies: 127 is the single byte 7F, while 128 needs 81 80.
    if(0x80 > length) {
      buffer = ByteBuffer.allocate(2+length);
      buffer.put((byte)type);
      buffer.put((byte)length);
    }
    else if(0x100 > length) {
      buffer = ByteBuffer.allocate(3+length);
      buffer.put((byte)type);
      buffer.put((byte)0x81);
      buffer.put((byte)length);
    }
    else if(0x10000 > length)  {
      buffer = ByteBuffer.allocate(4+length);
      buffer.put((byte)type);
      buffer.put((byte)0x82);
      buffer.put((byte)((length>>8)&0xff));
      buffer.put((byte)length);
    }
    else if(0x1000000 > length) {
      
      buffer = ByteBuffer.allocate(5+length);
      buffer.put((byte)type);
      buffer.put((byte)0x83);
      buffer.put((byte)((length>>16)&0xff));
      buffer.put((byte)((length>>8)&0xff));
      buffer.put((byte)length);
    }
    else {
      buffer = ByteBuffer.allocate(6+length);
      buffer.put((byte)type);
      buffer.put((byte)0x84);
      buffer.put((byte)((length>>24)&0xff));
      buffer.put((byte)((length>>16)&0xff));
      buffer.put((byte)((length>>8)&0xff));
      buffer.put((byte)length);
    }
    
    return buffer;
  }
  /**
   * Uses the same length rules as divideBuffer() but reads from the given buffer, which must be
   * positioned at a length byte. Any failure, including underflow, surfaces as DecodeException.
   */
  protected void decodeLength(ByteBuffer buffer) throws DecodeException
  {
    // This is thrown before the try, so a null buffer is not wrapped in DecodeException.
    if( null == buffer ) throw new IllegalArgumentException("buffer is null");
  
    try
    {
      // Unlike divideBuffer(), no type byte is read here, and a short-form length is taken as it
      // is.
      length = buffer.get() & 0xff;
  
      if( 0 < (length & 0x80) ) {
        // Clears the long-form flag, so length briefly holds the count of bytes that follow; 0x83
        // becomes 3.
        length &= 0x7f;
  
        switch(length)
        {
          case 0x01:
            length = buffer.get() & 0xff;
            break;
          case 0x02:
            length = buffer.get() & 0xff; length <<= 8;
            length |= buffer.get() & 0xff;
            break;
          case 0x03:
            length = buffer.get() & 0xff; length <<= 8;
            length |= buffer.get() & 0xff; length <<= 8;
            length |= buffer.get() & 0xff;
            break;
          case 0x04:
            length = buffer.get() & 0xff; length <<= 8;
            length |= buffer.get() & 0xff; length <<= 8;
            length |= buffer.get() & 0xff; length <<= 8;
            length |= buffer.get() & 0xff;
            break;
          default:
            throw new RuntimeException(new StringBuffer()
              .append("Negative length ::length byte=")
              .append(length)
              .toString()
            );
        }
        // A four-byte length of 0x80000000 or more turns negative in an int.
        if( 0 > length ) throw new RuntimeException("Negative length ::length="+length);
      }
    }catch(RuntimeException e){
      // Underflow and both checks above become DecodeException, and length may be left holding a
      // partial value.
      throw new DecodeException("decodeLength() error --",e);
    }
  } 
  /**
   * Rewinds totalBuffer through getTLVBuffer() when there is one.
   */
  public String toString() 
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.getClass())
    .append("::");

    // Type and length print in hex, so a length of 300 shows as 12c.
    buffer.append("T=").append(Integer.toHexString(type));
    buffer.append(",L=").append(Integer.toHexString(length));
    
    if (null != value) {
      buffer.append(",V(").append(value.getClass().getName());
      buffer.append(")=").append(value);
    }
    else
      buffer.append(",V(null)=null");

    buffer.append(",Buffer=");
    // A decoded or fresh object has no encoded buffer.
    if (null == totalBuffer) buffer.append("null");
    else ObjectConverter.newInstance().toString(getTLVBuffer(),buffer);
    
    return buffer.toString();
  }
  /**
   * Equal when type and length match and the values are both null, equal by equals(), or byte
   * arrays with the same content. totalBuffer is not compared.
   */
  public boolean equals(Object o) 
  {
    if (null == o || !(o instanceof TLVObject)) return false;
    
    if (this == o) return true;
    
    TLVObject obj = (TLVObject) o;
    if (obj.type != type || obj.length != length) return false;
    
    if( null == obj.value && null == value ) return true;

    if ( null != obj.value && null != value && obj.value.equals(value)) return true;
    // byte[] values (N_Packet) compare by content.
    if ( obj.value instanceof byte[] && value instanceof byte[] ) return Arrays.equals((byte[])obj.value, (byte[])value);
    else return false;
  }
}
