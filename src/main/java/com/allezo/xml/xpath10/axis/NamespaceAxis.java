/*
 * Namespace axis walked by the shared NamespaceWalker; its NAMESPACE principal type is what the
 * base getNodes and gotoFirstNode pass to the test.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xpath10.walk.NamespaceWalker;

public class NamespaceAxis extends Axis
{
    public static final Axis INSTANCE = new NamespaceAxis();

    private NamespaceAxis() { super("namespace", true, true); }

    public int getPrincipalNodeType() { return NodeType.NAMESPACE; }

    public ModelWalker getModelWalker() { return NamespaceWalker.INSTANCE; }
}
