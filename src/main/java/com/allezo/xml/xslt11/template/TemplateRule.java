/*
 * Represents one template rule, either matched by pattern and mode or called by name, and applies
 * its body to an output. Each rule carries an import precedence, a default priority and an order,
 * which go to XsltSortable for sorting through toSortedArray. applyTemplate installs the rule as
 * the context's current rule and opens a local variable frame if the rule has locals. It then
 * binds parameters, instantiates the body chain, and finally closes the frame and puts back the
 * previous rule.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.util.XsltSortable;

import java.io.IOException;
import java.util.Vector;

public class TemplateRule extends XsltSortable {

  /**
   * Takes a vector of {@code TemplateRule} objects, and
   * returns them as a sorted array.
   */    
  public static TemplateRule[] toSortedArray(Vector templateRules) {
    int count = templateRules.size();
    TemplateRule[] templateRuleArray = new TemplateRule[count];
    templateRules.copyInto(templateRuleArray);
    // copyInto leaves the Vector unchanged; only the new array is sorted, and count covers all of
    // it.
    sort(templateRuleArray, count);
    return templateRuleArray;
  }

  /**
   * Shared by both public constructors. A pattern rule leaves name_ null, and a named rule leaves
   * pattern_, originalPattern_ and mode_ null; the match methods depend on this.
   */
  private TemplateRule(int importPrecedence,
                       double defaultPriority,
	        	       int order,
		               Template template,
		               Variable[] params,
		               boolean hasLocalVariables) {
    super(importPrecedence, defaultPriority, order);
    template_ = template;
    params_ = params;
    hasLocalVariables_ = hasLocalVariables;
  }

  public TemplateRule(int importPrecedence,
                      double defaultPriority,
		              int order,
		              Template template,
		              Variable[] params,
		              boolean hasLocalVariables,
		              Pattern pattern,
		              Pattern originalPattern,
		              String mode) {
    this(importPrecedence,
	    defaultPriority,
	    order,
	    template,
	    params,
	    hasLocalVariables);
    pattern_ = pattern;
    // pattern_ is what match tests, while originalPattern_ is what getAttributes and toString
    // print as the match attribute.
    originalPattern_ = originalPattern;
    mode_ = mode;
  }

  public TemplateRule(int importPrecedence,
		              double defaultPriority,
		              int order,
		              Template template,
		              Variable[] params,
		              boolean hasLocalVariables,
		              String name) {
    this(importPrecedence,
	    defaultPriority,
	    order,
	    template,
	    params,
	    hasLocalVariables);
    name_ = name;
  }

  /**
   * Copy constructor.
   */
  public TemplateRule(TemplateRule rule) {
    // Copies references, so the copy shares its template chain, parameter array and patterns with
    // the source rule.
    super(rule);
    pattern_ = rule.pattern_;
    originalPattern_ = rule.originalPattern_;
    mode_ = rule.mode_;
    name_ = rule.name_;
    template_ = rule.template_;
    params_ = rule.params_;
    hasLocalVariables_ = rule.hasLocalVariables_;
  }

  public Template getTemplate() {
    return template_;
  }

  public Variable[] getParameters() {
    return params_;
  }

  public String getName() {
    return name_;
  }

  public String getMode() {
    return mode_;
  }

  public Pattern getPattern() {
    return pattern_;
  }

  public Pattern getOriginalPattern() {
    return originalPattern_;
  }

  public boolean hasLocalVariables() {
    return hasLocalVariables_;
  }

  public boolean match(String name) {
    // Always false for a pattern rule, whose name_ is null, even when name is null.
    return name_ != null && name_.equals(name);
  }

  /**
   * Returns {@code true} if the given XPath context matches this pattern.
   */
  boolean match(XPathContext context) {
    // A named rule has no pattern, so it never matches a node.
    return pattern_ != null && pattern_.match(context);
  }

  /**
   * Returns {@code true} if this template matches the given pattern
   * within the specified mode.
   */
  boolean match(XPathContext context, String mode) {
    // Modes are compared by reference, not with equals, so a caller's mode string must be the same
    // instance as mode_; null matches only a rule with null mode.
    return mode == mode_ && match(context);
  }

  /**
   * Applies template.
   *
   * @param context XPath- and Xslt context.
   * @param output Output object to write to.
   * @param params Template parameters passed by the caller.
   * @param values Desired parameter values. To be set when matched by
   *               same names as specified in {@code params}.
   */
  public void applyTemplate(XsltContext context,
                            Output output,
		                    Variable[] params,
			                XObject[] values)
    throws IOException {

    // The previous current rule is saved so that it can be put back once this body finishes, which
    // lets nested applications unwind correctly.
    Object rule = context.replaceCurrentTemplateRule(this);
    // Parameters are bound only inside a new frame, and a new frame is opened only when
    // hasLocalVariables_ is true.
    if (hasLocalVariables_) {
      context.setNextLocalVariableFrame();
      if (params_ != null) {
        // set template parameters
        initTemplateParameters(context, params, values);
      }
    }

    // The body is a chain linked by getNext; each template in it is instantiated in order against
    // the same context and output.
    if (template_ != null) {
      Template template = template_;
      do {
        template.instantiate(context, output);
        template = template.getNext();
      }
      while (template != null);
    }

    // These restores run only after the body returns normally, and in the reverse of the order
    // they were set.
    if (hasLocalVariables_) {
      context.setPrevLocalVariableFrame();
    }
    context.setCurrentTemplateRule(rule);
  }

  /**
   * Method is called immediately after initializing a new local variable frame.
   * Formal parameters are set from the actual parameters with the same
   * names; the remaining ones are set to their default values.
   */
  private void initTemplateParameters(XsltContext context,
                                      Variable[] actualParams,
		                      XObject[] actualValues) {
    // Formal parameters are the rule's own params_; their index i is also the slot index in the
    // frame's value array.
    Variable[] formalParams = params_;
    int formalCount = formalParams.length;
    int actualCount = actualParams == null ? 0 : actualParams.length;
    XObject[] varValues = context.getLocalVariableValues();
    // Clears one slot per formal parameter, so a null slot later marks a formal that no actual
    // parameter has filled.
    for (int i = 0; i < formalCount; ++i) {
      varValues[i] = null;
    }
    int paramCount = 0;
    for (int i = 0; i < actualCount; ++i) {
      Variable aparam = actualParams[i];
      // Fast path: the actual parameter at the same index has the same name. Example: formals
      // (a,b) and actuals (b,a). At i=0, b does not match a, so the search finds j=1; at i=1, a
      // does not match b, so the search finds j=0. paramCount ends at 2, so no defaults are
      // needed.
      if (i < formalCount && aparam.hasSameName(formalParams[i])) {
        varValues[i] = actualValues[i];
	       	++paramCount;
      }
      else {
        // An actual parameter with no formal of the same name is dropped without error.
        for (int j = 0; j < formalCount; ++j) {
	       	if (aparam.hasSameName(formalParams[j])) {
	          varValues[j] = actualValues[i];
		        ++paramCount;
		        break;
        	}
	      }
      }
    }
    // Defaults are filled only when fewer actuals matched than there are formals. Example: formals
    // (a,b) and actuals (a) give paramCount 1, so b gets its default. An actual whose value is
    // null also gets its default here.
    if (paramCount < formalCount) {
      for (int i = 0; i < formalCount; ++i) {
        if (varValues[i] == null) {
	         // Defaults are evaluated in formal order, after all the actual values have been
	         // stored.
	         varValues[i] = formalParams[i].getValue(context);
	      }
      }
    }
  }

  public String getAttributes() {
    StringBuffer buf = new StringBuffer();
    getAttributes(buf);
    return buf.toString();
  }

  private void getAttributes(StringBuffer buf) {
    // delim starts empty so that the first attribute written has no leading space. Example: a rule
    // with a match pattern and a mode gives match="..." mode="...".
    String delim = "";
    if (originalPattern_ != null) {
      buf.append("match=\"");
      buf.append(originalPattern_);
      buf.append('\"');
      delim = " ";
    }
    if (name_ != null) {
      buf.append(delim);
      buf.append("name=\"");
      buf.append(name_);
      buf.append("\"");
      delim = " ";
    }
    if (mode_ != null) {
      buf.append(delim);
      buf.append("mode=\"");
      buf.append(mode_);
      buf.append("\"");
    }
  }
  
  /**
   * Example: a named rule without mode gives TemplateRule [name="x"].
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("TemplateRule [");
    getAttributes(buf);
    buf.append(']');
    return buf.toString();
  }

  private Pattern pattern_;
  private Pattern originalPattern_;
  private String mode_;
  private String name_;
  private Template template_;
  private Variable[] params_;
  private boolean hasLocalVariables_;

}
