package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.util.IThread;

import org.apache.log4j.Logger;

/**
 * 작업을 처리하기 위한 WorkerThread Class 이다.
 */
abstract class Worker implements IThread {

	/** 작업을 할당할 Thread flag */
	protected boolean isRun = false;

	/** WorkerThread */
	protected Thread thread;

	/** 워커의 부하율(초기치는 베이스라인으로 100) */
	protected int loadRate = 100;

	/** Logger reference */
	protected Logger logger;

	/**
	 * <pre>
	 * WorkerThread의 부하율을 리턴한다.
	 * </pre>
	 * @return 	현재 WorkerThread의 부하율
	 */
	public int loadRate() {
		return loadRate;
	}

	/**
	 * <pre>
	 * Worker Thread의 실행 상태를 리턴한다.
	 * </pre>
	 * @return	<code>true</code>이면 실행 중인 상태를 나타낸다.
	 */
	public boolean isRun() {
		return isRun;
	}

	/**
	 * <pre>
	 * WorkerThread 기동 처리
	 * </pre>
	 */
	public void start() {
		if (null == logger) {
			// Uses the runtime class so each subclass logs under its own name.
			logger = Logger.getLogger(getClass());
		}
		if (isRun) {
			return;
		}
		// If init() throws, isRun stays false and no thread starts. The error is logged, not
		// rethrown, so start() can be called again.
		try {
			init();
			isRun = true;
			thread  = new Thread(this);
			thread.setName(getName());
			thread.start();
		} catch (Throwable t) {
			logger.error(new StringBuffer().append("[L02P05S01-devteam-0000]=").append(t.getMessage()).toString(), t);
		}
	}

	/**
	 * <pre>
	 * WorkerThread를 release 처리한다.
	 * </pre>
	 */
	public void release() {
		// Only a started worker has a thread to interrupt.
		if (isRun) {
			isRun = false;
			thread.interrupt();
		}
	}

	/**
	 * <pre>
	 * Thread 기동 전에 호출되는 초기화 작업을 수행한다.
	 * </pre>
	 */
	protected abstract void init();
}
