/*
 * Sorts a node-set by a chain of sort keys, one Sort object per key, linked through next_. The
 * public sort wraps each node in an Entry that carries its 1-based input position. The private
 * sort then computes the first level's keys and sorts the array with a comparator built from the
 * evaluated attributes. Each later level re-sorts only runs of entries whose earlier keys tied,
 * using group numbers taken from the previous pass, and recursion stops as soon as a level leaves
 * no ties. The result is a new ordered node-set built in the final array order.
 */
package com.allezo.xml.xslt11.format;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

/**
  * Sorts a node-set as requested by <em>&lt;xsl:sort&gt;</em>.
  * The sort keys are expressions supplied to the <code>select</code> attribute 
  * of <em>&lt;xsl:sort&gt;</em>; or they are based on the 
  * <code>nodeValue</code> of a node.
  *
  * @see com.allezo.xml.xpath10.object.XNodeSet
  */

public class Sort
{
	/**
	 * Next sort key in the chain, or null on the last key; later keys only break ties left by
	 * earlier ones.
	 */
	private Sort next_;
	
	/**
	 * Key expression; when null, the key is the node's own value. Any of the AttributeValue fields
	 * may be null, and createComparator then uses its default.
	 */
	private Expression select_;
	private AttributeValue lang_;
	private AttributeValue dataType_;
	private AttributeValue order_;
	private AttributeValue caseOrder_;


	public Sort(Expression select,
	            AttributeValue lang,
	            AttributeValue dataType,
	            AttributeValue order,
	            AttributeValue caseOrder)
	{
		select_ = select;
		lang_ = lang;
		dataType_ = dataType;
		order_ = order;
		caseOrder_ = caseOrder;
	}


	/**
	 * Appends at the end of the chain by recursing through next_, so keys are applied in the order
	 * they were added.
	 */
	public void addNext(Sort sort)
	{
		if (next_ == null)
			next_ = sort;
		else
			next_.addNext(sort);
	}


	public Sort getNext()
	{
		return next_;
	}


	/**
	 * Returns the select expression.
	 *
	 * @return the select expression, or null
	 */
	public Expression getSelect()
	{
		return select_;
	}


	/**
	 * Returns the <code>lang</code> attribute.
	 *
	 * @return the <code>lang</code> attribute
	 */
	public AttributeValue getLang()
	{
		return lang_;
	}


	/**
	 * Returns the <code>data-type</code> attribute.
	 *
	 * @return the <code>data-type</code> attribute
	 */
	public AttributeValue getDataType()
	{
		return dataType_;
	}


	/**
	 * Returns the <code>order</code> attribute.
	 *
	 * @return the <code>order</code> attribute.
	 */
	public AttributeValue getOrder()
	{
		return order_;
	}


	/**
	 * Returns the <code>case-order</code> attribute.
	 *
	 * @return the <code>case-order</code> attribute.
	 */
	public AttributeValue getCaseOrder()
  {
    return caseOrder_;
  }


  public synchronized XNodeSet sort(XsltContext context, 
  								  				          XNodeSet nodeSet)
  {
  	int size = nodeSet.size();
  	
  	// Empty and single-node sets need no sorting and are returned unchanged.
  	if (size <= 1)
  		return nodeSet;

		// Positions start at 1, so position() during key evaluation and the tie-break by position
		// both follow input order.
		Entry entries[] = new Entry[size];
		
		for (int i = 0, j = 1; i < size; ++i, ++j)
		{
			Entry entry = entries[i] = new Entry();
			entry.node = nodeSet.getNode(i);
			entry.position = j;
		}

		// A null comparator tells the first level to compute keys for every entry.
		sort(context, entries, null);

		XMutableNodeSet sortedNodeSet = XNodeSetFactory.create(XNodeSet.ORDER_ORDERED, size);

		for (int i = 0; i < size; ++i)
			sortedNodeSet.addNode(entries[i].node);
		
		return sortedNodeSet;
	}


