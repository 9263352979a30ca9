package com.fendanex.agent.was.core;

/**
 * <p>Exception of unknown OID requested</p>
 *
 */
public class UnknownOIDException extends Exception {
    
}
