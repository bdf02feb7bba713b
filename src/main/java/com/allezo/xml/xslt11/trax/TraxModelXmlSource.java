/*
 * Lets an already built model tree be passed wherever a TRaX Source is expected, holding its root
 * node together with a system identifier that callers may change.
 */
package com.allezo.xml.xslt11.trax;

import com.allezo.xml.model.RootNode;

import javax.xml.transform.Source;

/** 
 * Wraps a model as a TRaX source.
 *
 */
public class TraxModelXmlSource
implements Source
{
	private String						systemId_;
	private RootNode					root_;

	public TraxModelXmlSource(String systemId, RootNode root)
	{
		systemId_ = systemId;
		root_ = root;
	}

	public RootNode getRoot()
	{
		return root_;
	}

	public String getSystemId()
	{
		return systemId_;
	}

	public void setSystemId(String id)
	{
		systemId_ = id;
	}
}
