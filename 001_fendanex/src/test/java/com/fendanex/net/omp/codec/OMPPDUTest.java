/*
 * Round-trips OMPPDU through encode, the encoded buffer and decode. The cases cover every value
 * type, the cipher flag on and off, editing bindings of a PDU that is already encoded, and nested
 * sequences. Other tests check N_Packet equality and length checks, and the trimmed hex dump that
 * toString prints. The cipher flag in Properties and the trim settings in OMPAdaptor are global,
 * and the cipher tests reset the flag in finally.
 */
package com.fendanex.net.omp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.codec.entity.ASNSequence;
import com.fendanex.net.omp.codec.entity.N_Packet;
import com.fendanex.net.omp.codec.entity.TLVObject;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

public class OMPPDUTest {

	/**
	 * TYPES and VALUES are parallel arrays: value i is encoded with type i under OID 5.1.(i+1).0.
	 * For example, index 3 is NULL with a null value.
	 */
	private static final int[] TYPES = { INNPTag.BOOLEAN, INNPTag.INTEGER, INNPTag.OCTET_STRING, INNPTag.NULL,
			INNPTag.OBJECT_IDENTIFIER, INNPTag.REAL, INNPTag.IP_ADDRESS, INNPTag.UNSIGNED32, INNPTag.TIMETICK,
			INNPTag.N_PACKET, INNPTag.N_LONG64 };
	private static final Object[] VALUES = { Boolean.TRUE, Integer.valueOf(-12345), "hello", null, "1.3.6.1.4",
			Float.valueOf(1.5f), "127.0.0.1", Long.valueOf(4000000000L), new Date(1700000000000L),
			new byte[] { 1, 2, 3 }, Long.valueOf(Long.MAX_VALUE - 7) };

	/**
	 * Decoding into a new OMPPDU from only the encoded buffer shows that the bytes alone carry the
	 * headers and bindings.
	 */
	private static OMPPDU roundTrip(OMPPDU pdu) throws Exception {
		pdu.encode();
		OMPPDU back = new OMPPDU();
		back.setByteBuffer(pdu.getByteBuffer());
		back.decode();
		return back;
	}

	private static OMPPDU pduOfEveryType() {
		OMPPDU pdu = new OMPPDU();
		pdu.setHeader(IHeader.PDU_TYPE, 3);
		pdu.setHeader(IHeader.REQUEST_ID, 77);
		for (int i = 0; i < TYPES.length; i++) {
			pdu.addVarBind("5.1." + (i + 1) + ".0", TYPES[i], VALUES[i]);
		}
		return pdu;
	}

