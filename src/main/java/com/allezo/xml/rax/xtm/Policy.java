package com.allezo.xml.rax.xtm;

import com.allezo.xml.XmlConfigException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * XML Threat Management Policy, each {@link Stream}
 * and {@link Template} are associated with a policy.
 *
 */
public class Policy {
    /**
     * Deletes all policies. 
     */
    static void clear() {
        // Only the Java-side registry and the cached default are dropped; no native delete is
        // issued. Xtm.close() calls this only after the native close has returned success.
        policies_.clear();
        defaultPolicy_ = null;
    }
    
    //--------------------------------------------------
    // static factories
    //--------------------------------------------------
    
    /**
     * Returns a collection of all polices.
     * @return A collection of all polices. The iterator does not
     *      support <code>remove()</code>, if it is called an
     *      <code>UnsupportedOperationException</code> will be 
     *      thrown.
     */
    public static Iterator getPolicies() {
        // The iterator walks the live registry, not a snapshot, so policies created or deleted
        // during iteration make it fail.
        return new ReadOnlyIterator(policies_);
    }
    
    /**
     * Gets the default policy.
     * @return The policy that will be used for new {@link Stream} objects.
     * @throws XmlConfigException If there is an error getting the policy.
     */
    public static synchronized Policy getDefaultPolicy() throws XmlConfigException {
        // The default is fetched lazily by DEFAULT_POLICY_ID. It is fetched again after delete()
        // or clear() has reset it to null.
        if (defaultPolicy_ == null) {
            defaultPolicy_ = getPolicy(DEFAULT_POLICY_ID);
        }
        return defaultPolicy_;
    }
    
    /**
     * Sets default policy. Streams created after this call have the 
     * provided policy. 
     * @param policy The policy to be set as the default.
     * @throws XmlConfigException If the policy is null. 
     */
    public static void setDefaultPolicy(Policy policy) throws XmlConfigException {
        if (policy == null) {
            throw new XmlConfigException("policy is null");
        }
        // The native default is set first. If that throws, the Java-side default keeps its old
        // value.
        Xtm.setDefaultPolicy(policy.getId());
        defaultPolicy_ = policy;
    }
    
    private static synchronized Policy getPolicy(Integer id) throws XmlConfigException {
        // Policies are cached by id, so repeated lookups return the same object instead of
        // fetching again.
        Policy p = (Policy)policies_.get(id);
        if (p == null) {
            // The private constructor does not register itself, so this put is what adds the
            // fetched policy to the registry.
            p = new Policy(id, Xtm.getPolicyParams(id.intValue()));
            policies_.put(id, p);
        }
        return p;
    }
    
    //--------------------------------------------------
    // public methods
    //--------------------------------------------------
    
    /**
     * Creates a policy with the provided parameters.
     * @param policyParams Parameters that define this policy.
     */
    public Policy(PolicyParams policyParams) throws XmlConfigException {
        // The native policy is created before anything is registered. If creation fails, no entry
        // is left behind.
        id_ = new Integer(Xtm.createPolicy(policyParams.getValues()));
        // This is a copy, so later changes to the caller's params do not alter what this policy
        // reports.
        policyParams_ = policyParams.copy();
        synchronized (Policy.class) { policies_.put(id_, this); }
    }
    
    private Policy(Integer id, PolicyParams params) throws XmlConfigException {
        id_ = id;
        policyParams_ = params;
    }
    
    int getId() throws XmlConfigException { 
        if (id_ == null) {
            throw new XmlConfigException("policy is deleted");
        }
        return id_.intValue(); 
    }
    
    static int getId(Policy p) throws XmlConfigException {
        if (p == null) {
            throw new XmlConfigException("policy is null");
        }
        return p.getId();
    }
    
    /**
     * Returns true if this policy object is deleted.
     * @return true if this policy object is deleted, or false otherwise.
     */
    public boolean isDeleted() {
        return (id_ == null);
    }
    
    /**
     * Deletes this policy. There could be <code>Stream</code>
     * or <code>Template</code> objects pointing to this 
     * deleted policy.
     * @throws XmlConfigException If there is an error deleting
     *      the Policy.
     */
    public void delete() throws XmlConfigException {
        if (!isDeleted()) {
            // The native delete runs first. If it throws, the policy stays registered and not
            // deleted.
            Xtm.deletePolicy(getId());
            synchronized (Policy.class) {
                policies_.remove(id_);
                id_ = null;
                // a deleted default policy is reloaded on the next getDefaultPolicy()
                if (defaultPolicy_ == this) {
                    defaultPolicy_ = null;
                }
            }
        }
    }
    
    /**
     * Returns a copy of the parameters that define this policy.
     */
    public PolicyParams getParams() {
        // Changes made to the returned copy reach neither this object nor the native policy.
        return policyParams_.copy();
    }
    
    /**
     * Returns the name of the policy
     */
    public String getName()
    {
    	// The name is kept only in Java and is never passed to the native side.
    	return name_ ;
    }
    
    /**
     * sets the name of the policy
     */
    public void setName(String name)
    {
    	name_ = name ;
    }
    
    
    private String name_;
    private Integer id_;
    private PolicyParams policyParams_;
    private static Policy defaultPolicy_;
    private final static Integer DEFAULT_POLICY_ID = new Integer(XtmConstants.DEFAULT_POLICY_ID);
    private static HashMap policies_ = new HashMap();
}
