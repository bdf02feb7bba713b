package com.allezo.xml.rax.token;

import com.allezo.util.IntKeyHashtable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Maps token IDs to their names. Internally, this class uses reflection to
 * initialize the internal map.<p/>
 * 
 * In order to maintain the mapping of token IDs to token names, this class
 * <i>assumes</i> that all static final {@code short} fields of
 * {@link XmlToken} represent a token ID.
 */
public abstract class XmlTokenNames
{
	private static volatile IntKeyHashtable map_;
	
	
	/**
	 * Initializes {@link #map_}.
	 */
	private static void init()
	{
		IntKeyHashtable map = new IntKeyHashtable();
		Field[] fields = XmlToken.class.getDeclaredFields();
		for(int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			int modifiers = field.getModifiers();
			String name = field.getName();
			Class type = field.getType();
			if (type != short.class ||
				! Modifier.isFinal(modifiers) ||
				! Modifier.isStatic(modifiers) ||
				"TOKEN_SIZE".equals(name) ||
				"INT_TOKEN_SIZE".equals(name))
			{
				continue;
			}
			try
			{
				// The field is static, so no instance is needed. Constants sharing a value share
				// one key, and the later put wins.
				map.put(field.getShort(null), name);
			}
			catch (IllegalAccessException e)
			{
				throw new ExceptionInInitializerError(e);
			}
		}
		// Stored only after the loop, so a partly built map is never assigned. Two threads calling
		// getName first may both run init.
		map_ = map;
	}
	
	/**
	 * Yields the token's name.
	 * 
	 * @param tokenId see {@link XmlToken here}.
	 * 
	 * @return the name of the token.
	 */
	public static String getName(int tokenId)
	{
		if (map_ == null) init();
		return (String) map_.get(tokenId);
	}
}
