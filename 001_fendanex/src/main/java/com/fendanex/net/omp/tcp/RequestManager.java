/*
 * Routes incoming OMP requests to registered request handlers, and matches incoming responses to
 * the handlers or Result objects waiting for them. The singleton starts a HandlerMonitor when it
 * is created. regist and release add and remove waiters in that monitor's per-agent maps, keyed
 * first by agent id and then by a key built from the agent id and the PDU. receiveResponse finds
 * the waiter through the same maps and removes it once it reports itself unavailable. Registration
 * and release are synchronized on the instance, but receiveResponse is not.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.IAvailable;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.IRequestHandler;
import com.fendanex.net.omp.IResponseHandler;
import com.fendanex.net.omp.Result;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.StructureException;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.util.ObjectConverter;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class RequestManager {
	private static RequestManager instance = null;
	
	/**
	 * init() runs inside the class lock right after construction, so the monitor is started before
	 * any other caller gets the instance.
	 */
	public static RequestManager getInstance() {
		synchronized(RequestManager.class) {
			if(null == instance) {
				instance = new RequestManager();
				instance.init();
			}
			return instance;
		}		
	}
	
	private HandlerMonitor monitor;
	private List requestHandlers = null;
	private Logger logger = Logger.getLogger(RequestManager.class);
	
	private KeyGenerator keyGenerator = new KeyGenerator();

	/**
	 * A handler must be available when it is registered. The list is created on the first
	 * registration and is never set back to null.
	 */
	public synchronized void registRequestHandler(IRequestHandler handler) {
		if(null == handler || !handler.isAvailable()) {
			throw new IllegalArgumentException("handler is null or not available");
		}
		if(null == requestHandlers) {
			requestHandlers = new ArrayList();
		}
		requestHandlers.add(handler);
	}

	public synchronized void receiveRequest(String agent_id, SocketChannel channel, IPDU pdu)
			throws IllegalArgumentException {
		if(null == pdu || null == agent_id) {
			throw new IllegalArgumentException("agent_id or pdu is null");
		}
		
		if(null != requestHandlers) {
			IRequestHandler handler = null;
			// Walking from the end lets an unavailable handler be removed by index without
			// shifting the entries still to be visited. Every available handler receives the same
			// pdu.
			for(int i=requestHandlers.size() - 1; i >= 0; i--) {
				handler = (IRequestHandler)requestHandlers.get(i);
				if(handler.isAvailable()) {
					handler.receiveRequest(pdu);
				} else {
					requestHandlers.remove(i);
				}
			}
		} else {
			// no handler registered: answer the request with an error
			PDUWriter writer = new PDUWriter(new HeaderParser());
			try {
				logger.error(new StringBuffer("not registry receive handler !!! --").append(pdu).toString());
				// The request is turned into a response with process id 1 and error status 2.
				// Because the handler list stays non-null after the first registration, this reply
				// is sent only when no handler was ever registered.
				pdu.setHeader(IHeader.PROCESS_ID, 1);
				pdu.setHeader(IHeader.PDU_TYPE, Session.RESPONSE);
				writer.write(agent_id, channel, pdu, 2);
			} catch(StructureException ie) {
				logger.fatal(new StringBuffer("[L01P05S02-jdoe-0001]=").append(ie.getMessage()).toString(), ie);
			} catch(ChannelException ce) {
				logger.warn(new StringBuffer("[L03P05S02-jdoe-0004]=").append(ce.getMessage()).toString(), ce);
			}
		}
	}
	
	private void init() {
		// If the monitor cannot be created or started, the error is only logged and monitor stays
		// null.
		try {
			if(null == monitor) {
				monitor = new HandlerMonitor(
					"RequestManager-HM", 10000, false);
				monitor.start();
			}
		} catch(Exception e) {
			logger.fatal("init() error!!!", e);
		}
	}
	
	public synchronized void regist(
			String agent_id, String key, IAvailable handler)
			throws IllegalArgumentException {
		if(null == handler || null == key || null == agent_id) {
			StringBuffer sb = new StringBuffer();
			sb.append("regist error --agent_id or key or handler is null")
				.append("::agent_id=").append(agent_id)
				.append(",key=").append(key)
				.append(",handler=").append(handler);
			throw new IllegalArgumentException(sb.toString());
		}
		// An available OMPResult has its request time reset. An available plain Result is wrapped
		// in a new OMPResult, so the map holds that wrapper rather than the caller's object.
		// Unavailable results and other IAvailable types are stored as given.
		if(handler instanceof OMPResult) {
			if(((OMPResult)handler).isAvailable()) {
				((OMPResult)handler).resetRequestTime();
			}
		} else if(handler instanceof Result) {
			if(((Result)handler).isAvailable()) {
				handler = new OMPResult((Result)handler);
				((OMPResult)handler).resetRequestTime();
			}
		}
		monitor.registMap(agent_id, key, handler);
	}
	
	public synchronized void release(String agentID, String key) throws IllegalArgumentException {
		if(null == key || null == agentID) {
			StringBuffer sb = new StringBuffer();
			sb.append("release error --- agent_id or key is null")
				.append("::agentID=").append(agentID)
				.append(",key=").append(key);
			throw new IllegalArgumentException(sb.toString());
		}
		monitor.releaseMap(agentID, key);
	}
	
	public synchronized void release(String agentID) {
		if(null == agentID) {
			StringBuffer sb = new StringBuffer();
			sb.append("release error --- agent_id or key is null")
				.append("::agentID=").append(agentID);
			throw new IllegalArgumentException(sb.toString());
		}		
		monitor.releaseMap(agentID);
	}	

	public void receiveResponse(String agent_id, SocketChannel channel, IPDU pdu)
			throws IllegalArgumentException {
		if(null == pdu || null == agent_id) {
			StringBuffer sb = new StringBuffer();
			sb.append("release error --- agent_id or pdu is null")
				.append("::agentID=").append(agent_id)
				.append(",pdu=").append(pdu);
			throw new IllegalArgumentException(sb.toString());
		}
		try {
			StringBuffer sb = new StringBuffer();
			
			// A missing agent map, like a missing key below, is only logged together with the PDU
			// bytes and throws nothing.
			Map handlerMap = monitor.getHandlerMap();
			Map map = (Map)handlerMap.get(agent_id);
			if(null == map) {
				sb.append("not registry --")
					.append("agentID=").append(agent_id)
					.append(",data=");
				ObjectConverter oc = ObjectConverter.newInstance();
				oc.toString(pdu.getByteBuffer(), sb);
				logger.warn(sb.toString());
				return;
			}
			// sb is still empty here, so it ends up holding just the generated key; it is cleared
			// before it is reused for the warning.
			keyGenerator.createKey(agent_id, pdu, sb);
			String key = sb.toString();
			Object obj = map.get(key);
			if(null == obj) {
				sb.setLength(0);
				sb.append("unknown response --")
					.append("agentID=").append(agent_id)
					.append(",key=").append(key)
					.append(",data=");
				ObjectConverter oc = ObjectConverter.newInstance();
				oc.toString(pdu.getByteBuffer(), sb);
				logger.warn(sb.toString());
			} else if(obj instanceof IResponseHandler) {
				IResponseHandler handler = (IResponseHandler)obj;
				if(handler.isAvailable()) {
					handler.receiveResponse(pdu);
				}
				
				// Checked again after delivery, since receiving the response can leave the handler
				// unavailable; release then removes it through the monitor under the instance
				// lock.
				if(!handler.isAvailable()) {
					release(agent_id, key);
				}
			} else if(obj instanceof Result) {
				Result result = (Result)obj;
				if(result.isAvailable()) result.setValue(pdu);

				// A finished Result is removed straight from the agent map rather than through
				// release.
				if(!result.isAvailable()) {
					map.remove(key);
				}
			} else {
				sb.setLength(0);
				sb.append("unknown class type!!! --- ")
					.append(obj.getClass());
				// Thrown so that the catch below logs it as fatal, together with the channel and
				// the PDU bytes; it does not propagate to the caller.
				throw new ClassCastException(sb.toString());
			}
		} catch(Exception e) {	
			StringBuffer sb = new StringBuffer();
			sb.append("response error::")
				.append("agentID=").append(agent_id)
				.append(",channel=");
			try {
				// Guarded like the channel description in PDUWriter, so a failing toString cannot
				// stop the fatal log.
				sb.append(channel);	
			} catch (Throwable t) {
				sb.append("channel.toString() ERROR");
			}			
			sb.append(",data=");
			ObjectConverter oc = ObjectConverter.newInstance();
			oc.toString(pdu.getByteBuffer(), sb);
			logger.fatal(sb.toString(), e);
		}
	}	
}
