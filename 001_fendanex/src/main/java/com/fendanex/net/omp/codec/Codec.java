/*
 * Shared base of EnCoder and DeCoder, holding the tag-to-entity lookup tables they encode and
 * decode through. Each table maps a one-byte tag to the TLVObject that handles that type. The two
 * tables match except at OCTET_STRING, where the cipher table uses CipherOctetString. Each Codec
 * instance builds its own entity objects, so separate instances share none of them.
 */
package com.fendanex.net.omp.codec;

import com.fendanex.net.omp.codec.entity.ASNBoolean;
import com.fendanex.net.omp.codec.entity.ASNInteger;
import com.fendanex.net.omp.codec.entity.ASNIpAddress;
import com.fendanex.net.omp.codec.entity.ASNNull;
import com.fendanex.net.omp.codec.entity.ASNObjectID;
import com.fendanex.net.omp.codec.entity.ASNOctetString;
import com.fendanex.net.omp.codec.entity.ASNReal;
import com.fendanex.net.omp.codec.entity.ASNSequence;
import com.fendanex.net.omp.codec.entity.ASNTimeTick;
import com.fendanex.net.omp.codec.entity.ASNUnsigned32;
import com.fendanex.net.omp.codec.entity.CipherOctetString;
import com.fendanex.net.omp.codec.entity.N_Long64;
import com.fendanex.net.omp.codec.entity.N_ObjectIdentifier;
import com.fendanex.net.omp.codec.entity.N_Packet;
import com.fendanex.net.omp.codec.entity.TLVObject;
import com.fendanex.net.omp.codec.tag.INNPTag;

abstract class Codec {
	/**
	 * Sized 256 so any tag read as an unsigned byte (0-255) can index it; slots not filled in the
	 * constructor stay null, so an unregistered tag fails with a NullPointerException at lookup.
	 */
	protected final TLVObject[] entities = new TLVObject[256];
	protected final TLVObject[] cipher_entities = new TLVObject[256];
	
	protected Codec() {
		entities[INNPTag.BOOLEAN] = new ASNBoolean();
		entities[INNPTag.INTEGER] = new ASNInteger();
		entities[INNPTag.TIMETICK] = new ASNTimeTick();
		entities[INNPTag.UNSIGNED32] = new ASNUnsigned32();
		entities[INNPTag.OCTET_STRING] = new ASNOctetString();
		entities[INNPTag.IP_ADDRESS] = new ASNIpAddress();
		entities[INNPTag.NULL] = new ASNNull();
		entities[INNPTag.OBJECT_IDENTIFIER] = new ASNObjectID();
		entities[INNPTag.SEQUENCE] = new ASNSequence();
		entities[INNPTag.N_LONG64] = new N_Long64();
		entities[INNPTag.N_OBJECT_ID] = new N_ObjectIdentifier();
		entities[INNPTag.REAL] = new ASNReal();
		entities[INNPTag.N_PACKET] = new N_Packet();
		
		// Filled with fresh instances rather than references to the objects in entities, so the
		// cipher and plain tables never hand out the same entity object.
		cipher_entities[INNPTag.BOOLEAN] = new ASNBoolean();
		cipher_entities[INNPTag.INTEGER] = new ASNInteger();
		cipher_entities[INNPTag.TIMETICK] = new ASNTimeTick();
		cipher_entities[INNPTag.UNSIGNED32] = new ASNUnsigned32();
		cipher_entities[INNPTag.OCTET_STRING] = new CipherOctetString ();
		cipher_entities[INNPTag.IP_ADDRESS] = new ASNIpAddress();
		cipher_entities[INNPTag.NULL] = new ASNNull();
		cipher_entities[INNPTag.OBJECT_IDENTIFIER] = new ASNObjectID();
		cipher_entities[INNPTag.SEQUENCE] = new ASNSequence();
		cipher_entities[INNPTag.N_LONG64] = new N_Long64();
		cipher_entities[INNPTag.N_OBJECT_ID] = new N_ObjectIdentifier();
		cipher_entities[INNPTag.REAL] = new ASNReal();
		cipher_entities[INNPTag.N_PACKET] = new N_Packet();
	}		
}