	private static void assertEveryType(OMPPDU back) {
		assertEquals(3, back.getHeader(IHeader.PDU_TYPE));
		assertEquals(77, back.getHeader(IHeader.REQUEST_ID));
		assertEquals(TYPES.length, back.getVarBindSize());
		for (int i = 0; i < TYPES.length; i++) {
			assertEquals("5.1." + (i + 1) + ".0", back.getOID(i + 1));
			Object value = back.getValue(i + 1);
			// A null value needs assertNull, and byte arrays are compared by content because array
			// equals compares identity.
			if (VALUES[i] == null) {
				assertNull(value);
			} else if (VALUES[i] instanceof byte[]) {
				assertArrayEquals((byte[]) VALUES[i], (byte[]) value);
			} else {
				// The message names the type code, so a failure shows which type did not survive.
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
			// With the cipher on, the RESERVED header already reads 0xFF000000 right after the PDU
			// is built, before any encode.
			assertEquals(0xFF000000, pdu.getHeader(IHeader.RESERVED));
			assertEveryType(roundTrip(pdu));
		} finally {
			// Restored in finally so that a failed assertion cannot leave the cipher on for later
			// tests.
			Properties.getInstance().setCipher(false);
		}
	}

	private static OMPPDU pdu(String... oids) {
		OMPPDU pdu = new OMPPDU();
		for (String oid : oids) {
			pdu.addVarBind(oid, INNPTag.OCTET_STRING, oid);
		}
		return pdu;
	}

	/**
	 * Renders the decoded bindings as "oid=value" separated by spaces. The trim drops the trailing
	 * space.
	 */
	private static String bindings(OMPPDU pdu) throws Exception {
		OMPPDU back = roundTrip(pdu);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= back.getVarBindSize(); i++) {
			sb.append(back.getOID(i)).append('=').append(back.getValue(i)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void encodingAgainCarriesUpdatedDeletedAndAddedBindings() throws Exception {
		OMPPDU pdu = pdu("1", "2");
		// Encoding first means the later edits must be picked up by the second encode in
		// roundTrip.
		pdu.encode();
		pdu.updateVarBind(1, "3", INNPTag.OCTET_STRING, "new");
		// updateVarBind replaces binding 1's OID and value in place, so it keeps its position
		// before binding 2.
		assertEquals("3=new 2=2", bindings(pdu));

		pdu = pdu("1", "2", "3");
		pdu.encode();
		// Deleting binding 2 leaves the others in their order.
		pdu.delVarBind(2);
		assertEquals("1=1 3=3", bindings(pdu));

		pdu = pdu("1", "2");
		pdu.encode();
		pdu.delVarBind(2);
		pdu.addVarBind("4", INNPTag.OCTET_STRING, "4");
		assertEquals("1=1 4=4", bindings(pdu));

		pdu = pdu("1");
		pdu.encode();
		pdu.delVarBind(1);
		pdu.encode();
		// With its only binding deleted and encoded again, the PDU is 22 bytes, and the
		// TOTAL_LENGTH header equals the bytes left in its buffer.
		assertEquals(22, pdu.getHeader(IHeader.TOTAL_LENGTH));
		assertEquals(22, pdu.getByteBuffer().remaining());
	}

	@Test
	public void nestedSequencesDecodeIntoTheirOwnElements() throws Exception {
		for (boolean cipher : new boolean[] { false, true }) {
			Properties.getInstance().setCipher(cipher);
			try {
				OMPPDU pdu = new OMPPDU();
				pdu.addVarBind("5.1", INNPTag.SEQUENCE,
						new TLVObject[] { new ASNSequence().valueOf(new VarBind("5.1.1.0", INNPTag.OCTET_STRING, "abc")) });
				TLVObject[] list = (TLVObject[]) roundTrip(pdu).getValue(1);
				assertEquals(1, list.length);
				// The inner sequence decodes to its own elements, the OID first and the value
				// second. The OID is compared through toString.
				TLVObject[] binding = (TLVObject[]) list[0].getValue();
				assertEquals("5.1.1.0", binding[0].getValue().toString());
				assertEquals("cipher " + cipher, "abc", binding[1].getValue());
			} finally {
				Properties.getInstance().setCipher(false);
			}
		}
	}

	@Test
	public void decodedPacketsPrintCompareByContentAndRefuseANegativeLength() throws Exception {
		// Tag 0xC0, length 2, then the two content bytes 7 and 8.
		byte[] bytes = { (byte) 0xC0, 2, 7, 8 };
		TLVObject one = new N_Packet().valueOf(ByteBuffer.wrap(bytes));
		assertTrue(one.toString().contains("Buffer=null"));
		// Two separate decodes of the same bytes compare equal, so equality depends on content.
		assertEquals(one, new N_Packet().valueOf(ByteBuffer.wrap(bytes)));
		try {
			// 0x84 is the long form of a BER length, with four length bytes to follow. 80 00 00 00
			// read as a signed int is Integer.MIN_VALUE, which must be refused.
			new N_Packet().valueOf(ByteBuffer.wrap(new byte[] { (byte) 0xC0, (byte) 0x84, (byte) 0x80, 0, 0, 0 }));
			fail("negative length accepted");
		} catch (DecodeException expected) {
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
		// TOTAL_LENGTH is only set once the PDU has been encoded.
		int length = pdu.getHeader(IHeader.TOTAL_LENGTH);
		adaptor.setMessageTrimLength(4);
		adaptor.setMessageTrimEnable(true);
		// With a trim length of 4, the dump opens with byte 01 and then the top byte of
		// TOTAL_LENGTH, which is 00 for any length under 16 MB.
		assertTrue(pdu.toString().contains("{01 " + String.format("%02x", length >>> 24) + " "));
		// The suffix counts the bytes that are not shown. For example, a 150-byte PDU trimmed to 4
		// ends "...(146 more)}".
		assertTrue(pdu.toString().contains("...(" + (length - 4) + " more)}"));
		adaptor.setMessageTrimEnable(false);
		assertTrue(!pdu.toString().contains("more)"));
	}
}
