/*
 * Forward descendant axis relying on the base getNodes and gotoFirstNode; each getModelWalker call
 * builds a new DescendantsWalker told whether to include the context node.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.xpath10.walk.DescendantsWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class DescendantAxis extends Axis
{
    public static final Axis INSTANCE = new DescendantAxis();

    private DescendantAxis() {
        this("descendant", false);
    }

    protected DescendantAxis(String name, boolean includeSelf) {
        super(name, true, false);
        includeSelf_ = includeSelf;
    }
    
    public ModelWalker getModelWalker() {
        return new DescendantsWalker(includeSelf_);
    }

    private boolean includeSelf_;
}
