package com.allezo.xml.rax.xtm;

import java.util.Arrays;

/**
 * A properties object containing parameters for {@link Policy}.
 */

public class PolicyParams {
    public static final int UNLIMITED = -1;
    /**
     * There is one slot per Xtm.PARAM_* index, PARAM_COUNT (18) in all. Booleans are stored as 1
     * or 0 and limits as plain ints. This array is what gets passed to the native createPolicy.
     */
    private final int[] values_;
    
    /**
     * Creates a <code>PolicyParams</code> object with 
     * default values. The boolean parameters default to false,
     * all limit parameters have a default value of {@link #UNLIMITED}.
     */
    public PolicyParams() {
        // A new int array is zero-filled, so slots 0 and 1 (aggregate, allowDTDs) start as false.
        this(new int[Xtm.PARAM_COUNT]);
        // This relies on every slot from PARAM_MAX_ATTRIBUTES (2) upward being a limit. With 18
        // slots, slots 2 to 17 (16 limits) become -1.
        for (int i = Xtm.PARAM_MAX_ATTRIBUTES; i < values_.length; i++) {
            values_[i] = XtmConstants.UNLIMITED;
        }
    }
    
    /**
     * The array is kept as given, not copied, and must hold PARAM_COUNT entries or the accessors
     * throw ArrayIndexOutOfBoundsException.
     */
    PolicyParams(int[] values) {
        values_ = values;
    }
    
    /**
     * Creates a deep copy of the object.
     */
    public PolicyParams copy() {
        // Cloning an int array copies every element, so the copy shares no state with this object.
        return new PolicyParams(values_.clone());
    }
    
    /**
     *  If set to true, the stream aggregation is enabled for this policy--the characters
     *  of adjacent text nodes and CDATAs are packed into as few blocks as possible
     *  (set false by default).
     *  <p>
     *  With aggregation not enabled, consecutive text nodes are evaluated separately against
     *  their maximum text node lengths and counted separately against any maximum text node
     *  count.&nbsp; By aggregating the stream,
     *  each group of adjacent text nodes is evaluated as a single text node against the
     *  specified limits, with potential violations.
     */
    public boolean aggregate() {
        return getBoolean(Xtm.PARAM_AGGREGATE);
    }
    
    public void setAggregate(boolean value) {
        setBoolean(Xtm.PARAM_AGGREGATE, value);
    }
    
    /**
     * A Boolean value that, if set to true, causes a Allezo Agent to allow DTDs in streams (set false by default).
     */
    public boolean allowDTDs() {
        return getBoolean(Xtm.PARAM_ALLOW_DTDS);
    }
    
