/*
 * Collects what the parser knows about one named attribute set: its expanded name, the
 * AttributeSet built for it, the defining element, whether a definition was seen and the names of
 * the sets it uses.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xslt11.template.AttributeSet;

import java.util.Vector;

class AttributeSetInfo
{
	public final String expandedName;
	public final AttributeSet attributeSet;
	public final XmlCursor element;

	public boolean hasDefinition;
	public Vector usesSets;


	public AttributeSetInfo(String expandedName, XmlCursor element)
	{
		this.expandedName = expandedName;
		
		attributeSet = new AttributeSet(expandedName);
		this.element = element;
	}


	/**
	 * Keeps names in first-seen order and skips ones already listed.
	 */
	public void useAttributeSets(String[] expandedNames)
	{
		if (usesSets == null)
			usesSets = new Vector();

		for (int i = 0; i < expandedNames.length; ++i)
		{
			if (!usesSets.contains(expandedNames[i]))
				usesSets.addElement(expandedNames[i]);
		}
	}
	

	/**
	 * Equality and hash depend only on the expanded name, so two infos with one name count as the
	 * same set.
	 */
	public boolean equals(Object object)
	{
		return ((AttributeSetInfo)object).expandedName.equals(expandedName);
	}


	public int hashCode()
	{
		return expandedName.hashCode();
	}
}
