/*
 * Runs an apply-imports instruction on the current context node, without changing the node,
 * position or size. It asks the rule list for the best matching rule, limited by the stored
 * maximum import precedence. If a rule is found, that rule's template is applied with the
 * parameters evaluated afresh.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * An apply-imports instruction.
 */

public class ApplyImports extends Template
{


  /**
   * Constructor.
   */

  public ApplyImports (TemplateRuleList rules, Variable[] params, int maxImportPrecedence)
  {
    rules_              = rules;
    params_             = params;
    maxImportPrecedence_  = maxImportPrecedence;
  }






	/**
	 * Accepts a visitor.
   */

  @Override
  public void accept (TemplateVisitor visitor)
  {
    visitor.applyImports (rules_, params_, maxImportPrecedence_);
  }







  @Override
  public void instantiate (XsltContext context, Output output) throws IOException
  {
    TemplateRule importedRule;


    // ApplyTemplates passes Integer.MAX_VALUE here for no limit; this stored bound is what
    // restricts the lookup to imported rules.
    importedRule = rules_.getMatchingRule (context, maxImportPrecedence_, output);
    if (importedRule != null)
    {
      // Parameter values are computed on each instantiation, in the current context.
      importedRule.applyTemplate  (context, output, params_, Variable.getValues (context, params_));
    }
  }




  private int               maxImportPrecedence_;
  private Variable[]        params_;
  private TemplateRuleList  rules_;


}
