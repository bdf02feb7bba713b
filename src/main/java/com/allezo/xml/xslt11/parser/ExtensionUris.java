/*
 * A persistent list of extension namespace URIs: add puts a new node in front without changing the
 * given list, and contains searches by string equality.
 */
package com.allezo.xml.xslt11.parser;

class ExtensionUris
{
	private String uri_;
	private ExtensionUris next_;
	
	public static ExtensionUris add(String uri, ExtensionUris next)
	{
		return new ExtensionUris(uri, next);
	}

	
	private ExtensionUris(String uri, ExtensionUris next)
	{
		uri_ = uri;
		next_ = next;
	}
	
	
	public boolean contains(String uri)
	{
		if (uri_.equals(uri))
			return true;
		else if (next_ != null)
			return next_.contains(uri);
		else
			return false;
	}
}
