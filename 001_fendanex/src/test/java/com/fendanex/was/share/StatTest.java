package com.fendanex.was.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatTest {

	@Test
	public void initResetsTheCountersAndTheErrorTable() {
		Stat stat = new Stat();
		stat.cnt = 4;
		stat.errorCnt = 2;
		stat.elapsedSum = 100;
		stat.maxElapsed = 60;
		ExceptionStatHashtable errors = stat.errors;
		errors.put("java.io.IOException", Integer.valueOf(2));

		stat.init();

		assertEquals(0, stat.cnt);
		assertEquals(0, stat.errorCnt);
		assertEquals(0, stat.elapsedSum);
		assertEquals(0, stat.maxElapsed);
		assertNotSame(errors, stat.errors);
		assertTrue(stat.errors.isEmpty());
	}
}
