package com.fendanex.net.omp;

/**
 * <p>Title: OMPRuntimeException</p>
 * <p>Description: OMP Error Code를 가진다. 숫자가 클수록 상세화되며,<br>
 * 로그를 빌려 사용자에게 정확한 와닿는 정보를 줄 수 있는 예외를 구성할 수 있게 수 있다.<br>
 * 파라미터가 잘못되었거나, omp엔진 정책을 위반한 경우 등 모두 이 예외가 적용된다. 최상위 예외가 있지만,
 * 클라이언트가 메서드 실행 성공 여부를 신뢰할 수 있도록 Exceptin 을 따로 정의한다.<br>
 * 즉, 각각의 구분된 예외클래스를 구현한다.</p>
 */
public class OMPRuntimeException extends java.lang.RuntimeException  {
	/** 시리얼 버전  */
	private static final long serialVersionUID = -2830158451503044387L;
	
	/** generater */
	public OMPRuntimeException() {
		// Unchecked counterpart of OMPException, with the same four constructors passing through
		// to RuntimeException. Callers need not declare it, so it can escape methods that declare
		// no OMP exceptions.
		super();
	}
	
	
	/**
	 * 특정메시지를 포함해서 <br>
	 * OMPlibraryException(String) 생성자 함수로 호출하면<br>
	 * 장점은 api다을 때 Exception하위 만 선언하면 된다.<br>
	 */
	public OMPRuntimeException(String message) {
		super(message);
	}
	
	
	/**
	 * 특정메시지를 포함해서 <br>
	 * OMPlibraryException(String) 생성자 함수로 호출하면<br>
	 * 장점은 api다을 때 Exception하위 만 선언하면 된다.<br>
	* @param e Throwable이상의 예외가 포함된다.
	 */
	public OMPRuntimeException(Throwable e){
		super(e);
	}	
	
	
	/**
	 * 특정메시지를 포함해서 Throwable<br>
	 * OMPlibraryException(String) 생성자 함수로 호출하면<br>
	 * 장점은 api다을 때 Exception하위 만 선언하면 된다.<br>
	 */
	public OMPRuntimeException(String message, Throwable cause){
		super(message, cause);
	}	

}
