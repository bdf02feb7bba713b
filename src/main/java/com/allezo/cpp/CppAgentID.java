package com.allezo.cpp;

/**
 * The token agent ID.
 */
public interface CppAgentID {
	/**
	 * Implementing classes inherit this constant and can use it without qualification.
	 */
	public static final int TOKEN_AGENT_ID = 8;
}
