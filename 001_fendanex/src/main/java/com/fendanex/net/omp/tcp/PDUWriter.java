/*
 * Turns OMP PDUs into byte buffers and hands them to the shared WriteHandler for a SocketChannel.
 * The IPDU form of write stamps the error status and current time, adds the identification key to
 * error-free replies and encodes. It then calls the ByteBuffer form, which checks the size and the
 * connection before queuing. writeAttest builds an empty or authentication PDU with createPDU and
 * registers a Result with SessionManager under the channel key. Only then does it queue the bytes,
 * and it returns that Result.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.Result;
import com.fendanex.net.omp.StructureException;
import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * @description OMP PDU 전송
 */
class PDUWriter {
	private final Logger logger = Logger.getLogger(PDUWriter.class);
	
	/**
	 * @description constructor for PDUWriter
	 */
	PDUWriter(HeaderParser parser) {
	}
    
    private KeyGenerator keyGenerator = new KeyGenerator();

	/**
	 * @description IPDU 전송
	 * @param agent_key		agent key
	 * @param sc			socket channel
	 * @param pdu			IPDU
	 * @param errCode		error code
	 */
	void write(String agent_key, SocketChannel sc, IPDU pdu, int errCode) throws StructureException, ChannelException {
		
		try {
			pdu.setHeader(IHeader.ERROR_STATUS, errCode);
			// SYSTEM_TIME is whole seconds since the epoch, cast to int.
			pdu.setHeader(IHeader.SYSTEM_TIME, (int)(System.currentTimeMillis()/1000));			
			
			if(!pdu.isDecode()) {
				pdu.decode();
			}
			
			int size = pdu.getVarBindSize();
			// Only an error-free reply with at least one var-bind gets the identification key. The
			// OID at position size is read, and var-bind 1 is updated to carry the key as an octet
			// string under that OID.
			if(0 == errCode && 0 < size) {
				String oid = pdu.getOID(size);
				pdu.updateVarBind(1, oid, INNPTag.OCTET_STRING,
						OMPAdaptor.getInstance().getIdentificationKey());
			}			
					
			if(!pdu.isEncode()) {
				pdu.encode();
			}
		} catch(EncodeException e) {
			throw new StructureException(e.getMessage(), e);
		} catch(DecodeException e) {
			throw new StructureException(e.getMessage(), e);
		} catch(Throwable t) {
			// Any other failure, Errors included since Throwable is caught, is logged and rethrown
			// as StructureException.
			logger.error(new StringBuffer("[L02P05S01-jdoe-0000]=").append(t.getMessage()).toString(), t);
			// The pdu was not made ready, so nothing is sent.
			throw new StructureException(t.getMessage(), t);
		}
		write(agent_key, sc, pdu.getByteBuffer(), true);
	}

	/**
	 * @description 전송
	 * @param agent_key agent key
	 * @param channel socket channel
	 * @param buffer 전송할 버퍼
	 * @param addLast 마지막작업여부
	 */
	int write(String agent_key, SocketChannel channel, ByteBuffer buffer, boolean addLast)
			throws StructureException, ChannelException {			
		// The size checked and returned is the remaining byte count, limit minus position;
		// position 0 and limit 120 gives 120.
		if(ReadHandler.MAX_DATA_SIZE < (buffer.limit() - buffer.position())) {
			throw new StructureException(new StringBuffer("write big size(size=").append(buffer.limit() - buffer.position()).append(")").toString());
		}
		int result = (buffer.limit() - buffer.position());
		if(channel.isConnected()) {
			// The count is returned once the buffer has been handed to WriteHandler.
			WriteHandler.getInstance().write(agent_key, channel, buffer, addLast);
			return result;
		} else {			
			StringBuffer sb = new StringBuffer();
			sb.append("socketchannel is not connected --channel=");
			try {
				// Appending the channel calls its toString, which is guarded so that a failure
				// there cannot replace the ChannelException.
				sb.append(channel);	
			} catch (Throwable t) {
				sb.append("channel.toString() ERROR");
			}
			throw new ChannelException(sb.toString());
		}
	}
	
	Result writeAttest(SocketChannel channel, int type, int wait_time)
			throws ChannelException, EncodeException {
		IPDU pdu = null;
		// Only EMPTY and AUTHENTICATION are accepted; any other type throws a RuntimeException
		// before anything is registered or sent.
		if(NBSession.EMPTY == type) {
			pdu = createPDU(NBSession.EMPTY);
		} else if(NBSession.AUTHENTICATION == type) {
			pdu = createPDU(NBSession.AUTHENTICATION);
			String id_key = OMPAdaptor.getInstance().getIdentificationKey();
			pdu.addVarBind("1.1.1.1", INNPTag.OCTET_STRING, id_key);
		} else {
			throw new RuntimeException(
					new StringBuffer("Negative type --")
					.append(type).toString()); 
		}
		if(!pdu.isEncode()) {
			pdu.encode();
		}
		
		StringBuffer sb = new StringBuffer();
		keyGenerator.createChannelKey(channel, sb);
		String channel_key = sb.toString();		
		Result result = new Result(wait_time);
		// The Result is registered under the channel key before the write, so it is already in
		// place when a reply to this PDU arrives.
		SessionManager.getInstance().registAttest(channel_key, result);
		
		write(null, channel, pdu.getByteBuffer(), false);
		
		return result;
	}	
	
	IPDU createPDU(int type) throws IllegalArgumentException,
			PolicyViolationException {
		IPDU result = new OMPPDU();
			
		result.setHeader(IHeader.VERSION, IHeader.VERSION_1);
		result.setHeader(IHeader.SYSTEM_TIME, (int)(System.currentTimeMillis()/1000));
		result.setHeader(IHeader.PROCESS_ID, OMPAdaptor.PROCESS_ID);
		result.setHeader(IHeader.PDU_TYPE, type);
		// REQUEST_ID comes from SequenceGenerator, keyed by the identification key and narrowed to
		// int.
		result.setHeader(IHeader.REQUEST_ID,
				SequenceGenerator.getInstance().getID(OMPAdaptor.getInstance().getIdentificationKey()).intValue());
		result.setHeader(IHeader.ERROR_STATUS, 0);
		result.setHeader(IHeader.ERROR_INDEX, 0);
		
		return result;
	}
}
