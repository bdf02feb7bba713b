/*
 * A persistent list of namespace URIs that are marked excluded or re-included; add and remove
 * leave existing nodes untouched and return a new head in front of next.
 */
package com.allezo.xml.xslt11.parser;

class ExcludedUris
{
	private String uri_;
	private boolean isExcluded_;
	private ExcludedUris next_;
	
	public static ExcludedUris add(String uri, ExcludedUris next)
	{
		return new ExcludedUris(uri, true, next);
	}
	
	
	public static ExcludedUris remove(String uri, ExcludedUris next)
	{
		return new ExcludedUris(uri, false, next);
	}
	
	
	private ExcludedUris(String uri, boolean isExcluded, ExcludedUris next)
	{
		uri_ = uri;
		next_ = next;
		isExcluded_ = isExcluded;
	}
	
	
	/**
	 * The nearest entry for a URI wins, so a remove placed in front of an add re-includes it, and
	 * an unlisted URI is not excluded.
	 */
	public boolean isExcluded(String uri)
	{
		if (uri_.equals(uri))
			return isExcluded_;
		else if (next_ != null)
			return next_.isExcluded(uri);
		else
			return false;
	}
}
