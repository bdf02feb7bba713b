/*
 * Walks the attributes of an element being parsed as part of a stylesheet and converts the current
 * attribute's value into typed results. next() advances a single cursor. On elements flagged as
 * stylesheet elements it skips prefixed attributes unless the parse context accepts them as
 * stylesheet nodes, and the accessors read the attribute next() stopped on. Errors are raised as
 * XsltParseException through the parse context, and several checks are relaxed in
 * forwards-compatible mode.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.pattern.Pattern;

import java.util.StringTokenizer;
import java.util.Vector;

class AttributeIterator
{
	private XmlCursor attribute_;
	private String localName_;
	private XsltParseContext context_;
	private PatternParser patternParser_;
	private XmlCursor node_;
	private boolean isStylesheetElem_;


	public AttributeIterator(PatternParser patternParser, 
	                         XsltParseContext context, 
	                         XmlCursor element,
	                         boolean isStylesheetElem)
	{
		patternParser_ = patternParser;
		context_ = context;
		node_ = element.duplicate();
		isStylesheetElem_ = isStylesheetElem;
	
		start();
	}
	

	public void start()
	{
		// If the given cursor sits on an attribute, the walk starts from its owner element.
		if (node_.getNodeType() == NodeType.ATTRIBUTE)
			node_.toParent();
	}
	
	
	public boolean next()
	{
		boolean hasNext = false;

		while (!hasNext && node_.toNextAttribute())
		{
			// Unprefixed attributes are always taken, and prefixed ones are filtered only on
			// stylesheet elements.
			if (node_.getNodePrefix() == null)
				hasNext = true;
			else if (!isStylesheetElem_)
				hasNext = true;
			else
				if (context_.isStylesheetNode(node_)) 
					hasNext = true;
		}

		if (hasNext)
		{
			// attribute_ is the same cursor as node_, so the next call to next() also moves what
			// getAttribute returned.
			attribute_ = node_;
			localName_ = attribute_.getNodeLocalName();
			return true;
		}
		else
		{
			attribute_ = null;
			localName_ = null;
			return false;
		}
	}


	public XmlCursor getAttribute()
	{
		return attribute_;
	}


	public String getName()
	{
		return attribute_.getNodeName();
	}


	public boolean match(String localName)
	{
		return localName_.equals(localName);
	}


	public String getValue()
	{
		String value = attribute_.getNodeValue();
		// Empty values are reported as null, which the typed getters below treat as absent.
		return (value.length() == 0) ? null : value;
	}


	public boolean getBoolean(String trueValue, 
	                          String falseValue, 
	                          boolean defaultValue) throws XsltParseException
	{
		String value = getValue();

		// A missing value matches neither literal, so it yields the default only in
		// forwards-compatible mode and otherwise raises an error.
		if (trueValue.equals(value))
			return true;
		else if (falseValue.equals(value))
			return false;
		else if (context_.processForwardsCompatible())
			return defaultValue;
		else
			throw createException("illegal attribute value '" + value + "'");
	}


	public char getChar() throws XsltParseException
	{
		String value = getValue();

		if (value == null || value.length() != 1)
			throw createException("attribute value must"
			                      + " be a single character");
	
		return value.charAt(0);
	}


	public String getExpandedName() throws XsltParseException
	{
		return context_.getExpandedName(getValue());
	}


	public String[] getExpandedNames() throws XsltParseException
	{
		String[] expandedNames = null;

		Vector v = new Vector();

		// Splits the raw value on whitespace and returns null rather than an empty array when no
		// names are present.
		StringTokenizer st = new StringTokenizer(attribute_.getNodeValue());

		while (st.hasMoreTokens())
			v.addElement(context_.getExpandedName(st.nextToken()));

		if (v.size() > 0)
		{
			expandedNames = new String[v.size()];
			v.copyInto(expandedNames);
		}

		return expandedNames;
	}


	public Expression getExpression() throws XsltParseException
	{
		try
		{
			String expr = getValue();

			// Thrown inside the try so an empty expression is reported the same way as a parse
			// error, with the attribute recorded in the context.
			if (expr == null)
				throw new IllegalArgumentException("expression is empty");
	
			return patternParser_.parseExpression(expr);
		}
		catch (Exception e)
		{
			context_.setCurrentAttribute(attribute_);
			throw context_.createException("cannot parse expression", e);
		}
	}


	public Pattern getPattern() throws XsltParseException
	{
		try
		{
			return patternParser_.parsePattern(getValue());
		}
		catch (Exception e)
		{
			context_.setCurrentAttribute(attribute_);
			throw context_.createException("invalid match attribute", e);
		}
	}


	/**
	 * Unknown attributes are accepted silently in forwards-compatible mode.
	 */
	public void reportInvalidAttribute() throws XsltParseException
	{
		if (!context_.processForwardsCompatible())
			throw createException("unknown attribute");
	}


	public void reportInvalidAttributeValue() throws XsltParseException
	{
		if (!context_.processForwardsCompatible())
			throw createException("invalid attribute value: '" + getValue() + "'");
	}


	private XsltParseException createException(String message)
	{
		return context_.createException(message, attribute_);
	}
}
