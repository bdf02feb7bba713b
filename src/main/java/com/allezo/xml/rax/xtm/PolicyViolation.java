package com.allezo.xml.rax.xtm;

/**
 * Represents a policy violation.
 */
public class PolicyViolation
{
    /**
     * The value specifying the type of violation. See the PV_ constants in {@link XtmConstants}.
     */
    public final int type;
    
    /**
     * The stream in which the violation occured. If the stream is not found
     * this reference is null.
     */
    public final Stream stream;
    
    /**
     * The policy parameters that were violated.
     */
    public final PolicyParams params;
    
    /**
     * The offset in the stream buffer where the violation occurred.
     */
    public final int startOffset;
    
    /**
     * Every field is final and set only here. params is kept as passed, and stream is null when
     * the stream id was not found.
     */
    public PolicyViolation(
        int type, 
        Stream stream,
        PolicyParams params, 
        int startOffset)
    {
        this.type = type;
        this.stream = stream;
        this.params = params;
        this.startOffset = startOffset;
    }
}
