/*
 * Builds an xsl:key index, possibly for a chain of keys joined by addNext, in a single document
 * walk. buildKeyMap starts at the root and passes each node the DescendantsWalker yields to
 * getKeyValues. That method adds the node under the value of use_ when pattern_ matches, checks an
 * element's attributes if needed, then hands the same node to the next key, so every key in the
 * chain fills the same KeyMap.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.walk.DescendantsWalker;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.util.KeyMap;

/**
 *  XSLT <code>xsl:key</code> index.
 *
 */
public class Key
{
  private Key next_;
  private int index_;
  private Pattern pattern_;
  private Expression use_;
  private boolean matchAttributes_;

  public Key(Pattern pattern, Expression use, int index)
  {
    pattern_ = pattern;
    use_ = use;
    index_ = index;
    // Attributes are scanned only if some classified match can be an attribute.
    PatternClassifier.Match match = PatternClassifier.classifyPattern(pattern);
    while (match != null)
    {
      if (match.nodeType == NodeType.ATTRIBUTE)
      {
        matchAttributes_ = true;
        break;
      }
      match = match.next;
    }
  }

  /**
   * Appends recursively at the tail, so the chain keeps the order keys were added in.
   */
  public void addNext(Key key)
  {
    if (next_ == null)
    {
      next_ = key;
    }
    else
    {
      next_.addNext(key);
    }
  }

  public Key getNext()
  {
    return next_;
  }

  public int getIndex()
  {
    return index_;
  }

  public Expression getUse()
  {
    return use_;
  }

  public Pattern getMatch()
  {
    return pattern_;
  }

  public KeyMap buildKeyMap(XsltContext context, XmlCursor node)
  {
    KeyMap keyMap = new KeyMap();
    // Position and size stay fixed at 1 for every key evaluation; only the node changes, and the
    // fresh state keeps this from leaking to the caller.
    context.startNewState();
    context.setSize(1);
    context.setPosition(1);
    node.pushPosition();
    node.toRoot();
    DescendantsWalker descendants = new DescendantsWalker(true);
    if (descendants.gotoFirstNode(node))
    {
      do
      {
        getKeyValues(context, node, keyMap);
      }
      while (descendants.gotoNextNode(node));
    }
    node.popPosition();
    context.restoreState();
    return keyMap;
  }

  private void getKeyValues(XsltContext context, XmlCursor node, 
      KeyMap keyMap)
  {
    context.setNode(node);
    Pattern pattern = pattern_;
    if (pattern.match(context))
    {
      keyMap.addNode(node, use_.toXObject(context));
    }
    // Attributes are visited only on element nodes.
    if (matchAttributes_ && node.getNodeType() == NodeType.ELEMENT)
    {
      boolean hasAttributes = false;
      while (node.toNextAttribute())
      {
        hasAttributes = true;
        context.setNode(node);
        if (pattern.match(context))
        {
          keyMap.addNode(node, use_.toXObject(context));
        }
      }
      // toNextAttribute moved the cursor off the element only if an attribute existed, so toParent
      // is needed just then, to put the element back before the next key and the walker use the
      // cursor.
      if (hasAttributes)
      {
        node.toParent();
      }
    }
    if (next_ != null)
    {
      next_.getKeyValues(context, node, keyMap);
    }
  }
}
