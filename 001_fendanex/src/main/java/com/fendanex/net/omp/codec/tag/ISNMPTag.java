/*
 * Application-class primitive tag bytes, numbered 0, 2 and 3.
 */
package com.fendanex.net.omp.codec.tag;

public interface ISNMPTag
	extends IASNTag
{
	public static final int IP_ADDRESS		= 0x40;
	public static final int UNSIGNED32		= 0x42;
	public static final int TIMETICK		= 0x43;
}
