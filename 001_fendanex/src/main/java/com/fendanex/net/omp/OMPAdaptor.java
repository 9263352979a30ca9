package com.fendanex.net.omp;

import com.fendanex.net.omp.tcp.AcceptManager;
import com.fendanex.net.omp.tcp.EventManager;
import com.fendanex.net.omp.tcp.OMPProperties;
import com.fendanex.net.omp.tcp.SessionManager;
import com.fendanex.net.omp.util.ObjectConverter;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p>Title: OMPAdaptor</p>
 * <p>Description: OMP어댑터 Single Tone Class이다. 이 클래스 이외에는 참인스턴스를 만들수 없다.</p>
 */
public class OMPAdaptor {
	/** 전역 프로세스 ID */
	public static int PROCESS_ID = 1;
	/** 라이브러리UPTIME를 가져온다. (초단위로) */
	public static final int LIB_UP_TIME = (int)(System.currentTimeMillis()/1000L);
	
	/** 어댑터 싱글톤 객체 */
	private final static OMPAdaptor instance = new OMPAdaptor();
	/** 식별자 콜드값 */
	private	static String identificationKey = null;
	/** 디버그 목적의 로그 객체 */
	private	Logger logger = Logger.getLogger(OMPAdaptor.class);
	
	/** generator */
	private OMPAdaptor(){
		logger.debug("!!!constracttion!!!");
	}
	
	/**
	 * 생성된 유일한 객체를 가져온다.
	 * @return OMPAdaptor
	 */
	public static OMPAdaptor getInstance(){
		// The constructor is private and this eager instance is the only one, created when the
		// class loads.
		return instance;
	}		

