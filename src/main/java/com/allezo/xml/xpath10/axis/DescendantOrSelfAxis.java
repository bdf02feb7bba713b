/*
 * Descendant axis whose walk includes the context node itself.
 */
package com.allezo.xml.xpath10.axis;

public class DescendantOrSelfAxis extends DescendantAxis
{
    public static final Axis INSTANCE = new DescendantOrSelfAxis();

    private DescendantOrSelfAxis() { super("descendant-or-self", true); }
}
