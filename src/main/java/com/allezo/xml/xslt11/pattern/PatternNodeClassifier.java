/*
 * Reduces an XSLT pattern to a linked chain of Match records, one per node type (and, for name
 * tests, per name) that the pattern can match. classify resets the visitor state and walks the
 * pattern; the PatternVisitor callbacks descend into composed, filter and union patterns. The
 * NodeTestVisitor callbacks then turn each node test into matches. Top-level position and
 * predicate presence are held in fields while the walk runs, and together they decide each match's
 * always flag.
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
 * Classifies pattern expressions for use with modes
 * in XSLT node template rule storage.  Classifications
 * include:
 * <ul>
 * <li>name of template rule (where applicable)</li>
 * <li>node types to which the rule applies</li>
 * <li>whether the rule <em>always</em> applies to the
 * given node type.  This is typically the case where
 * complex patterns that continue to depend on ancestors
 * or siblings don't exist.</li>
 * </ul>
 *
 *
 * @see com.allezo.xml.xslt11.pattern.Pattern
 * @see com.allezo.xml.xslt11.pattern.StepPattern
 */
public class PatternNodeClassifier implements PatternVisitor, NodeTestVisitor {

    /**
     * Head of the result chain; each addMatch prepends, so the chain lists matches in reverse
     * order of discovery.
     */
    private Match match_;
    private boolean isTopLevel_;
    /**
     * Set by stepPattern just before its node test is visited, and read by the testNode callbacks
     * that the visit triggers.
     */
    private boolean nodeTestMatchAlways_;
    private boolean hasPredicates_;
    private int nodeTestPrincipalType_;

    public static Match classifyPattern(Pattern pattern) {
        return new PatternNodeClassifier().classify(pattern);
    }

    /**
     * Synchronized because all walk state lives in instance fields. Returns null when no callback
     * added a match, for example for a number-count pattern.
     */
    public synchronized Match classify(Pattern pattern) {
        match_ = null;
        isTopLevel_ = true;
        hasPredicates_ = false;
        pattern.accept(this);
        return match_;
    }


    public void composedPattern(Pattern self, Pattern left, Pattern right, boolean directSlash) {
         // At top level, a pattern whose left side is the root and whose separator is not a direct
         // slash is classified exactly as its right side. Its matches can therefore still be
         // always.
         if (isTopLevel_ && left == RootPattern.INSTANCE && !directSlash) {
             right.accept(this);
             return;
         }
        // Only the rightmost step is classified, and not at top level, because its match still
        // depends on ancestors. The flag is restored so that later siblings in an or-pattern are
        // unaffected.
        boolean stateTmp = isTopLevel_;
        isTopLevel_ = false;
        right.accept(this);
        isTopLevel_ = stateTmp;
    }


    public void idPattern(Pattern self, String id) {
        // Node type ELEMENT with no name, never always, since the match depends on the id value.
        addMatch(NodeType.ELEMENT, null, false);
    }


    /**
     * Handled like an id pattern: any element, unnamed, never always.
     */
    public void keyPattern(Pattern self, String name, String value) {
        addMatch(NodeType.ELEMENT, null, false);
    }

    public void numberCountPattern(Pattern self, XmlCursor node, NodeNameTest test) {
    }

    public void orPattern(Pattern self, Pattern[] subpatterns) {
        for (int i=0; i < subpatterns.length; i++) {
            subpatterns[i].accept(this);
        }
    }

    public void rootPattern(Pattern self) {
        // The root matches always only when it stands alone, not when it is reached inside a
        // composed pattern.
        addMatch(NodeType.ROOT, null, isTopLevel_);

    }

    public void stepPattern(Pattern self, int principalNodeType, NodeTest test, 
                            Expression[] predicates, int lastSizePredicate,
                            int lastNumericPredicate) {
    }

    public void stepPattern(Pattern self, int principalNodeType, NodeTest test) {
        // A step counts as always only at top level and without enclosing predicates. For example,
        // a bare name step gives true, but the same step inside a filter pattern gives false.
        this.nodeTestMatchAlways_ = isTopLevel_ && !hasPredicates_;
        this.nodeTestPrincipalType_ = principalNodeType;
        test.accept(this);
    }


    public void filterPattern(Pattern self, Pattern subpattern,
                              Expression[] predicates, int lastSizePredicate, int lastNumericPredicate) {
        // Cleared to false afterwards rather than restored.
        hasPredicates_ = true;
        subpattern.accept(this);
        hasPredicates_ = false;
    }

    public void testNodeType(NodeTypeTest self, String annotation) {
        for (int i=0; i < Pattern.TYPES.length; i++) {
            int type = Pattern.TYPES[i];
            if (self.matchType(type)) {
                // Adds one unnamed match per entry of Pattern.TYPES that the test accepts. A type
                // annotation makes the match conditional.
                addMatch(type, null, nodeTestMatchAlways_ && annotation == null);
            }
        }
    }

    public void testNodeUnion(NodeTest[] tests) {
        for (int i=0; i < tests.length; i++) {
            tests[i].accept(this);
        }
    }

    public void testNodeName(QName self, String namespaceUri, String localName) {
        // A name test is unconditional unless it carries a namespace with no local name. With
        // localName null and namespaceUri non-null, the match is not always.
        boolean matchAlways = nodeTestMatchAlways_ &&
            (localName != null || namespaceUri == null);
        addMatch(nodeTestPrincipalType_, self, matchAlways);
    }



    private void addMatch(int nodeType, QName nodeName, boolean always) {
        // Prepends the new match to the chain.
        match_ = new Match(nodeType, nodeName, always, match_);
    }

    public static class Match {

        public final int nodeType;
        public final QName nodeName;
        public final boolean always;
        public final Match next;

        private Match(int nodeType, QName nodeName, boolean always, Match next) {
            this.nodeType = nodeType;
            this.nodeName = nodeName;
            this.always = always;
            this.next = next;
        }

        public String toString() {
            // nodeType indexes Pattern.TYPE_NAMES, so it must be a valid index into that array.
            return Pattern.TYPE_NAMES[nodeType] + ", name = " + nodeName + 
                ", always = " + always;
        }
    }

}
