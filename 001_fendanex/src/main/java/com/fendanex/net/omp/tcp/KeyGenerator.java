package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.Session;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * 세션, PDU, 채널 정보로 식별용 키 문자열을 만듦
 */

class KeyGenerator {
	public KeyGenerator() {
	}

	/**
	 *
	 * @param session Session
	 * @param pdu IPDU
	 * @param result StringBuffer
	 * @throws NullPointerException
	 */
	public void createKey(Session session, IPDU pdu, StringBuffer result)
			throws NullPointerException {

		result.append(session.getAgentID());

		createKey(pdu, result);
	}

	/**
	 *
	 * @param agentID String
	 * @param pdu IPDU
	 * @param result StringBuffer
	 * @throws NullPointerException
	 */
	public void createKey(String agentID, IPDU pdu, StringBuffer result)
			throws NullPointerException {

		result.append(agentID);

		createKey(pdu, result);
	}

	/**
	 *
	 * @param pdu IPDU
	 * @param result StringBuffer
	 * @throws NullPointerException
	 */
	public void createKey(IPDU pdu, StringBuffer result) throws NullPointerException {
		// This builds a key of the form agentID_type-requestID.
		int type = pdu.getHeader(HeaderParser.POS_PDU_TYPE);

		result.append("_");

		// 타입 1, 2 외에는 모두 7로 취급
		if (type == NBSession.EMPTY  ||
				type == NBSession.AUTHENTICATION) {
			result.append(type);
		} else{
			// Types 3 and 4 with the same request ID produce the same key.
			result.append(Session.RESPONSE);
		}

		// 부호 없는 32비트 request id
		long requestID = 0xffffffffL
				& pdu.getHeader(HeaderParser.POS_REQUEST_ID);

		// Because of the mask, request ID -1 becomes 4294967295, so agent "A1" with type 2 gives
		// "A1_2-4294967295".
		result.append("-").append(requestID);
	}

	/**
	 * 로컬주소:포트_리모트주소:포트-프로세스ID 형태의 키
	 *
	 * @param session Session
	 * @param result StringBuffer
	 */
	public void createKey(Session session, StringBuffer result)
			throws IllegalArgumentException, ChannelException {

		if (null == session) {
			throw new IllegalArgumentException(
					"param(session, result) is null");
		}

		result.append(session.getLocalHostAddress());
		result.append(":").append(session.getLocalHostPort());
		result.append("_");
		result.append(session.getRemoteHostAddress());
		result.append(":").append(session.getRemoteHostPort());
		result.append("-").append(session.getProcessID());
	}

	/**
	 * 세션의 로컬주소_로컬포트를 키로 사용
	 *
	 * @param session Session
	 * @param result StringBuffer
	 * @throws ChannelException
	 */
	public void createChannelKey(Session session, StringBuffer result)
			throws ChannelException {

		if (null == session) {
			throw new ChannelException("session is null");
		}

		result.append(session.getLocalHostAddress());
		result.append("_");
		result.append(session.getLocalHostPort());
	}

	/**
	 * 채널 로컬->리모트호스트쌍을 유니크키로 사용
	 *
	 * @param channel SocketChannel
	 * @param result StringBuffer
	 * @throws ChannelException
	 */
	public void createChannelKey(SocketChannel channel, StringBuffer result)
			throws ChannelException {
		if(null == channel){
			throw new ChannelException("channel is null");
		}
		
		try{
			Socket socket = channel.socket();
			
			try{
				String localAddress = socket.getLocalAddress().getHostAddress();
				// 0.0.0.0인 case 127.0.0.1로 보정함
				if(null != localAddress && "0.0.0.0".equals(localAddress.trim())){
					// A wildcard local address is written as loopback, so keys never contain
					// 0.0.0.0.
					localAddress = "127.0.0.1";
				}
				
				result.append(localAddress);
				
				result.append(":").append(socket.getLocalPort());
			}catch(Throwable t){
				// An unreadable part becomes UNKNOWN:UNKNOWN instead of failing. For an
				// unconnected channel, the null remote address is absorbed by the second inner
				// catch.
				result.append("UNKNOWN:UNKNOWN");
			}
			result.append("_");
			try{
				InetSocketAddress addr = (InetSocketAddress)socket.getRemoteSocketAddress();
				
				result.append(addr.getAddress().getHostAddress());
				result.append(":").append(addr.getPort());
			}catch(Throwable t){
				result.append("UNKNOWN:UNKNOWN");
			}
		}catch(NullPointerException e){
			// The inner blocks absorb their own failures, so these catches only see errors from
			// channel.socket() or the appends outside them.
			throw new ChannelException("socket is null");
		}catch(Throwable e){
			throw new ChannelException(e.getMessage());
		}
	}
}
