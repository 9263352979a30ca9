/*
 * Checks that Util.validate turns a MIBData that holds a map into type 192 with the same OID, with
 * the value serialized to bytes that BeansUtil.getObject reads back as an equal map.
 */
package com.fendanex.agent.was.util;

import static org.junit.Assert.assertEquals;

import com.fendanex.was.share.BeansUtil;

import java.util.HashMap;

import org.junit.Test;

public class UtilTest {

	@Test
	public void validateSerializesAMapAsType192() {
		HashMap map = new HashMap();
		map.put("LogLevel", "DEBUG");
		map.put("count", Integer.valueOf(3));
		MIBData data = new MIBData();
		data.oid = "5.1.1.0";
		data.value = map;

		MIBData result = Util.validate(data);

		assertEquals(192, result.type);
		assertEquals("5.1.1.0", result.oid);
		assertEquals(map, BeansUtil.getObject((byte[]) result.value));
	}
}
