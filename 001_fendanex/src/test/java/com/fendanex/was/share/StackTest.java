/*
 * Checks that a Stack built with capacity 2 takes five pushes and pops them last in, first out.
 * peek and pop must return null on an empty stack, and the stack must work again after it has been
 * emptied.
 */
package com.fendanex.was.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StackTest {

	@Test
	public void growsPastItsCapacityAndPopsInReverse() {
		Stack stack = new Stack(2);
		for (int i = 0; i < 5; i++) {
			stack.push(Integer.valueOf(i));
		}
		assertEquals(5, stack.size());
		for (int i = 4; i >= 0; i--) {
			assertEquals(Integer.valueOf(i), stack.pop());
		}
		assertTrue(stack.isEmpty());
		assertNull(stack.peek());
		assertNull(stack.pop());
		stack.push("again");
		assertEquals(1, stack.size());
		assertEquals("again", stack.pop());
	}
}
