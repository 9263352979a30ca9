/*
 * Bit values for an ASN.1 tag byte: the class sits in the top two bits and 0x20 marks constructed.
 */
package com.fendanex.net.omp.codec.tag;

public interface IASNTag 
{
  public static final int UNIVERSAL			= 0x00;
  public static final int APPLICATION		= 0x40;
  public static final int CONTEXT_SPECIFIC	= 0x80;
  public static final int PRIVATE			= 0xc0;

  public static final int PRIMITIVE 		= 0x00;
  public static final int CONSTRUCTOR		= 0x20;
}
