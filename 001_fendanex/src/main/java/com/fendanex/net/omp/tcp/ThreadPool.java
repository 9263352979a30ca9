package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.util.IThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 작업을 처리하는 WorkerThread들을 리스트로 관리하는 클래스
 */
class ThreadPool {

	/** 모든 Worker 부하율의 평균값 */
	private int loadRate = 0;
	
	/**
	 * <pre>
	 * 등록된 모든 WorkerThread의 부하 평균값을 반환한다.
	 * </pre>
	 * @return WorkerThread의 부하 평균값
	 */
	public synchronized int loadRate() {
		return loadRate;
	}

	/** Thread Pool이 실행되고 있는지 여부를 나타낸다. */
	private volatile boolean isRun = true;

	/**
	 * <pre>
	 * Thread Pool의 실행 여부를 체크한다.
	 * </pre>
	 * @return Thread Pool 실행 여부
	 */
	public boolean isRun() {
		return isRun;
	}

	/**
	 * <pre>
	 * 실행시켰던 Thread Pool을 종료한다.
	 * </pre>
	 */
	public void release() {
		this.isRun = false;
	}

	/** 현재 쓰이고 있는 개체의 이름 */
	private String name;
	
	/**
	 * <pre>
	 * Thread Pool의 생성자
	 * </pre>
	 * @param name Thread Pool 이름
	 */
	public ThreadPool(String name) {
		this.name = name;
	}

	/**
	 * <pre>
	 * Thread Pool의 이름을 리턴한다.
	 * </pre>
	 * @return Thread Pool의 이름
	 */
	public String getName() {
		return name;
	}

	/** 현재 등록된 WorkerThread 리스트 객체 */
	private List list = new ArrayList();

	/**
	 * <pre>
	 * 등록된 첫 번째 WorkerThread를 리스트에서 제거하지 않고 반환한다.
	 * </pre>
	 * @return 첫 번째 WorkerThread, 없으면 null
	 */
	public synchronized IThread pop() {
		// Returns the first worker without removing it. Since resize trims from the tail, the same
		// worker keeps being returned.
		if (0 < list.size()) {
			return (IThread) list.get(0);
		}
		return null;
	}

	/**
	 * <pre>
	 * Thread Pool에 WorkerThread를 등록한다.
	 * </pre>
	 * @param pItem 등록될 WorkerThread
	 */
	public synchronized void push(IThread pItem) {
		if (null == pItem) {
			return;
		}
		// After release, a pushed worker is stopped instead of kept.
		if (! isRun) {
			pItem.release();
			return;
		}
		double size = list.size() + 1;
		// Running mean over the new count, truncated to int. An average of 100 over 2 workers plus
		// a worker at 40 gives (100 × 2 + 40) / 3 = 80.
		loadRate = (int) ((loadRate * (size - 1) + pItem.loadRate()) / size);
		list.add(pItem);
	}

	/**
	 * <pre>
	 * 현재 등록된 WorkerThread의 개수를 리턴한다.
	 * </pre>
	 * @return 	등록된 WorkerThread의 개수
	 */
	public synchronized int size() {
		return list.size();
	}

	/**
	 * <pre>
	 * 현재 등록된 WorkerThread의 수가 없는지 여부를 체크한다.
	 * </pre>
	 * @return 	등록된 WorkerThread의 수가 없으면 true
	 */
	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	/**
	 * <pre>
	 * 등록된 WorkerThread가 2개를 넘으면 80%만 남기고 나머지는 제거하여 종료한다.
	 * </pre>
	 * @return 남은 WorkerThread의 개수
	 */
	public synchronized int resize() {
		int size = list.size();
		// Pools of 2 or fewer are left alone. Larger ones keep floor(size × 0.8): 10 becomes 8, 3
		// becomes 2.
		if (2 < size) {
			size = (int) (size * 0.8);
			IThread pItem = null;
			// Removes from the tail so the lower indexes stay valid, and releases each removed
			// worker.
			for (int i = (list.size() - 1); i >= size; i--) {
				pItem = (IThread) list.remove(i);
				pItem.release();
			}
			// The mean is taken again over the workers that remain.
			int sum = 0;
			for (int i = 0; i < size; i++) {
				sum += ((IThread) list.get(i)).loadRate();
			}
			loadRate = sum / size;
		}
		return size;
	}
}
