/*
 * Mutable holder of an OID, its type tag, octet string by default, and its value.
 */
package com.fendanex.agent.was.util;

import com.fendanex.net.omp.codec.tag.INNPTag;

public class MIBData {
	
	public String oid = "";
	public int type = INNPTag.OCTET_STRING;
	public Object value = null;
	
}
