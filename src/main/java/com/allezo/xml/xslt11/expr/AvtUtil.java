/*
 * Builds and prints attribute value template expressions: a list of parts becomes one expression,
 * joined by concat when there are several, and printing turns it back into template text with
 * non-constant parts in braces.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.util.TextBuffer;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Concat;

import java.util.ArrayList;

public abstract class AvtUtil
{
  public static Expression createExpr(ArrayList items)
  {
    int count = items.size();
    if (count == 0)
    {
      return new AvtConstant();
    }
    // A single part is returned itself without a concat wrapper, and printExpr handles such a part
    // the same way.
    if (count == 1)
    {
      return (Expression)items.get(0);
    }
    Expression[] array = new Expression[count];
    items.toArray(array);

    Concat concat = new Concat();
    concat.setArguments(array);
    return concat;
  }

  public static String printExpr(Expression expr)
  {
    TextBuffer t = new TextBuffer();
    if (Concat.TYPE.isFunctionInstance(expr))
    {
      int count = expr.getArgumentCount();
      for (int i = 0; i < count; i++)
      {
        printExpr(expr.getArgument(i), t);
      }
    }
    else
    {
      printExpr(expr, t);
    }
    return t.toString();
  }

  private static void printExpr(Expression expr, TextBuffer t)
  {
    // For example, a constant a- followed by an expression x prints as a-{x}, where x is that
    // expression's toString.
    boolean isConstant = expr instanceof AvtConstant;
    if (!isConstant)
    {
      t.append('{');
    }
    t.append(expr.toString());
    if (!isConstant)
    {
      t.append('}');
    }
  }
}
