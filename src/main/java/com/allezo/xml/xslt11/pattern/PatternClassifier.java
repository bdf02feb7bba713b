/*
 * Reduces a pattern to a linked list of Match records, each giving a node type, an optional name,
 * and whether every such node is sure to match. classify resets the fields and sends this object
 * through the pattern; a step hands off to its node test, whose callbacks read the flags
 * stepPattern has just set. Matches are prepended, so the list comes out in reverse visiting
 * order.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.Expression;

/**
 *  Provides classification information about a pattern.
 *
 */
public class PatternClassifier implements PatternVisitor, NodeTestVisitor
{
  private Match match_;
  private boolean isTopLevel_;
  private boolean nodeTestMatchAlways_;
  private int nodeTestPrincipalType_;

  public static Match classifyPattern(Pattern pattern)
  {
    return new PatternClassifier().classify(pattern);
  }

  public synchronized Match classify(Pattern pattern)
  {
    match_ = null;
    isTopLevel_ = true;
    pattern.accept(this);
    return match_;
  }

  /**
   * Only the right side is classified. For //x, with the root on the left and no direct
   * composition, the top-level flag is kept, so x can still be marked always; any other left side
   * makes the right side's matches conditional.
   */
  public void composedPattern(Pattern pattern, Pattern lhs, Pattern rhs, 
      boolean composeDirect)
  {
    if (isTopLevel_ && lhs == RootPattern.INSTANCE && !composeDirect)
    {
      rhs.accept(this);
    }
    else
    {
      boolean isTopLevel = isTopLevel_;
      isTopLevel_ = false;
      rhs.accept(this);
      isTopLevel_ = isTopLevel;
    }
  }

  /**
   * Matches of type ELEMENT that are never "always".
   */
  public void idPattern(Pattern pattern, String id)
  {
    addMatch(NodeType.ELEMENT, null, false);
  }

  public void keyPattern(Pattern pattern, String keyName, String keyValue)
  {
    addMatch(NodeType.ELEMENT, null, false);
  }

  /**
   * Adds nothing, so this kind of pattern yields no matches.
   */
  public void numberCountPattern(Pattern pattern, XmlCursor node, 
      NodeNameTest nameTest)
  { }

  public void orPattern(Pattern pattern, Pattern[] patterns)
  {
    for (int i = 0; i < patterns.length; i++)
    {
      patterns[i].accept(this);
    }
  }

  public void rootPattern(Pattern pattern)
  {
    // The root counts as always only while no composition encloses it.
    addMatch(NodeType.ROOT, null, isTopLevel_);
  }

  public void stepPattern(Pattern pattern, int principalType, NodeTest nodeTest,
      Expression[] predicates, int lastSizePredicate, int lastNumericPredicate)
  {
    // A step is always only at top level and with a null predicate array; FilteredStepPattern
    // always passes an array.
    nodeTestMatchAlways_ = isTopLevel_ && (predicates == null);
    nodeTestPrincipalType_ = principalType;
    nodeTest.accept(this);
  }

  /**
   * Adds one match per entry of Pattern.TYPES that the test accepts, e.g. ChildTypeAllTest yields
   * four: ELEMENT, TEXT, COMMENT and PROCESSING_INSTRUCTION.
   */
  public void testNodeType(NodeTypeTest test, String parameter)
  {
    int t;
    for (int i = 0; i < Pattern.TYPES.length; i++)
    {
      if (test.match(t = Pattern.TYPES[i]))
      {
        addMatch(t, null, nodeTestMatchAlways_ && parameter == null);
      }
    }
  }

  public void testNodeUnion(NodeTest test1, NodeTest test2)
  {
    test1.accept(this);
    test2.accept(this);
  }

  /**
   * The match is conditional when a namespace URI is given with no local name; its type comes from
   * the step's principal type.
   */
  public void testNodeName(QName name, String namespaceUri, String localName)
  {
    boolean matchAlways = nodeTestMatchAlways_ && 
        (localName != null || namespaceUri == null);
    addMatch(nodeTestPrincipalType_, name, matchAlways);
  }

  private void addMatch(int nodeType, QName nodeName, boolean always)
  {
    match_ = new Match(nodeType, nodeName, always, match_);
  }

  /**
   * Immutable list cell; next points to the match added before it.
   */
  public static class Match
  {
    public final int nodeType;
    public final QName nodeName;
    public final boolean always;
    public final Match next;

    private Match(int nodeType, QName nodeName, boolean always, Match next)
    {
      this.nodeType = nodeType;
      this.nodeName = nodeName;
      this.always = always;
      this.next = next;
    }

    public String toString()
    {
      // TYPE_NAMES runs parallel to TYPES, not to the node type values
      String typeName = null;
      for (int i = 0; i < Pattern.TYPES.length; i++)
      {
        if (Pattern.TYPES[i] == nodeType)
        {
          typeName = Pattern.TYPE_NAMES[i];
        }
      }
      return typeName + ", name = " + nodeName + 
          ", always = " + always;
    }
  }
}
