package com.fendanex.net.omp.util;

/**
 * 
 * Event Queue를 처리하기 위한 Interface Class 이다.
 */
public interface IEventQueue {

	/**
	 * <pre>
	 * queue에 있는 데이터를 꺼낸다.
	 * </pre>
	 * @return 꺼낸 데이터
	 */
	public Object pop();

	/**
	 * <pre>
	 * queue에 데이터를 넣는다.
	 * </pre>
	 * @param pEvent Push 할 데이터
	 */
	public void push(Object pEvent);

	/**
	 * <pre>
	 * queue가 비워져있는지 여부를 검색한다.
	 * </pre>
	 * @return 	queue가 비어 있으면 <code>true</code> 
	 */
	public boolean isEmpty();

	/**
	 * <pre>
	 * 생성했던 이벤트 큐를 종료한다.
	 * </pre>
	 */
	public void release();
}
