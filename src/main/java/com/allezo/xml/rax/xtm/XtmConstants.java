/*
 * Shared constants for threat management: the default and invalid ids, the UNLIMITED limit value,
 * the violation codes stored in PolicyViolation.type, and type codes. Fields in an interface are
 * implicitly public, static and final.
 */
package com.allezo.xml.rax.xtm;

public interface XtmConstants {
    /**
     * Both ids are 0. Policy.getDefaultPolicy looks up id 0 through getPolicy, while
     * Stream.getStream returns null for id 0 without consulting its map.
     */
    static final int DEFAULT_POLICY_ID = 0;
    static final int INVALID_ID = 0;
    
    /**
     * Default value of all limit parameters set in {@link PolicyParams}.
     */
    public static final int UNLIMITED = -1;
    
    // violations 
    
    public static final int PV_MAX_ELEMENTS = 1;
    /**
     * Violation codes run consecutively from 1 to 19.
     */
    public static final int PV_MAX_ELEMENT_DEPTH = 2;
    public static final int PV_MAX_NAME_LENGTH = 3;
    public static final int PV_MAX_ATTRIBUTES = 4;
    public static final int PV_MAX_ATTRIBUTES_PER_ELEM = 5;
    public static final int PV_MAX_ATTRIBUTE_VALUE_LENGTH = 6;
    public static final int PV_MAX_NAMESPACE_DECLS = 7;
    public static final int PV_MAX_NAMESPACE_DECLS_PER_ELEM = 8;
    public static final int PV_MAX_TEXT_NODES = 9;
    public static final int PV_MAX_TEXT_NODE_LENGTH = 10;
    public static final int PV_MAX_CDATAS = 11;
    public static final int PV_MAX_CDATA_LENGTH = 12;
    public static final int PV_MAX_PIS = 13;
    public static final int PV_MAX_CHAR_REFS = 14;
    public static final int PV_MAX_GEN_ENTITY_REFS = 15;
    public static final int PV_MAX_TEXT_NODE_RATIO = 16;
    public static final int PV_DTD_PRESENT = 17;
    public static final int PV_AGENT_RESOURCE_ERROR = 18;
    public static final int PV_NOT_CHECKED_YET = 19;
    
    // xtm types
    public static final int XTM_GLOBAL = 0;
    public static final int XTM_STREAM = 1;
    public static final int XTM_TEMPLATE = 2;   
}
