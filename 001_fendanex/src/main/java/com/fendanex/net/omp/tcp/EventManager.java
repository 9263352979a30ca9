/*
 * Routes received event PDUs to registered handlers through one notifier thread, which is started
 * lazily. Per-agent handlers are kept by a HandlerMonitor under the key "event", and handlers for
 * every agent sit in one shared list. receive looks up both and queues one item for each non-empty
 * set. The notifier thread pops each item, decodes the PDU if needed, and offers every variable
 * binding to each available handler whose isNotificationEnabled accepts the binding's OID.
 * Handlers that report unavailable are removed from the list they were delivered with, which can
 * be the stored registration list itself.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.IAvailable;
import com.fendanex.net.omp.IEventReceiveHandler;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.util.EventQueue;
import com.fendanex.net.omp.util.IEventQueue;
import com.fendanex.net.omp.util.IThread;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * 에이전트별 이벤트 핸들러와 전체 이벤트 핸들러를 등록하고
 * 수신된 이벤트 PDU를 별도 쓰레드(EventNotifier)를 통해 핸들러에 전달함
 * </p>
 * 
 * <p>
 * Using::샘플
 * IEventReceiveHandler in = new IEventReceiverHandler();
 * EventManager.getInstance().regist(in);
 * </p>
 */

public class EventManager {
	private static EventManager instance = null;

	private Logger logger = Logger.getLogger(EventManager.class);

	private EventManager() {
	}

	/**
	 * SingleTON
	 * 
	 * @return static EventManager
	 */
	public static EventManager getInstance() {
		// Locking on the class object means creation and init run once; other callers wait until
		// init has started the monitor.
		synchronized (EventManager.class) {
			if (null == instance) {
				instance = new EventManager();

				instance.init();
			}
			return instance;
		}
	}

	/**
	 * Worker 초기화
	 */
	private void init() {
		// 기동되지 않음
		monitor = new HandlerMonitor("EventManager-HM", 100000, true);
		
		// 기동
		monitor.start();
	}

	/**
	 * Colb 등록
	 * 
	 * @param agentID String
	 * @param handler IEventReceiveHandler
	 * @throws IllegalArgumentException
	 */
	public void regist(String agentID, IEventReceiveHandler handler)
			throws IllegalArgumentException {

		// The handler must already report available; HandlerMonitor.registMap repeats the same
		// checks.
		if (null == handler || null == agentID) {
			throw new IllegalArgumentException(new StringBuffer("param(").append(agentID)
					.append(", ").append(handler).append(") is null").toString());
		} else if (!handler.isAvailable()) {
			throw new IllegalArgumentException("handler is not Available");
		}

		if (logger.isInfoEnabled()) {
			StringBuffer oBuf = new StringBuffer();
			oBuf.append("regist::");
			oBuf.append("agentID=").append(agentID);
			oBuf.append(new StringBuffer(",handler=").append(handler).toString());
			logger.info(oBuf.toString());
		}

		// registMap appends without checking for duplicates, so registering the same handler twice
		// for one agent makes it receive each event twice.
		monitor.registMap(agentID, "event", handler);
	}

	HandlerMonitor monitor;

	/**
	 * Holds handlers for all agents. It is created on the first regist(handler) and passed to the
	 * notifier as is, not copied, so removals made by the notifier thread act on this list
	 * directly.
	 */
	private List eventQueue;

	/**
	 * 모든 에이전트의 이벤트를 받는 핸들러를 등록
	 * 
	 * @param handler IEventReceiveHandler
	 * @throws IllegalArgumentException
	 */
    public void regist(IEventReceiveHandler handler) throws IllegalArgumentException {
    	if(null == handler){
			throw new IllegalArgumentException(new StringBuffer("param(")
			.append(handler).append(") is null").toString());
		} 
		
		// 요청등록 가능 여부 유효성 체크
		if (true != handler.isAvailable()) {
			throw new IllegalArgumentException("handler is not Available");
		}
		
		// 비어있는지 체크
		synchronized (this) {
			// Only the creation is locked; Vector synchronizes the add below by itself.
			if(null == eventQueue){
				// 새롭게 생성
				eventQueue = new Vector();
			}
		}
		
		// 이벤트 큐에 콜백을 등록
		eventQueue.add(handler);
		
		if (logger.isInfoEnabled()) {
			StringBuffer oBuf = new StringBuffer();
			oBuf.append("regist::");
			oBuf.append(new StringBuffer("handler=").append(handler).toString());
			oBuf.append(",eventQueue.size()=").append(eventQueue.size());
			logger.info(oBuf.toString());
		}
    }