    public void setAllowDTDs(boolean value) {
        setBoolean(Xtm.PARAM_ALLOW_DTDS, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number of
     * attributes allowed in a stream (including namespace declarations and trivial attributes
     * such as xmlns="" and xml:space), or -1 (set to -1 by default).
     */
    public int getMaxAttributes() {
        return get(Xtm.PARAM_MAX_ATTRIBUTES);
    }
    
    /**
     * Setters store the value without range checking. Per the getter docs, -1 means no limit.
     */
    public void setMaxAttributes(int value) {
        set(Xtm.PARAM_MAX_ATTRIBUTES, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number of
     * attributes allowed in any one element in a stream (including namespace declarations
     * and trivial attributes such as xmlns="" and xml:space), or -1 (set to -1 by default).
     */
    public int getMaxAttributesPerElem() {
        return get(Xtm.PARAM_MAX_ATTS_PER_ELEM);
    }
    
    public void setMaxAttrsPerElem(int value) {
        set(Xtm.PARAM_MAX_ATTS_PER_ELEM, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number of
     * XML characters allowed in an individual attribute value, or -1 (set to -1 by default).
     */
    public int getMaxAttrValueLength() {
        return get(Xtm.PARAM_MAX_ATTR_VALUE_LEN);
    }
    
    public void setMaxAttrValueLength(int value) {
        set(Xtm.PARAM_MAX_ATTR_VALUE_LEN, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number of
     * XML characters allowed in an individual CDATA, or -1 (set to -1 by default).
     */
    public int getMaxCDataLength() {
        return get(Xtm.PARAM_CDATA_LEN);
    }
    
    public void setMaxCDataLength(int value) {
        set(Xtm.PARAM_CDATA_LEN, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number of
     * CDATAs allowed in a stream, or -1 (set to -1 by default).
     */
    public int getMaxCDatas() {
        return get(Xtm.PARAM_MAX_CDATA);
    }
    
    public void setMaxCDatas(int value) {
        set(Xtm.PARAM_MAX_CDATA, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number of
     * nontrivial (printable) character references allowed in a stream, or -1.
     * The default is -1.
     */
    public int getMaxCharRefs() {
        return get(Xtm.PARAM_MAX_CHARREFS);
    }
    
    public void setMaxCharRefs(int value) {
        set(Xtm.PARAM_MAX_CHARREFS, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum allowable
     * depth of nested XML elements, or -1 (set to -1 by default).
     */
    public int getMaxElemDepth() {
        return get(Xtm.PARAM_MAX_ELEM_DEPTH);
    }
    
    public void setMaxElemDepth(int value) {
        set(Xtm.PARAM_MAX_ELEM_DEPTH, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of elements allowed in a stream, or -1 (set to -1 by default).
     */
    public int getMaxElems() {
        return get(Xtm.PARAM_MAX_ELEMS);
    }
    
    public void setMaxElems(int value) {
        set(Xtm.PARAM_MAX_ELEMS, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of general entity references allowed in a stream, or -1 (set to -1 by default).
     */
    public int getMaxGenEntityRefs() {
        return get(Xtm.PARAM_MAX_GEN_ENTITY_REFS);
    }
    
    public void setMaxGenEntityRefs(int value) {
        set(Xtm.PARAM_MAX_GEN_ENTITY_REFS, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum allowable
     * number of XML characters in the fully qualified name of an XML element, attribute,
     * or PI's target, or -1 (set to -1 by default).
     */
    public int getMaxNameLength() {
        return get(Xtm.PARAM_MAX_NAME_LENGTH);
    }
    
    public void setMaxNameLength(int value) {
        set(Xtm.PARAM_MAX_NAME_LENGTH, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of namespace declaration attributes allowed in a stream, or -1 (set to -1 by default).
     */
    public int getMaxNamespaceDecls() {
        return get(Xtm.PARAM_MAX_NAMESPACE_DECLS);
    }
    
    public void setMaxNamespaceDecls(int value) {
        set(Xtm.PARAM_MAX_NAMESPACE_DECLS, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of namespace declaration attributes allowed in any one element in a stream, or
     * -1 (set to -1 by default).
     */
    public int getMaxNamespaceDeclsPerElem() {
        return get(Xtm.PARAM_MAX_NSDECL_PER_ELEM);
    }
    
    public void setMaxNamespaceDeclsPerElem(int value) {
        set(Xtm.PARAM_MAX_NSDECL_PER_ELEM, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of processing instructions allowed in a stream, or -1 (set to -1 by default).
     */
    public int getMaxPIs() {
        return get(Xtm.PARAM_MAX_PI);
    }
    
    public void setMaxPIs(int value) {
        set(Xtm.PARAM_MAX_PI, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of XML characters allowed in an individual text node, or -1 (set to -1 by default).
     */
    public int getMaxTextNodeLength() {
        return get(Xtm.PARAM_MAX_TEXT_NODE_LENGTH);
    }
    
    public void setMaxTextNodeLength(int value) {
        set(Xtm.PARAM_MAX_TEXT_NODE_LENGTH, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum allowable ratio,
     * expressed in percent, of XML characters in all text nodes divided
     * by those in all start-tags and end-tags, or -1 (set to -1 (unlimited) by default).
     */
    public int getMaxTextNodeRatio() {
        // The limit is a percentage. For example, 200 with 1000 tag characters allows up to 2000
        // text characters.
        return get(Xtm.PARAM_MAX_TEXT_NODE_RATIO);
    }
    
    public void setMaxTextNodeRatio(int value) {
        set(Xtm.PARAM_MAX_TEXT_NODE_RATIO, value);
    }
    
    /**
     * A nonnegative integer specifying the maximum number
     * of text nodes allowed in a stream, or -1 (set to -1 (unlimited) by default).
     */
    public int getMaxTextNodes() {
        return get(Xtm.PARAM_MAX_TEXT_NODES);
    }
    
    public void setMaxTextNodes(int value) {
        set(Xtm.PARAM_MAX_TEXT_NODES, value);
    }
    
    private boolean getBoolean(int index) {
        // Only a stored 1 reads as true; 0 or any other value reads as false.
        return (get(index) == 1);
    }   
    
    private void setBoolean(int index, boolean value) {
        set(index, value ? 1 : 0);
    }
    
    private int get(int index) {
        return values_[index];
    }
    
    private void set(int index, int value) {
        values_[index] = value;
    }
    
    /**
     * This returns the internal array itself, not a copy, so writes through it change this object.
     */
    int[] getValues() { return values_; }
    
    /**
     * Two objects are equal when every slot matches. The loop runs over the other object's array
     * length.
     */
    public boolean equals(Object other) {
        if (other instanceof PolicyParams) {
            int[] otherValues = ((PolicyParams)other).values_;
            for (int i = 0; i < otherValues.length; i++) {
                if (otherValues[i] != values_[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public int hashCode() {
        return Arrays.hashCode(values_);
    }
}
