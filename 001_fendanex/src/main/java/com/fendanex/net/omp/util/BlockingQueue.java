package com.fendanex.net.omp.util;

import java.util.List;
import java.util.Vector;

/**
 * 
 * Blocking 방식 queue 의 구현체이다.
 */
class BlockingQueue implements IEventQueue {

	/** 객체의 List Vector */
	private final List queue = new Vector();

	/** 사용 가능 여부(release 시 false로 설정된다.) */
	private boolean available = true;

	/**
	 * <pre>
	 * 현재 queue에 있는 1개의 객체를 넘긴다.
	 * </pre>
	 * @return 1개의 object reference
	 */
	public synchronized Object pop() {
		// Interrupts are swallowed and the wait resumes, so only a push or release ends it. After
		// release the queue is empty, and null is returned.
		while(available && 0 >= queue.size()) {
			try {
				wait();
			} catch(InterruptedException ee) {}
		}
		if(0 >= queue.size()) {
			return null;
		}
		return queue.remove(0);
	}

	/**
	 * <pre>
	 * 넘겨받은 객체를 현재 가진 queue에 저장한다.
	 * </pre>
	 * @param pItem 삽입할 object
	 */
	public synchronized void push(Object pItem) {
		queue.add(pItem);
		// Wakes every waiting pop. Each one rechecks the loop condition, so only one takes a given
		// item.
		notifyAll();
	}

	/**
	 * <pre>
	 * 현재 queue의 유무에 대해 상태를 넘긴다.
	 * </pre>
	 * @return 	queue에 객체가 없으면 <code>true</code>
	 */
	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * <pre>
	 * queue를 비우고 실행 중지시킨다.
	 * </pre>
	 */
	public synchronized void release() {
		while(0 < queue.size()) {
			queue.clear();
		}
		available = false;
		// Wakes blocked pop callers so they leave the wait loop.
		notifyAll();
	}
}
