package com.allezo.xml.xpath10.expr;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * This interface represents a fully parse XPath expressions. It can be eithe an Expression or a Path.
 * 
 */
public interface Expression extends ExpressionHolder {
    //keys for accessing context dependencies
    int DEP_NONE = 0;
    /**
     * Each flag is a single bit, so several can be OR-ed into the one bitmap
     * getContextDependencies returns; DEP_NONE is the empty set.
     */
    int DEP_CONTEXT_STATIC = 1;
    int DEP_CONTEXT_SIZE = 1 << 1;
    /**
     * Example: DEP_CONTEXT_POSITION | DEP_CONTEXT_NODE is 4 | 8 = 12, and asking that bitmap about
     * DEP_CONTEXT_SIZE gives false because 12 & 2 is 0.
     */
    int DEP_CONTEXT_POSITION = 1 << 2;
    int DEP_CONTEXT_NODE = 1 << 3;
    /**
     * 65535 sets all sixteen low bits, so hasContextDependencies on this value returns true for
     * every flag above, including any combination of them.
     */
    int DEP_UNKNOWN = 65535;
    
    /**
     * Executes this expression for the context node passed and returns the result as an XObject.
     * @param context Node to evaluate this expression against.
     * @return Result of Expression.
     */
    XObject toXObject(XPathContext context);
    
    /**
     * Converts the result of excuting this expression into a Number.
     * @param context Node to evaluate this expression against.
     * @return Result of Expression.
     */
    double toNumberValue(XPathContext context);

    /**
     * Converts the result of excuting this expression into a String.
     * @param context Node to evaluate this expression against.
     * @return Result of Expression.
     */
    String toStringValue(XPathContext context);
    
    /**
     * Converts the result of excuting this expression into a boolean.
     * @param context Node to evaluate this expression against.
     * @return Result of Expression.
     */
    boolean toBooleanValue(XPathContext context);

    /**
     * Converts the result of excuting this expression into an XNodeSet.
     * @param context Node to evaluate this expression against.
     * @param ord The required ordering of the resulting XNodeSet (only guaranteed to be followed
     * if the returned XNodeSet was mutable).
     * @return Result of Expression.
     */
    XNodeSet toNodeSet(XPathContext context, int ord);
    
    /**
     * Converts the result of excuting this expression into an XNodeSet.
     * @param context Node to evaluate this expression against.
     * @return Result of Expression.
     */
    XNodeSet toNodeSet(XPathContext context);

    /**
     * Executes this expression with the passed context and adds all the result nodes to the 
     * passed XMutableNodeSet. This is only acceptable for expressions that are guaranteed to 
     * result in an XNodeSet.
     * @param context Node to evaluate this expression against.
     * @param nodeSet XMutableNodeSet to have the result of this expression added to.
     */
    void toNodeSet(XPathContext context, XMutableNodeSet nodeSet);
    
    /**
     * Executes this expression with the passed context and returns the first result node. This
     * method is useful if you are only interested in the first item. A document order navigator 
     * expression returned by this method is the node with the lowest document order.
     * @param context Node to evaluate this expression against.
     * @return First result of Expression or null if there were no results.
     */
    XmlCursor toNode(XPathContext context);
    
    /**
     * Tells what type of result is returned by this expression.
     * @return One of XObject.TYPE_*.
     */
    int getResultType();
    
    /**
     * Returns the minimum size this expression's resulting node-set can be. This is useful for 
     * allocating an XNodeSet for use only with this Expression. 
     * @return The minimum size this NodeSet can be.
     */
    int getMinResultSize();

    /**
     * Returns the maximum size this expression's resulting node-set can be. This is useful for 
     * allocating an XNodeSet for use only with this expression. 
     * @return The maximum size this NodeSet can be or 0 if unbounded.
     */
    int getMaxResultSize();
    
    /**
     * Tells what type of node the resulting node-set holds.
     * @return One of the NodeType constants, UNDEFINED (8) if the nodes may be of any type.
     */
    int getResultNodeType();
    
    /**
     * Returns the maximum number of nodes this expression lets pass when used as a filter.
     * @return The maximum count or 0 if unbounded.
     */
    int getMaxFilterResultSize();
    
    /**
     * Returns the highest context position this expression lets pass when used as a filter.
     * @return The maximum position or 0 if unbounded.
     */
    int getMaxFilterPosition();
    
    /**
     * Returns true if the result of this expression depends on no part of the context, so it can
     * be evaluated once with a null context.
     */
    boolean isConstant();
    
    /**
     * Convenience method for LocationPaths that applies the contents of a predicate.
     * @param context Node to evaluate this predicate on.
     * @return true if the context node matches the predicate, else false.
     */
    boolean matchesFilter(XPathContext context);
    
    /**
     * Returns true if the nodes in the result refer to unique steps in the real model. This is 
     * determined by the local structure of this expression. 
     * @return true if unique, else false.
     */
    boolean isUniqueFilter();
    
    /**
     * Determines if the result of this expression is predictable depending on parts of the 
     * context. 
     * @return bitmap of the DEP_* flags this expression depends on.
     */
    int getContextDependencies();
    
    /**
     * Tells whether this expression depends on any of the passed DEP_* flags.
     */
    boolean hasContextDependencies(int i);

    /**
     * Passes this node of the parse tree to an ExpressionVisitor, which gets one call per node.
     */
    void accept(ExpressionVisitor visitor);
    
    /**
     * ExpressionImpl builds this text with ExprWriter instead of using Object's default form.
     */
    String toString();
}
