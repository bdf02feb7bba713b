package com.allezo.xml;

/**
* Interface that any failover listeners need to implement.
* postEvent(…) needs to be called in XMLFailover class
* with appropriate context and id to dispatch any failover event.
*/

public interface XMLFailoverListener {
	
    /**
     * Same value as XMLFailover.AGENT_UNAVAILABLE and XMLErrorCode.AGENT_UNAVAILABLE.
     */
    public static final int AGENT_UNAVAILABLE = 1;

    /**
    * Called when a failover event is posted.
    *
    * @param context Context of the failover
    * @param id ID of the failed over agent
    * @return integer
    */
    public int failovered(int context, int id);
    
}
