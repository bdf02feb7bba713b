/*
 * Matches a step that has predicates, supplying XPath position and size itself, because a pattern
 * has no location path to take them from. Once the base step test passes, it lists the context
 * node's siblings that pass the node test, or its parent's attributes when it is an attribute. It
 * then narrows that list one predicate at a time up to the last numeric predicate, tracking the
 * context node's position in each list. Later predicates need neither position nor size and are
 * tested directly on the context node.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;

/**
 *  FilteredStepPattern.
 * 
 */
public class FilteredStepPattern extends StepPattern
{
  private Expression[] predicates_;
  /**
   * -1 means there is no such predicate; otherwise these hold the index of the last predicate that
   * needs the context size, and of the last one that needs a position.
   */
  private int lastSizePredicate_ = -1;
  private int lastNumericPredicate_ = -1;

  public FilteredStepPattern(boolean useChildAxis, NodeTest nodeTest,
      Expression[] predicates)
  {
    super(useChildAxis, nodeTest);
    predicates_ = predicates;
    for (int i = 0; i < predicates.length; i++)
    {
      Expression predicate = predicates[i];
      // Because of this, predicates flagged with DEP_CONTEXT_SIZE also count as numeric, so
      // lastSizePredicate_ never exceeds lastNumericPredicate_.
      if (predicate.hasContextDependencies(Expression.DEP_CONTEXT_POSITION) || 
          predicate.getResultType() == XObject.TYPE_NUMBER)
      {
        lastNumericPredicate_ = i;
      }
      if (predicate.hasContextDependencies(Expression.DEP_CONTEXT_SIZE))
      {
        lastNumericPredicate_ = i;
        lastSizePredicate_ = i;
      }
    }
  }

  public boolean match(XPathContext context)
  {
    if (!super.match(context))
    {
      return false;
    }

    // Filter according to numeric predicates:
    if (lastNumericPredicate_ >= 0)
    {
      XmlCursor contextNode = context.getNode();
      // A fresh state isolates the position, size and node changes below; both the failing exit
      // and the normal exit restore it and pop the cursor.
      context.startNewState();
      context.setNode(contextNode);

      contextNode.pushPosition();
      XMutableNodeSet nodes = createNodeSet(0);
      // With no size predicate only the context node's position matters, so collection stops at
      // it; otherwise every matching sibling is gathered to get the full size.
      int position = getMatchingSiblings(contextNode, lastSizePredicate_ < 0, 
          nodes);
      boolean match = false;
      for (int i = 0; i <= lastNumericPredicate_; i++)
      {
        Expression predicate = predicates_[i];
        // Each predicate sees the context node with its position and size in the current list,
        // e.g. item[@a][2] with siblings item1 (no @a), item2 and item3 (context, both with @a):
        // the first list has 3 nodes with position 3, [@a] passes, filtering leaves item2 and
        // item3 with position 2, and [2] passes.
        context.setPosition(position);
        context.setSize(nodes.size());
        if (!predicate.matchesFilter(context))
        {
          contextNode.popPosition();
          context.restoreState();
          return false;
        }
        if (i < lastNumericPredicate_)
        {
          XMutableNodeSet lastNodes = nodes;
          nodes = createNodeSet(i + 1);
          // The next list keeps the nodes that pass predicate i; it may stop at the context node
          // once i is past lastSizePredicate_, because no later predicate then needs the size.
          position = getMatchingNodes(context, predicate, 
              lastSizePredicate_ < i, lastNodes, nodes);
        }
      }

      contextNode.popPosition();
      context.restoreState();
    }

    // Filter according to other predicates:
    for (int i = lastNumericPredicate_ + 1; i < predicates_.length; i++)
    {
      Expression predicate = predicates_[i];
      if (!predicate.matchesFilter(context))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns node's 1-based position among the collected nodes. Node itself is found by serial id
   * and is added without running the node test, because the base step already accepted it; the
   * cursor ends where it began.
   */
  private int getMatchingSiblings(XmlCursor node, boolean stopAtNode, 
      XMutableNodeSet nodes)
  {
    int position = 0;
    node.pushPosition();
    int nodeId = node.getNodeSerialId();
    if (node.getNodeType() == NodeType.ATTRIBUTE)
    {
      node.toParent();
      while (node.toNextAttribute())
      {
        if (node.getNodeSerialId() == nodeId)
        {
          nodes.addNode(node);
          position = nodes.size();
          if (stopAtNode)
          {
            break;
          }
        }
        else if (nodeTest_.match(node, principalNodeType_))
        {
          nodes.addNode(node);
        }
      }
    }
    else
    {
      if (node.toFirstSibling())
      {
        do
        {
          if (node.getNodeSerialId() == nodeId)
          {
            nodes.addNode(node);
            position = nodes.size();
            if (stopAtNode)
            {
              break;
            }
          }
          else if (nodeTest_.match(node, principalNodeType_))
          {
            nodes.addNode(node);
          }
        }
        while (node.toNextSibling());
      }
    }
    node.popPosition();
    return position;
  }

  /**
   * The context size stays the size of setIn, set by the caller, while position runs from 1. The
   * context node is added without retesting, since the caller just checked it, and its 1-based
   * position in setOut is returned.
   */
  private int getMatchingNodes(XPathContext context, Expression predicate, 
      boolean stopAtContextNode, XMutableNodeSet setIn, XMutableNodeSet setOut)
  {
    XmlCursor contextNode = context.getNode();
    int size = setIn.size();
    int position = 0;
    XmlCursor node;
    for (int i = 0; i < size; i++)
    {
      node = setIn.getNode(i);
      context.setPosition(i + 1);
      context.setNode(node);
      if (node.getNodeSerialId() == contextNode.getNodeSerialId())
      {
        setOut.addNode(node);
        position = setOut.size();
        if (stopAtContextNode)
        {
          break;
        }
      }
      else if (predicate.matchesFilter(context))
      {
        setOut.addNode(node);
      }
    }
    context.setNode(contextNode);
    return position;
  }

  /**
   * Only the set built for the last numeric predicate gets ORDER_COUNTED; the code reads nothing
   * from that set but its size.
   */
  private XMutableNodeSet createNodeSet(int predicateIndex)
  {
    return XNodeSetFactory.create(
        (predicateIndex == lastNumericPredicate_) ? XNodeSet.ORDER_COUNTED : XNodeSet.ORDER_ORDERED);
  }

  public double calculatePriority() // 0.5
  {
    return 0.5;
  }

  public void accept(PatternVisitor visitor)
  {
    visitor.stepPattern(this, principalNodeType_, nodeTest_, predicates_, 
        lastSizePredicate_, lastNumericPredicate_);
  }
}
