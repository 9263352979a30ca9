/*
 * Runs UDPTest.main against a loopback socket on a free port and checks the single datagram it
 * sends: a type byte of 5, the hash of the first argument, and a send time in milliseconds.
 */
package com.fendanex.agent.was.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class UDPTestTest {

	@Test
	public void mainSendsTypeKeyAndTimeInOneDatagram() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(10000);
			long before = System.currentTimeMillis();
			UDPTest.main(new String[] { "agent-7", "127.0.0.1", String.valueOf(socket.getLocalPort()) });
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			socket.receive(packet);
			// 13 bytes is one type byte, a 4-byte int and an 8-byte long.
			assertEquals(13, packet.getLength());
			ByteBuffer data = ByteBuffer.wrap(packet.getData());
			assertEquals(5, data.get());
			assertEquals("agent-7".hashCode(), data.getInt());
			long time = data.getLong();
			// The time must fall between the moment before main ran and now.
			assertTrue(before <= time && time <= System.currentTimeMillis());
		}
	}
}
