package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * <code>id(object)</code>
 */
public class Id extends NodeSetFunction
{
	/**
	 * Exactly one argument, of type code 4.
	 */
	public static final FunctionType TYPE = new FunctionType("id", 4, 1);
		
	public FunctionType getFunctionType()
	{
		return TYPE;
	}
	
	public int getResultNodeType()
	{
		return 0;
	}
	
	public int getContextDependencies()
	{
		// Adds flag 8 on top of the argument's own dependencies.
		return 8 | super.getContextDependencies();
	}
	
	public void toNodeSet(XPathContext context, XMutableNodeSet result)
	{
		result.addNodes(toNodeSet(context));
	}
	
	public XNodeSet toNodeSet(XPathContext context, int ordering)
	{
		XmlCursor contextNode = context.getNode();
		
		// Ids are collected in the order they appear, with duplicates kept. The lookup uses the
		// context node and the context's id attribute namespace and local name.
		ArrayList ids = new ArrayList(1);
		XObject obj = arguments_[0].toXObject(context);
		
		//a node-set argument contributes the ids of each node's value
		if (obj.getType() == 3) {
		    XNodeSet ns = obj.toNodeSet();
		    for (int j = 0; j < ns.size(); ++j) {
		        String str = ns.getNode(j).getNodeValue();
		        splitIds(str, ids);
		    }
		}
		else {
		    String str = obj.toStringValue();
		    splitIds(str, ids);
		}
		
		XmlCursor[] nodes = contextNode.getElementsById
            (context.getIdAttributeUri(), context.getIdAttributeLocalName(), ids);
		
		XMutableNodeSet result = XNodeSetFactory.create(ordering, nodes.length);
		//order of idref nodes in result-set depends on order in ids
		for (int j = 0; j < nodes.length; ++j) {
		    // Entries can be null, presumably for ids that matched no element; they are skipped
		    // rather than added.
		    if (nodes[j] != null) result.addNode(nodes[j]);
		}
		
		result.sort();
		return result;
	}
	
	private void splitIds(String str, ArrayList ids)
	{
	    // Splits on space, tab, newline, carriage return and form feed, the StringTokenizer
	    // defaults. An empty or all-blank string adds no ids.
	    StringTokenizer st = new StringTokenizer(str);
	    while (st.hasMoreTokens()) {
	        ids.add(st.nextToken());
	    }	    
	}
}
