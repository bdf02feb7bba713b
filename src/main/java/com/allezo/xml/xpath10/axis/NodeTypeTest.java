/*
 * Base for tests that select nodes by kind rather than by name. It holds shared instances for
 * node(), text(), comment() and processing-instruction(), plus a factory that maps a test name and
 * optional literal to one of them. Because matchesNames is final, every subclass reports NO.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.xpath10.axis.type.AllNodeTypeTest;
import com.allezo.xml.xpath10.axis.type.PiNodeTypeTest;
import com.allezo.xml.xpath10.axis.type.SingleNodeTypeTest;

/**
 * Quick implementation of store node type based tests.
 */
public abstract class NodeTypeTest extends NodeTest {
    
    public static final String NAME_ALL = "node";
    public static final String NAME_TEXT = "text";
    public static final String NAME_COMMENT = "comment";
    public static final String NAME_PI = "processing-instruction";
    
    public static final NodeTypeTest ALL = new AllNodeTypeTest();
    public static final NodeTypeTest TEXT = new SingleNodeTypeTest(NodeType.TEXT);
    public static final NodeTypeTest COMMENT = new SingleNodeTypeTest(NodeType.COMMENT);
    public static final NodeTypeTest PI = new SingleNodeTypeTest(NodeType.PROCESSING_INSTRUCTION);
    
    public abstract boolean match(int type);
    
    public final int matchesNames() {
        return NO;
    }
    
    /**
     * Without data it returns the shared singletons, which lets SelfAxis compare against ALL by
     * identity. With data, only the processing-instruction name yields a new test. Any other name
     * yields null.
     */
    public static NodeTypeTest getTest(String name, String data) {
        if (data == null) {
            if (name.equals(NAME_ALL)) return ALL;
            if (name.equals(NAME_TEXT)) return TEXT;
            if (name.equals(NAME_COMMENT)) return COMMENT;
            if (name.equals(NAME_PI)) return PI;
        } else {
            if (name.equals(NAME_PI)) return new PiNodeTypeTest(data);
        }
        return null;
    }
    
}
