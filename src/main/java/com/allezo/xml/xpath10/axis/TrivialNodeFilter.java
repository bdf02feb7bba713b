package com.allezo.xml.xpath10.axis;

/**
 * A node filter that matches every node type.
 */
class TrivialNodeFilter extends NodeFilter
{
	/**
	 * Create the filter.
	 */
	TrivialNodeFilter()
	{
	}

	/**
	 * Always returns TRUE
	 * @param nodeType Ignored.
	 * @return TRUE
	 */
	public boolean matchType(int nodeType)
	{
		// Every node type passes, so this filter never narrows a search.
		return true;
	}
}
