/*
 * Ancestor axis whose walk starts at the context node itself rather than its parent.
 */
package com.allezo.xml.xpath10.axis;

public class AncestorOrSelfAxis extends AncestorAxis
{
    public static final Axis INSTANCE = new AncestorOrSelfAxis();
   
    private AncestorOrSelfAxis() { super("ancestor-or-self", true); }
}
