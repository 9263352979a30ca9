/*
 * Contract for a connection endpoint that sends typed requests carrying an IPDU, answers requests
 * by process id, writes events and passes incoming traffic to registered handlers. open returns a
 * Session, and close and the address and port getters declare ChannelException. The request
 * overloads differ only in how the reply comes back.
 */
package com.fendanex.net.omp;

public interface Session extends Cloneable {
	/**
	 * Values for connectMode; CONNECT_ALL equals CONNECT_LOCAL | CONNECT_REMOTE.
	 */
	public final static int CONNECT_LOCAL = 1;
	public final static int CONNECT_REMOTE = 2;
	public final static int CONNECT_ALL = 3;
	
	/**
	 * Message type codes for the type argument of request and response calls, a separate set from
	 * the connect modes even though GET and CONNECT_ALL are both 3.
	 */
	public final static int GET = 3;
	public final static int GET_NEXT = 4;
	public final static int WALK = 5;
	public final static int PUSH_GET = 6;
	public final static int RESPONSE = 7;
	public final static int SET = 8;
	public final static int EVENT = 9;
	public final static int PUSH = 10;
	public final static int REAL_GET = 11;
	public final static int REAL_GET_NEXT = 12;
	public final static int REAL_WALK = 13;
	
	public String getAgentID();
	public int getProcessID();
	
	public int connectMode();
	public void connectMode(int mode);
	
	public Session open(int wait_time) throws Exception;
	public boolean isOpen();	
	public boolean isConnected();	
	public void close() throws ChannelException;
	
	public String getLocalHostAddress() throws ChannelException;
	public int getLocalHostPort() throws ChannelException;
	public String getRemoteHostAddress() throws ChannelException;
	public int getRemoteHostPort() throws ChannelException;
	
	public boolean checkedChannel(int reTry);
	
	/**
	 * The reply arrives as a returned Result, in a caller-supplied Result, or through an
	 * IResponseHandler. Only the handler form declares PolicyViolationException. All forms but the
	 * (type, pdu, Result) and handler ones declare SessionOverlapException.
	 */
	public Result request(int type, IPDU pdu) throws IllegalArgumentException, StructureException, ChannelException, SessionOverlapException;
	public Result request(int process_id, int type, IPDU pdu) throws IllegalArgumentException, StructureException, ChannelException, SessionOverlapException;
	public void request(int process_id, int type, IPDU pdu, Result result) throws IllegalArgumentException, StructureException, ChannelException, SessionOverlapException;
	public void request(int type, IPDU pdu, Result result) throws IllegalArgumentException, StructureException, ChannelException;
	public void request(int type, IPDU pdu, IResponseHandler responseHandler) throws IllegalArgumentException, StructureException, PolicyViolationException, ChannelException;
	
	public int response(int process_id, IPDU pdu) throws IllegalArgumentException, StructureException, ChannelException;
	public int eventWrite(IPDU pdu) throws IllegalArgumentException, StructureException, ChannelException;
	public int eventWrite(int process_type, IPDU pdu) throws IllegalArgumentException, StructureException, ChannelException;
	
	public void registReceive(IEventReceiveHandler handler) throws IllegalArgumentException;
	public void registRequest(IRequestHandler handler) throws IllegalArgumentException;
}
