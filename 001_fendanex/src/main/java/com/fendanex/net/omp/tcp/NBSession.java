/*
 * Keeps one TCP session to a remote agent over a SocketChannel that is pooled by SessionManager.
 * open reuses a connected pooled session, found first by agent ID and then by destination IP, and
 * otherwise calls newOpen. newOpen connects a fresh channel, registers it for reads with the
 * AcceptManager selector and authenticates it with an attest exchange whose String reply becomes
 * the agent ID. The request methods stamp headers with modificationHeader, take a request ID from
 * SequenceGenerator, register the result with RequestManager under a key and write through
 * PDUWriter. A failed write, and every close path, goes through closeChannel, which hands the
 * channel back to SessionManager.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.IAvailable;
import com.fendanex.net.omp.IEventReceiveHandler;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.IRequestHandler;
import com.fendanex.net.omp.IResponseHandler;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.Result;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.SessionOverlapException;
import com.fendanex.net.omp.StructureException;
import com.fendanex.net.omp.codec.tag.IHeader;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;

import org.apache.log4j.Logger;

class NBSession implements Session
{
	//~ database ----------------------------------------------------------------
	//~ class
	public static final int EMPTY = 1;
	public static final int AUTHENTICATION = 2;
	//~ instance
	private String agentID = null;
	/**
	 * Null while no connection is held. Clones share it, and open copies a pooled session's
	 * channel into it, so several objects can refer to one socket.
	 */
	SocketChannel		channel = null;
	/**
	 * The constructor sets 3, and close() acts only in mode 3. newOpen sets the pooled session to
	 * AUTHENTICATION (2), so close() on that object does nothing.
	 */
	private int			connectMode = -1;
	private String		destinationIPAddress;
	private int			destinationPort;
	/**
	 * Zero means not yet computed. toString fills it on first use, and hashCode calls toString for
	 * that reason.
	 */
	private int			hashCode = 0;
	/**
	 * Builds the RequestManager key for each pdu. release() sets it to null, after which this
	 * object can no longer build request keys.
	 */
	private KeyGenerator		keyGenerator = new KeyGenerator();
	private int			notifyType;
	/**
	 * Stamped into the PROCESS_ID header of every outgoing pdu by modificationHeader, unless a
	 * caller overrides it with a positive process id.
	 */
	private int			processID = 1;
	/**
	 * Cached local address. The getters refresh it from the live socket and fall back to this
	 * value when there is no channel.
	 */
	private String		sourceIPAddress = null;
	private int			sourcePort = -1;
	/**
	 * Milliseconds, used as the socket read timeout, the connect timeout, the attest wait and the
	 * OMPResult wait. open(wait_time) overwrites it on every call.
	 */
	private int			waitTime = OMPProperties.getInstance().getAttestWaitTime();
	//~ for log
	private Logger		logger = Logger.getLogger(NBSession.class);
	/**
	 * Set by setSelector, copied by clone and cleared by release. newChannel registers new
	 * channels with AcceptManager's selector, not with this field.
	 */
	private Selector	selector = null;
	/**
	 * One writer per object (clones get their own). It performs both the attest exchanges and the
	 * ordinary pdu writes.
	 */
	private PDUWriter	writer = new PDUWriter(new HeaderParser());
	//~ end of database ----------------------------------------------

	//~ constructor -------------------------------------------------------------
	public NBSession()
	{
		// Mode 3 lets close() release this object's channel. The pooled session that newOpen
		// authenticates is switched to AUTHENTICATION instead.
		connectMode = 3;
	}

	//~ method ------------------------------------------------------------------
	public boolean checkedChannel(int reTry)
	{
		// Returns whether the peer answers an EMPTY attest within reTry attempts. A channel that
		// is already disconnected is handed back and the session released at once, returning false
		// without probing. Example: with reTry 3 and every probe failing, tries 0 and 1 fail
		// quietly; at try 2 the test 3 <= 2+1 holds, so the channel is released and false
		// returned. With reTry 0 the loop never runs, and false comes back while the channel stays
		// in place.
		if(!isConnected())
		{	/* if channel is not connect then close in pool at once */
			try
			{
				if(logger.isDebugEnabled()) logger.debug("checkedChannel()::"+this);
				closeChannel();
				if(null != agentID)
				{	SessionManager.getInstance().releaseSession(agentID);	}
			}
			catch(ChannelException e)
			{
				// If closeChannel throws, the session is still released by agentID, so the manager
				// does not keep an entry whose channel is already disconnected.
				try
				{
					if(logger.isDebugEnabled()) logger.debug("checkedChannel()###::"+this);
					if(null != agentID)
					{	SessionManager.getInstance().releaseSession(agentID);	}
				}
				catch(ChannelException e1)
				{	logger.error("checkedChannel("+reTry+")", e1);	}
			}
			return	false;
		}

		// Stays false unless a probe gets a non-null value, which also ends the loop early.
		boolean		bResult = false;
		try
		{
			for(int	i = 0;!bResult && i < reTry;++i)
			{
				// The channel can drop between tries. In that case the method returns false at
				// once, without the release done after the last failed try.
				if(!isConnected())
				{	return	bResult = false;	}
				/* connect check */
				Result	tmp = writer.writeAttest(channel, EMPTY, OMPProperties.getInstance().
					getCheckedWaitTime());
				// Any non-null value counts as a live peer; its content is not checked. The channel
				// is closed only when the last try fails.
				bResult = null != tmp.getValue();
				if(!bResult && reTry <= i + 1)
				{
					try
					{
						closeChannel();
						if(null != agentID)
						{	SessionManager.getInstance().releaseSession(agentID);	}
						return	bResult;
					}
					catch(ChannelException e)
					{
						logger.warn("checkedChannel()::closeChannel()::"+e);
						return	bResult;
					}
				}
			}
		}
		catch(ChannelException e)
		{
			// A ChannelException from a probe or from the release stops probing. The channel is
			// handed back, the session released, and false returned.
			logger.warn("checkedChannel()::closeChannel()::",e);
			try
			{
				closeChannel();
				if(null != agentID)
				{	SessionManager.getInstance().releaseSession(agentID);	}
			}
			catch(ChannelException e1)
			{	logger.warn("checkedChannel()::closeChannel()###::"+e1);	}
			bResult = false;
		}
		catch(Throwable t)
		{
			// Any other throwable is only logged. The channel and the session are left as they
			// are, and the method reports false.
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(this);sb.append(" --");sb.append(this);
			logger.error(sb.toString(),t);
			bResult = false;
		}
		return	bResult;
	}

	/**
	 * Copies identity, the remote address and the channel reference but not the local address or
	 * hash code. Both objects then share one channel, so releasing it through either one affects
	 * both.
	 */
	public Object clone()
	{
		// The copy gets its own writer and keyGenerator from the field initializers. Only the
		// fields assigned below are carried over, and the constructor's connectMode is replaced by
		// this object's mode.
		NBSession result = new NBSession();
		result.agentID = this.agentID;
		result.destinationIPAddress = this.destinationIPAddress;
		result.destinationPort = this.destinationPort;
		result.processID = this.processID;
		result.connectMode = this.connectMode;
		result.notifyType = this.notifyType;
		result.waitTime = this.waitTime;
		result.selector = this.selector;
		result.channel = this.channel;

		return	result;
	}

	public void close() throws ChannelException
	{
		// Without a channel, or in any mode other than 3, this is a no-op. A failure in
		// closeChannel propagates before the session is released.
		if(null != channel && 3 == connectMode)
		{
			if(logger.isDebugEnabled()) logger.debug("close()::"+this);
			closeChannel();
			if(null != agentID)
			{	SessionManager.getInstance().releaseSession(agentID);	}
		}
	}
	/*
	 * 이함수는 단순히 내부에서 Channel Pool에 대한 기준으로 닫게(release)한다
	 * 일반적인 close와 다름을 주의하기 바람
	 */
	private boolean closeChannel() throws ChannelException
	{
		// Returns true when no channel is held afterwards. A channel that is no longer connected
		// is simply dropped, without going through SessionManager.releaseChannel.
		if(null == channel)
		{	return	true;	}
		if(!isConnected())
		{	channel = null;
			return	null == channel;	}
		try
		{
			// If this throws ChannelException, the channel field keeps its value and the exception
			// is rethrown. Other throwables are logged and swallowed, and the connection test
			// below decides the return value.
			SessionManager.getInstance().releaseChannel(channel);
			channel = null;
		}
		catch(ChannelException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.warn(sb.toString());
			throw	e;
		}
		catch(Throwable t)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0001] ");
			sb.append(t.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(), t);
		}
		// After a swallowed failure the reference is cleared only if the socket is no longer
		// connected. A false return therefore means this object still holds a live channel.
		if(!isConnected())
		{	channel = null;	}
		if(logger.isDebugEnabled()) logger.debug("colseChannel()::"+this);
		return	null == channel;
	}

	public int connectMode()
	{	return	this.connectMode;	}

	public void connectMode(int mode)
	{	this.connectMode = mode;	}

	/**
	 * Sends pdu as EVENT with headers from modificationHeader. Unlike the request paths, it
	 * assigns no request ID and registers nothing with RequestManager. It returns the writer's int
	 * result, and a failed write releases the channel inside write().
	 */
	public int eventWrite(IPDU pdu) throws IllegalArgumentException
		, StructureException, ChannelException
	{
		try
		{
			modificationHeader(EVENT, pdu);
			return	write(channel, agentID, pdu);
		}
		catch(ChannelException e)
		{	throw	e;	}
		catch(StructureException e)
		{	throw	e;	}
	}

	public int eventWrite(int process_type, IPDU pdu)
		throws IllegalArgumentException, StructureException, ChannelException
	{
		try
		{
			modificationHeader(EVENT, pdu);
			// A process_type of zero or less keeps this session's processID, which
			// modificationHeader has already written.
			if(0 < process_type)
			{	pdu.setHeader(IHeader.PROCESS_ID, process_type);	}
			return	write(channel, agentID, pdu);
		}
		catch(ChannelException e)
		{	throw	e;	}
		catch(StructureException e)
		{	throw	e;	}
	}

	/**
	 * For RESPONSE, modificationHeader leaves ERROR_STATUS and ERROR_INDEX as the caller set them.
	 * PROCESS_ID is then overwritten with process_id even when it is zero or negative.
	 */
	public int response(int process_id, IPDU pdu)
		throws PolicyViolationException, StructureException, ChannelException
	{
		try
		{
			modificationHeader(RESPONSE, pdu);
			pdu.setHeader(IHeader.PROCESS_ID, process_id);
			return	write(channel, agentID, pdu);
		}
		catch(ChannelException e)
		{	throw	e;	}
		catch(StructureException e)
		{	throw	e;	}
	}

	public String getAgentID()
	{	return	this.agentID;	}

	public String getDestinationIP()
	{	return	destinationIPAddress;	}

	public int getDestinationPort()
	{	return	destinationPort;	}

	public String getLocalHostAddress() throws ChannelException
	{
		// With no channel, the last cached value is returned, or null if it was never read.
		if(null == channel)
		{	return	sourceIPAddress;	}
		try
		{
			sourceIPAddress = channel.socket().getLocalAddress().getHostAddress();
			if(null != sourceIPAddress							&&
				"0.0.0.0".equals(sourceIPAddress.trim()))	sourceIPAddress = "127.0.0.1";
		}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}
		catch(Throwable t)
		{
			// Any failure other than a NullPointerException is logged and rethrown as a
			// ChannelException carrying the original cause. A NullPointerException only keeps the
			// old cached value.
			ChannelException	e = new ChannelException(t.getMessage(), t);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.warn(sb.toString(),t);
			throw	e;
		}

		return	sourceIPAddress;
	}

	public int getLocalHostPort() throws ChannelException
	{
		// Returns the cached port, -1 until first read, when there is no channel.
		if(null == channel)
		{	return	sourcePort;	}
		try
		{
			sourcePort = channel.socket().getLocalPort();
		}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}
		catch(Throwable t)
		{
			ChannelException	e = new ChannelException(t.getMessage(), t);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.warn(sb.toString(),t);
			throw	e;
		}

		return	sourcePort;
	}

	public int getNotifyType()
	{	return	notifyType;	}

	public int getProcessID()
	{	return	processID;	}

	public String getRemoteHostAddress() throws ChannelException
	{
		// Falls back to the value given to setDestinationAddress, or read earlier, when no socket
		// is available.
		if(null == channel || null == channel.socket())
		{	return	this.destinationIPAddress;	}
		try
		{
			// An unconnected socket returns null here, so the next line throws
			// NullPointerException. That is logged, and the previously cached address is returned.
			InetSocketAddress	addr = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
			destinationIPAddress = addr.getAddress().getHostAddress();

			if(null != destinationIPAddress							&&
				"0.0.0.0".equals(destinationIPAddress.trim()))	destinationIPAddress = "127.0.0.1";
		}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}
		catch(Throwable t)
		{
			ChannelException	e = new ChannelException(t.getMessage(), t);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.warn(sb.toString(),t);
			throw	e;
		}

		return	destinationIPAddress;
	}

	public int getRemoteHostPort() throws ChannelException
	{
		if(null == channel || null == channel.socket())
		{	return	this.destinationPort;	}
		try
		{
			// As in getRemoteHostAddress, an unconnected socket leads to the cached port through
			// the NullPointerException handler.
			InetSocketAddress	addr = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
			destinationPort = addr.getPort();
		}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}
		catch(Throwable t)
		{
			ChannelException	e = new ChannelException(t.getMessage(), t);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.warn(sb.toString(),t);
			throw	e;
		}
		return	destinationPort;
	}

	public SocketChannel getSocketChannel()
	{	return	this.channel;	}

	public String getSourceIP()
	{	return	sourceIPAddress;	}

	public int getSourcePort()
	{	return	sourcePort;	}

	public int hashCode()
	{
		// The value is derived once inside toString. It includes a time-seeded random part, so two
		// objects with the same fields get different codes. A result of exactly 0 is recomputed on
		// the next call.
		if(0 == hashCode)
		{	toString();	}

		return	hashCode;
	}

	public boolean isConnected()
	{
		// True only when the channel is open and its socket is connected and not closed. Any
		// exception is logged and gives false.
		if(null == channel)
		{	return	false;	}
		try
		{
			Socket	sock = this.channel.socket();
			return	this.channel.isOpen()			&&
					sock.isConnected()				&&
					!sock.isClosed();
		}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}
		catch(Exception e)
		{	logger.warn(e,e);}
		catch(Throwable t){	logger.fatal(t,t);	}

		return	false;
	}

	public boolean isOpen()
	{
		// A weaker test than isConnected: only the channel's open flag is checked, so an open but
		// unconnected channel counts.
		if(null == channel)
		{	return	false;	}
		try
		{	return	this.channel.isOpen();	}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}

		return	false;
	}

	public synchronized Session open(int wait_time)
		throws ChannelException, StructureException, PolicyViolationException
	{
		// Synchronized on this object. It returns either this or a pooled session. An already
		// connected session only has its waitTime updated and is returned as it is.
		this.waitTime = wait_time;

		SessionManager	manager = SessionManager.getInstance();
		NBSession		session = this;

		try
		{
			if(!isConnected())
			{
				boolean		is_new_connect = true;
				// The agentID lookup comes first, and a connected result there skips the host
				// matching below.
				if(null != agentID)
				{
					session = manager.getSession(agentID, this.processID, this.waitTime);
					if(null != session && session.isConnected())
					{	is_new_connect = false;	}
				}

				// With neither agentID nor destination set, session is still this and is returned
				// unconnected. If the agentID lookup gave an unconnected session and there is no
				// destination, that session is returned as it is.
				if(is_new_connect && null != destinationIPAddress)
				{
					// agentID로 검색 접속이 안된 세션이라 간주될 경우 host list 에서 세션 얻기
					// Host Matching 정책
					NBSession[]	sessions = manager.getSessions(destinationIPAddress);
					// Only the first pooled session for this IP is tried. If it is missing or
					// disconnected, it is removed from the pool by its agentID before a fresh
					// connection is made.
					if(null != sessions && 0 < sessions.length)
					{
						session = manager.getSession(sessions[0], this.processID, this.waitTime);
						if(null == session || !session.isConnected())
						{
							manager.releaseSession(sessions[0].agentID);
							session = newOpen();
						}
					}
					else
					{	session = newOpen();	}
				}
			}
		}
		catch(ChannelException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("open fail!! "+this);sb.append(" --"+e);
			logger.warn(sb.toString());
			throw	e;
		}
		catch(StructureException e)
		{
			logger.error(e,e);
			throw	e;
		}
		catch(PolicyViolationException e)
		{
			logger.error(e,e);
			throw	e;
		}
		catch(Throwable t)
		{
			// Unexpected errors are logged and passed on as a ChannelException with the cause.
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(t.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(), t);
			throw	new ChannelException(sb.toString(), t);
		}
		// No session was found for the agentID and there is no destination to connect to.
		if(null == session)
		{	throw	new ChannelException("open fail!! no session --"+this);	}
		// When the chosen session is live, its identity and channel are copied here, so this
		// object and the pooled one then share a channel. Otherwise this object keeps its own
		// state.
		if(session.isConnected())
		{
			this.agentID = session.agentID;
			this.channel = session.channel;
			this.waitTime = session.waitTime;
			this.processID = session.processID;
		}
		if(logger.isDebugEnabled())
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("open(");sb.append(wait_time);sb.append(")::");
			sb.append("result=");sb.append(session);
			logger.debug(sb.toString());
		}

		return	session;
	}

	/**
	 * Connects a new channel, authenticates it and returns the session that SessionManager holds
	 * for the agent ID in the reply, not this object. newOpen never stores the new channel on this
	 * object; open copies it from the returned session. A concurrent open to the same IP fails at
	 * once with "session openning.." instead of waiting.
	 */
	private NBSession newOpen()
		throws ChannelException, PolicyViolationException
	{
		NBSession		session = null;
		SessionManager		manager = SessionManager.getInstance();
		Result				result = null;
		SocketChannel		sc = null;
		boolean				registered = false;
		try
		{
			/* check connect */
			synchronized(manager.currentConnectionMap)
			{
				if(null != destinationIPAddress)
				{
					// The check and the put run under one lock, so only one thread at a time can
					// mark a given IP as being connected.
					if(manager.currentConnectionMap.containsKey(destinationIPAddress))
					{	throw	new ChannelException("session openning..");	}
					manager.currentConnectionMap.put(destinationIPAddress, destinationIPAddress);
					registered = true;
				}
			}
			// The channel is connected and registered for reads before the attest is written, so
			// the reply is read through the selector path.
			sc = newChannel();
			// The attest result value decides the outcome. null is a timeout, a String is the
			// agentID and an IPDU is an error reply. A PolicyViolationException is rethrown and
			// anything else becomes a RuntimeException. Each of these failure paths hands sc back
			// to the manager before throwing, as does a failed session lookup below.
			result = writer.writeAttest(sc, AUTHENTICATION, this.waitTime);
			Object		obj = result.getValue();
			if(null == obj)
			{
				StringBuffer	sb = new StringBuffer();
				sb.append("connect timeout");
				sb.append("(");sb.append(this.destinationIPAddress);sb.append("/");
				sb.append(this.destinationPort);sb.append(")");
				sb.append(",wait time=");sb.append(waitTime);sb.append(" ms");
				manager.releaseChannel(sc);
				ChannelException	e = new ChannelException(sb.toString());
				throw	e;
			}
			else if(!(obj instanceof String))
			{	//에러 PDU를 받은 경우
				if(obj instanceof IPDU)
				{
					manager.releaseChannel(sc);
					// errorCheck inspects the error reply. If it returns without throwing, a
					// generic "pdu error" ChannelException is thrown instead.
					new HeaderParser().errorCheck((IPDU)obj);
					throw	new ChannelException("pdu error");
				}
				else if(obj instanceof PolicyViolationException)
				{
					manager.releaseChannel(sc);
					throw	(PolicyViolationException)(obj);
				}

				StringBuffer	sb = new StringBuffer();
				sb.append("[L02P05S02-jdoe-0000] ");
				sb.append("::Negative obj=");sb.append(obj.getClass());
				sb.append("=");sb.append(obj);
				manager.releaseChannel(sc);
				throw	new RuntimeException(sb.toString());
			}
			else
			{	this.agentID = obj.toString();	}

			if(null == this.agentID)
			{
				StringBuffer	sb = new StringBuffer();
				sb.append("connect fail -- not authentication");
				sb.append("(");sb.append(this.destinationIPAddress);sb.append("/");
				sb.append(this.destinationPort);sb.append(")");
				sb.append(",waitTime=");sb.append(waitTime);sb.append(" ms");
				manager.releaseChannel(sc);
				ChannelException	e = new ChannelException(sb.toString());
				throw	e;
			}

			// The lookup uses the agent ID just learned from the reply, together with this
			// object's processID and waitTime.
			session = manager.getSession(agentID, processID, waitTime);
			if(null == session)
			{
				StringBuffer	sb = new StringBuffer();
				sb.append("connect fail -- authentication close");
				sb.append("(");sb.append(this.destinationIPAddress);sb.append("/");
				sb.append(this.destinationPort);sb.append(")");
				sb.append(",waitTime=");sb.append(waitTime);sb.append(" ms");
				manager.releaseChannel(sc);
				ChannelException	ce = new ChannelException(sb.toString());
				throw	ce;
			}
			// Marking the pooled session AUTHENTICATION makes its close() a no-op. registSession
			// then records it under the agent ID and its own processID.
			session.connectMode = AUTHENTICATION;
			manager.registSession(this.agentID, session, session.processID);
		}
		catch(EncodeException e)
		{
			// An EncodeException from the attest write also hands sc back before being wrapped, so
			// no failure path keeps the new channel.
			manager.releaseChannel(sc);
			throw	new ChannelException("encode error --"+e, e);
		}
		finally
		{
			synchronized(manager.currentConnectionMap)
			{
				// only remove the marker this call has put
				if(registered)
				{	manager.currentConnectionMap.remove(destinationIPAddress);	}
			}
		}

		return	session;
	}

	public void registReceive(IEventReceiveHandler handler)
	{
		// Binds handler to whatever agentID this session holds now, which can be null before open.
		// A RuntimeException is only logged, so the caller gets no failure signal.
		try
		{	EventManager.getInstance().regist(agentID, handler);	}
		catch(RuntimeException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append("##");sb.append(this);sb.append("## --");
			sb.append(e.getMessage());
			logger.error(sb.toString(),e);
		}
	}

	/**
	 * request
	 */
	public Result request(int type, IPDU pdu)
		throws PolicyViolationException, StructureException, ChannelException
		, SessionOverlapException
	{
		// Checks only the raw channel. The overload called below repeats the check with
		// isConnected(), which also tests that the socket is not closed.
		if(null == channel || !channel.isConnected())
		{
			ChannelException	e = new ChannelException("socket channel is not connected");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.warn(sb.toString());
			throw	e;
		}

		// The result waits for up to this session's waitTime. It is returned once the write
		// succeeds and stays registered with RequestManager under its request key.
		OMPResult	result = new OMPResult(this.waitTime);
		result.setRequest(pdu);
		try
		{
			request(type, pdu, result);
		}
		catch(StructureException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L01P05S02-jdoe-0001] ");
			sb.append(e.getMessage());
			sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.fatal(sb.toString(),e);
			throw	e;
		}
		catch(ChannelException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());
			sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.warn(sb.toString());
			throw	e;
		}
		catch(PolicyViolationException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());
			sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.error(sb.toString(),e);
			throw	e;
		}
		catch(RuntimeException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());
			sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.error(sb.toString(),e);
			throw	e;
		}

		return	result;
	}

	/**
	 * request
	 * 해당 PDU 정보를 요청 한다.
	 */
	public Result request(int process_id, int type, IPDU pdu)
		throws IllegalArgumentException, StructureException, ChannelException
		, SessionOverlapException
	{
		// Same as request(type, pdu), but it goes through the four-argument overload, so a
		// positive process_id replaces PROCESS_ID. setRequest is done there, not here.
		if(null == channel || !channel.isConnected())
		{
			ChannelException	e = new ChannelException("socket channel is not connected");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append("::exception=");sb.append(e.getClass());
			logger.warn(sb.toString());
			throw	e;
		}

		OMPResult	result = new OMPResult(this.waitTime);

		request(process_id, type, pdu, result);

		return	result;
	}

	public void request(int process_id, int type, IPDU pdu, Result result)
		throws IllegalArgumentException, StructureException, ChannelException
		, SessionOverlapException
	{
		if(!isConnected())
		{
			ChannelException	e = new ChannelException("socket channel is not connected");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append("::exception=");sb.append(e.getClass());
			logger.warn(sb.toString());
			throw	e;
		}

		// Both are required. The result is registered and the pdu's headers are modified in place.
		if(null == pdu || null == result)
		{
			IllegalArgumentException	e = new IllegalArgumentException("param is null");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.error(sb.toString());
			throw	e;
		}

		// Only OMPResult keeps the request pdu. Other Result implementations are registered
		// without it.
		if(result instanceof OMPResult)
		{	((OMPResult)result).setRequest(pdu);	}

        int	update_type = type;
        // Accepts the same seven types as request(type, pdu, Result). PUSH_GET is refused, so the
        // PUSH_GET sequence handling is reached only through the IResponseHandler overload.
        if(
        	GET	!= update_type	&&
        	GET_NEXT	!= update_type	&&
        	SET	!= update_type	&&
        	WALK	!= update_type	&&
        	REAL_GET	!= update_type	&&
        	REAL_GET_NEXT	!= update_type	&&
        	REAL_WALK	!= update_type
        )
        {
        	IllegalArgumentException	e = new IllegalArgumentException("type="+type);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0007] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
        }
        modificationHeader(update_type, pdu);
        // This runs after modificationHeader, which has already written this session's processID,
        // so a positive process_id wins.
        if(0 < process_id)
        {	pdu.setHeader(IHeader.PROCESS_ID, process_id);	}
        try
		{
	        request(result, pdu, channel);
		}
		catch(StructureException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L01P05S02-jdoe-0001] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.fatal(sb.toString(),e);
			throw	e;
		}
		catch(ChannelException e)
		{	throw	e;	}
		catch(PolicyViolationException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
		catch(IllegalArgumentException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
		catch(RuntimeException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
	}

	/**
	 * Takes a response handler instead of a Result. The allowed types include PUSH_GET but not
	 * WALK or REAL_WALK, and no process id override is offered.
	 */
	public void request(int type, IPDU pdu, IResponseHandler response)
		throws IllegalArgumentException, PolicyViolationException, StructureException
		, ChannelException
	{
		if(!isConnected())
		{
			ChannelException	e = new ChannelException("socket channel is not connected");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.warn(sb.toString());
			throw	e;
		}

		if(null == response || null == pdu)
		{
			IllegalArgumentException	e = new IllegalArgumentException("param is null");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			sb.append("::exception=");sb.append(e.getClass());
			logger.error(sb.toString(),e);
			throw	e;
		}
		int update_type = type;
		if(
			GET != update_type	&&
			GET_NEXT != update_type	&&
			SET != update_type	&&
			PUSH_GET != update_type	&&
			REAL_GET != update_type	&&
			REAL_GET_NEXT != update_type
		)
		{
			IllegalArgumentException	e = new IllegalArgumentException("type="+type);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0007] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
		modificationHeader(update_type, pdu);

		try
		{
	        request(response, pdu, channel);
		}
		catch(StructureException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L01P05S02-jdoe-0001] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.fatal(sb.toString(),e);
			throw	e;
		}
		catch(ChannelException e)
		{	throw	e;	}
		catch(PolicyViolationException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
		catch(RuntimeException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
	}

	/**
	 * Accepts the same types as the four-argument overload but keeps this session's processID. A
	 * StructureException or ChannelException passes through without extra logging.
	 */
	public void request(int type, IPDU pdu, Result result)
		throws IllegalArgumentException, PolicyViolationException, StructureException
		, ChannelException
	{
		if(!isConnected())
		{
			ChannelException	e = new ChannelException("socket channel is not connected");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append("##");sb.append(this);sb.append("## --");
			sb.append(e.getMessage());
			logger.warn(sb.toString(),e);
			throw	e;
		}

		if(null == pdu || null == result)
		{
			IllegalArgumentException	e = new IllegalArgumentException("param is null");
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}

		int update_type = type;
		if(
			GET != update_type	&&
			GET_NEXT != update_type	&&
			SET != update_type	&&
			WALK != update_type	&&
			REAL_GET != update_type	&&
			REAL_GET_NEXT != update_type	&&
			REAL_WALK != update_type
		)
		{
			IllegalArgumentException	e = new IllegalArgumentException("type="+type);
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0007] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
		modificationHeader(update_type, pdu);
		try
		{
	        request(result, pdu, channel);
		}
		catch(StructureException e)
		{	throw	e;	}
		catch(ChannelException e)
		{	throw	e;	}
		catch(PolicyViolationException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
		catch(RuntimeException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
	}

	public void setAgentID(String id)
	{	this.agentID = id;	}

	public void setDestinationAddress(String ip, int port)
	{
		this.destinationIPAddress = ip;
		this.destinationPort = port;
	}

	void setProcessID(int id)
	{	this.processID = id;	}

	/**
	 * Used when a channel comes from outside newChannel: it fills both address pairs from the
	 * socket. The channel is assigned first, so it stays set even when reading the addresses
	 * fails.
	 */
	void setSocketChannel(SocketChannel channel)
		throws NullPointerException, ChannelException
	{
		if(null == channel)
		{	throw	new NullPointerException("channel is null");	}
		this.channel = channel;
		try
		{
			Socket	socket = channel.socket();
			sourceIPAddress = socket.getLocalAddress().getHostAddress();
			if(null != sourceIPAddress							&&
				"0.0.0.0".equals(sourceIPAddress.trim()))	sourceIPAddress = "127.0.0.1";
			sourcePort = socket.getLocalPort();
			InetSocketAddress	addr = (InetSocketAddress)socket.getRemoteSocketAddress();
			destinationIPAddress = addr.getAddress().getHostAddress();
			if(null != destinationIPAddress							&&
				"0.0.0.0".equals(destinationIPAddress.trim()))	destinationIPAddress = "127.0.0.1";
			destinationPort = addr.getPort();
		}
		catch(NullPointerException e)
		{	throw	new ChannelException(e.getMessage(), e);	}
		catch(Throwable t)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(t.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),t);
		}
	}

	public void setSourceAddress(String ip, int port)
	{
		sourceIPAddress = ip;
		sourcePort = port;
	}

	public void setWaitTime(int time)
	{	this.waitTime = time;	}

	public int getWaitTime()
	{	return	this.waitTime;	}

	public String toString()
	{
		// Reports the channel when one is held, otherwise the stored remote address and port,
		// followed by the isConnected state.
		StringBuffer	sb = new StringBuffer();
		try
		{
			sb.append("Session[");
			sb.append("agentID=");sb.append(this.agentID);sb.append(",");
			sb.append("processID=");sb.append(this.processID);sb.append(",");
			sb.append("connectMode=");sb.append(this.connectMode);sb.append(",");
			if(null == this.channel)
			{
				sb.append("remote=");sb.append(this.destinationIPAddress);
				sb.append("/");sb.append(this.destinationPort);
			}
			else
			{
				sb.append("channel=");
				try
				{	sb.append(this.channel);	}
				catch(Throwable t)
				{	sb.append("%ERROR%") .append(" SocketChannel.toString()");	}
			}
			sb.append(",");
			if(isConnected())	sb.append("connected");
			else				sb.append("not connected");
			sb.append("]");

			if(0 == hashCode)
			{
				// The random part is assigned before the nested toString() call. That nested call
				// therefore sees a non-zero hashCode and does not try to compute it again; it only
				// returns the string for mixing in.
				hashCode = new Random(System.currentTimeMillis()).nextInt();
				hashCode = hashCode*17 + toString().hashCode();
				if(null != destinationIPAddress)
				{	hashCode = hashCode * 17 + destinationIPAddress.hashCode();	}
				hashCode = hashCode * 17 + destinationPort;
			}
		}
		catch(NullPointerException e)
		{	logger.warn("#Ignore Exception# -"+e);	}
		catch(Throwable t)
		{
			// After an unexpected error, the returned string is the error text instead of the
			// session description.
			sb.setLength(0);
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(t.getMessage());
			sb.append("::exception=");sb.append(t.getClass());
			sb.append(",cause=");sb.append(t.getCause());
			logger.error(sb.toString(),t);
		}

		return	sb.toString();
	}

	void release() throws ChannelException {
		// Does nothing without a channel. If closeChannel throws, selector and keyGenerator keep
		// their values.
		if(null != this.channel)
		{	
			this.closeChannel();
			this.selector = null;
			this.keyGenerator = null;
		}
	}

	private IPDU modificationHeader(int type, IPDU pdu)
	{
		// Every outgoing pdu gets these headers, and any values the caller set for them are
		// overwritten.
		pdu.setHeader(IHeader.VERSION, IHeader.VERSION_1);
		// Seconds truncated to int: 12,345 ms gives 12.
		pdu.setHeader(IHeader.SYSTEM_TIME, (int)(System.currentTimeMillis()/1000));
		pdu.setHeader(IHeader.PROCESS_ID, processID);
		pdu.setHeader(IHeader.PDU_TYPE, type);
		// Only RESPONSE keeps the caller's error fields. Every other type has them reset to 0.
		if(RESPONSE != type)
		{
			pdu.setHeader(IHeader.ERROR_STATUS, 0);
			pdu.setHeader(IHeader.ERROR_INDEX, 0);
		}

		return	pdu;
	}

	/**
	 * Opens a blocking channel, applies the socket options from OMPProperties, connects with a
	 * timeout of waitTime, then switches to non-blocking and registers OP_READ with
	 * AcceptManager's selector. The key is then added to SelectionKeyMonitor. Every failure path
	 * closes the channel and throws, so the caller gets a registered channel or an exception.
	 */
	private SocketChannel newChannel() throws ChannelException
	{
		SocketChannel	channel = null;
		try
		{
			// A port outside 0..65535 makes this throw IllegalArgumentException before any channel
			// exists. It leaves through the RuntimeException handler.
			InetSocketAddress	remote = new InetSocketAddress(destinationIPAddress, destinationPort);
			channel = SocketChannel.open();
			Socket			socket = channel.socket();
			OMPProperties	prop = OMPProperties.getInstance();
			// Also the read timeout for blocking reads. A waitTime of 0 means no timeout, both
			// here and in connect below.
			socket.setSoTimeout(waitTime);
			if(prop.getSoLinger())
			{
				// SO_LINGER on with 0 seconds makes close() reset the connection instead of a
				// graceful TCP shutdown.
				try
				{	socket.setSoLinger(true, 0);	}
				catch(SocketException e)
				{
					logger.warn("##"+socket+"## set SoLinger --"+e);
				}
			}
			try
			{	socket.setKeepAlive(prop.getKeepAlive());	}
			catch(SocketException e)
			{
				logger.warn("##"+socket+"## set KeepAlive --"+prop.getKeepAlive()+","+e);
			}
			try
			{	socket.setOOBInline(prop.getOOBInline());	}
			catch(SocketException e)
			{
				logger.warn("##"+socket+"## set OOBInline --"+prop.getOOBInline()+","+e);
			}

			try
			{
				// Only a positive size is applied. Zero or a negative value leaves the operating
				// system default.
				if(0 < OMPProperties.getInstance().getSocketReceiveBufferSize())
				{	socket.setReceiveBufferSize(OMPProperties.getInstance().getSocketReceiveBufferSize());	}
			}
			catch(SocketException e)
			{
				logger.warn("##"+socket+"## set ReceiveBufferSize --"+OMPProperties.getInstance().getSocketReceiveBufferSize()+","+e);
			}

            // Blocks for up to waitTime. A timeout raises SocketTimeoutException, and a refused
            // connection raises ConnectException, both handled below.
            socket.connect(remote, this.waitTime);
            channel = socket.getChannel();
            if(null == channel)
            {
	            StringBuffer sb = new StringBuffer();
				sb.append("connect fail@@");
				sb.append("(");sb.append(this.destinationIPAddress);sb.append("/");
				sb.append(this.destinationPort);sb.append(")");
            	if(logger.isDebugEnabled()) logger.debug(sb.toString());
            	if(null != socket)
            	{
                    try
        			{	socket.close();	}
        			catch(Exception e)
        			{	logger.error(e, e);	}
            	}
            	throw	new ChannelException(sb.toString());
            }
            // Deadline for the pending-connection wait. With waitTime 3000, finishConnect is
            // polled every 100 ms for about 3 s. Each pass either continues, returns the channel
            // or throws.
            long		time = System.currentTimeMillis()+this.waitTime;
            while(true)
            {
	            if(channel.isConnectionPending())
	            {
	        		if(logger.isInfoEnabled())
	        		{
	    				StringBuffer	sb = new StringBuffer();
	    				sb.append("##### channelOpen::");
	    				try
	    				{	sb.append(channel);	}
	    				catch(Throwable t)
	    				{	sb.append("%ERROR%") .append(" channel.toString()");	}
	        			logger.info(sb.toString());
	        		}

	                // 서버가 응답하지 않을 경우 timeout
	                if(!channel.finishConnect() && System.currentTimeMillis() < time)
	                {
	                    try
	                    {	Thread.sleep(100);	}
	                    catch(InterruptedException e)
	                    {
	                        // ignore
	                    }
	                    continue;
	                }
	            }
	            if(channel.isOpen() && channel.isConnected())
	            {
	                // selector 로 등록하기
	                Selector	selector = AcceptManager.getInstance().getSelector();
	                Object		blockingLock = channel.blockingLock();
	                SelectionKey	selectionKey = null;
	                // register requires a non-blocking channel, or it throws
	                // IllegalBlockingModeException. Changing the mode and registering under
	                // blockingLock keeps the two steps together.
	                synchronized(blockingLock)
	                {
	                    if(channel.isBlocking())
	                    {	channel.configureBlocking(false);	}
	                    selectionKey = channel.register(selector, SelectionKey.OP_READ);
	                }

	                if(null != selectionKey)
	                {	SelectionKeyMonitor.getInstance().add(selectionKey);	}
	                return	channel;
	            }
	            //채널이 생성완료가 안됬다
	            StringBuffer	sb = new StringBuffer();
	            sb.append("channel not connected!! --");
				try
				{	sb.append(channel);	}
				catch(Throwable t)
				{	sb.append("%ERROR%") .append(" channel.toString()");	}
	            try
	            {
	                Object	blockingLock = channel.blockingLock();
	                synchronized(blockingLock)
	                {
	                	// A non-blocking channel is switched back to blocking before it is closed.
	                	// If that fails, a plain close is still tried.
	                	if(channel.isBlocking())
	                	{	channel.close();	}
	                	else
	                	{
	                    	channel.configureBlocking(true);
	                    	channel.close();
	                	}
	                }
	            }
	            catch(IOException e)
	            {
	            	sb.append("## close error ##");
	            	try
	            	{	channel.close();	}
	            	catch(Throwable t)
	            	{	logger.error("#### newSocketChannel close fail!!");	}
	            }
	            catch(Throwable t)
	            {	logger.error("### newSocketChannel close fail!!");	}
	            throw	new ChannelException(sb.toString());
            }
		}
		catch(SocketTimeoutException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("connect timeout");
			sb.append("(");sb.append(destinationIPAddress);sb.append("/");
			sb.append(destinationPort);sb.append(")");
			sb.append("--");sb.append(e);
            if(logger.isDebugEnabled()) logger.debug(sb.toString());
            if(null != channel)
            {
                try
    			{	channel.close();	}
    			catch(IOException e1)
    			{	sb.append("--");sb.append(e1);
    				logger.error(sb.toString(),e1);
    			}
            }
			throw	new ChannelException(sb.toString()+e.getMessage(), e);
		}
		catch(ConnectException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("connect fail");
			sb.append("(");sb.append(destinationIPAddress);sb.append("/");
			sb.append(destinationPort);sb.append(")");
			sb.append("--");sb.append(e);
            if(null != channel)
            {
                try
    			{	channel.close();	}
    			catch(IOException e1)
    			{	sb.append("--");sb.append(e1);
    			logger.error(sb.toString(),e1);
    			}
            }
			throw	new ChannelException(sb.toString()+e.getMessage(), e);
		}
		catch(BindException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("bind fail");
			sb.append("(");sb.append(destinationIPAddress);sb.append("/");
			sb.append(destinationPort);sb.append(")");
			sb.append("--");sb.append(e);
            if(null != channel)
            {
                try
    			{	channel.close();	}
    			catch(IOException e1)
    			{	sb.append("--");sb.append(e1);logger.error(sb.toString(),e1);  }
            }
			throw	new ChannelException(sb.toString()+e.getMessage(), e);
		}
		catch(IOException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("open fail");
			sb.append("(");sb.append(destinationIPAddress);sb.append("/");
			sb.append(destinationPort);sb.append(")");
			sb.append(" --");sb.append(e);
			logger.warn(sb.toString());
            if(null != channel)
            {
                try
    			{	channel.close();	}
    			catch(IOException e1)
    			{	sb.append("--");sb.append(e1);	logger.error(sb.toString(),e1);}
            }
			throw	new ChannelException(sb.toString()+e.getMessage(), e);
		}
		catch(RuntimeException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append("##");sb.append(this);sb.append("##");
			sb.append("--");sb.append(e);
			logger.error(sb.toString(),e);
			throw	e;
		}
	}

	/**
	 * Builds the request key, assigns the request ID, registers the result and writes the pdu. A
	 * failed write drops the RequestManager entry again, and write() itself hands back the
	 * channel.
	 */
	private void request(IAvailable result, IPDU pdu, SocketChannel channel)
		throws IllegalArgumentException, StructureException, PolicyViolationException
		, ChannelException
	{
		StringBuffer	sb = new StringBuffer();
		// This first key is built from the pdu before a new REQUEST_ID is set. The PUSH_GET end
		// branch releases this key, which carries the caller's REQUEST_ID.
		keyGenerator.createKey(this, pdu, sb);
		String			key = sb.toString();
		int				type = pdu.getHeader(IHeader.PDU_TYPE);
		String			id = null;

        // Type 6 is the only type that does not take a fresh sequence id here. A positive value(1)
        // opens a new sequence and registers result under the key of the pdu as sent. Zero or a
        // negative value ends the sequence named by header 11 and drops the registration. The pdu
        // is sent in both cases.
        if(PUSH_GET == type)
        {
            Integer	tmp_number = (Integer)pdu.getValue(1);
            if(null == tmp_number)
            {
            	StructureException	e = new StructureException("pdu.getValue(1) is null");
            	sb.setLength(0);sb.append("[L01P05S02-jdoe-0001] ");
				sb.append(e.getMessage());sb.append(" --");sb.append(this);
            	logger.fatal(sb.toString(),e);
            	throw	e;
            }
            // The header is read as unsigned: a REQUEST_ID of -1 becomes 4294967295 before it is
            // handed to SequenceGenerator.
            Long	sequence_id = new Long(0xFFFFFFFFL&pdu.getHeader(IHeader.REQUEST_ID));
			if(0 < tmp_number.intValue())
			{
				sequence_id = SequenceGenerator.getInstance().getID(agentID);
				SequenceGenerator.getInstance().regist(agentID, sequence_id);
				// Narrowing the Long to int wraps large ids: 4294967295 is written as -1.
				pdu.setHeader(IHeader.REQUEST_ID, sequence_id.intValue()&0xFFFFFFFF);
				sb.setLength(0);keyGenerator.createKey(this, pdu, sb);key = sb.toString();
				RequestManager.getInstance().regist(agentID, key, result);
			}
			else
			{
				SequenceGenerator.getInstance().release(agentID, sequence_id);
				RequestManager.getInstance().release(agentID, key);
			}
        }
        else
        {
        	// Every type other than PUSH_GET takes a fresh id from SequenceGenerator, and the key
        	// is rebuilt from the updated pdu.
        	int		rID = (int)(SequenceGenerator.getInstance().getID(agentID)&0xFFFFFFFF);
        	pdu.setHeader(IHeader.REQUEST_ID, rID);
        	sb.setLength(0);
        	keyGenerator.createKey(this, pdu, sb);
			key = sb.toString();
        	// EVENT is written without a RequestManager entry. Only this branch passes agentID to
        	// write; PUSH_GET writes with a null agent key.
        	if(EVENT != type)
        	{	RequestManager.getInstance().regist(this.agentID, key, result);	}
        	id = this.agentID;
        }

		try
		{	write(channel, id, pdu);	}
		catch(StructureException e)
		{
        	// The entry is dropped so RequestManager holds nothing for a pdu that was never sent.
        	// For EVENT there was none to drop.
        	RequestManager.getInstance().release(this.agentID, key);
        	throw	e;
		}
		catch(ChannelException e)
		{
        	RequestManager.getInstance().release(this.agentID, key);
        	throw	e;
		}
    }

	private int write(SocketChannel sc, String agent_key, IPDU pdu)
		throws IllegalArgumentException, StructureException, ChannelException
	{
		// A pdu is encoded only once. Calling a request method again with the same pdu reuses its
		// earlier bytes.
		if(!pdu.isEncode())
		{	try
			{	pdu.encode();	}
			catch(EncodeException e)
			{
				StructureException	ex = new StructureException("encode error::", e);
				StringBuffer		sb = new StringBuffer();
				sb.append("[L01P05S02-jdoe-0001] ");
				sb.append(e.getMessage());sb.append(" --");sb.append(this);
				logger.fatal(sb.toString(),e);
				throw	ex;
			}
		}	
		
		// The agent key is null for PUSH_GET writes and agentID for the other paths.
		try
		{	return	writer.write(agent_key, sc, pdu.getByteBuffer(), true);	}
		catch(ChannelException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("[L03P05S02-jdoe-0004] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			sb.append("::exception=");sb.append(e.getClass());
			sb.append(",cause=");sb.append(e.getCause());
			logger.warn(sb.toString());
			// A failed write leaves this session without a channel and removes it from the pool.
			// If closeChannel itself throws, that exception propagates instead and the session is
			// not released.
			this.closeChannel();
			if(null != agentID)
			{	SessionManager.getInstance().releaseSession(agentID);	}
			throw	e;
		}
		catch(IllegalArgumentException e)
		{
			StringBuffer	sb = new StringBuffer();
			sb.append("%%ERROR%% ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
		}
	}

	void setSelector(Selector selector)
	{	this.selector = selector;	}
    /*
 	 * Request handler를 RequestManager에 등록한다.
 	 */
 	public void registRequest(IRequestHandler handler)
 		throws IllegalArgumentException, PolicyViolationException
 	{
 		// The handler must be non-null and report itself available. Otherwise it is refused before
 		// the agentID check.
 		if(null == handler || !handler.isAvailable())
 		{
 			IllegalArgumentException	e = new IllegalArgumentException("param is null or not available");
 			StringBuffer sb = new StringBuffer();
 			sb.append("[L02P05S02-jdoe-0005] ");
 			sb.append(e.getMessage());
 			sb.append("::exception=");sb.append(e.getClass());
 			logger.error(sb.toString());
 			throw	e;
 		}

 		// agentID must already be set, by open or setAgentID. The handler is then registered with
 		// RequestManager without the agentID.
 		if(null == agentID)
 		{
 			PolicyViolationException	e = new PolicyViolationException("agentID is null");
 			StringBuffer sb = new StringBuffer();
 			sb.append("[L02P05S02-jdoe-0006] ");
 			sb.append(e.getMessage());sb.append(" --");sb.append(this);
 			logger.error(sb.toString(),e);
 			throw	e;
 		}

 		try
 		{	RequestManager.getInstance().registRequestHandler(handler);	}
 		catch(IllegalArgumentException e)
 		{
 			StringBuffer	sb = new StringBuffer();
 			sb.append("[L02P05S02-jdoe-0005] ");
 			sb.append(e.getMessage());sb.append(" --");sb.append(this);
 			logger.error(sb.toString(),e);
 			throw	e;
 		}
 		catch(RuntimeException e)
 		{
 			StringBuffer	sb = new StringBuffer();
			sb.append("[L02P05S02-jdoe-0000] ");
			sb.append(e.getMessage());sb.append(" --");sb.append(this);
			logger.error(sb.toString(),e);
			throw	e;
 		}
 	}
}