	/**
	 * Sorts by this level's key. With lastComparator null, every entry gets a key. Otherwise the
	 * array is already sorted by earlier keys, and only entries that the previous comparator
	 * marked as tied get new keys.
	 */
	private void sort(XsltContext context, 
										Entry[] entries, 
										Comparator lastComparator)
	{
		Comparator comparator = createComparator(context);

		int size = entries.length;
		boolean doSort = false;

		// Key expressions run with each entry's node as context node, its input position as
		// position and the set size as size; the state is restored before sorting.
		context.startNewState();
		context.setSize(size);

		if (lastComparator == null)
		{
			for (int i = 0; i < size; ++i)
			{
				Entry entry = entries[i];

				context.setNode(entry.node);
				context.setPosition(entry.position);

				comparator.setKey(context, select_, entry);
			}

			doSort = true;
		}
		else
		{
			// orderDelta counts the groups seen so far. Comparing entries[0] with itself lets a
			// leading tie run keep delta 0.
			int orderDelta = 0;
			boolean lastHasEqualEntry = entries[0].hasEqualEntry;
			Entry lastEntry = entries[0];

			for (int i = 0; i < size; ++i)
			{
				Entry entry = entries[i];

				// Delta grows for each untied entry, at each change of the tie flag, and when tied
				// keys change. Example: previous keys a, b, b, c with only the b's tied give
				// orders 1, 2, 2, 3, so the next sort can only reorder the two b's.
				if (!entry.hasEqualEntry)
					++orderDelta;
				else if (entry.hasEqualEntry != lastHasEqualEntry)
					++orderDelta;
				else if (entry.hasEqualEntry && 
				        !lastComparator.haveEqualKeys(entry, lastEntry))
					++orderDelta;

				// Adding keeps the orders from earlier levels. Old orders and delta are both
				// non-decreasing along the sorted array, so their sum is too, and the existing
				// sequence is kept.
				entry.order += orderDelta; 

				lastEntry = entry;
				lastHasEqualEntry = entry.hasEqualEntry;
				
				if (entry.hasEqualEntry) 
					doSort = true;
			}

			if (doSort)
			{
				for (int i = 0; i < size; ++i)
				{
					Entry entry = entries[i];

					if (entry.hasEqualEntry)
					{
						context.setNode(entry.node);
						context.setPosition(entry.position);

						comparator.setKey(context, select_, entry);

						// The flag is cleared so this level's comparator can set it afresh for
						// entries still tied under the new key. Untied entries get no new key, but
						// their distinct order stops compare before any key is read.
						entry.hasEqualEntry = false;
					}
				}
			}
		}
				
		context.restoreState();

		// Without ties no later key can change the order, so deeper levels are skipped.
		if (doSort)
		{
			Arrays.sort(entries, comparator);
			
			if (next_ != null)
				next_.sort(context, entries, comparator);
		}
	}


	/**
	 * The attribute values are evaluated on every sort call, so they may depend on the context.
	 * Order defaults to ascending. A data-type that is absent or "text" gives text comparison,
	 * "number" gives numeric comparison, and anything else throws XsltException.
	 */
	private Comparator createComparator(XsltContext context)
	{
		String asccendingValue = evaluate(context, order_);
		boolean ascending = getBoolean(asccendingValue, "ascending", 
		                               "descending", true);

		String dataType = evaluate(context, dataType_);
		
		if (dataType == null || dataType.equals("text"))
		{
			String lang = evaluate(context, lang_);
			String upperFirst = evaluate(context, caseOrder_);
			return new TextComparator(lang, upperFirst, ascending);
		}
		else if (dataType.equals("number"))
			return new NumberComparator(ascending);
		else
			throw new XsltException("cannot handle sort data-type "
			                        + "'" + dataType + "'");
	}


	private String evaluate(XsltContext context, AttributeValue value)
	{
		return (value != null) ? value.evaluate(context) : null;
	}


	/**
	 * Maps an attribute value to a boolean: null gives the default, trueValue gives true,
	 * falseValue gives false, and any other string throws XsltException.
	 */
	private static boolean getBoolean(String value, 
	                                  String trueValue, 
	                                  String falseValue, 
	                                  boolean defaultValue)
	{
		if (value == null)
			return defaultValue;
		else if (value.equals(trueValue))
			return true;
		else if (value.equals(falseValue))
			return false;
		else
			throw new XsltException("illegal sort value " + "'" + value + "'");
	}



	/**
	 * Comparator for one key level. setKey stores the key in the entry, and haveEqualKeys tells
	 * the next level whether two adjacent entries tied. compare orders by Entry.order first and
	 * marks tied entries.
	 */
	private abstract static class Comparator implements java.util.Comparator
	{
		abstract public void setKey(XsltContext context, 
		                            Expression select, 
		                            Entry entry);

		abstract public boolean haveEqualKeys(Entry entry, Entry other);
	}
	
	
	
	/**
	 * Per-node sort state. Only the key fields of the current comparator type are filled. order
	 * holds group numbers from earlier levels, and hasEqualEntry records that compare found this
	 * entry tied with another.
	 */
	private static class Entry
	{
		XmlCursor node;

		String stringKey;
		CollationKey textKey;
		String lowerCaseKey;

