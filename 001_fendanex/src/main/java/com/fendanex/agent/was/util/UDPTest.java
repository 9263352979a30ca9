/*
 * Sends one UDP datagram to the host and port given on the command line, then closes the socket.
 * The payload is built by getThroughput: a byte 5, the hash code of the AgentID argument and the
 * current time in milliseconds.
 */
package com.fendanex.agent.was.util;

import com.fendanex.was.share.ByteBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPTest {

	/**
	 * UDP용 테스트가젝트
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Fewer than three arguments prints usage and exits with status 0.
		if(args.length < 3)
		{
			System.out.println("Usage: "+UDPTest.class.getName()+" AgentID ip port");
			System.exit(0);
		}
		
		System.out.println("AgentID = "+args[0]);
		System.out.println("IP = "+args[1]);
		System.out.println("PORT = "+args[2]);
		
		DatagramSocket udpSocket = null;
		DatagramPacket udpPacket = null;
		
		int port = Integer.parseInt(args[2]);
		
		try {
			/*******************************************************
			 * 패킷 전송
			 *******************************************************/
			byte[] data = getThroughput(args);
			udpPacket = new DatagramPacket(data, (data==null?0:data.length), InetAddress.getByName(args[1]), port);
			udpSocket = new DatagramSocket();
			udpSocket.send(udpPacket);
			udpPacket = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (udpSocket != null) {
				try {
					udpSocket.close();
					udpSocket = null;
				} catch (Exception ignore){}
			}
		}
	}
	
	/**
	 * Writes 1 + 4 + 8 = 13 bytes, matching the buffer's size argument. Different AgentID strings
	 * can share a hash code.
	 */
	public static byte[] getThroughput(String[] args){
		ByteBuffer data = new ByteBuffer(13);
		data.writeByte((byte) 5);
		data.writeInt(args[0].hashCode());
		
		System.out.println("PUSH_KEY : "+args[0].hashCode());
		
		long timeStamp = System.currentTimeMillis();
		data.writeLong(timeStamp);
		
		System.out.println("Time Stemp : "+timeStamp);
		
		return data.getBytes();
	}

}
