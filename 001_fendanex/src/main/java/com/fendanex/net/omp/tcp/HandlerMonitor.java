/*
 * Holds registered handlers per agent and, on a background loop, prunes those that report
 * unavailable. handlerMap maps each agent ID to an inner map from key to either one IAvailable or
 * a List of them. registMap grows an entry from one handler to a Vector, while releaseMap and
 * check shrink entries and remove empty inner maps and agents. The loop sleeps sleepTime
 * milliseconds before each pass and works on a snapshot of the agent IDs. Unless it is built as an
 * event monitor, it also drops whole agents whose session SessionManager reports as not alive.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.IAvailable;

import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * <p>에이전트별로 등록된 핸들러를 주기적으로 검사하여
 * 사용할 수 없는 핸들러를 해제함
 * </p>
 */

class HandlerMonitor extends Worker {
	/**
	 * Set by init; the run loop exits once it is false or the thread is interrupted.
	 */
	boolean isRun = false;

	/**
	 * Pause in milliseconds before each pass of run.
	 */
	private int sleepTime = 100000;

	private String name = null;

	/**
	 * When true, run skips the SessionManager check and only prunes handlers.
	 */
	private boolean isEventHandler = false;

	HandlerMonitor(String name, int sleepTime, boolean isEventHandler) {
		this.name = name;
		this.sleepTime = sleepTime;
		this.isEventHandler = isEventHandler;
	}

	protected void init() {
		isRun = true;
	}

	public String getName() {
		return name;
	}

	/**
	 * Maps agent ID to an inner Hashtable. getHandlerMap returns this live map itself, so callers
	 * read the same object that is pruned here.
	 */
	private Map handlerMap = new Hashtable();

	public Map getHandlerMap() {
		return handlerMap;
	}

	/**
	 * 최초 등록되는 핸들러매니징
	 * @param agentID String 에이전트ID
	 * @param key String 핸들러키(이벤트,성능등)
	 * @param handler IAvailable 핸들러객체
	 * @throws IllegalArgumentException
	 */
	void registMap(String agentID, String key, IAvailable handler)
			throws IllegalArgumentException {

		if (null == handler || null == key || null == agentID) {
			throw new IllegalArgumentException("param is null");
		} else if (!handler.isAvailable()) {
			throw new IllegalArgumentException(
					new StringBuffer("invalid registry --").append("handler=")
							.append(handler).toString());
		}

		Map map = (Map) handlerMap.get(agentID);

		// A new inner map is stored only by the put at the end of the method.
		if (null == map) {
			map = new Hashtable();
		}

		Object obj = map.get(key);

		// Example: the first handler H1 for key "event" is stored as is. Adding H2 replaces it
		// with Vector [H1, H2], and H3 is then appended to that Vector.
		if (null == obj) {
			map.put(key, handler);
		} else {
			List list = null;

			if (obj instanceof IAvailable) {
				list = new Vector();
				list.add(obj);
			} else {
				list = (List) obj;
			}
			list.add(handler);

			if (logger.isInfoEnabled()) {
				StringBuffer oBuf = new StringBuffer();
				oBuf.append("%%DEBUG%% ");
				oBuf.append("registMap()::");
				oBuf.append(new StringBuffer("agentID=").append(agentID)
						.toString());
				oBuf.append(new StringBuffer(",handler=").append(handler)
						.toString());
				oBuf.append(new StringBuffer(",handler.hashCode()=").append(
						handler.hashCode()).toString());
				oBuf.append(new StringBuffer(",size=").append(list.size())
						.toString());
				oBuf.append(new StringBuffer(",list=").append(list).toString());

				logger.info(oBuf.toString());
			}
			map.put(key, list);
		}

		handlerMap.put(agentID, map);
	}

