/*
 * Matches a two-part path: the right pattern must match the context node, then the left pattern is
 * tried on its ancestors. With direct composition only the parent is tried; otherwise the climb
 * continues until an ancestor matches or toParent fails.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;

/**
 *  ComposedPathPattern.
 *
 */
public class ComposedPathPattern extends Pattern
{
  private Pattern lhs_, rhs_;
  private boolean composeDirect_;

  public ComposedPathPattern(Pattern lhs, Pattern rhs, boolean composeDirect)
  {
    lhs_ = lhs;
    rhs_ = rhs;
    composeDirect_ = composeDirect;
  }

  public boolean match(XPathContext context)
  {
    boolean isMatching = false;
    if (rhs_.match(context))
    {
      XmlCursor node = context.getNode();
      // The cursor is the context's own node, so lhs_ is matched with the context sitting on each
      // ancestor; the position is saved here and restored after the loop so the context node is
      // left where it was.
      node.pushPosition();
      while (node.toParent())
      {
        if (lhs_.match(context))
        {
          isMatching = true;
          break;
        }
        if (composeDirect_)
        {
          break;
        }
      }
      node.popPosition();
    }
    return isMatching;
  }

  public void accept(PatternVisitor visitor)
  {
    visitor.composedPattern(this, lhs_, rhs_, composeDirect_);
  }
}
