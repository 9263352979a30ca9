package com.fendanex.net.omp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendanex.net.omp.OMPAdaptor;

import java.util.Date;

import org.junit.Test;

public class OMPPDUTest {

	private static final int[] TYPES = { 1, 2, 4, 5, 6, 9, 64, 66, 67, 192, 193 };
	private static final Object[] VALUES = { Boolean.TRUE, Integer.valueOf(-12345), "hello", null, "1.3.6.1.4",
			Float.valueOf(1.5f), "127.0.0.1", Long.valueOf(4000000000L), new Date(1700000000000L),
			new byte[] { 1, 2, 3 }, Long.valueOf(Long.MAX_VALUE - 7) };

	private static OMPPDU roundTrip(OMPPDU pdu) throws Exception {
		pdu.encode();
		OMPPDU back = new OMPPDU();
		back.setByteBuffer(pdu.getByteBuffer());
		back.decode();
		return back;
	}

	private static OMPPDU pduOfEveryType() {
		OMPPDU pdu = new OMPPDU();
		pdu.setHeader(10, 3);
		pdu.setHeader(11, 77);
		for (int i = 0; i < TYPES.length; i++) {
			pdu.addVarBind("5.1." + (i + 1) + ".0", TYPES[i], VALUES[i]);
		}
		return pdu;
	}

	private static void assertEveryType(OMPPDU back) {
		assertEquals(3, back.getHeader(10));
		assertEquals(77, back.getHeader(11));
		assertEquals(TYPES.length, back.getVarBindSize());
		for (int i = 0; i < TYPES.length; i++) {
			assertEquals("5.1." + (i + 1) + ".0", back.getOID(i + 1));
			Object value = back.getValue(i + 1);
			if (VALUES[i] == null) {
				assertNull(value);
			} else if (VALUES[i] instanceof byte[]) {
				assertArrayEquals((byte[]) VALUES[i], (byte[]) value);
			} else {
				assertEquals("type " + TYPES[i], VALUES[i], value);
			}
		}
	}

	@Test
	public void everyValueTypeEncodesAndDecodesBack() throws Exception {
		assertEveryType(roundTrip(pduOfEveryType()));
	}

	@Test
	public void cipherFlagMarksThePduAndStillDecodesBack() throws Exception {
		Properties.getInstance().setCipher(true);
		try {
			OMPPDU pdu = pduOfEveryType();
			assertEquals(0xFF000000, pdu.getHeader(18));
			assertEveryType(roundTrip(pdu));
		} finally {
			Properties.getInstance().setCipher(false);
		}
	}

	@Test
	public void trimSettingsCutTheDump() throws Exception {
		OMPAdaptor adaptor = OMPAdaptor.getInstance();
		try {
			adaptor.setMessageTrimLength(-1);
			fail("negative length accepted");
		} catch (IllegalArgumentException expected) {
		}
		OMPPDU pdu = pduOfEveryType();
		pdu.encode();
		int length = pdu.getHeader(1);
		adaptor.setMessageTrimLength(4);
		adaptor.setMessageTrimEnable(true);
		assertTrue(pdu.toString().contains("{01 " + String.format("%02x", length >>> 24) + " "));
		assertTrue(pdu.toString().contains("...(" + (length - 4) + " more)}"));
		adaptor.setMessageTrimEnable(false);
		assertTrue(!pdu.toString().contains("more)"));
	}
}
