package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.StructureException;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * <p>
 * packet header를 parser 하는 클래스
 * </p>
 * 1. 헤더의 에러 상태 체크 <br>
 * 2. ByteBuffer 상의 헤더 값 읽기/쓰기
 */
class HeaderParser {

	/* ========== PDU Header Defines ========== */
	/* H-REVISION 정의 */
	
	/** Header-revision version */
	public static final int POS_VERSION = 0;
	

	/* H-CONFIG 정의 */
	
	/** Header Total Length (PDU + Body)<br> */
	public static final int POS_TOTAL_LENGTH = POS_VERSION + 1;
	

	/* H-CONTIME 정의 */
	
	/** SystemTime <br> */
	public static final int POS_SYSTEM_TIME = POS_TOTAL_LENGTH + 4;
	

	/* H-AGENT 및 S-ID 정의 */
	
	/** Process or Thread ID */
	public static final int POS_PROCESS_ID = POS_SYSTEM_TIME + 4;
	
	
	/* PDU 정의 */
	
	/** PDU-Type byte */
	public static final int POS_PDU_TYPE = POS_PROCESS_ID + 1;
	

	/* REQUEST ID 정의 */
	
	/** Request-ID byte */
	public static final int POS_REQUEST_ID = POS_PDU_TYPE + 1;
	

	/* Error-Status 정의 */
	
	/** ErrorStatus byte */
	public static final int POS_ERROR_STATUS = POS_REQUEST_ID + 4;
	

	/* Error-Index 정의 */
	
	/** ErrorIndex byte */
	public static final int POS_ERROR_INDEX = POS_ERROR_STATUS + 1;
	

	/* Reserved 예약영역 정의 */
	
	/** Reserved byte */
	public static final int POS_RESERVED = POS_ERROR_INDEX + 1;
	
	
	/**
	 * The offsets above add each field's width to the previous one: version 0, total length 1-4,
	 * system time 5-8, process ID 9, PDU type 10, request ID 11-14, error status 15, error index
	 * 16, reserved from 17.
	 */
	public HeaderParser() {
	}

	/**
	 * PDU errorCheck() size=1 byte how -# ErrorStatus<br>
	 * -# ErrorIndex<br>
	 * 
	 * @param pdu
	 *            IPDU
	 * @throws PolicyViolationException
	 * @throws ChannelException
	 * @throws StructureException
	 */
	public void errorCheck(IPDU pdu) throws PolicyViolationException,
			ChannelException, StructureException {
		int iTmp = pdu.getHeader(POS_ERROR_STATUS);
		int iTmp2 = -1;

		// This method always throws. Codes 1 and 5 get their own exceptions, and any other value,
		// 0 included, gives ChannelException.
		switch (iTmp) {
		case 1:// POLICY-VIOLATION(1)<br>
			throw new PolicyViolationException(new StringBuffer("(errorCode=")
					.append(iTmp).append(")").toString());
		case 5:// 프로토콜구조 또는 NMI구문에러(5)<br>
			// The error index is read only for code 5 and appears in the message as status/index.
			iTmp2 = pdu.getHeader(POS_ERROR_INDEX);
			throw new StructureException(new StringBuffer("(errorCode=")
					.append(iTmp).append("/").append(iTmp2).append(")")
					.toString());
		default:
			// 정의되지 않은 정책오류 및 기타 예외처리<br>
			throw new ChannelException(new StringBuffer(
					"unknown Exception(errorCode=").append(iTmp).append(")")
					.toString());
		}
	}

	/**
	 * 현재 position 기준 index 위치의 byte를 부호 없는 int로 반환<br>
	 * @param buffer ByteBuffer
	 * @param index int
	 * @return return int 
	 * @throws BufferOverflowException
     * @throws BufferUnderflowException
	 */
	public int getByte(final ByteBuffer buffer, final int index) throws BufferOverflowException,
	  BufferUnderflowException {
	    // The absolute get leaves position unchanged. An index past the limit throws
	    // IndexOutOfBoundsException.
	    final int position = buffer.position() + index;
        // The mask makes the byte unsigned, so stored -1 returns 255.
        return 0xff & buffer.get(position);
  }

	/**
	 * 현재 position 기준 index 위치에 byte를 씀<br>
	 * @param buffer ByteBuffer
	 * @param index int
	 * @param value int 
	 * @throws BufferOverflowException
	 * @throws BufferUnderflowException
	 */
        public void setByte(final ByteBuffer buffer, final int index, int value) throws BufferOverflowException,
        BufferUnderflowException {
          final int position = buffer.position() + index;
          // Only the low 8 bits are kept, so 300 is stored as 44.
          buffer.put(position, (byte) value);
        }

	/**
	 * 현재 position 기준 index 위치의 4 bytes integer를 읽음
	 * @param buffer ByteBuffer
	 * @param index int
	 * @return return int 
	 * @throws IndexOutOfBoundsException
     * @throws BufferOverflowException
     * @throws BufferUnderflowException
	 */
	public int getBytes(final ByteBuffer buffer, final int index) throws IndexOutOfBoundsException, BufferOverflowException, BufferUnderflowException {
           
          final int position = buffer.position();
          int result = 0;
          try {
            // Position is moved temporarily and restored in finally, even if reading fails. The
            // int is read with the buffer's byte order, big-endian by default.
            buffer.position(position + index);
            final IntBuffer value = buffer.asIntBuffer();
            result = value.get(0);
          }
          finally {
            buffer.position(position);
          }
          return result;
	}

  /**
   * 현재 position 기준 index 위치에 4 bytes integer를 씀
   * @param buffer ByteBuffer
   * @param index int
   * @param value int 
   * @throws IndexOutOfBoundsException
   * @throws BufferOverflowException
   * @throws BufferUnderflowException
   */
        public void setBytes(final ByteBuffer buffer, final int index, int value) 
          throws IndexOutOfBoundsException, BufferOverflowException, BufferUnderflowException {
          final int position = buffer.position();
          try {
            buffer.position(position + index);
            // The same temporary move is used for writing: 4 bytes at position+index, in the
            // buffer's byte order, with the position restored afterwards.
            final IntBuffer intBuffer = buffer.asIntBuffer();
            intBuffer.put(0, value);
          }
          finally {
            buffer.position(position);
          }
        }
}
