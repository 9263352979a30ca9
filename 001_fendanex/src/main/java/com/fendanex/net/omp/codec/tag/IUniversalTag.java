/*
 * Universal-class tag bytes, all primitive except SEQUENCE, 0x30, which is tag 16 with the
 * constructed bit 0x20 set.
 */
package com.fendanex.net.omp.codec.tag;

public interface IUniversalTag
	extends IASNTag
{
	public static final int BOOLEAN				= 0x01;
	public static final int INTEGER				= 0x02;
	public static final int NULL				= 0x05;
	public static final int OCTET_STRING		= 0x04;
	public static final int OBJECT_IDENTIFIER	= 0x06;
	public static final int REAL				= 0x09;
	public static final int SEQUENCE			= 0x30;
}