	/**
	 * 에이전트의 전체 핸들러 해제
	 * @param agentID String
	 */
	void releaseMap(String agentID) {
		// Clears and removes every key for the agent without sending isAvailable(false) to any
		// handler.
		if (!handlerMap.containsKey(agentID)) {
			return;
		}

		try {
			Map map = (Map) handlerMap.get(agentID);
			if (null != map) {
				if (logger.isDebugEnabled()) {
					StringBuffer oBuf = new StringBuffer();
					oBuf.append(getName()).append("::");
					oBuf.append("releaseMap() --");
					oBuf.append("agentID=").append(agentID);
					oBuf.append(",mapSize=").append(map.size());
					logger.debug(oBuf.toString());
				}
				map.clear();
			}
		} catch (ClassCastException e) {
			logger.error(e, e);
		} catch (Exception e) {
			logger.error(e, e);
		}
		handlerMap.remove(agentID);

		if (logger.isDebugEnabled()) {
			StringBuffer oBuf = new StringBuffer();
			oBuf.append(getName()).append("::");
			oBuf.append("releaseMap()-");
			oBuf.append("agentID=").append(agentID);
			oBuf.append(",handlerSize=").append(handlerMap.size());
			logger.debug(oBuf.toString());
		}
	}

	void releaseMap(String agentID, String key) {
		if (!handlerMap.containsKey(agentID)) {
			return;
		}

		Map map = (Map) handlerMap.get(agentID);

		if (null == map) {
			handlerMap.remove(agentID);

			return;
		}

		Object obj = map.get(key);

		if (null != obj) {
			if (obj instanceof IAvailable) {
				// 핸들러에 정지신호 전송 후 해제 여부 검사
				IAvailable iTmp = (IAvailable) obj;
				// isAvailable(false) is the stop signal. A handler that still reports available
				// afterwards keeps its entry, and the method returns without the empty-map cleanup
				// below.
				iTmp.isAvailable(false);

				if (iTmp.isAvailable()) {
					return;
				} else {
					map.remove(key);
				}
			} else {
				List list = (List) obj;

				if (0 < list.size()) {
					IAvailable iTmp = null;
					// Walks from the end so that removing index i leaves the unvisited lower
					// indexes in place; handlers that stay available remain in the list.
					for (int i = list.size() - 1; i >= 0; i--) {
						iTmp = (IAvailable) list.get(i);

						// 핸들러에 정지신호 전송
						iTmp.isAvailable(false);

						if (!iTmp.isAvailable()) {
							list.remove(i);
						}
					}
				}

				if (logger.isInfoEnabled()) {
					StringBuffer oBuf = new StringBuffer();
					oBuf.append("%%DEBUG%% ");
					oBuf.append("releaseMap()::");
					oBuf.append(new StringBuffer("agentID=").append(agentID)
							.toString());
					oBuf.append(new StringBuffer(",size=").append(list.size())
							.toString());
					logger.info(oBuf.toString());
				}

				if (0 == list.size()) {
					map.remove(key);
				}
			}
		}

		// An inner map left empty takes the agent out of handlerMap.
		if (0 >= map.size()) {
			map.clear();

			handlerMap.remove(agentID);
		}
	}

