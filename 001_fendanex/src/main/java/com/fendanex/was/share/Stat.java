package com.fendanex.was.share;

public class Stat {
	public int index = 0;
	
	public long elapsedSum;		/* 응답 시간 합계 */
	public long elapsedSqrSum;	/* 분산구할때 사용 */
	public long minElapsed;		/* 최소 응답 시간 */
	public long maxElapsed; 	/* 최대 응답 시간 */
	
	public int cnt; 			/* 호출 횟수 */
	public int errorCnt; 		/* 에러 횟수 */
	public ExceptionStatHashtable errors; /* 예외 종류별 에러 cnt */
	
    public Stat() {
        init();
    }
    
    /**
     * Resets every counter to zero and gives errors a new table, so one instance can be reused.
     */
    public void init() {
    	elapsedSum = 0;
    	elapsedSqrSum = 0;
    	minElapsed = 0;
    	maxElapsed = 0;
    	cnt = 0;
    	errorCnt = 0;
    	errors = new ExceptionStatHashtable(); 
    }
}
