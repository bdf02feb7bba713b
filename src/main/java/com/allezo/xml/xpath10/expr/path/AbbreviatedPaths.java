package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.xpath10.axis.DescendantOrSelfAxis;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.axis.ParentAxis;
import com.allezo.xml.xpath10.axis.SelfAxis;

/**
 * Statically declared commonly used path location steps.
 */
public abstract class AbbreviatedPaths
{
	/**
	 * The location step <i>descendant-or-self::node()</i>.
	 */
	public static final LocationStep DESCENDANT_OR_SELF_NODE = new SimpleLocationStep (
			DescendantOrSelfAxis.INSTANCE, NodeTypeTest.ALL);

	/**
	 * The location step <i>self::node()</i>.
	 */
	public static final LocationStep SELF_NODE = new SimpleLocationStep (SelfAxis.INSTANCE,
			NodeTypeTest.ALL);

	/**
	 * The location step <i>parent::node()</i>.
	 */
	public static final LocationStep PARENT_NODE = new SimpleLocationStep (
			ParentAxis.INSTANCE, NodeTypeTest.ALL);
}
