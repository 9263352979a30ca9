package com.fendanex.net.omp.util;

import java.nio.ByteBuffer;

/**
 * Writes a readable hex dump of a buffer's bytes, from its position to its limit, for log
 * messages. The dump is cut to MAX_TRIM_LENGTH bytes when trimming applies. The buffer's position
 * and limit are left as they were.
 */
public class ObjectConverter {
	/** Most bytes a trimmed dump shows (OMPAdaptor.setMessageTrimLength). */
	public static int MAX_TRIM_LENGTH = 256;
	/** Whether dumps are trimmed (OMPAdaptor.setMessageTrimEnable). */
	public static boolean TRIM_ENABLE = true;

	private ObjectConverter() {
	}

	public static ObjectConverter newInstance() {
		return new ObjectConverter();
	}

	/**
	 * Dumps buffer into sb, trimmed when TRIM_ENABLE is set.
	 */
	public void toString(ByteBuffer buffer, StringBuffer sb) {
		toString(buffer, sb, TRIM_ENABLE);
	}

	/**
	 * Dumps buffer into sb as "[pos=p,lim=l]{01 0a ...}", cut to MAX_TRIM_LENGTH bytes when trim
	 * is set.
	 */
	public void toString(ByteBuffer buffer, StringBuffer sb, boolean trim) {
		if (null == buffer) {
			sb.append("null");
			return;
		}
		int position = buffer.position();
		int limit = buffer.limit();
		int end = limit;
		if (trim && limit - position > MAX_TRIM_LENGTH) {
			end = position + MAX_TRIM_LENGTH;
		}
		sb.append("[pos=").append(position).append(",lim=").append(limit).append("]{");
		for (int i = position; i < end; i++) {
			int b = buffer.get(i) & 0xff;
			if (i > position) {
				sb.append(' ');
			}
			sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		if (end < limit) {
			sb.append(" ...(").append(limit - end).append(" more)");
		}
		sb.append('}');
	}
}
