/*
 * Renders a parsed XPath expression tree back into XPath text by acting as its visitor. print
 * clears a shared buffer, and each callback appends its own piece and recurses into children
 * through visit. Every binary operator goes through operator, which writes "lhs symbol rhs" and
 * adds no parentheses, so grouping appears only where a parenthesis node exists. The rootVisited_
 * flag passes from the root location step to the enclosing path so that no extra '/' follows the
 * leading one.
 */
package com.allezo.xml.xpath10.expr.visitor;

import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.path.RootPath;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XObject;

public class ExprWriter implements ExpressionVisitor {

  /**
   * Synchronized because out_ and rootVisited_ are instance state shared by every call; resetting
   * the length reuses the one buffer.
   */
  public synchronized String print(Expression expr) {
    out_.setLength(0);
    visit(expr);
    return out_.toString();
  }

  private void visit(Expression expr) {
    expr.accept(this);
  }

  public void add(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "+");
  }

  public void and(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "and");
  }

  public void compare(Expression expr, Expression lhs, int lhsType,
                      Equality equality,
                      Expression rhs, int rhsType) {
    operator(lhs, rhs, equality.getSymbol());
  }

  public void compare(Expression expr, Expression lhs, int lhsType,
                      Relation relation,
                      Expression rhs, int rhsType) {
    operator(lhs, rhs, relation.getSymbol());
  }

  public void constant(Expression expr, XObject object) {
    out_.append(object.toString());
  }

  public void docElement(Expression expr, NodeNameTest nameTest) {
    out_.append('/');
    out_.append(nameTest);
  }

  public void divide(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "div");
  }

  /**
   * Writes the name, then the arguments separated by ", "; two arguments give name(a, b) and none
   * give name().
   */
  public void function(Function function) {
    out_.append(function.getFunctionType().name);
    out_.append('(');
    int argCount = function.getArgumentCount();
    for (int i = 0; i < argCount; i++) {
      if (i > 0) {
        out_.append(", ");
      }
      visit(function.getArgument(i));
    }
    out_.append(')');
  }

  /**
   * Only the message is written; the error text does not appear in the output.
   */
  public void invalid(Expression expr, String message, String error) {
    out_.append(message);
  }

  public void locationStep(Expression expr,
                           Axis axis,
                           NodeTest nodeTest,
                           Expression predicate,
                           boolean useForwardProximity,
                           boolean isUniqueFilter) {
    // The root step is recognised by identity with the shared instance and writes only '/',
    // setting the flag so the enclosing path skips its separator; other steps write the axis
    // abbreviation, the node test and an optional bracketed predicate.
    if (expr == RootPath.INSTANCE) {
      out_.append('/');
      rootVisited_ = true;
    } else {
      out_.append(axis.toAbbreviatedString());
      out_.append(nodeTest.toString());
      if (predicate != null) {
        out_.append('[');
        visit(predicate);
        out_.append(']');
      }
    }
  }

  public void modulo(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "mod");
  }

  public void multiply(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "*");
  }

  /**
   * No space follows the minus, so negating $x prints -$x.
   */
  public void negate(Expression expr, Expression innerExpr) {
    out_.append("-");
    visit(innerExpr);
  }

  private void operator(Expression lhs, Expression rhs, String symbol) {
    visit(lhs);
    out_.append(' ');
    out_.append(symbol);
    out_.append(' ');
    visit(rhs);
  }

  public void or(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "or");
  }

  public void parenthesis(Expression expr, Expression innerExpr) {
    out_.append('(');
    visit(innerExpr);
    out_.append(')');
  }

  public void path(Expression expr, Expression lhs, Expression rhs) {
    // Cleared first so a flag left by an earlier visit cannot suppress this separator; if lhs was
    // the root step, the flag is consumed and rhs follows the '/' directly.
    rootVisited_ = false;
    visit(lhs);
    if (rootVisited_) {
      rootVisited_ = false;
    } else {
      out_.append('/');
    }
    visit(rhs);
  }

  public void path(Expression expr, Expression[] steps) {
    // Separators go only between steps; when step i is the root, the '/' before step i+1 is
    // skipped and the flag is cleared for later steps.
    rootVisited_ = false;
    for (int i = 0; i < steps.length; i++) {
      if (i > 0) {
        if (rootVisited_) {
          rootVisited_ = false;
        } else {
          out_.append('/');
        }
      }
      visit(steps[i]);
    }
  }

  public void predicate(Expression expr,
                        Expression nodeSetExpr,
                        Expression predicate,
                        boolean useForwardProximity) {
    visit(nodeSetExpr);
    out_.append('[');
    visit(predicate);
    out_.append(']');
  }

  public void subtract(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "-");
  }

  public void union(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "|");
  }

  public void variableReference(Expression expr, VariableName name) {
    out_.append("$");
    out_.append(name.getName());
  }

  /**
   * Set only by the root location step, and read and cleared by the two path methods.
   */
  private boolean rootVisited_;
  private StringBuffer out_ = new StringBuffer();
}