	/**
	 * Colb 등록 제거
	 * 
	 * @param agent_key String
	 * @param key String
	 * @throws IllegalArgumentException
	 */
	public void release(String agent_key, String key)
			throws IllegalArgumentException {

		if (null == agent_key || null == key) {
			throw new IllegalArgumentException(new StringBuffer().append("param(")
					.append(agent_key).append(", ").append(key).append(") is null")
					.toString());
		}

		// releaseMap first signals each handler with isAvailable(false) and keeps those that still
		// report available.
		monitor.releaseMap(agent_key, key);
	}

	/**
	 * 수신된 이벤트를 해당 에이전트의 핸들러와 전체 이벤트 핸들러로 보냄
	 * 
	 * @param agentID String
	 * @param channel SocketChannel
	 * @param data IPDU
	 * @throws IllegalArgumentException
	 */
	public void receive(String agentID, SocketChannel channel, IPDU data)
			throws IllegalArgumentException {

		if (null == data || null == agentID) {
			throw new IllegalArgumentException(new StringBuffer().append("param(")
					.append(agentID).append(", ").append(channel).append(", ").append(
							data).append(") is null").toString());
		}
		if (logger.isDebugEnabled()) {
			StringBuffer oBuf = new StringBuffer();
			oBuf.append("## Event Receive ##");
			oBuf.append("agentID=").append(agentID);
			oBuf.append(",channel=");
			try {
				oBuf.append(channel);
			} catch (Throwable e) {
				oBuf.append("channel.toString() ERROR");
			}
			oBuf.append(",pdu=").append(data);
			logger.debug(oBuf);
		}

		// The monitor maps each agent to an inner map from key to either one handler or a List of
		// handlers.
		Map eventMap = monitor.getHandlerMap();
		Map map = (Map) eventMap.get(agentID);
		
		// This only logs; processing continues, and neither branch below has anything to deliver.
		if(null == eventQueue && null == map){
			if (logger.isInfoEnabled()) {
				StringBuffer oBuf = new StringBuffer();
				oBuf.append("not regist agentID=").append(agentID);
				logger.info(oBuf.toString());
			}
		}
		
		if (logger.isDebugEnabled()) {
			StringBuffer oBuf = new StringBuffer();
			oBuf.append("event receive::");
			oBuf.append("agentID=").append(agentID);
			oBuf.append(",eventMap=").append(map);
			logger.debug(oBuf.toString());
		}

		if (null != map && 0 < map.size()) {
			Object oTmp = map.get("event");
			List targetList = null;

			// A single registered handler is wrapped in a fresh list, so removals made by the
			// notifier do not reach the monitor. A stored List is passed as is and is edited in
			// place.
			if (oTmp instanceof List) {
				targetList = (List) oTmp;
			} else if (oTmp instanceof IAvailable) {
				targetList = new ArrayList();
				targetList.add(oTmp);
			}

			if (null != targetList) {
				if (0 < targetList.size()) {
					// The notifier is created on the first delivery. The 500 ms pause after start
					// happens while the lock is held, so concurrent receive calls wait for it too.
					synchronized (this) {
						if(null == notifier){
							notifier = new EventNotifier();
							try{
								notifier.start();
								Thread.sleep(500);
							}catch(Exception e){
								logger.error(new StringBuffer().append("Unknown Error=").append(e.getMessage()).toString(), e);
							}
						}
					}
					
					notifier.put(agentID, targetList, data);
				} else {
					// An empty stored list means every handler was removed, so the agent's "event"
					// entry is released.
					release(agentID, "event");
				}
			}
		}

		if (null != eventQueue) {
			if (0 < eventQueue.size()) {
				synchronized (this) {
					if(null == notifier){
						notifier = new EventNotifier();
						try{
							notifier.start();
							Thread.sleep(500);
						}catch(Exception e){
							logger.error(new StringBuffer().append("Unknown Error=").append(e.getMessage()).toString(), e);
						}
					}
				}
				
				// Handlers for every agent get a second, separate queue item, so a handler
				// registered both ways is called twice for each OID.
				notifier.put(agentID, eventQueue, data);
			}
		}
	}
	
