/*
 * Byte offsets of fields in a 22-byte header, plus the version-1 value. The gaps give the widths,
 * for example TOTAL_LENGTH spans offsets 1–4 and RESERVED fills 18–21.
 */
package com.fendanex.net.omp.codec.tag;

public interface IHeader
{
  public static final int VERSION_1 = 0x01;
  public static final int HEADER_LEN = 22;

  public static final int VERSION = 0;
  public static final int TOTAL_LENGTH = 1;
  public static final int SYSTEM_TIME = 5;
  public static final int PROCESS_ID = 9;
  public static final int PDU_TYPE = 10;
  public static final int REQUEST_ID = 11;
  public static final int ERROR_STATUS = 15;
  public static final int ERROR_INDEX = 16;
  public static final int MANAGER_ID = 17;
  public static final int RESERVED = 18;
}