	/**
	 * 주기적으로 깨어나 에이전트별 핸들러 맵을 검사함
	 * 이벤트 핸들러가 아닌 경우 세션이 끊긴 에이전트는 모니터링에서 제거
	 */
	public void run() {
		SessionManager sManager = SessionManager.getInstance();

		String agentID = null;

		// The loop sleeps first, so a new registration is not examined until a full sleepTime has
		// passed.
		while (isRun && !Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(sleepTime);

				if (0 == handlerMap.size()) {
					continue;
				}

				// Copying the keys lets check and remove change handlerMap during the pass. An
				// agent removed meanwhile yields a null inner map, which check treats as empty and
				// removes.
				Object[] ids = handlerMap.keySet().toArray();

				if (isEventHandler) {
					for (int i = ids.length - 1; i >= 0; i--) {
						agentID = (String) ids[i];

						if (null != agentID) {
							// 핸들러 체크
							check(agentID, (Map) handlerMap.get(agentID));
						}
					}
				} else {
					// 핸들러 체크
					for (int i = ids.length - 1; i >= 0; i--) {
						agentID = (String) ids[i];

						if (null != agentID) {
							// 유효한 세션인지 체크
							if (sManager.isSessionAlive(agentID)) {
								// 핸들러 체크
								check(agentID, (Map) handlerMap.get(agentID));
							}
							// 세션이 불가능한 경우 전체 핸들러 모니터링에서 제거
							if (!sManager.isSessionAlive(agentID)) {
								handlerMap.remove(agentID);
							}
						}
					}
				}
			} catch (ConcurrentModificationException e) {
				StringBuffer oBuff = new StringBuffer();
				oBuff.append("ignore ConcurrentModificationException --");
				oBuff.append("handlerMap.size()=").append(handlerMap.size());
				oBuff.append("--").append(e);

				logger.warn(oBuff.toString());
			} catch (IndexOutOfBoundsException e) {
				StringBuffer oBuff = new StringBuffer();

				oBuff.append("ignore IndexOutOfBoundsException --");
				oBuff.append("handlerMap.size()=").append(handlerMap.size());
				oBuff.append("--").append(e);

				logger.warn(oBuff.toString());
			} catch (InterruptedException e) {
				// An interrupt stops the monitor: the flag is set again for the loop check.
				Thread.currentThread().interrupt();
			} catch (Throwable e) {
				// Any other error is logged, and the loop goes on to the next sleep.
				logger.error(new StringBuffer().append("[L02P05S01-jdoe-0000]=")
						.append(e.getMessage()).toString(), e);
			}
		}
	}

	/**
	 * Null values and unavailable handlers are removed, lists are filtered from the end, emptied
	 * lists lose their key, and an empty or missing map removes the agent. Having more than 128
	 * keys, or a list longer than 16 after filtering, only logs a warning.
	 */
	private void check(String agentID, Map map) throws Exception {

		if (null != map && 0 < map.size()) {
			if (128 < map.size()) {
				StringBuffer oBuf = new StringBuffer();
				oBuf.append(getName()).append("::");
				oBuf.append("check()--");
				oBuf.append("agentID=").append(agentID);
				oBuf.append(",mapSize=").append(map.size());
				oBuf.append(",keys=").append(map.keySet());
				logger.warn(oBuf.toString());
			}

			Object[] handlerArray = null;

			try {
				handlerArray = map.keySet().toArray();
			} catch (ConcurrentModificationException e) {
				StringBuffer oBuf = new StringBuffer();
				oBuf.append("ignore ConcurrentModificationException --");
				oBuf.append("agentID=").append(agentID);
				oBuf.append(",map.size()=").append(map.size());
				oBuf.append("--").append(e);
				logger.warn(oBuf.toString());
				return;
			}

			// The key copy can be empty if the map was cleared after the size check above.
			if (0 >= handlerArray.length) {
				handlerMap.remove(agentID);
				return;
			}

			String key = null;

			Object obj = null;

			IAvailable handler = null;

			for (int i = handlerArray.length - 1; i >= 0; i--) {
				key = (String) handlerArray[i];

				if (null != key) {
					obj = map.get(key);

					if (null == obj) {
						map.remove(key);
					} else if (obj instanceof IAvailable) {
						handler = (IAvailable) obj;

						if (!handler.isAvailable()) {
							map.remove(key);
						}
					} else {
						List list = (List) obj;

						if (0 < list.size()) {
							for (int j = list.size() - 1; j >= 0; j--) {
								handler = (IAvailable) list.get(j);

								// 핸들러가 불가능하면 제거
								if (!handler.isAvailable()) {
									list.remove(j);
								}
							}
						}

						if (16 < list.size()) {
							StringBuffer oBuf = new StringBuffer();
							oBuf.append(getName()).append("::");
							oBuf.append("check()--");
							oBuf.append("agentID=").append(agentID);
							oBuf.append(",listSize=").append(list.size());
							logger.warn(oBuf.toString());
						}

						if (0 >= list.size()) {
							map.remove(key);
						}
					}
				}
			}

			if (0 >= map.size()) {
				map.clear();
				handlerMap.remove(agentID);
			}
		} else {
			handlerMap.remove(agentID);
		}
	}
}