	private EventNotifier notifier;

	/**
	 * 알림 큐에 넣는 항목(에이전트ID, 핸들러 목록, PDU)
	 */
	class NotifyObject{
		String agentID;
		/**
		 * This is the same List object given to put; the notifier thread may remove entries from
		 * it.
		 */
		List list;
		IPDU pdu;
		
		NotifyObject(String agentID, List list, IPDU pdu){
			this.agentID = agentID;
			this.list = list;
			this.pdu = pdu;
		}
	}
	
	/**
	 * 큐에서 꺼낸 이벤트를 OID별로 핸들러에 전달하는 쓰레드
	 */
	class EventNotifier implements IThread {
		private boolean isRun = false;

		private Thread thread;
		
		private IEventQueue queue = EventQueue.newInstance(EventQueue.BLOCKING);
		EventNotifier() {
		}
		
		void put(String agentID, List list, IPDU pdu){
			queue.push(new NotifyObject(agentID, list, pdu));
		}

		/**
		 * @return String
		 */
		public String getName() {
			StringBuffer oBuf = new StringBuffer();
			oBuf.append(EventManager.class).append("-");
			oBuf.append(EventNotifier.class);
			return oBuf.toString();
		}

		/**
		 * @return boolean
		 */
		public boolean isRun() {
			return isRun;
		}

		/**
		 * @return int
		 */
		public int loadRate() {
			// Returns a constant 50 regardless of load.
			return (10 * 5);
		}

		/**
		 * Takes effect only after start has created thread; a second call does nothing.
		 */
		public void release() {
			if (true == isRun) {
				isRun = false;

				thread.interrupt();

			}
		}

		public void start() throws Exception {
			isRun = true;

			thread = new Thread(this);
			thread.setName(getName());
			thread.start();
		}
		
		public void run() {
			String oid = null; 
			IEventReceiveHandler handler = null;
			
			while (isRun) {
				try{
					// Blocking pop; each item carries one PDU and one handler list.
					NotifyObject no = (NotifyObject) queue.pop();
					
					if (!no.pdu.isDecode()) {
						no.pdu.decode();
					}
					
					// OID 개수만큼
					int iEnd = no.pdu.getVarBindSize();
					// Variable-binding indexes start at 1, and the same index i is passed to
					// receiveEvent.
					for (int i = 1; i <= iEnd; i++) {
						// pdu mib id
						oid = no.pdu.getOID(i);
									
						// Match the event handler
						try{
							// Availability is read again after receiveEvent. Example: in list [A,
							// B, C] with B unavailable at j=1, B is removed and j drops to 0, then
							// the loop raises it to 1, which is now C; jEnd goes from 3 to 2.
							int jEnd = no.list.size();
							for (int j = 0; j < jEnd; j++) {
								handler = (IEventReceiveHandler) no.list.get(j);
								if (null != handler) {
									// 이벤트 등록 유효여부 체크
									if (true == handler.isAvailable()) {
										// 현재 들어온 OID가 지원가능한 OID인지 체크
										if (true == handler.isNotificationEnabled(oid)) {
											// 이벤트 처리요청
											handler.receiveEvent(no.agentID, no.pdu, i);
										}
									}
									
									// 유효한지 체크
									if (true != handler.isAvailable()) {
										// 콜백 목록에서 제거
										no.list.remove(j);
										// 제거된 위치를 다시 검사하기 위해
										j--; 
										// 범위(길이도 줄임)
										jEnd--;
									}
								}
							}
							
						} catch (IndexOutOfBoundsException ie) {
							// An index error here skips the remaining handlers for this OID only;
							// the next OID is still processed.
							logger.warn(new StringBuffer("continue!! warnning -- ").append(ie).toString());
						}
					}
				} catch (IndexOutOfBoundsException e) {
					logger.error(new StringBuffer("continue!! warnning -- ").append(e).toString());
				} catch (Throwable e) {
					// Any other failure, including one from decode, drops the rest of this item,
					// and the loop moves on to the next one.
					logger.error(new StringBuffer("error").append(e.getMessage()).toString(), e);
				}
			}
		}
	}
}
