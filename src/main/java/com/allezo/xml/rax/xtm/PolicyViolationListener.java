package com.allezo.xml.rax.xtm;

/**
 * A listener that is notified about a policy violation.
 */
public interface PolicyViolationListener
{
    /**
     * Receives the details of a single violation, whose stream reference may be null.
     */
    void policyViolated(PolicyViolation violation);
}
