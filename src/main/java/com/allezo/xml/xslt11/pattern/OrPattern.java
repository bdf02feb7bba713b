/*
 * Union of patterns that matches when any member matches, trying them in order and stopping at the
 * first success. A left side that is itself an OrPattern has its members copied and the right side
 * appended, so (a|b)|c becomes one flat array [a, b, c]; a union on the right stays nested.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.xpath10.XPathContext;

/**
 *  OrPattern.
 *
 */
public class OrPattern extends Pattern
{
  private Pattern[] patterns_;
  private int count_;

  public OrPattern(Pattern lhs, Pattern rhs)
  {
    if (lhs instanceof OrPattern)
    {
      Pattern[] lhsPattern = ((OrPattern) lhs).patterns_;
      count_ = lhsPattern.length + 1;  
      patterns_ = new Pattern[count_];
      System.arraycopy(lhsPattern, 0, patterns_, 0, lhsPattern.length);
      patterns_[count_ - 1] = rhs;
    }
    else
    {
      count_ = 2;
      patterns_ = new Pattern[count_];
      patterns_[0] = lhs;
      patterns_[1] = rhs;
    }
  }

  public Pattern[] getPatterns()
  {
    return patterns_;
  }

  public boolean match(XPathContext context)
  {
    for (int i = 0; i < count_; i++)
    {
      if (patterns_[i].match(context))
      {
        return true;
      }
    }
    return false;
  }

  public double calculatePriority() // 0.0
  {
    return 0.0;
  }

  public void accept(PatternVisitor visitor)
  {
    visitor.orPattern(this, patterns_);
  }
}
