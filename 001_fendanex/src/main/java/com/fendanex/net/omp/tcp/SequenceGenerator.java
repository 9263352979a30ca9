package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.PolicyViolationException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Async 통신을 위한 에이전트 별 메시지 ID를 생성하는 클래스
 */
class SequenceGenerator {

	/** 인스턴스 레퍼런스 */
	private static SequenceGenerator instance;
	
	/** Async 통신시 메시지 ID를 임시로 보관하는 맵 (키값 : AgentID, 값 : 메시지 ID) */
	private Map registMap = new Hashtable();
	
	/** Logger */
	private Logger logger = Logger.getLogger(SequenceGenerator.class);
	
	/** Client Channel마다의 메시지 ID 현재 메시지 ID를 보관하는 맵 (키값 : AgentID, 값 : 마지막으로 생성된 메시지 ID) */
	private Map sequenceMap = new Hashtable();
	
	/** 메시지 ID의 최대값 */
	private static final long MAX_VALUE = 4294967295L;

	/** 메시지 ID의 최소값 */
	private static final long MIN_VALUE = 0L;

	/**
	 * <pre>
	 * 메시지 ID 생성을 관리하기 위한 클래스 생성자
	 * </pre>
	 */
	private SequenceGenerator() {
	}

	/**
	 * <pre>
	 * SequenceGenerator 인스턴스 레퍼런스를 넘긴다.
	 * </pre>
	 * @return	생성된 SequenceGenerator 인스턴스 reference
	 */
	public static synchronized SequenceGenerator getInstance() {
		if (null == instance) {
			instance = new SequenceGenerator();
		}
		return instance;
	}

	/**
	 * <pre>
	 * ID를 등록한다.
	 * </pre>
	 * @param agentKey 등록할 키값
	 * @param id 등록할 값
	 * @throws IllegalArgumentException id가 null인 경우
	 */
	void regist(String agentKey, Long id) throws IllegalArgumentException {
		// A null agentKey passes this check, but the Hashtable then throws NullPointerException.
		if (null == id) {
			throw new IllegalArgumentException("param is null");
		}
		synchronized (registMap) {
			// For each agent, the inner map serves as a set of in-flight IDs, with each ID mapped
			// to itself. All access to it holds the registMap lock.
			Map map = (Map) registMap.get(agentKey);
			if (null == map) {
				map = new HashMap();
			}
			map.put(id, id);
			registMap.put(agentKey, map);
		}
	}

	/**
	 * <pre>
	 * 등록된 ID를 삭제한다.
	 * </pre>
	 * @param agent_key 등록정보에서 삭제할 키값
	 * @param request_id 등록정보에서 삭제할 값
	 * @throws IllegalArgumentException 값이 null이거나 등록되지 않은 경우
	 */
	void release(String agent_key, Long request_id) throws IllegalArgumentException {
		if (null == request_id || null == agent_key) {
			throw new IllegalArgumentException("param is null");
		}
		synchronized (registMap) {
			Map map = (Map) registMap.get(agent_key);
			if (null == map || ! map.containsKey(request_id)) {
				throw new IllegalArgumentException(new StringBuffer().append("Contains not agentID=").append(agent_key).toString());
			}
			map.remove(request_id);
			// Dropping the empty entry lets getID take the plain increment path for this agent.
			if (0 == map.size()) {
				registMap.remove(agent_key);
			}
		}
	}

	/**
	 * <pre>
	 * Client channel과 관련된 모든 자원을 해제한다.
	 * </pre>
	 * @param agent_key 채널키 값
	 */
	void release(String agent_key) {
		if (registMap.containsKey(agent_key)) {
			Map map = (Map) registMap.get(agent_key);
			int rSize = null == map ? 0 : map.size();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer().append("release(").append(agent_key).append("):map.size()=").append(rSize).toString());
			}
		}
		// Removes both the in-flight IDs and the last issued ID, so the next getID for this agent
		// starts again at 1.
		registMap.remove(agent_key);
		sequenceMap.remove(agent_key);
	}

	/**
	 * <pre>
	 * Agent 마다 유니크한 메시지 ID를 반환한다.
	 * </pre>
	 * @param agent_key Agent Key값
	 * @return 메시지 ID
	 * @throws IllegalArgumentException agent key value null
	 * @throws PolicyViolationException 다 사용된 메세지 id 
	 */
	public synchronized Long getID(String agent_key) throws IllegalArgumentException, PolicyViolationException {
		if (null == agent_key) {
			throw new IllegalArgumentException("param is null");
		}

		//이전에 사용된 agent의 마지막 request_id 값을 가져온다.
		Long result = (Long) sequenceMap.get(agent_key);
		// An agent with no history starts from 0, so its first ID is 1.
		if (null == result) {
			result = new Long(0L);
		}

		//이때 현재 지정된 번호가 이미 사용 중인지에 대한 체크가 필요함
		// In-flight IDs are read under the same lock that regist and release hold.
		synchronized (registMap) {
			if (registMap.containsKey(agent_key)) {
				if (logger.isInfoEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("registMap.contains --key=").append(agent_key);
					sb.append(",value=").append(registMap.get(agent_key));
					sb.append(",result=").append(result);
					sb.append(",size=").append(sequenceMap.size());
					sb.append(",/").append(registMap.size());
					logger.info(sb.toString());
				}

				// Skips IDs still registered for this agent. If the last ID was 5 and 6 and 7 are in
				// flight, 8 is returned.
				int loopCnt = 0;
				Map map = (Map) registMap.get(agent_key);
				while (true) {
					if (Integer.MAX_VALUE < loopCnt) {
						PolicyViolationException pe = new PolicyViolationException(new StringBuffer().append("agent_key=").append(agent_key).append(" -- rigist id count > ").append(loopCnt).toString());
						logger.fatal(new StringBuffer().append("[L01P05S02-devteam-0003]=").append(pe.getMessage()).toString(), pe);
						throw pe;
					}

					long tmp = result.longValue();
					// The wrap happens at MAX_VALUE: after 4294967295 comes 1. Zero is never issued.
					if (MAX_VALUE <= tmp) {
						tmp = MIN_VALUE;
					}
					result = new Long(tmp + 1);

					if (! map.containsKey(result)) {
						break;
					}
					loopCnt ++;
				}
			} else {
				long tmp = result.longValue();
				if (MAX_VALUE <= tmp) {
					tmp = MIN_VALUE;
				}
				result = new Long(tmp + 1);
			}
		}
		// The issued ID becomes the start of the next call, whether or not it is ever registered.
		sequenceMap.put(agent_key, result);
		return result;
	}
}
