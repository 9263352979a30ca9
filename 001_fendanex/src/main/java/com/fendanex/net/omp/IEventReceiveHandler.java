package com.fendanex.net.omp;

/**
 *     이벤트를 수신하고 반응하기 위한 interface이다.
 *    <BR> UDP이벤트 는 수신자가 해당 에이전트(agentID)에게 요청한 리스너에서만 수신한다.
 *    <BR> @see {@code[EventManager.regist()]}, {@code[IAvailable]}
 */
public interface IEventReceiveHandler extends IAvailable{
	/**
	 *    UDP이벤트 를 수신 한다.
	 * @param agentID UPD이벤트의 송신지를 나타낸다.
	 * @param udp 에이전트로부터 온 UDP이벤트
	 * @param expireTTL 해당 이벤트의 만료 시간.
	 */
	void receiveEvent(String agentID, IPDU udp, int expireTTL);
	
	/**
	 *    해당 에이전트 이벤트가 구독되었는지 확인한다.
	 * @param agentID 확인할 송신자이다.
	 * @return 이 리턴이 true면 이벤트를 수신한다. 사용가능한 상태일 경우만 유효하다.
	 */
	boolean isNotificationEnabled(String agentID);
}
