package com.fendanex.net.omp.util;

import java.util.List;
import java.util.Vector;

/**
 * 
 * Non-blocking Queue 의 구현체이다.
 */
class NonBlockingQueue implements IEventQueue {

	/** 객체의 List Collection */
	private final List queue = new Vector();

	/**
	 * <pre>
	 * 현재 queue에 있는 1개의 객체를 넘긴다.
	 * </pre>
	 * @return 1개의 object reference, queue가 비어 있으면 null
	 */
	public synchronized Object pop() {
		// Never waits. Null means empty, so a pushed null cannot be told apart from an empty
		// queue.
		if (0 >= queue.size()) {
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
	public void push(Object pItem) {
		queue.add(pItem);
	}

	/**
	 * <pre>
	 * 현재 queue의 유무에 대해 상태를 넘긴다.
	 * </pre>
	 * @return 	queue에 객체가 없으면 <code>true</code>
	 */
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * <pre>
	 * queue를 비운다.
	 * </pre>
	 */
	public void release() {
		// Unlike BlockingQueue, this queue stays usable after release.
		queue.clear();
	}
}
