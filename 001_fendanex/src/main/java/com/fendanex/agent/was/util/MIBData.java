package com.fendanex.agent.was.util;

/**
 * Plain holder. type starts at 4, value at null, oid empty.
 */
public class MIBData {
	
	public String oid = "";
	public int type = 4;
	public Object value = null;
	
}
