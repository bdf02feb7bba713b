/*
 * Shared registry of the thirteen XPath 1.0 axes keyed by axis name; get returns null for an
 * unknown name.
 */
package com.allezo.xml.xpath10.axis;

import java.util.Hashtable;

/**
 * The collection of standard XPath 1.0 Axis objects.
 * 
 */
public class AxisLibrary
{
    public static final AxisLibrary INSTANCE = new AxisLibrary();

    public Axis get(String name) { return (Axis) axes_.get(name); }

    private AxisLibrary()
    {
        axes_ = new Hashtable(13);
        
        add(AncestorAxis.INSTANCE);
        add(AncestorOrSelfAxis.INSTANCE);
        add(AttributeAxis.INSTANCE);
        add(ChildAxis.INSTANCE);
        add(DescendantAxis.INSTANCE);
        add(DescendantOrSelfAxis.INSTANCE);
        add(FollowingAxis.INSTANCE);
        add(FollowingSiblingAxis.INSTANCE);
        add(NamespaceAxis.INSTANCE);
        add(ParentAxis.INSTANCE);
        add(PrecedingAxis.INSTANCE);
        add(PrecedingSiblingAxis.INSTANCE);
        add(SelfAxis.INSTANCE);
    }

    /**
     * Entries are keyed by getName(), so a later axis with the same name replaces an earlier one;
     * ChildElementAxis also reports "child" and is reached through ChildAxis.optimize instead.
     */
    private void add(Axis axis) { axes_.put(axis.getName(), axis); }

    private Hashtable axes_;
}
