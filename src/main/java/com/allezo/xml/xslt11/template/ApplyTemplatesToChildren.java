package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * An apply-templates intstruction without a select expression.
 */

public class ApplyTemplatesToChildren extends Template
{


  /**
   * Constructor.
   */

  public ApplyTemplatesToChildren (TemplateRuleList rules, Variable[] params)
  {
    rules_              = rules;
    params_             = params;
  }




  /**
   * Accepts a visitor.
   */

  @Override
  public void accept (TemplateVisitor visitor)
  {
    visitor.applyTemplates (rules_, null, null, params_);
  }




  @Override
  public void instantiate (XsltContext context, Output output) throws IOException {
    final XmlCursor     node            = context.getNode();

    // Without children the cursor stays put, no state is started and nothing is output.
    if (node.toFirstChild ())
    {
      TemplateRule      rule;
      XObject[]         paramValues;

      // Parameters are evaluated with the caller's node as context node.
      node.toParent ();
      paramValues       = Variable.getValues (context, params_);
      node.toFirstChild ();
      {
        LazyChildCountState state = new LazyChildCountState (node, context);

        // start a new param state and loops through the nodelist
        context.startNewState (state);

        do
        {
          if ((rule = rules_.getMatchingRule   (context, Integer.MAX_VALUE, output)) != null)
          {
            rule.applyTemplate (context, output, params_, paramValues);
          }
        }
        while (state.setNextNode ());

        // Restores parent state
        context.restoreState ();
      }

      // This moves the shared cursor back up so the caller's context node is unchanged. It
      // requires the loop to end on a child of that node.
      node.toParent ();
    }
  }




  private Variable[]        params_;
  private TemplateRuleList  rules_;


}
