package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.Result;

/**
 * @description OMP 결과값
 */
class OMPResult extends Result {
	/**
	 * This stays null until setRequest is called; the constructors do not fill it.
	 */
	private IPDU requestPDU;

	/**
	 * @param time 대기 시간
	 */
	public OMPResult(int time) {
		super(time);
	}
	
	/**
	 * @param result 원본 결과값
	 */
	public OMPResult(Result result) {
		super(result);
	}
	
	/**
	 * @description 작업 제한 시간 reset
	 */
	public void resetRequestTime() {
		super.resetRequestTime();
	}
	
	/**
	 * @description set 요청 pdu
	 * @param pdu 요청 pdu
	 */
	public void setRequest(IPDU pdu) {
		this.requestPDU = pdu;
	}
	
	/**
	 * @description get 요청 pdu
	 * @return pdu
	 */
	public IPDU getRequest() {
		return requestPDU;
	}
}
