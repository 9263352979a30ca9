/*
 * Holds a method string and flags named for WALK, GET and index, all set only through the
 * constructor.
 */
package com.fendanex.agent.was.util;

public class MIBElement {

	public String method;
	public boolean isWALK;
	public boolean isGET;
	public boolean isIndex;
	
	public MIBElement(
			String newMethod
			, boolean newIsWALK
			, boolean newIsGET
			, boolean newIsIndex) {
		method = newMethod;
		isWALK = newIsWALK;
		isGET = newIsGET;
		isIndex = newIsIndex;
	}
}
