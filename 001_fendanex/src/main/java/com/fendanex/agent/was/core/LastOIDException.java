package com.fendanex.agent.was.core;

public class LastOIDException extends Exception
{

	/**
	 * Instantiates a new LastOIDException
	 */
	public LastOIDException()
	{
		super();
	}

}
