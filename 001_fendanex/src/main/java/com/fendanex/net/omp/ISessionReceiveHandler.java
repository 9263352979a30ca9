package com.fendanex.net.omp;

/**
 * <p>이 핸들러는 Session을 수신하기 위한 핸들러이다. 이 핸들러를 구현하여 수신 Session을 통해 각 세션별로 핸들러를 설정할수있게 되었다.
 * 즉, Listener를 새로 열어도 하나의 TCP 포트를 공유하지만 [REGIST TO HANDLER]를 해주면 여려 핸들러가 처리 할 수 있게 된다.</p>
 * 1. {@link #isAvailable()}에서 사용여부를 설정한다.<br> 
 * 3. Listener가 생성되었다고 가정하고 이제 
 *    핸들러를 자신의 Session에 등록한다.<br>
 *    <pre>
 *	OMPAdaptor.getInstance().registSessionReceiver(this);
 *	</pre><br>
 * 4. 그럼, 자신에게 해당되는 port로 session이 생성되면 언제든지 {@link #receiveSession(Session)}함수가 들어온다.<br>
 * <p>여기서 하나다 문제가 되는데, 이것은 자신에게 넘어온 Session이 실제 TCP Port번호 또는 정책인 IP등을 가져 올수 없다.
 *    아래 예제는 NIO에서 그 개념을{@code SessionManager#registSessionReceive(ISessionReceiveHandler)}를 통해 어떻게 OMP에 반영되었는지 확인할 수 있다.
 *    개념을 내포하고 보면 [SessionManager.getInstance().newSession(read, socket)]을 통해 Session을 생성했고,
 *    이때 Session Class에 SessionReceive추상 함수가 호출된다.
 * <pre><pre> 
 * sessionRecvHandler_Pool.get(i).receiveSession(newSession);
 * </pre></pre>
 * <p>이것은 위함수를 OMP({@link ISessionReceiveHandler})에세 under tool임을 알 수 있다.
 *    즉, 접속시 등록된 수신 handler를 찾아, 그 핸들러의 {@link ISessionReceiveHandler#receiveSession(Session)}를 호출한
 *    다는 것이다. 문제는 이때 자신에게 넘어온 Session이 실제 TCP Port번호 또는 정책인 IP등을 가져 올수 없다는 것이다.
 *    즉, Session에 특성을 조사할수 있는 메소드가 필요 하다는 것이고 이러한 요구사항에 반응하기 위해 Session의 getChannel()함수를 추가 했다.</p>
 * 5. 연결로 인지되면 이젠 자체적으로 Session Map에 추가된다.<br>
 * 6. 이제, Socket 통신에서 항상 마지막에 하는 STEP으로 {@link Session#setBUFF_LEN(int)}를 수행하자. 그이유는 완전한 형태로 수신된
 *    패킷을 먼저 받아야 byte[]에 해당 패킷을 받을수 있고 그때 가서 [decode()]를 호출하면 되기 때문에 그렇다.<br> 
 * 7. 이제, 그 버퍼가 설정된 핸들러는 그 프로토콜에 해당하는 데이터를 가져오게 된다. <code>Session에 등록된 핸들러로 receive()작업하게 된다. 그리고 이후 추가 패킷이 와도 이 작업을 수행하기 때문에 연쇄적으로 수신을 받는다.</code><br>
 */
public interface ISessionReceiveHandler extends IAvailable{
	/**
	 * 클라이언트가 Accept요청을 할때 리스너에 따라 붙는 핸들러에 이 함수가 호출된다.
	 * @param _session 새로생성된 USDD{@link ITCP}B용 세션이다.
	 * 	 * <pre>
	 * private class Tmp implements ISessionReceiveHandler {
     *		public void receiveSession(final Session _session){ //받은 메시지를 처리한다.
     *			if(_session.getBUFF_LEN()==AgentOMPSession.BUFF_LEN) 
     *			  	 _session.setBUFF_LEN(10240);
     *		}
     *		public boolean isAvailable(){ return true; }
     * }
     *</pre>
	 */
	void receiveSession(Session _session);
}
