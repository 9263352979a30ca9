package com.fendanex.net.omp;

/**
 * <p>Title: IAvailable</p>
 * <p>Description: 사용여부를 확인하는 인터페이스이다.</p>
 */
public interface IAvailable {
	/**
	 * 현재 사용가능 여부를 확인한다.
	 * @return true면 사용가능한 상태이다.
	 */
	boolean isAvailable();
	
	/**
	 * 사용여부를 결정한다.
	 * @param is_available true면 사용가능한 상태를 선언한다.
	 */
	void isAvailable(boolean is_available);
}
