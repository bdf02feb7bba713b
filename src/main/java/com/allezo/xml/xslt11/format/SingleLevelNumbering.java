package com.allezo.xml.xslt11.format;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.pattern.Pattern;

/**
  * Implements 'single' level numbering as defined by XSL Transformations.
  *
  * @see com.allezo.xml.xslt11.format.LevelNumbering
  */

public class SingleLevelNumbering extends LevelNumbering
{
	/**
	 * Constructs a new instance.
	 *
	 * @param count the <code>Pattern</code> of the <code>count</code> attribute
	 * @param from the <code>Pattern</code> of the <code>from</code> attribute
	 */
	public SingleLevelNumbering(Pattern count, Pattern from)
	{
		super(count, from);
	}

	/**
	 * Implements the method defined by <code>LevelNumbering</code>.
	 *
	 * @param context the execution context
	 * @return a single element array containing the sibling count, or an empty array
	 */
	protected int[] getNumbers(XsltContext context, Pattern countPattern, Pattern fromPattern)
	{
		XmlCursor node = context.getNode();

		// The walk below moves this cursor up through its ancestors, and the patterns are matched
		// through the context. Saving the position lets popPosition put the context node back for
		// the caller.
		node.pushPosition();

		int[] numbers = getNumbers(context, countPattern, fromPattern, node);

		node.popPosition();

		return numbers;
	}

	private int[] getNumbers(XsltContext context,
	                         Pattern countPattern, Pattern fromPattern,
	                         XmlCursor node)
	{
		// Tests the context node first, then each ancestor, and stops when toParent fails at the
		// root. A match of the from pattern ends the search with an empty result.
		for (boolean evaluate = true; evaluate; evaluate = node.toParent())
		{
			if (fromPattern != null && fromPattern.match(context))
				break;

			if (countPattern.match(context))
			{
				int count = getMatchingSiblings(context, node, countPattern);
				return new int[] {count};
			}
		}

		return EMPTY_LIST;
	}
}
