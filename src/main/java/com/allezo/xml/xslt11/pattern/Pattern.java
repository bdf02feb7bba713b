package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.xpath10.XPathContext;

import java.io.StringWriter;

/**
 *  Node pattern.
 *
 */
public abstract class Pattern
{
  /**
   * TYPE_NAMES runs parallel to this array, so index i names TYPES[i]. The order is not the
   * numeric order of the type values.
   */
  public static final int[] TYPES = 
  {
    NodeType.ELEMENT,
    NodeType.ATTRIBUTE,
    NodeType.TEXT, 
    NodeType.ROOT,
    NodeType.COMMENT, 
    NodeType.PROCESSING_INSTRUCTION
  };
  public static final String[] TYPE_NAMES = 
  {
    "Element",
    "Attribute",
    "Text",
    "Root",
    "Comment",
    "Processing instruction"
  };

  /**
   *  Returns true if the specified context matches this pattern,
   *  or false if it does not.
   */
  public abstract boolean match(XPathContext context);

  /**
   *  Returns the default priority of this pattern for
   *  resolving conflicts with other patterns.
   */
  public double calculatePriority() // 0.5;
  {
    return 0.5;
  }

  public abstract void accept(PatternVisitor visitor);

  /**
   * Rendered through PatternWriter, so the text follows its visitor output for every pattern kind.
   */
  public final String toString()
  {
    StringWriter sw = new StringWriter();
    new PatternWriter(sw).print(this);
    return sw.toString();
  }
}
