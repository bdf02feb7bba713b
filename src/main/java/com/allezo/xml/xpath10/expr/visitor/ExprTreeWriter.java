/*
 * Prints an indented dump of an expression tree, mostly one node per line, to a TabWriter by
 * visiting it. Operators, paths and predicates print a heading line, raise the indent, visit their
 * children and lower it again, so nesting shows as depth. Leaves print on one line, some followed
 * by the node's class name. Functions and negation print inline around their arguments' own
 * output. write is the entry point and flushes afterwards; main parses its first argument and
 * dumps the result to standard output.
 */
package com.allezo.xml.xpath10.expr.visitor;

import com.allezo.io.TabWriter;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.DocElementAxis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.path.RootPath;
import com.allezo.xml.xpath10.expr.path.SimpleLocationStep;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Prints out a string representation of an expression tree. 
 */
public class ExprTreeWriter
  implements ExpressionVisitor
{
  /**
   * OutputStreamWriter is built without a charset here, so it encodes with the platform default.
   */
  public ExprTreeWriter(OutputStream out) {
    this(new OutputStreamWriter(out));
  }
  
  public ExprTreeWriter(Writer out) {
    // An existing TabWriter is reused, so its current indent carries over; any other Writer is
    // wrapped in a new TabWriter.
    if (out instanceof TabWriter) {
      out_ = (TabWriter)out;
    }
    else {
      out_ = new TabWriter(out, true);
    }
  }
  
  /**
   * synchronized keeps two dumps on one writer from interleaving. The flush pushes the buffered
   * text out after each dump.
   */
  public synchronized void write(Expression expr) {
    expr.accept(this);
    out_.flush();
  }
  
  private void writeInfo(Expression expr, String title) {
    out_.print('[');
    out_.print(title);
    out_.print("]");
    writeClass(expr);
  }
  
  private void writeClass(Expression expr) {
    out_.print(" <");
    out_.print(expr.getClass().getName());
    out_.print('>');
    out_.println();
  }
  
  public void add(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "+");
  }

  public void and(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, " and ");
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Equality equality, Expression rhs, int rhsType) {
    operator(lhs, rhs, equality.getSymbol());
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Relation relation, Expression rhs, int rhsType) {
    operator(lhs, rhs, relation.getSymbol());
  }

  /**
   * Constants print their value's string form on their own line, with no class name.
   */
  public void constant(Expression expr, XObject object) {
    out_.println(object.toString());
  }

  /**
   * Reuses the location step layout, with the document-element axis and no predicate.
   */
  public void docElement(Expression expr, NodeNameTest nameTest) {
    locationStep(expr, DocElementAxis.INSTANCE, nameTest, null, false, true);
  }

  public void divide(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, " div ");
  }

  /**
   * Arguments print between the parentheses, separated by commas. An argument whose own output
   * ends in a newline, such as a variable reference, makes the call span several lines.
   */
  public void function(Function function) {
    out_.print(function.getFunctionType().name);
    out_.print('(');
    int argCount = function.getArgumentCount();
    for (int i = 0; i < argCount; ++i) {
      if (i > 0) {
        out_.print(", ");
      }
      function.getArgument(i).accept(this);
    }
    out_.print(')');
  }

  public void invalid(Expression expr, String message, String error) {
    out_.print(message);
  }

  public void locationStep(Expression expr, Axis axis, NodeTest nodeTest, Expression predicate, boolean useForwardProximity, boolean isUniqueFilter) {
    // The root path singleton is recognised by identity and printed as a fixed label instead of
    // its axis and test.
    if (expr == RootPath.INSTANCE) {
      // rootpath
      out_.println("[Root]");
    }
    else {
      if (predicate == null) {
        // step without a predicate
        out_.print(axis.toString());
        out_.print(nodeTest.toString());
        writeClass(expr);
      }
      else {
        // step with a predicate
        predicate(null, new SimpleLocationStep(axis, nodeTest), predicate, useForwardProximity);
      }
    }
  }

  public void modulo(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, " mod ");
  }

  public void multiply(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, " * ");
  }

  /**
   * The minus sign is printed with no newline, so it sits in front of the operand's first line.
   */
  public void negate(Expression expr, Expression innerExpr) {
    out_.print("-");
    innerExpr.accept(this);
  }

  /**
   * Prints the symbol after an [Operation] tag, then both operands one level deeper. For 'a + b',
   * both operands appear indented under '[Operation]+'.
   */
  private void operator(Expression lhs, Expression rhs, String symbol) {
    out_.print("[Operation]");
    out_.println(symbol);
    out_.increaseTab();
    lhs.accept(this);
    rhs.accept(this);
    out_.decreaseTab();
  }

  public void or(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, " or ");
  }

  public void parenthesis(Expression expr, Expression innerExpr) {
    out_.println("(");
    out_.increaseTab();
    innerExpr.accept(this);
    out_.decreaseTab();
    out_.println(")");
  }

  public void path(Expression expr, Expression lhs, Expression rhs) {
    writeInfo(expr, "ComposedPath");
    out_.increaseTab();
    lhs.accept(this);
    rhs.accept(this);
    out_.decreaseTab();
  }

  public void path(Expression expr, Expression[] steps) {
    writeInfo(expr, "ComposedPath");
    out_.increaseTab();
    for (int i = 0; i < steps.length; ++i) {
      steps[i].accept(this);
    }
    out_.decreaseTab();
  }

  public void predicate(Expression expr, Expression nodeSetExpr, Expression predicateExpr, boolean useForwardProximity) {
    out_.println("[Predicate]");
    out_.increaseTab();
    nodeSetExpr.accept(this);
    predicateExpr.accept(this);
    out_.decreaseTab();
  }

  public void subtract(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "-");
  }

  public void union(Expression expr, Expression lhs, Expression rhs) {
    operator(lhs, rhs, "|");
  }

  public void variableReference(Expression expr, VariableName name) {
    out_.print("$");
    out_.print(name.getName());
    writeClass(expr);
  }

  public static void main(String[] args)
    throws XPathParseException
  {
    ExpressionParser parser = new ExpressionParser();
    // Only args[0] is read, and it must be present, or the array access throws before any parsing.
    Expression expr = parser.parseExpression(args[0]);
    ExprTreeWriter writer = new ExprTreeWriter(System.out);
    writer.write(expr);
  }

  private final TabWriter out_;
}
