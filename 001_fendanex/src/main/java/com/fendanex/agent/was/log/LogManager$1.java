package com.fendanex.agent.was.log;

class LogManager$1 {
	/**
	 * Empty class with only a no-argument constructor and no state.
	 */
	LogManager$1(){		
	}
}
