/*
 * Keeps a process-wide registry of sessions keyed by agent ID, where each agent maps to an array
 * indexed by process ID whose slot 0 is the base session that holds the socket channel. A
 * registration fills that array and records the channel key against the agent and the base session
 * against its remote host. It then answers queued asynchronous session requests and calls
 * registered receive handlers, and releaseSession undoes the array and remote-host entries.
 * releaseChannel closes a socket, drops its channel-key and attest entries and tells each
 * registered MapMonitor. The sessionMap monitor guards session and remote-host state, channelMap's
 * monitor guards channel release and the monitor list, and sessionNotifyMap's guards pending
 * requests.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.ISessionReceiveHandler;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.Result;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.codec.tag.IHeader;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SessionManager {
	private final Logger logger = Logger.getLogger(SessionManager.class);

	/**
	 * Agent ID to NBSession[] indexed by process ID; slot 0 is the base entry that getSession
	 * clones for new process IDs and whose channel it shares. SessionMonitor iterates it without
	 * taking this lock.
	 */
	private Map sessionMap = new Hashtable();

	/**
	 * Channel key, as built by KeyGenerator, to agent ID. Its monitor also serializes
	 * releaseChannel and changes to releaseChannelNotiList.
	 */
	Map channelMap = new Hashtable();

	/**
	 * Result objects keyed by string; releaseChannel also removes the entry whose key equals the
	 * released channel's key.
	 */
	private Map attestMap;

	private KeyGenerator keyGenerator;

	/**
	 * Remote host address to a list of base (slot 0) sessions, holding at most one entry per agent
	 * ID.
	 */
	private Map remoteMap;

	Map currentConnectionMap = new Hashtable();

	/**
	 * Agent ID to a Hashtable of process ID (as a decimal string) to the list of SessionResult
	 * waiting for that agent to register with that process ID.
	 */
	private Map sessionNotifyMap;

	/**
	 * Created lazily by registSessionReceive; handlers found unavailable are dropped during the
	 * registration and release notification loops.
	 */
	private List notifySessionHandler = null;

	/**
	 * MapMonitor instances told of every channel key that releaseChannel removes.
	 */
	private List releaseChannelNotiList = new Vector();

	private static SessionManager instance = null;

	/**
	 * The first call constructs the instance under the class lock, which may also start the
	 * SessionMonitor thread.
	 */
	public static SessionManager getInstance() {
		synchronized (SessionManager.class) {
			if (null == instance) {
				instance = new SessionManager();
			}
			return instance;
		}
	}

	private SessionManager() {
		attestMap = new Hashtable();
		keyGenerator = new KeyGenerator();
		remoteMap = new Hashtable();
		sessionNotifyMap = new Hashtable();
		// The periodic liveness check runs only when the session-check property is enabled;
		// otherwise dead agents are released only through other calls.
		if (OMPProperties.getInstance().isCheckedSession()) {
			SessionMonitor monitor = new SessionMonitor();
			monitor.start();
		}
	}

	String getAgentID(String channel_key) {
		return (String) channelMap.get(channel_key);
	}

	/**
	 * Returns the base session's channel, or null when the agent is unknown or its array is empty.
	 */
	SocketChannel getChannel(String agent_key) {
		synchronized (sessionMap) {
			if (null == agent_key) {
				IllegalArgumentException ie = new IllegalArgumentException(
						"param(agent_key) is null");
				throw ie;
			}
			SocketChannel result = null;
			NBSession[] sessions = (NBSession[]) sessionMap.get(agent_key);
			if (null != sessions && 0 < sessions.length) {
				result = sessions[0].getSocketChannel();
			}
			return result;
		}
	}

	/**
	 * An existing entry under the same key is replaced.
	 */
	void registAttest(String key, Result result) {
		attestMap.put(key, result);

		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("%%DEBUG%%");
			sb.append("attestMap.size()=").append(attestMap.size());
			sb.append(new StringBuffer().append(",attestMap=")
					.append(attestMap).toString());
			logger.debug(sb.toString());
		}
	}

	Result removeAttest(String key) {
		return (Result) attestMap.remove(key);
	}

	/**
	 * Order matters: sequence and request state for the agent are released before the session is
	 * stored, and waiters and handlers are told only after sessionMap holds it, so getSession
	 * calls made while answering them find the array.
	 */
	private void registSession(NBSession session, int connect_mode)
			throws ChannelException {
		if (null == session) {
			IllegalArgumentException ie = new IllegalArgumentException(
					"param(session) is null");
			throw ie;
		} else {
			String agentID = session.getAgentID();
			if (null == agentID) {
				IllegalArgumentException ie = new IllegalArgumentException(
						"session.getAgentID() is null");
				throw ie;
			} else {
				SequenceGenerator.getInstance().release(agentID);
				RequestManager.getInstance().release(agentID);
				session.connectMode(connect_mode);
				int processID = session.getProcessID();
				registSession(agentID, session, processID);
				synchronized (sessionNotifyMap) {
					Map mTmp = (Map) sessionNotifyMap.get(agentID);
					if (null != mTmp) {
						// The waiting list is removed from the map before it is processed, so each
						// queued request for this process ID is answered at most once; later
						// requests must queue again.
						List lTmp = (List) mTmp.remove(String
								.valueOf(processID));
						if (null != lTmp) {

							SessionResult sResult = null;
							// Walks backwards so lTmp.remove(i) does not shift entries still to be
							// visited; unavailable results are dropped, available ones get the
							// session built for their own process ID and wait time.
							for (int i = lTmp.size() - 1; i >= 0; i--) {
								sResult = (SessionResult) lTmp.get(i);
								if (null != sResult && sResult.isAvailable()) {
									try {
										sResult.setValue(getSession(session,
												sResult.processId,
												sResult.sessionWaitTime));
									} catch (PolicyViolationException e) {
										logger.error(e, e);
									} catch (ChannelException e) {
										logger.warn(e, e);
									}
								} else {
									lTmp.remove(i);
								}
							}
						}
						// The per-agent table is dropped once its last process ID list has been
						// taken, keeping sessionNotifyMap free of empty entries.
						if (0 >= mTmp.size()) {
							sessionNotifyMap.remove(agentID);
						}
					}
				}
				// Handlers are called outside any lock, from the highest index down so removals do
				// not skip any.
				if (null != notifySessionHandler
						&& 0 < notifySessionHandler.size()) {
					for (int i = notifySessionHandler.size() - 1; i >= 0; i--) {
						ISessionReceiveHandler hTmp = (ISessionReceiveHandler) notifySessionHandler
								.get(i);
						if (hTmp.isAvailable()) {
							hTmp.receiveSession(session);
						} else {
							notifySessionHandler.remove(i);
						}
					}
				}

				if (logger.isInfoEnabled()) {
					logger.info(new StringBuffer()
							.append("### Registry Notification Session=")
							.append(session).toString());
				}
			}
		}
	}

	/**
	 * Example: a first registration with process_id 3 creates an array of length 4, puts a clone
	 * with process ID 0 in slot 0 and the session itself in slot 3; a later one with process_id 5
	 * grows it to 6, copying slots 0 to 3. With process_id 0 on first registration the clone is
	 * overwritten by the session itself.
	 */
	void registSession(String agentID, NBSession session, int process_id)
			throws IllegalArgumentException,ChannelException {
		 synchronized (sessionMap) {
			NBSession[] sessions = (NBSession[]) sessionMap.get(agentID);
			if (null == sessions) {
				sessions = new NBSession[process_id + 1];
				sessions[0] = (NBSession) session.clone();
				sessions[0].setProcessID(0);
			} else if (process_id >= sessions.length) {
				NBSession[] tmp = sessions;
				sessions = new NBSession[process_id + 1];
				System.arraycopy(tmp, 0, sessions, 0, tmp.length);
			}
			sessions[process_id] = session;
			sessionMap.put(agentID, sessions);
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("registSession::").append(agentID);
				sb.append("[").append(sessions.length).append("],");
				sb.append(sessions[process_id]);
				logger.debug(sb.toString());
			}
			SocketChannel sc = session.getSocketChannel();
			StringBuffer sb = new StringBuffer();
			keyGenerator.createChannelKey(sc, sb);
			String channelKey = sb.toString();
			// A channel key already present means this connection was registered before, so the
			// remote-host list is left alone and a second process ID on the same socket adds no
			// duplicate.
			if (!channelMap.containsKey(channelKey)) {
				channelMap.put(channelKey, agentID);
				String remoteHost = session.getRemoteHostAddress();
				List list = (List) remoteMap.get(remoteHost);
				if (null != list) {
					boolean isAdd = true;

					Session sTmp = null;
					int iEnd = list.size();
					for (int i = 0; i < iEnd; i++) {
						sTmp = (Session) list.get(i);
						// Compares agent IDs rather than objects, so a host list keeps one base
						// session per agent even if slot 0 was rebuilt.
						if (sessions[0].getAgentID().equals(sTmp.getAgentID())) {
							isAdd = false;
							break;
						}
					}
					if (isAdd) {
						list.add(sessions[0]);
					}
				} else {
					list = new ArrayList();
					list.add(sessions[0]);
				}
	
				remoteMap.put(remoteHost, list);
			}
		}
	}

	/**
	 * Builds the session from the PDU's header; setter failures are wrapped in ChannelException so
	 * callers see a single failure type.
	 */
	void registSession(String agent_id, SocketChannel sc, IPDU pdu,
			Selector selector, int connect_mode)
			throws IllegalArgumentException, ChannelException {
		if (null == pdu || null == sc || null == agent_id) {
			throw new IllegalArgumentException("param(agentID, sc, pdu) is null");
		} else {
			NBSession session = new NBSession();
			try {
				session.setAgentID(agent_id);
				session.setSelector(selector);
				session.setSocketChannel(sc);
				// Masking with 0xff turns the signed header byte into 0 to 255, so a byte of -1
				// becomes process ID 255 rather than a negative array index.
				session.setProcessID(0xff & pdu.getHeader(IHeader.PROCESS_ID));
			} catch (Exception e) {
				throw new ChannelException(e);
			}
			registSession(session, connect_mode);
		}
	}

	/**
	 * Sequence and request state are released even when the agent has no registered sessions; a
	 * null key or an unknown agent then returns without further change.
	 */
	void releaseSession(String agent_key) throws ChannelException {
		if (null != agent_key) {
			SequenceGenerator.getInstance().release(agent_key);
			RequestManager.getInstance().release(agent_key);
		}
		synchronized (sessionMap) {
			if (null == agent_key || !sessionMap.containsKey(agent_key)) {
				return;
			}
			NBSession[] sessions = (NBSession[]) sessionMap.remove(agent_key);
			if (null == sessions) {
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuffer().append(
							"releaseSession()::").append(agent_key).toString());
				}
				return;
			}
			// Slot 0 is kept in a local before the loop nulls the array, because its destination
			// IP and the handler notification still need it.
			NBSession session = sessions[0];
			String remoteHost = session.getDestinationIP();
			// Releases every filled slot from the highest process ID down to the base session and
			// clears each slot; channelMap entries are not touched here and are removed by
			// releaseChannel.
			for (int i = sessions.length - 1; i >= 0; i--) {
				if (null != sessions[i]) {
					if (logger.isDebugEnabled()) {
						StringBuffer sb = new StringBuffer();
						sb.append("releaseSession[");
						sb.append(i).append("]=");
						sb.append(sessions[i]);
						logger.debug(sb.toString());
					}
					sessions[i].release();
					sessions[i] = null;
				}
			}

			// Removes every list entry for this agent and drops the host key once its list is
			// empty, so getSessions sees no stale host.
			if (null != remoteHost && remoteMap.containsKey(remoteHost)) {
				List list = (List) remoteMap.get(remoteHost);
				if (null != list) {
					Session sTmp = null;
					for (int i = list.size() - 1; i >= 0; i--) {
						sTmp = (Session) list.get(i);
						if (agent_key.equals(sTmp.getAgentID())) {
							list.remove(i);
						}
					}
					if (0 >= list.size()) {
						list.clear();
						remoteMap.remove(remoteHost);
					}
				}
			}

			if (logger.isInfoEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append(new StringBuffer().append("releaseSession()::")
						.append(agent_key).toString());
				sb.append(",sessionMap.size()=");
				sb.append(sessionMap.size());
				sb.append(",remoteMap.size()=");
				sb.append(remoteMap.size());
				sb.append(",channelMap.size()=");
				sb.append(channelMap.size());
				logger.info(sb.toString());
			}

			// Handlers get the released base session through the same receiveSession callback used
			// on registration.
			if (null != notifySessionHandler
					&& 0 < notifySessionHandler.size()) {
				for (int i = notifySessionHandler.size() - 1; i >= 0; i--) {
					ISessionReceiveHandler hTmp = (ISessionReceiveHandler) notifySessionHandler
							.get(i);
					if (hTmp.isAvailable()) {
						hTmp.receiveSession(session);
					} else {
						notifySessionHandler.remove(i);
					}
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info(new StringBuffer()
						.append("### Release Notification Session=").append(
								session).toString());
			}
		}
	}

	/**
	 * Null or unconnected channels return at once. For a connected channel the socket is closed,
	 * then its channel key is removed from channelMap and attestMap and passed to each MapMonitor.
	 */
	void releaseChannel(SocketChannel channel) throws ChannelException {
		synchronized (channelMap) {
			try {
				if (null == channel) {
					return;
				} else if (!channel.isConnected()) {
					return;
				}
				String channelString ="";
				if (logger.isInfoEnabled()) {
					if (channel.isOpen() || channel.isConnected()) {
						try {
							channelString = new StringBuffer().append("").append(channel).toString();
						} catch (Throwable t) {
							channelString = "channel.toString() ERROR"; 
						}
					}
				}
				StringBuffer sb = new StringBuffer();
				keyGenerator.createChannelKey(channel, sb);
				String channel_key = sb.toString();
				if (channel.isConnected() || !channel.socket().isClosed()) {
					if (channel.isBlocking()) {
						channel.close();
					} else {
						try {
							Socket sock = channel.socket();
							// When the linger property is off, output is shut down before closing,
							// so data already queued is sent ahead of the FIN instead of the
							// socket closing outright.
							if (!OMPProperties.getInstance().getSoLinger() ) {
								if ( !sock.isOutputShutdown() ) {
									sock.shutdownOutput();
								}
							}
							sock.close();
						} catch (IOException ie) {
							logger.debug("", ie);
						} catch (Throwable t) {
							logger.fatal(t, t);
						}
						channel.close();
					}
				}
				channel = null;
				if (channelMap.containsKey(channel_key)) {
					channelMap.remove(channel_key);
				}
				removeAttest(channel_key);
				int i=0;
				try {
					// The index lives outside the try so a failing monitor is logged, but monitors
					// after it are not called for this key.
					for ( ; i < releaseChannelNotiList.size(); i++) {
						((ReadHandler.MapMonitor) releaseChannelNotiList.get(i))
								.releaseChannel(channel_key);
					}
				} catch (Exception e) {
					logger.error(e, e);
				}
				if (logger.isInfoEnabled()) {
					StringBuffer sb1 = new StringBuffer();
					sb1.append("releaseChannel()=");
					sb1.append(new StringBuffer().append("").append(channel_key).toString());
					sb1.append(",").append(channelString);
					sb1.append(",channelMap.size()=");
					sb1.append(channelMap.size());
					logger.info(sb1.toString());
				}
			} catch (Exception e) {
				try {
					if (channel.isConnected() || !channel.socket().isClosed()) {
						if (channel.isBlocking()) {
							try {
								channel.close();
							} catch (Throwable e1) {
								logger.fatal(e1, e1);
							}
						} else {
							try {
								Socket sock = channel.socket();
								if (!sock.isOutputShutdown()) {
									sock.getOutputStream().flush();
									sock.getOutputStream().close();
								}
								sock.close();
								channel.close();
							} catch (Throwable t) {
								logger.fatal(t, t);
							}
						}
					}
					channel = null;
					throw new ChannelException(e.getMessage(), e);
				} catch (Throwable t) {
					logger.fatal(t, t);
					// The release failure above reaches the caller.
					if (t instanceof ChannelException) {
						throw (ChannelException) t;
					}
				}
			} catch (Throwable t) {
				logger.error(new StringBuffer().append("[L02P05S02-jdoe-0000]=").append(t.getMessage()).toString(), t);
			}
		}
	}

	boolean containsAgentID(String agent_id) {
		if (null == agent_id) {
			return false;
		}
		return sessionMap.containsKey(agent_id);
	}

	boolean containsChannelKey(String channelKey) {
		if (null == channelKey) {
			return false;
		}
		return channelMap.containsKey(channelKey);
	}

	/**
	 * Returns the channel key text, or whatever was appended before a key-building failure, which
	 * is logged.
	 */
	String toString(SocketChannel channel) {
		if (null == channel) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		try {
			keyGenerator.createChannelKey(channel, sb);
		} catch (IllegalArgumentException e) {
			logger.error(new StringBuffer().append("").append(e).toString(), e);
		} catch (ChannelException e) {
			logger.error(new StringBuffer().append("").append(e).toString(), e);
		} catch (Throwable t) {
			logger.fatal(new StringBuffer().append("").append(t).toString(), t);
		}
		return sb.toString();
	}

	/**
	 * Looks up live sessions by host only; the port is used for the fallback session and logging.
	 * getSessions returns the newest entry first, so tmp[0] is the agent most recently added for
	 * that host.
	 */
	public Session newSession(String remote_host, int remote_port,
			int process_id) throws PolicyViolationException {
		NBSession result = null;
		try {
			Session[] tmp = getSessions(remote_host);
			if (null != tmp && 0 < tmp.length) {
				// logs a stack trace when a connected session already exists
				if (tmp[0].isConnected()) {
					try {
						throw new Exception(new StringBuffer().append(
								"session[0]=").append(tmp[0]).append(",this=")
								.append(this).toString());
					} catch (Exception e) {
						logger.warn("### trace Exception ###", e);
					}
				}
				NBSession ns = (NBSession) tmp[0];
				result = getSession(ns, process_id, ns.getWaitTime());
			}
		} catch (ChannelException e) {
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("newSession()::");
				sb.append("remote_host=").append(remote_host);
				sb.append(",remote_port=").append(remote_port);
				sb.append(",process_id=").append(process_id);
				sb.append("--").append(e);
				logger.debug(sb.toString());
			}
		} catch (Throwable t) {
			StringBuffer sb = new StringBuffer();
			sb.append("newSession()::");
			sb.append("remote_host=").append(remote_host);
			sb.append(",remote_port=").append(remote_port);
			sb.append(",process_id=").append(process_id);
			logger.error(sb.toString(), t);
		}
		// When no registered session could be used, an NBSession with only process ID and
		// destination set is returned; it is not put into sessionMap.
		if (null == result) {
			result = new NBSession();
			result.setProcessID(process_id);
			result.setDestinationAddress(remote_host, remote_port);
		}
		return result;
	}

	/**
	 * Returns the given session when its process ID already matches, otherwise the slot for
	 * process_id in that agent's array. Example: array length 2 and process_id 4 gives length 5,
	 * with slots 0 and 1 copied and slot 4 cloned from slot 0 with process ID 4 and the given wait
	 * time.
	 */
	public NBSession getSession(NBSession session, int process_id, int wait_time)
			throws PolicyViolationException ,ChannelException{
		if (session.getProcessID() == process_id) {
			return session;
		}
		synchronized (sessionMap) {
			String key = session.getAgentID();
			NBSession[] sessionArray = (NBSession[]) sessionMap.get(key);
			if (null == sessionArray) {
				throw new ChannelException(new StringBuffer().append(
						"have a not open session=").append(session).toString());
			} else if (sessionArray.length <= process_id) {
				NBSession[] tmp = sessionArray;
				sessionArray = new NBSession[process_id + 1];
				for (int i = 0; i < tmp.length; i++) {
					sessionArray[i] = tmp[i];
				}
			}

			// wait_time is applied only when the slot is first created; an existing slot keeps its
			// own wait time.
			if (null == sessionArray[process_id]) {
				sessionArray[process_id] = (NBSession) sessionArray[0].clone();
				sessionArray[process_id].setProcessID(process_id);
				sessionArray[process_id].setWaitTime(wait_time);
			}
			sessionArray[process_id].setProcessID(process_id);
			// Rebinding the channel each call lets a slot created earlier follow slot 0's current
			// connection.
			if (sessionArray[0].isConnected()) {
				sessionArray[process_id].setSocketChannel(sessionArray[0].channel);
			}
			sessionMap.put(key, sessionArray);
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("getSession()=").append(sessionArray[process_id]);
				sb.append(",sessionMap.size()=").append(sessionMap.size());
				logger.debug(sb.toString());
			}
			return sessionArray[process_id];
		}
	}

	/**
	 * A negative process_id or null key is rejected. An agent whose base session is disconnected
	 * is released and null is returned, as are lookup failures, which are only logged.
	 */
	public NBSession getSession(String agent_key, int process_id, int wait_time)
			throws IllegalArgumentException {
		if (null == agent_key || 0 > process_id) {
			throw new IllegalArgumentException(
					"param(agent_id, process_id) is null");
		} else {
			synchronized (sessionMap) {
				NBSession result = null;
				NBSession[] sessions = (NBSession[]) sessionMap.get(agent_key);
				if (null != sessions) {
					if (!sessions[0].isConnected()) {
						try {
							releaseSession(sessions[0].getAgentID());
						} catch (ChannelException e) {
							logger.error(e, e);
						}
						return result;
					}
					// Zero or negative wait_time means use the base session's wait time.
					if (0 >= wait_time) {
						wait_time = sessions[0].getWaitTime();
					}
					try {
						result = getSession(sessions[0], process_id, wait_time);
					} catch (PolicyViolationException e) {
						logger.error(e, e);
					} catch (ChannelException e) {
						logger.error(e, e);
					}
				}
				return result;
			}
		}
	}

	/**
	 * Disconnected entries are pruned and their agents released while building the answer. The
	 * rest are returned in reverse list order. An unknown host gives an empty array, and only a
	 * null host gives null.
	 */
	public NBSession[] getSessions(String remote_host)
			throws IllegalArgumentException {
		if (null == remote_host) {
			return null;
		}

		NBSession[] result = null;
		synchronized (sessionMap) {
			if (logger.isDebugEnabled() && remoteMap.containsKey(remote_host)) {
				StringBuffer sb = new StringBuffer();
				sb.append("### DEBUG ### ");
				sb.append("getSessions(").append(remote_host).append(")::");
				sb.append("containts session=");
				sb.append(remoteMap.get(remote_host));
				logger.debug(sb.toString());
			}
			List list = (List) remoteMap.get(remote_host);
			if (null == list) {
				result = new NBSession[0];
			} else {
				NBSession nb = null;
				for (int i = list.size() - 1; i >= 0; i--) {
					nb = (NBSession) list.get(i);
					if (!nb.isConnected()) {
						list.remove(i);
						try {
							releaseSession(nb.getAgentID());
						} catch (ChannelException e) {
							logger.error(e, e);
						}
					}
				}
				if (0 < list.size()) {
					result = new NBSession[list.size()];
					int i = result.length - 1;
					for (int j = 0; i >= 0; i--, j++) {
						result[j] = (NBSession) list.get(i);
					}
				} else {
					result = new NBSession[0];
				}
			}
		}
		return result;
	}

	/**
	 * Does not look at current sessions; it only queues a request that registSession completes
	 * when this agent next registers with this process ID. The string key matches the
	 * String.valueOf lookup there.
	 */
	public void getSession(String agent_key, int process_id, int wait_time,
			Result result) {
		SessionResult rTmp = new SessionResult(result, process_id, wait_time);

		synchronized (sessionNotifyMap) {
			Map mTmp = (Map) sessionNotifyMap.get(agent_key);
			List lTmp = null;
			if (null == mTmp) {
				mTmp = new Hashtable();
			} else {
				lTmp = (List) mTmp.get(String.valueOf(process_id));
			}
			if (null == lTmp) {
				lTmp = new Vector();
			}
			lTmp.add(rTmp);
			mTmp.put(String.valueOf(process_id), lTmp);
			sessionNotifyMap.put(agent_key, mTmp);
		}
	}

	/**
	 * Collects each agent's base session, then asks getSession(String, ...) for the slot with this
	 * process ID. An entry is null where that call returns null, for example when the agent's base
	 * session is disconnected.
	 */
	public Session[] getSessions(int process_id) {
		synchronized (sessionMap) {
			Set set = sessionMap.keySet();
			if (0 >= set.size()) {
				return new Session[0];
			}
			List list = new Vector();
			Iterator iter = set.iterator();
			String key = null;
			while (iter.hasNext()) {
				key = (String) iter.next();
				Object oTmp = sessionMap.get(key);
				if (null == oTmp) {
					continue;
				}
				list.add(((NBSession[]) oTmp)[0]);
			}
			Session[] result = new Session[list.size()];
			NBSession sTmp = null;
			for (int i = 0; i < result.length; i++) {
				sTmp = (NBSession) list.get(i);
				result[i] = getSession(sTmp.getAgentID(), process_id, sTmp
						.getWaitTime());
			}
			return result;
		}
	}

	/**
	 * Null or already unavailable handlers are ignored. The list is created with a double-checked
	 * lock on this instance.
	 */
	public void registSessionReceive(ISessionReceiveHandler handler) {
		if (null == handler || !handler.isAvailable()) {
			return;
		}

		if (null == notifySessionHandler) {
			synchronized (this) {
				if (null == notifySessionHandler) {
					notifySessionHandler = new Vector();
				}
			}
		}
		notifySessionHandler.add(handler);

		if (logger.isInfoEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("%%DEBUG%%");
			sb.append("notifySessionHandler.size()=").append(
					notifySessionHandler.size());
			sb.append(",handler=").append(handler);
			logger.info(sb.toString());
		}
	}

	public List getSessionReceive() {
		return notifySessionHandler;
	}

	/**
	 * True only when the base session's channel exists and is both open and connected.
	 */
	public boolean isSessionAlive(String agentID) {
		if (null == agentID) {
			return false;
		} else {
			SocketChannel channel = getChannel(agentID);
			if (null != channel && channel.isOpen() && channel.isConnected()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the position at which the monitor was added, or -1 for null.
	 */
	int regist(ReadHandler.MapMonitor monitor) {
		if (null == monitor) {
			return -1;
		}
		int result = -1;
		synchronized (channelMap) {
			releaseChannelNotiList.add(monitor);
			result = (releaseChannelNotiList.size() - 1);
			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append(new StringBuffer().append("release Monitor--").append(
						releaseChannelNotiList).toString());
				sb.append("::index=").append(result);
				sb.append("queue.size()=");
				sb.append(releaseChannelNotiList.size());
			}
		}
		return result;
	}

	/**
	 * The index argument is used only in the debug text.
	 */
	void release(ReadHandler.MapMonitor monitor, int index) {
		synchronized (channelMap) {
			// The monitor itself is removed, since removals shift the indexes that regist gave out.
			releaseChannelNotiList.remove(monitor);
		}
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append(new StringBuffer().append("release Monitor--").append(
					releaseChannelNotiList).toString());
			sb.append("::index=").append(index);
			sb.append("queue.size()=");
			sb.append(releaseChannelNotiList.size());
		}
	}
	
	public String toStringForChannelMap() {
		return new StringBuffer().append("size=").append(channelMap.size())
				.append(System.getProperty("line.separator")).append(channelMap)
				.toString();
	}

	/**
	 * Each period it sleeps, then probes every agent's base session with checkedChannel using the
	 * configured retry count. An agent whose slot 0 is missing, unconnected or fails the probe is
	 * released.
	 */
	class SessionMonitor extends Worker {
		public String getName() {
			return "SessionManager-SessionMonitor";
		}

		protected void init() {
		}

		public void run() {
			OMPProperties prop = OMPProperties.getInstance();
			boolean alive = false;
			NBSession[] sessions = null;
			String key = null;
			Iterator iter = null;
			StringBuffer sb = null;
			while (isRun && !Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(prop.getCheckedPeriodTime());
					if (0 >= sessionMap.size()) {
						continue;
					}
					alive = false;

					if (0 >= sessionMap.keySet().size()) {
						continue;
					}
					iter = sessionMap.keySet().iterator();
					while (iter.hasNext()) {
						key = (String) iter.next();
						if (null == key) {
							continue;
						}
						sessions = (NBSession[]) sessionMap.get(key);
						if (null == sessions) {
							continue;
						}

						alive = false;
						if (0 < sessions.length) {
							if (null != sessions[0]) {
								if (sessions[0].isConnected()) {
									alive = sessions[0]
											.checkedChannel(prop.getCheckedRetry());
								}
							}
						}
						if (logger.isDebugEnabled()) {
							if (!alive) {
								sb = new StringBuffer();
								sb.append("agent_id=").append(key);
								sb.append(",alive=").append(alive);
								logger.debug(sb.toString());
							}
						}
						if (!alive) {
							releaseSession(key);
						}
					}
				} catch (ConcurrentModificationException e) {
				} catch (Throwable t) {
					logger.error(new StringBuffer().append("[L02P05S01-jdoe-0000]=").append(t).toString(), t);
				}
			}

		}
	}

	/**
	 * A queued request carrying the process ID and wait time that registSession passes to
	 * getSession when the agent registers, wrapping the caller's Result.
	 */
	class SessionResult extends Result {
		int processId;

		int sessionWaitTime;

		protected SessionResult(Result result, int porcess_id, int wait_time) {
			super(result);
			this.processId = porcess_id;
			this.sessionWaitTime = wait_time;
		}
	}
}
