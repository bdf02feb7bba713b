package com.allezo.xml.xslt11.template;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;
import com.allezo.xml.xslt11.pattern.OrPattern;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.PatternClassifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Template rules for one mode, indexed by node type and element name id for fast lookup.
 */
public class TemplateRuleList {

  public TemplateRuleList(String mode) {
    this.mode_ = mode;

    /* create built-in rule roots and children
     *
     * <xsl:template match="* | /">
     *   <apply-templates />
     * </xsl:template>
     */

    Template t = new ApplyTemplatesToChildren(TemplateRuleList.this, null);
    // The built-in rule is never added to rules_. getMatchingRule returns it only as a fallback.
    // It has the lowest precedence and order, no parameters and no local variables.
    builtinElementRootRule_ = new TemplateRule(Integer.MIN_VALUE,
                                               0.0,
                                               Integer.MIN_VALUE,
					       t,
					       null,
					       false,
					       "builtin: *|/");
  }

  /**
   * Gets specified mode.
   */
  public String getMode() {
    return mode_;
  }

  /**
   * Adds template rule for {@link #setup} or {@link #getMatchingRule}.
   */
  public void addTemplateRule(TemplateRule rule) {
    // A rule without a pattern is rejected, since setup indexes rules by their patterns.
    if (rule.getPattern() == null) {
      throw new IllegalArgumentException("pattern is null");
    }
    rules_.addElement(rule);
  }


  /**
   * Returns all added rules.
   */
  public Enumeration getRules() {
    return rules_.elements();
  }
  
  public int getNamePoolSize() {
    return namePoolSize_;
  }

  /**
   * Prepares template rules for {@link #getMatchingRule}. Rules will be
   * sorted according to their priorities and optimized for matching
   * nodes.
   */
  public void setup(int namePoolSize) {
    namePoolSize_ = namePoolSize;
    TemplateRule[] rules = TemplateRule.toSortedArray(rules_);
    int num = rules.length;
    // rules_ is refilled in sorted order, so getRules enumerates the sorted rules after setup.
    rules_.removeAllElements();
    for (int i = 0; i < num; ++i) {
      rules_.addElement(rules[i]);
    }

    /*
     * Add matches by node types or node name. Matches are added in
     * reverse priority order, so that template rules with a higher
     * priority will be called before rules with a lower priority.
     */

    typeRules_ = new Item[NodeType.NUMBER_OF_TYPES];
    // One chain per element name id, from 0 to namePoolSize-1.
    elementRules_ = new Item[namePoolSize];
    maxElementName_ = namePoolSize - 1;
    PatternClassifier classifier = new PatternClassifier();
    // Iterates from the end and prepends, so every chain starts with rules[0] and keeps sorted
    // order.
    for (int i = num - 1; i >= 0; --i) {
      setup(rules[i], classifier);
    }
  }
  
  private void setup(TemplateRule rule, PatternClassifier classifier) {
    Pattern pattern = rule.getPattern();
    // Each alternative of a union pattern is indexed on its own, so one rule can appear in several
    // chains.
    if (pattern instanceof OrPattern) {
      Pattern[] patterns = ((OrPattern) pattern).getPatterns();
      for (int i = 0; i < patterns.length; ++i) {
        setup(rule, classifier, patterns[i]);
      }
    }
    else {
      setup(rule, classifier, pattern);
    }
  }

  private void setup(TemplateRule rule,
                     PatternClassifier classifier,
		     Pattern pattern) {
    PatternClassifier.Match t = classifier.classify(pattern);
    while (t != null) {
      if (t.nodeType == NodeType.ELEMENT) {
        // matches elements
        if (t.nodeName != null && t.nodeName.getNameId() != -1) {
	  // match must be for a specific element with an id
	  int num = t.nodeName.getNameId();
	  // A match on a named element goes only into that name's chain, not into typeRules_[ELEMENT].
	  elementRules_[num] = new Item(rule, elementRules_[num]);
	  t = t.next;
	  continue;
        }
        // otherwise, add for all element names
	for (int i = elementRules_.length - 1; i >= 0; --i) {
          // A wildcard element match goes into every name chain, and also into typeRules_[ELEMENT]
          // below, so each per-name chain stays in sorted order.
          elementRules_[i] = new Item(rule, elementRules_[i]);
        }
      }
      // t.nodeType must be below NUMBER_OF_TYPES, the size of typeRules_.
      typeRules_[t.nodeType] = new Item(rule, typeRules_[t.nodeType]);
      t = t.next;
    }
  }

  /**
   * Returns the matching rule for the node at the current position
   * of the specified XPath context, or {@code null}. If the matching
   * rule has no template, {@code null} is returned.
   *
   * @param context XPath context.
   * @param maxImportPrecedence the maximum import precedence that the
   *                            template rule may have.
   * @param output output that receives the value of text and attribute
   *               nodes for which no rule matches.
   * @return matching template rule, the built-in rule for element and
   *         root nodes, or {@code null}.
   */
  public TemplateRule getMatchingRule(XsltContext context,
                                      int maxImportPrecedence,
				                              Output output)
    throws XsltException, IOException {

    XmlCursor node = context.getNode();
    int nodeType = node.getNodeType();
    TemplateRuleList.Item item = null;
    if (nodeType == NodeType.ELEMENT) {
      int nameId = node.getNodeQName().getNameId();
      // Name ids above maxElementName_ use typeRules_[ELEMENT], which holds only wildcard element
      // matches.
      item = nameId <= maxElementName_
             ? elementRules_[nameId]
	           : typeRules_[nodeType];
    }
    else {
      item = typeRules_[nodeType];
    }
    while (item != null) {
      // The first chain entry that matches within maxImportPrecedence wins. Entries above that
      // precedence are skipped and the search continues.
      if (item.rule.match(context)) {
        if (item.rule.getImportPrecedence() <= maxImportPrecedence) {
            // A matching rule without a template returns null, with no fallback to the built-in
            // rules.
            return item.rule.getTemplate() == null ? null : item.rule;
        }
      }
      item = item.next;
    }

    // element and root nodes
    if (nodeType == NodeType.ELEMENT || nodeType == NodeType.ROOT) {
      return builtinElementRootRule_;
    }
    if (nodeType == NodeType.TEXT || nodeType == NodeType.ATTRIBUTE) {
      // built-in rule for text and attribute nodes
      String text = context.getNode().getNodeValue();
      // The node value is written here and null is returned, so the caller instantiates nothing.
      output.addText(text);
    }

    // built-in rules for other nodes: ignored
    return null;
  }
  
  /**
   * Immutable chain node. Chains are built only by prepending.
   */
  private static class Item {

    public Item(TemplateRule rule, Item next) {
      this.rule = rule;
      this.next = next;
    }

    public final TemplateRule rule;
    public final Item next;

  }

  private String mode_;
  private Vector rules_ = new Vector();
  private Item[] typeRules_;
  private Item[] elementRules_;
  private int maxElementName_;
  private TemplateRule builtinElementRootRule_;
  private int namePoolSize_;
  
}
