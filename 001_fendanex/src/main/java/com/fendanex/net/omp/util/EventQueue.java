package com.fendanex.net.omp.util;

/**
 * 
 * Blocking 또는 Non-Blocking 이벤트 큐를 생성하는 클래스
 */
public class EventQueue implements IEventQueue {

	/** Blocking 방식 큐 */
	public static final int BLOCKING = 1;

	/** Non-Blocking 방식 큐 */
	public static final int NON_BLOCKING = 2;

	/**
	 * <pre>
	 * 매개변수에 따라 Blocking 또는 Non-Blocking 이벤트 큐를 생성한다.
	 * </pre>
	 * @param is_blocking {@link #BLOCKING}이면 Blocking Queue, 그 외에는 Non-Blocking Queue
	 * @return 	구현된 Blocking 또는 Non-Blocking
	 */
	public static final IEventQueue newInstance(int is_blocking) {
		synchronized(EventQueue.class) {
			// Any value other than BLOCKING, including unknown values, yields a NonBlockingQueue.
			// Each call returns a new queue.
			return (BLOCKING == is_blocking ? new BlockingQueue() : new NonBlockingQueue());
		}
	}

	/**
	 * <pre>
	 * EventQueue 생성자 호출을 막기 위한 private 생성자
	 * </pre>
	 */
	private EventQueue() {
	}

	/**
	 * <pre>
	 * 아무 동작도 하지 않는다.
	 * </pre>
	 * @return 항상 null을 리턴한다.
	 */
	public Object pop() {
		// Only this class can call the private constructor, and it never does. Real queues come
		// from newInstance, so these methods are placeholders.
		return null;
	}

	/**
	 * <pre>
	 * 아무 동작도 하지 않는다.
	 * </pre>
	 * @param pItem 무시되는 오브젝트
	 */
	public void push(Object pItem) {
	}

	/**
	 * <pre>
	 * 아무 동작도 하지 않는다.
	 * </pre>
	 * @return 항상 <code>false</code>를 리턴한다.
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * <pre>
	 * 작업을 종료한다.
	 * </pre>
	 */
	public void release() {
	}
}