		double numberKey;
		boolean isNaN;

		int position;		
		int order;

		boolean hasEqualEntry;
	}



	/**
	 * Compares strings with a Collator for the lang locale. case-order upper-first also uses a
	 * lower-cased copy of each key.
	 */
	private static class TextComparator extends Comparator
	{
		private boolean ascending_;
		private boolean upperFirst_;
	
		private Collator collator_;

		
		public TextComparator(String lang, 
		                      String upperFirst, 
		                      boolean ascending)
  	{
			super();

			ascending_ = ascending;

			Locale locale;
	
			if (lang == null)
				locale = Locale.getDefault();
			else
			{
				// A lang such as "en-US" splits at the first hyphen into language "en" and country
				// "US"; without a hyphen the whole value is the language.
				int p = lang.indexOf('-');
				
				locale = (p == -1)
				         ? new Locale(lang, "", "")
				         : new Locale(lang.substring(0, p), 
  			                        lang.substring(p + 1), "");
			}

			collator_ = Collator.getInstance(locale);
			
			// case-order defaults to lower-first, in which case lowerCaseKey stays unset and is
			// never read.
			upperFirst_ = getBoolean(upperFirst, "upper-first", 
			                         "lower-first", false);
		}


		public void setKey(Entry entry, String key)
		{
			entry.stringKey = key;
			entry.textKey = collator_.getCollationKey(key);

			if (upperFirst_)
				entry.lowerCaseKey = entry.stringKey.toLowerCase();
		}


		public void setKey(XsltContext context, Expression select, Entry entry)
		{
			setKey(entry, (select == null) ? entry.node.getNodeValue() 
																		 : select.toStringValue(context));
		}			


		public boolean haveEqualKeys(Entry entry, Entry other)
		{
			return entry.stringKey.equals(other.stringKey);
		}

		
		/**
		 * A collation tie is broken by input position and is not reversed for descending, so equal
		 * keys keep input order.
		 */
		public int compare(Object object1, Object object2)
  	{
			Entry entry1 = (Entry)object1;
			Entry entry2 = (Entry)object2;

			int result = entry1.order - entry2.order;

			if (result == 0)
			{
				result = entry1.textKey.compareTo(entry2.textKey);

				// With upper-first, the collator's result is reversed for strings that are equal
				// once lower-cased.
				if (upperFirst_ && entry1.lowerCaseKey.equals(entry2.lowerCaseKey))
					result = -result;

				if (result == 0)
				{
					entry2.hasEqualEntry = true;
					entry1.hasEqualEntry = true;

					result = entry1.position - entry2.position;
				}
				else if (!ascending_)
					result = -result;
			}
			
			return result;
	  }
	}



	private static class NumberComparator extends Comparator
	{
		private boolean ascending_;

		
		public NumberComparator(boolean ascending)
		{
			super();
			ascending_ = ascending;
		}


		public void setKey(Entry entry, double key)
		{
			entry.numberKey = key;
			entry.isNaN = Double.isNaN(key);
		}


		/**
		 * Without select, the node value is converted with XString's number conversion.
		 */
		public void setKey(XsltContext context, Expression select, Entry entry)
		{
			setKey(entry, (select == null) ? XString.toNumberValue(entry.node.getNodeValue())
			                               : select.toNumberValue(context));
		}

		/**
		 * NaN never equals itself under ==, so NaN pairs are matched separately, in line with
		 * compare treating two NaNs as tied.
		 */
		public boolean haveEqualKeys(Entry entry, Entry other)
		{
			return (entry.isNaN && other.isNaN) || (entry.numberKey == other.numberKey);
		}

		
		public int compare(Object object1, Object object2)
  	{
			Entry entry1 = (Entry)object1;
			Entry entry2 = (Entry)object2;

			int result = entry1.order - entry2.order;

			if (result == 0)
			{
				double diff;
				
				// NaN counts as below every number. NaN against 3 gives -1 ascending and 1
				// descending, so NaNs come first when ascending and last when descending.
				if (entry1.isNaN)
					diff = entry2.isNaN ? 0 : -1;
				else if (entry2.isNaN)
					diff = 1;
				else
					diff = entry1.numberKey - entry2.numberKey;
				
				if (!ascending_)
					diff = -diff;
					
				if (diff < 0)
					result = -1;
				else if (diff > 0)
					result = 1;
				else
				{
					entry2.hasEqualEntry = true;
					entry1.hasEqualEntry = true;
					
					result = entry1.position - entry2.position;
				}
			}
			
			return result;
		}
	}
}
