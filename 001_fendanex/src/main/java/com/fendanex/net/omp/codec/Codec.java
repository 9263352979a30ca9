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

abstract class Codec {
	/**
	 * Indexed by the unsigned tag byte (0-255); unset slots are null, so an unknown tag fails at
	 * lookup.
	 */
	protected final TLVObject[] entities = new TLVObject[256];
	/**
	 * Same as entities except tag 4 uses CipherOctetString; add a new tag to both tables.
	 */
	protected final TLVObject[] cipher_entities = new TLVObject[256];
	
	protected Codec() {
		entities[1] = new ASNBoolean();
		entities[2] = new ASNInteger();
		entities[67] = new ASNTimeTick();
		entities[66] = new ASNUnsigned32();
		entities[4] = new ASNOctetString();
		entities[64] = new ASNIpAddress();
		entities[5] = new ASNNull();
		entities[6] = new ASNObjectID();
		entities[48] = new ASNSequence();
		entities[193] = new N_Long64();
		entities[194] = new N_ObjectIdentifier();
		entities[9] = new ASNReal();
		entities[192] = new N_Packet();
		
		cipher_entities[1] = new ASNBoolean();
		cipher_entities[2] = new ASNInteger();
		cipher_entities[67] = new ASNTimeTick();
		cipher_entities[66] = new ASNUnsigned32();
		cipher_entities[4] = new CipherOctetString ();
		cipher_entities[64] = new ASNIpAddress();
		cipher_entities[5] = new ASNNull();
		cipher_entities[6] = new ASNObjectID();
		cipher_entities[48] = new ASNSequence();
		cipher_entities[193] = new N_Long64();
		cipher_entities[194] = new N_ObjectIdentifier();
		cipher_entities[9] = new ASNReal();
		cipher_entities[192] = new N_Packet();
	}		
}
