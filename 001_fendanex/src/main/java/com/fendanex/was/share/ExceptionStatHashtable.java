package com.fendanex.was.share;

import java.util.Hashtable;

/**
 * Error count per exception kind, keyed by the exception's class name, held by Stat.
 */
public class ExceptionStatHashtable extends Hashtable {
	private static final long serialVersionUID = -3409172885246601117L;
}
