package com.allezo.xml.rax.xtm;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.rax.RaxDocument;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a set of templates applied to
 * incoming XML data.
 */
public class Template {
    /**
     * Deletes all templates.
     */
    static void clear() {
        // Only the registry is emptied; templates still held elsewhere keep their ids.
        templates_.clear();
    }
    
    /**
     * Creates a Template based on the provided Document.
     * The new Template object reports itself as not enabled
     * and has no policy until one is set.
     * @param document A {@link RaxDocument} containing 
     *        templates.
     * @throws XmlConfigException If there is an error creating
     *      the template, perhaps the document is not valid.
     */
    public Template(RaxDocument document) throws XmlConfigException {
        // createTemplate rejects a null or released document. The private constructor does not
        // register, so the put happens only after the native create succeeds.
        this(new Integer(Xtm.createTemplate(document)));
        templates_.put(id_, this);
    }
    
    /**
     * Gets a collection of all Templates.
     * @return A collection of all Templates. The iterator does
     *      not support remove and an UnsupportedOperationException
     *      will be thrown if <code>remove()</code> is called. 
     */
    public static Iterator getTemplates() {
        return new ReadOnlyIterator(templates_);
    }
    
    /**
     * Deletes this Template.
     * @throws XmlConfigException If there is an error deleting the Template.
     */
    public void delete() throws XmlConfigException {
        if (!isDeleted()) {
            // isEnabled_ is also reset, so a deleted template reports itself as disabled.
            Xtm.deleteTemplate(getId());
            templates_.remove(id_);
            id_ = null;
            isEnabled_ = false;
        }
    }
    
    /**
     * Indicates whether this template has been deleted.
     * @return true if this template has been deleted.
     */
    public boolean isDeleted() {
        return id_ == null;
    }
    
    /**
     * Indicates whether this template is enabled. If
     * the Template is enabled it will be used to pre-check
     * XML streams.
     * @return true if {@link #enable()} was called last, false otherwise.
     */
    public boolean isEnabled() {
        return isEnabled_;
    }
    
    /**
     * Enables this template.
     * @throws XmlConfigException If there is an error 
     *      enabling this Template.
     */
    public void enable() throws XmlConfigException {
        // getId throws on a deleted template. The flag changes only after the native call
        // succeeds.
        Xtm.enableTemplate(getId());
        isEnabled_ = true;
    }
    
    /**
     * Disables this Template.
     * @throws XmlConfigException If there is an error
     *      disabling this Template.
     */
    public void disable() throws XmlConfigException {
        Xtm.disableTemplate(getId());
        isEnabled_ = false;
    }
    
    /**
     * Associates the provided {@link Policy} with this Template.
     * The Policy with which this Template is associated determines
     * what, if anything, is done about a violation of the pre-checks
     * made by this Template.
     */
    public void setPolicy(Policy policy) throws XmlConfigException {
        // A null policy is rejected here. policy.getId() below also throws if the policy is
        // deleted.
        if (policy == null) {
            throw new XmlConfigException("policy is null");
        }
        Xtm.setTemplatePolicy(getId(), policy.getId());
        policy_ = policy;
    }
    
    /**
     * Returns the policy with which this Template is associated.
     */
    public Policy getPolicy() {
        return policy_;
    }
    
    private Template(Integer id) {
        id_ = id;
    }
    
    private int getId() throws XmlConfigException {
        if (id_ == null) {
            throw new XmlConfigException("template is deleted");
        }
        return id_.intValue();
    }    
    
    private Integer id_;
    private Policy policy_;
    private boolean isEnabled_;
    private static HashMap templates_ = new HashMap();
}
