/*
 * Examines a predicate expression for a position filter and returns the positive integer it
 * selects, or -1. A bare positive integer such as [3] yields 3, and an equality such as position()
 * = 3 yields 3 only when a position() call appears among its operands. The visitor and the result
 * field are reused across calls, which is why analyze is synchronized.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.visitor.ExprVisitorImpl;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.XObject;

public class FilterAnalyzer {
  public synchronized int analyze(Expression expression) {
    result_ = -1;
    visitor_.reset();
    expression.accept(visitor_);
    return result_;
  }

  private class Visitor extends ExprVisitorImpl {
    public void reset() {
      level_ = 0;
      positionCallSeen_ = false;
    }

    public void constant(Expression expr, XObject object) {
      // type 1 is a number
      if (level_ < 2 && object.getType() == XObject.TYPE_NUMBER) {
        double value = object.toNumberValue();
        // Only whole positive values count: 2.0 gives 2, while 2.5 and 0 are ignored. A later
        // qualifying constant overwrites an earlier one.
        if (value == (int) value && value > 0) {
          // set result whenever we encounter a positive integer value not in nested expression
          result_ = (int) value;
        }
      }
    }

    public void compare(Expression expr, Expression operand1, int type1, Equality op,
        Expression operand2, int type2) {
      // Only a top-level equality is examined. level_ stays 1 afterwards, so any later comparison
      // is ignored.
      if (level_ == 0 && op == Equality.EQUAL) {
        level_ = 1;
        operand1.accept(this);
        operand2.accept(this);
        // Example: in 3 = 3 the constant sets 3 but no position() call is seen, so the result
        // returns to -1.
        if (!positionCallSeen_) {
          // constant in equality has no meaning here - undo result_
          result_ = -1;
        }
      }
    }

    public void function(Function function) {
      if (level_ == 1 && "position".equals(function.getFunctionType().name)) {
        positionCallSeen_ = true;
      }
    }

    public void parenthesis(Expression expr, Expression expr1) {
      // Parentheses are transparent, so (3) is analyzed the same as 3.
      expr1.accept(this);
    }

    private int level_;
    private boolean positionCallSeen_;
  }

  private Expression expr_;
  private int result_;
  private Visitor visitor_ = new Visitor();
}