	/**
	 * <p>식별자 콜드를 설정한다. 처음으로 설정된 식별자로만 인지되고 나중에 바꾸는 것은 금지되어 있다.
	 * <br>[L03P05S02-devuser-0001] 식별자 정책 위배 -{@literal param::key=[null != identificationKey) ?  identificationKey : 에러]}이다.
	 * @param key 식별자 콜드
	 */
	public synchronized void setIdentificationKey(String key)throws PolicyViolationException {
		// The first call fixes the key. Later calls with an equal key pass, and a different key
		// throws. A null key while none is set leaves it unset.
		if(null == identificationKey){
			identificationKey = key;
		}
		
		// The identity test covers null against null; equals covers equal strings held in
		// different objects.
		if(!(identificationKey==key || (null != identificationKey && identificationKey.equals(key)))){
			PolicyViolationException e = null;
			StringBuffer sb = new StringBuffer();
			sb.append("has identificationKey=");
			sb.append(identificationKey);
			// The exception message holds only the stored key, because it is built before the
			// parameter text is appended.
			e = new PolicyViolationException(sb.toString());

			sb.append(" / ");
			sb.append(new StringBuffer().append("param::key=").append(key).toString());
			logger.warn(new StringBuffer().append("[L03P05S02-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
			
		}
		if(logger.isInfoEnabled()){
			logger.info(new StringBuffer().append("set identificationKey=").append(identificationKey).toString());
		}
	}
	
	/**
	 * 식별자외 프로세스를 등록한다.
	 */
	public synchronized void setIdentificationKey(String key, int processID) throws PolicyViolationException{
		// The key check runs first, so a rejected key leaves PROCESS_ID unchanged. PROCESS_ID is
		// static and shared by the whole JVM.
		setIdentificationKey(key);
		PROCESS_ID = processID;
	}
	
	/**
	 * 식별자 콜드값을 반환한다. 수정은 안된다. 예외처리도 없다.
	 * @return identification string
	 */
	public String getIdentificationKey(){
		return this.identificationKey;
	}
	
	/**
	 * 원격 프로세스에 대한 응용 세션을 획득한다.
	 * 
	 * @return  
	 * <br>서버정상 :: Ready 상태의 세션을 리턴한다. 
	 * <br>서버비정상 :: 지정된 서버 노드에 오류가 발생하면,  이 메서드는 Timeout을 기다린다. 
	 * 			시간 범위 내에 지정된  Idle Session중 가장 최근에 사용하지 않는 리소스를
	 * 				새로 할당해주지만 그렇지 않다면 무조건 null을 반환한다.
	 * @param agent_key 에이전트 콜드
	 * @param wait_time 응답 대기 시간(단위 밀리세컨드)
	 * @param process_id 프로세스 ID
	 * @exception  PolicyViolationException 식별자가 설정되지 않은 경우
	 * @exception  IllegalArgumentException 파라미터가 잘못된 형식인 경우
	 */
	public synchronized Session getSession(String agent_key, int process_id, int wait_time) throws PolicyViolationException, IllegalArgumentException{
		// Every session, listener and receiver operation below repeats this guard: the
		// identification key must be set first.
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}
		Session result = SessionManager.getInstance().getSession(agent_key, process_id, wait_time);
		return result;
	}

	
	/**
	 * 원격 프로세스에 대한 응용 세션을 획득한다.(연결 콜백) 
	 * @param result 결과를 받을 객체
	 * @param agent_key
	 * @param wait_time	Session Manager	(session 제한) 생성 대기 시간(단위 밀리세컨드, 1 Second = 1000 ms) 
	 * @param process_id
	 * @exception  PolicyViolationException 식별자가 설정되지 않은 경우
	 * @exception  IllegalArgumentException 파라미터가 잘못된 형식인 경우
	 */
	public synchronized void getSession(String agent_key, int process_id, int wait_time, Result result) throws PolicyViolationException, IllegalArgumentException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}
		SessionManager.getInstance().getSession(agent_key, process_id, wait_time, result);
	}	
	
	
	/**
	 * 지정 IP 주소에 대한 응용 세션들을 획득한다.
  	 * @param remoteIP 지정 IP주소
	 * @return Session[] 해당되는 세션이 없으면 빈 배열을 반환한다.
	 * @exception  PolicyViolationException 식별자가 설정되지 않은 경우
	 * @exception  IllegalArgumentException 파라미터가 잘못된 형식(remoteIP)이면<br>
	 */
	public synchronized Session[] getSessions(String remoteIP) 
	throws PolicyViolationException, IllegalArgumentException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}
		Session[] result = SessionManager.getInstance().getSessions(remoteIP);
		// A null from the manager becomes an empty array, so callers never get null.
		result = (null==result) ? new Session[0] : result;
		
		if(logger.isDebugEnabled()){
			StringBuffer sb = new StringBuffer();
			sb.append("Session request(").append(remoteIP);
			sb.append(")>>session:=").append("[");
			int len = sb.length();
			for(int i=0;i<result.length;i++){
				sb.append(result[i]).append(",");
			}
			// Removes the trailing comma only when at least one session was appended, e.g. "[a,b,"
			// becomes "[a,b".
			if(len<sb.length()) sb.setLength(sb.length()-1);
			sb.append("]");
			logger.info(sb.toString());
		}
		return result;
	}
	
	/**
	 * 새로운 세션(Connected 상태)를 만든다.
	 * @param remote_host 원격노드 주소
	 * @param remote_port 원격노드 포트
	 * @param process_id 프로세스 ID
	 * @return Session
	 * @exception  PolicyViolationException 식별자가 설정되지 않은 경우
	 * @exception  IllegalArgumentException 파라미터가 잘못된 형식이면
	 */
	public synchronized Session newSession(String remote_host, int remote_port, int process_id) throws PolicyViolationException, IllegalArgumentException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}		
		Session result = SessionManager.getInstance().newSession(remote_host, remote_port, process_id);
		
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuffer().append("Session request (")
				.append(remote_host).append(",").append(remote_port)
				.append(",").append(process_id)
				.append(")>>session:=").append(result)
				.toString()
			);
		}
		
		return result;
	}	

	/**
	 * 주어진 process_id의 모든 세션을 반환한다.
	 */
	public Session[] getSessions(int process_id) throws PolicyViolationException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}
		return SessionManager.getInstance().getSessions(process_id);
	}
	
	/**
	 * <p>TCP Listener을 열기한다.
	 * @param port  0보다 큰 포트번호
	 * @param backlog 리스너 백로그
	 * <br>[L02P05S01-devuser-0002] 리스너 에러 - Listener open fail (원인)
	 * @throws ChannelException 리스너 생성 과정에서 에러가 발생했다. 이때 예외처리된 원인에 대한 내용이 아래와 같이 들어간다.
	 * <br>example) [L02P05S01-devuser-0002]=Listener open fail(port=80, backlog=1)=(원인)
	 * @throws PolicyViolationException 식별자가 설정되지 않은 경우
	 * @throws IllegalArgumentException port가 0 이하인 경우
	 */
	public synchronized void createListener(int port, int backlog) throws IllegalArgumentException,PolicyViolationException,ChannelException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}		
		
		// Port 0 and negative ports are rejected before any acceptor work.
		if(0>=port){
			IllegalArgumentException e = new IllegalArgumentException(
					new StringBuffer()
						.append("listener open fail (port=").append(port)
						.append("), port is > 0")
						.toString()
			);
			logger.error(new StringBuffer().append("[L02P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}
		
		try{
			AcceptManager manager = AcceptManager.getInstance();
			// The read-handler count rises by 2 only after createAcceptor succeeds; if it throws,
			// the count is unchanged.
			int cnt = manager.getReadHandlerCount();
			manager.createAcceptor(port, backlog);
			manager.setReadHandlerCount(cnt+2);	
			if(logger.isInfoEnabled()){
				logger.info(new StringBuffer().append("start listener (listen port=").append(port).append(")").toString());
			}
			return;
		}catch(IOException e){
			ChannelException ce = new ChannelException(
					new StringBuffer()
						.append("Listener open fail(port=").append(port)
						.append(", backlog=").append(backlog)
						.append(")=").append(e.getMessage())
						.toString()
					, e
			);
			logger.fatal(new StringBuffer().append("[L02P05S01-devuser-0002]=").append(ce.getMessage()).toString(),ce);
			throw ce;
		}

	}
	
	/**
	 * port번호로 생성된 listener를 제거한다.
	 * @param port property에 등록된 listen port번호를 입력하면된다.
	 * @throws ChannelException 리스너 중지에 관련된 예외발생 했을때
	 * @throws PolicyViolationException 식별자가 설정되지 않은 경우
	 * @throws IllegalArgumentException port가 0 이하인 경우
	 */
	public synchronized void releaseListener(int port) throws IllegalArgumentException,PolicyViolationException,ChannelException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}

		if(0>=port){
			IllegalArgumentException e = new IllegalArgumentException(
					new StringBuffer()
						.append("listener close fail (port=").append(port)
						.append("), port is > 0")
						.toString()
			);
			logger.error(new StringBuffer().append("[L02P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}
		
		try{
			AcceptManager.getInstance().releaseAcceptor(port);
		}catch(Exception e){
			ChannelException ce = new ChannelException(new StringBuffer().append("releaseListener(").append(port).append(") fail!!!").toString(), e);
			logger.error(new StringBuffer().append("[L02P05S01-devuser-0000]=").append(ce.getMessage()).toString(),ce);
			throw ce;
		}
		logger.info(new StringBuffer().append("listener release !!! port=").append(port).toString());
	}
	

	/** 
	 * Session을 수신하기 위한 핸들러를 등록한다.
	 * @param handler {@link Session}을 수신하는 핸들러다.
	 * @throws PolicyViolationException 식별자가 설정되지 않은 경우
	 */
	public void registSessionReceiver(ISessionReceiveHandler handler) 
			throws PolicyViolationException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}	
		SessionManager.getInstance().registSessionReceive(handler);
	}
	
	
	/** 
	 * 이벤트 핸들러를 등록한다.
	 * @param handler {@link IEventReceiveHandler}를 수신 핸들러다.
	 * @see [L01P05S01-devuser-0001]
	 * @throws PolicyViolationException 식별자가 설정되지 않았다.<br>
	 */	
	public void registEventReceiver(IEventReceiveHandler handler)
		throws PolicyViolationException{
		if(null == this.identificationKey){
			PolicyViolationException e = new PolicyViolationException("identificationKey is not setting");
			logger.fatal(new StringBuffer().append("[L01P05S01-devuser-0001]=").append(e.getMessage()).toString(),e);
			throw e;
		}			
		EventManager.getInstance().regist(handler);
	}	
	
	/**
	 * OMP 속성 객체를 조회한다.
	 * @return OMPProperties 값이 객체
	 */
	public OMPProperties getProperties(){
		return OMPProperties.getInstance();
	}
	
	/**
	 * 현재 할당된 모든 세션 정보를 문자열로 알려준다.
	 * @return String 세션 정보
	 */
	public String getCurrentSessionInfo(){
		return SessionManager.getInstance().toStringForChannelMap();
	}
	
	/**
	 *  특정 에이전트의 이벤트를 주시한다.
	 *  등록 중 발생한 RuntimeException은 [L02P05S02-devuser-0000]으로 로그에 남기고 넘어간다.
	 * @param agentID 식별자를 비교하는 것에 쓰인다. 필수 항목이다.                           
	 * @param handler 핸들러를 구현한 객체를 넣는다.
	 * @throws IllegalArgumentException 인자가 Null이면 안된다.
	 */
	public void registReceive(String agentID, IEventReceiveHandler handler){
		// Null arguments throw at once, but a RuntimeException from registration is only logged,
		// so the caller cannot tell that registration failed.
		if(null==agentID)
			throw new IllegalArgumentException("agent_id is null");
		
		if(null==handler)
			throw new IllegalArgumentException("handler is null");		
		
		try{
			EventManager.getInstance().regist(agentID, handler);
		}catch(RuntimeException e){
			StringBuffer sb = new StringBuffer();
			sb.append("[L02P05S02-devuser-0000] ");
			sb.append("##").append(this).append("## --");
			sb.append(e.getMessage());
			logger.error(sb.toString(), e);
		}
	}
	
	/**
	 * 파일로그용 메시지 트림 길이 조정
	 * @param length 0 이상의 트림 길이
	 */
	public void setMessageTrimLength(int length){
		// Zero is allowed and only negative lengths are rejected. The trim settings are static on
		// ObjectConverter, so they affect every user in the JVM.
		if(0>length)
	  		throw new IllegalArgumentException(new StringBuffer().append("length over then 0 --length=").append(length).toString());
		ObjectConverter.MAX_TRIM_LENGTH = length;	
	}
	
	/**
	 * 파일로그용 메시지 트림 설정여부 
	 * @param is_trim 트림 설정시 적용된다.
	 */
	public void setMessageTrimEnable(boolean is_trim){
		ObjectConverter.TRIM_ENABLE = is_trim;
	}	
	
	
	/**
	 * 메시지 트림 길이 보기
	 * @return 트림 길이를 가져온다.
	 */
	public int getMessageTrimLength(){
		return ObjectConverter.MAX_TRIM_LENGTH;
	} 
		
	
	/**
	 * 메시지 트림 설정여부 보기
	 * @return 트림 설정여부를 가져온다.
	 */
	public boolean getMessageTrimEnable(){
		return ObjectConverter.TRIM_ENABLE;
	} 	
}
