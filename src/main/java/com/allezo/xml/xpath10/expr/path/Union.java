package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.CursorComparator;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.operator.NodeSetOperator;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;

/**
 * Node set union operator
 */
public class Union extends NodeSetOperator {

  Union(Expression lhs, Expression rhs) {
    super(lhs, rhs);
  }

  /**
   * Operands are evaluated with ordering 0. The requested ordering is applied only to the merged
   * result, or passed on when the left side is empty.
   */
  public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering) {
    XNodeSet lhsNodes = lhs_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
    int lhsSize = lhsNodes.size();
    if (lhsSize == 0) {
      // if one is empty return the other
      return rhs_.toNodeSet(context, nodeSetOrdering);
    }

    XNodeSet rhsNodes = rhs_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
    int rhsSize = rhsNodes.size();
    if (rhsSize == 0) {
      // if one is empty return the other
      return lhsNodes;
    }

    // The capacity is the sum of both sizes, which is the most the union can hold.
    XMutableNodeSet union = XNodeSetFactory.create(nodeSetOrdering, lhsSize+rhsSize);
    union.merge(lhsNodes, rhsNodes);
    return union;
  }
  
  public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
    // Same shortcuts as above, but the result is appended to nodeSet instead of returned.
    XNodeSet lhsNodes = lhs_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
    int lhsSize = lhsNodes.size();
    if (lhsSize == 0) {
      // if one is empty add the other to nodeSet
      rhs_.toNodeSet(context, nodeSet);
      return;
    }

    XNodeSet rhsNodes = rhs_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
    int rhsSize = rhsNodes.size();
    if (rhsSize == 0) {
      // if one is empty add lhsNodes to nodeSet
      nodeSet.addNodes(lhsNodes);
      return;
    }

    XMutableNodeSet union = XNodeSetFactory.create(XNodeSet.ORDER_ORDERED, lhsSize+rhsSize);
    union.merge(lhsNodes, rhsNodes);
    nodeSet.addNodes(union);
  }

  public XmlCursor toNode(XPathContext context) {
    // Both operands are always evaluated, even when lhs yields no node. lhs runs on a copy of the
    // context cursor, which toNode may move, so that rhs starts from the context node too.
    XmlCursor node = context.getNode();
    context.setNode(node.duplicate());
    XmlCursor lhs = lhs_.toNode(context);
    context.setNode(node);
    XmlCursor rhs = rhs_.toNode(context);
    if (lhs == null) {
      return rhs;
    }
    if (rhs == null) {
      return lhs;
    }
    // The node that sorts first under the global cursor comparison wins. On a tie, rhs is
    // returned.
    int compare = CursorComparator.compareCursors(lhs, rhs);
    return (compare < 0) ? lhs : rhs;
  }

  public void accept(ExpressionVisitor visitor) {
    visitor.union(this, lhs_, rhs_);
  }

  public int getResultNodeType() {
    // the common node type of the two operands, otherwise any node type (UNDEFINED)
    int lhsNodeType = lhs_.getResultNodeType();
    int rhsNodeType = rhs_.getResultNodeType();
    return lhsNodeType == rhsNodeType ? lhsNodeType : NodeType.UNDEFINED;
  }
}
