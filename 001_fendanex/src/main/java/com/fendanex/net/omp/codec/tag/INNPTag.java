/*
 * Private-class primitive tags numbered 0 to 2, joined with the SNMP and universal tags.
 */
package com.fendanex.net.omp.codec.tag;

public interface INNPTag
  extends ISNMPTag, IUniversalTag
{
  public static final int N_PACKET = 0xc0;
  public static final int N_LONG64 = 0xc1;
  public static final int N_OBJECT_ID = 0xc2;
}
