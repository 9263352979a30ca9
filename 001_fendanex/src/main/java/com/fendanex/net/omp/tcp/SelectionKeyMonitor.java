package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 
 * Client의 SocketChannel을 모니터링한다.
 * @see SessionManager
 */
class SelectionKeyMonitor {

	/** Instance */
	static final SelectionKeyMonitor instance = new SelectionKeyMonitor();

	/** Class Lock Object */
	private final Object lock = new Object();

	/** Thread를 실행시키기 위한 Flag(설정값 true) */
	private boolean isRun = true;

	/** Monitor Thread */
	private Thread monitor = null;

	/** Logger */
	private Logger logger = Logger.getLogger(SelectionKeyMonitor.class);

	/** 한 Loop마다 검색 시간 */
	static final int MONITOR_PERIOD_TIME = 3000;

	/** Client의 SocketChannel과 할당되어 있는 SelectionKey를 담아두는 Queue 객체 */
	private LinkedList queue = new LinkedList();

	/**
	 * <pre>
	 * Instance의 참조값을 넘긴다.
	 * </pre>
	 * @return 	생성된 Instance Reference
	 */
	final static SelectionKeyMonitor getInstance() {
		return instance;
	}

	/**
	 * Monitoring할 SelectionKey를 담아두는 queue를 생성하고, 저장된 SelectionKey의 유효성을 체크하는 Thread 실행한다.
	 */
	private SelectionKeyMonitor() {
		// Runs while the static field instance is being initialized, so the monitor thread is
		// started once, as soon as this class is initialized.
		synchronized (SelectionKeyMonitor.class) {
			if (null == monitor) {
				monitor = new Thread(new Monitor());
				monitor.setName("SelectionKeyMonitor");
				monitor.start();
			}
		}
	}

	/**
	 * <pre>
	 * 체크할 SelectionKey를 queue에 저장한다.
	 * </pre>
	 * @param key 유효성을 체크할 키값
	 */
	void add(SelectionKey key) {
		synchronized (lock) {
			queue.addLast(key);
		}
	}

	/**
	 * <pre>
	 * queue의 size를 넘긴다.
	 * </pre>
	 * @return 	queue의 size
	 */
	int size() {
		synchronized (lock) {
			return queue.size();
		}
	}

	/**
	 * <pre>
	 * Monitor를 중지한다.
	 * </pre>
	 */
	void release() {
		// The interrupt only cuts the 3000 ms sleep short. The sleep catches it, so the loop ends
		// on the isRun check at the top of the next pass.
		this.isRun = false;
		monitor.interrupt();
	}

	/**
	 * 
	 * TCPChannel을 관리하는 모니터 Thread
	 */
	class Monitor implements Runnable {

		/**
		 * <pre>
		 * 현재 저장된 selectKey의 유효성을 체크한다.
		 * </pre>
		 */
		public void run() {
			SelectionKey key = null;
			int count = 0;
			while (isRun) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				try {
					count ++;
					// With the 3000 ms sleep, this debug line appears about every 30 seconds (10
					// passes × 3 s).
					if (0 == count % 10) {
						if (logger.isDebugEnabled()) {
							StringBuffer sb = new StringBuffer();
							sb.append("&&MONITOR [").append(count).append("]&&");
							sb.append(" queue.size=").append(queue.size());
							logger.debug(sb.toString());
						}
					}
					try {
						Thread.sleep(SelectionKeyMonitor.MONITOR_PERIOD_TIME);
					} catch (InterruptedException e) {}

					// Each pass checks only the head key. A valid key goes back to the tail, so
					// with N keys each one is rechecked about every N × 3 s.
					synchronized (lock) {
						if (0 == queue.size()) {
							continue;
						}
						key = (SelectionKey) queue.removeFirst();
					}
					// The check runs outside the lock, so releasing a channel never blocks callers
					// of add().
					if (checkedSelectionKey(key)) {
						add(key);
					}
				} catch (Throwable t) {
					logger.error(t, t);
				}
			}
		}

		/**
		 * <pre>
		 * 지정된 SelectionKey의 유효성을 체크한다.
		 * </pre>
		 * @param key 체크할 키값
		 * @return 	<code>true</code>이면 유효한 셀렉션 키이다.
		 */
		private boolean checkedSelectionKey(SelectionKey key) {
			// A null or invalid key returns false and is therefore dropped from the queue for
			// good.
			if (null == key) {
				return false;
			}
			if (! key.isValid()) {
				SocketChannel channel = (SocketChannel) key.channel();
				if (null != channel) {
					try {
						release(channel);
					} catch (ChannelException e) {
						logger.error(e, e);
					}
				}

				StringBuffer sb = new StringBuffer();
				sb.append("$$DEBUG$$ $$SelectionKey=");
				try {
					sb.append("" + key.channel());
				} catch (Throwable t) {
					sb.append("%ERROR% SocketChannel.toString()");
				}

				if (null != key) {
					sb.append(" --isValid()=").append(key.isValid());
				}

				// Written at warn level, but only when debug logging is enabled.
				if (logger.isDebugEnabled()) {
					logger.warn(sb.toString());
				}
				key.cancel();
				return false;
			}
			return true;
		}
		
		/**
		 * <pre>
		 * 지정된 SocketChannel과 관련된 인스턴스 레퍼런스를 삭제한다.
		 * </pre>
		 * @param channel 삭제될 객체 레퍼런스 값
		 * @throws ChannelException 채널 해제에 실패한 경우
		 */
		private void release(SocketChannel channel) throws ChannelException {
			SessionManager sManager = SessionManager.getInstance();

			if (null != channel) {
				String channel_Key = null;
				String agent_ID = null;
				// The channel key and agent ID are read before releaseChannel. The channel is
				// released even if a lookup throws, and the session only when an agent ID was
				// found.
				try {
					channel_Key = sManager.toString(channel);
					agent_ID = sManager.getAgentID(channel_Key);
					sManager.releaseChannel(channel);
				} catch (Exception e) {
					sManager.releaseChannel(channel);
				}
				if (null != agent_ID) {
					sManager.releaseSession(agent_ID);
				}
			}
		}
	}
}
