/*
 * Walks the stylesheet-level parts: the default rule list, template rules, keys, global variables
 * and output formats. Each rule list and each rule is recorded the first time it is seen and is
 * not entered again by the same screener, so shared or repeated references are walked only once.
 * Turning recursion off makes both doVisit methods return false. Patterns go to a separately set
 * PatternVisitor and are skipped while none is set.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.pattern.Key;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.PatternVisitor;

import java.util.ArrayList;
import java.util.Enumeration;

public class StylesheetScreener extends TemplateScreener
  implements StylesheetVisitor {

  public StylesheetScreener() {
  }

  /**
   * Returns whether calls to {@link #visit(TemplateRuleList)} and its subtree
   * recurse.
   */
  public boolean recurseTemplateRules() {
    return recurseTemplateRules_;
  }

  /**
   * Sets whether calls to {@link #visit(TemplateRuleList)} and its subtree
   * will recurse.
   */
  public void recurseTemplateRules(boolean recurse) {
    this.recurseTemplateRules_ = recurse;
  }

  public void setPatternVisitor(PatternVisitor visitor) {
    this.patternVisitor_ = visitor;
  }

  public PatternVisitor getPatternVisitor() {
    return patternVisitor_;
  }
  
  public void visit(TemplateRuleList list) {
    if (doVisit(list)) {
      for (Enumeration e = list.getRules(); e.hasMoreElements();) {
        TemplateRule rule = (TemplateRule) e.nextElement();
	visit(rule);
      }
    }
  }

  /**
   * Seen lists are found by a linear contains scan, so the cost grows with the number of lists
   * already visited.
   */
  protected boolean doVisit(TemplateRuleList list) {
    if (recurseTemplateRules_) {
      if (templateRuleLists_ == null) {
        templateRuleLists_ = new ArrayList();
      }
      if (!templateRuleLists_.contains(list)) {
        templateRuleLists_.add(list);
	return true;
      }
    }
    return false;
  }
  
  public void visit(TemplateRule rule) {
    if (doVisit(rule)) {
      // The pattern, parameters and body template of a rule are visited in that order.
      visit(rule.getPattern());
      visit(rule.getParameters());
      visit(rule.getTemplate());
    }
  }

  /**
   * Uses the same first-visit bookkeeping as the rule-list overload, but in its own list.
   */
  protected boolean doVisit(TemplateRule rule) {
    if (recurseTemplateRules_) {
      if (templateRules_ == null) {
        templateRules_ = new ArrayList();
      }
      if (!templateRules_.contains(rule)) {
        templateRules_.add(rule);
	return true;
      }
    }
    return false;
  }

  public void visit(Pattern pattern) {
    if (pattern != null && patternVisitor_ != null) {
      pattern.accept(patternVisitor_);
    }
  }

  public void defaultTemplateRules(TemplateRuleList list) {
    visit(list);
  }

  public void globalVariable(Variable var) {
    visit(var);
  }

  public void key(String name, Key key) {
    // Keys sharing a name are chained through getNext; the match and use of each key in the chain
    // are visited, starting from the one passed in.
    for (; key != null; key = key.getNext()) {
      visit(key.getMatch());
      visit(key.getUse());
    }
  }
  
  public void outputFormat(OutputFormatTemplate format) {
    visit(format);
  }

  /**
   * True by default, so a new screener descends into rule lists and rules.
   */
  private boolean recurseTemplateRules_ = true;
  private ArrayList templateRuleLists_;
  private ArrayList templateRules_;
  private PatternVisitor patternVisitor_;
  
}
