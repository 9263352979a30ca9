/*
 * Keeps running call and byte totals, overall and per agent key, with each total wrapping instead
 * of overflowing.
 */
package com.fendanex.net.omp.tcp;

import java.util.HashMap;
import java.util.Map;

class DataIncreaseMonitor {

	private MData mData = new MData();
	
	private Map map = new HashMap();
	
	final synchronized void increase( int readBytes ) { mData.increase( readBytes ); }
	
	final synchronized void increase( String agent_key, int readBytes ) {
		
		mData.increase( readBytes );
		
		// A new agent key gets its own counter, which the put below stores.
		MData d = (MData)map.get( agent_key );
		
		if ( null == d ) d = new MData();
		
		d.increase( readBytes );
		
		map.put( agent_key, d );
	}
	
	class MData {
		
		private long[] MONITOR_VALUE = new long[2];
		
		/*
		 * 누적 바이트 수가 최대값을 넘으면 초과분부터 다시 누적한다.
		 */
		void increase( int addValue ) {
			
			// 최대값에 도달했다.
			if ( MONITOR_VALUE[0] == Long.MAX_VALUE ) {
				
				MONITOR_VALUE[0] = 0;
			}
			
			MONITOR_VALUE[0]++;
			
			long tmp = (Long.MAX_VALUE - MONITOR_VALUE[1]);
			
			if ( tmp > addValue ) {
				
				MONITOR_VALUE[1] += addValue;
				
			} else {
				
				// Near the limit the sum restarts from the overflow: with 10 bytes of room left
				// and 25 added, the total becomes 15.
				MONITOR_VALUE[1] = addValue - tmp;
			}
		}
		
		long getCount() { return MONITOR_VALUE[0]; }
		
		long getBytes() { return MONITOR_VALUE[1]; }
	}
}
