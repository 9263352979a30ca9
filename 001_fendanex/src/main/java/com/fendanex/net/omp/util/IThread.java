package com.fendanex.net.omp.util;

/**
 * 
 * Thread 객체를 정의한 Interface Class 이다.
 */
public interface IThread extends Runnable {

	/**
	 * <pre>
	 * 현재 Thread의 부하율을 넘긴다.
	 * </pre>
	 * @return 	부하율
	 */
	public abstract int loadRate();

	/**
	 * <pre>
	 * Thread의 실행 여부를 체크한다.
	 * </pre>
	 * @return 	실행 여부
	 */
	public abstract boolean isRun();

	/**
	 * <pre>
	 * Thread를 기동한다.
	 * </pre>
	 * @throws Exception 스레드 기동에 실패한 경우.
	 */
	public abstract void start() throws Exception;

	/**
	 * <pre>
	 * 기동했던 Thread를 종료한다.
	 * </pre>
	 */
	public abstract void release();

	/**
	 * <pre>
	 * 현재 Thread의 이름을 리턴한다.
	 * </pre>
	 * @return 	이름
	 */
	public abstract String getName();
}
