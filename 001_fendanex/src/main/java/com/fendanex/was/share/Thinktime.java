package com.fendanex.was.share;

public class Thinktime {
	public long key;	/* tx time */
	public long value;	/* tx total thinktime */
	public long last;	/* tx last thinktime */
	public long nextTime;	/* 이 시간이 지나면 tx의 thinktime 을 갱신한다 */

	Thinktime next;
	
	/**
	 * Starts every total at zero. next links this node into a chain of Thinktime entries.
	 */
	Thinktime(long key, Thinktime next){
		this.key = key;
		this.value = 0;
		this.last = 0;
		this.nextTime = 0;
		this.next = next;
	}
}
