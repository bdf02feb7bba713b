/*
 * Runs apply-templates with a select expression and no sort, walking the selected nodes through
 * the expression's ModelWalker instead of building a node-set first. LazySizeState is installed as
 * the context state and moves the context from node to node. The best matching rule is applied to
 * each node, and the caller's state and cursor position are restored at the end.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * An apply-templates intstruction with a select expression.
 */

public class ApplyTemplatesIterated extends Template
{


  /**
   * Constructor.
   */

  public ApplyTemplatesIterated (TemplateRuleList rules, NodeSetExpression select, Variable[] params)
  {
    rules_              = rules;
    select_             = select;
    params_             = params;
  }




  /**
   * Accepts a visitor.
   */

  @Override
  public void accept (TemplateVisitor visitor)
  {
    // A null sort is reported to the visitor, since this form never sorts.
    visitor.applyTemplates (rules_, select_, null, params_);
  }




  @Override
  public void instantiate (XsltContext context, Output output) throws IOException {
    final XmlCursor     node            = context.getNode();

    // The walker moves the shared context cursor, so its position is saved here and restored at
    // the end.
    node.pushPosition ();

    {
      ModelWalker         walker;
      TemplateRule        rule;
      XObject[]           paramValues;

      walker      = select_.getModelWalker ();
      // Evaluated before gotoFirstNode moves the cursor, so the parameters see the caller's
      // context node.
      paramValues = Variable.getValues (context, params_);
      // If nothing is selected, no state is started and no template runs.
      if (walker.gotoFirstNode  (node))
      {
        LazySizeState       state           = new LazySizeState (walker, node, context);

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

        // After setNextNode reports no more nodes, any further nodes that setNextFetchedNode still
        // yields are handled with the same rule lookup.
        while (state.setNextFetchedNode ())
        {
          if ((rule = rules_.getMatchingRule   (context, Integer.MAX_VALUE, output)) != null)
          {
            rule.applyTemplate (context, output, params_, paramValues);
          }
        }

        // Restores parent state
        context.restoreState ();
      }
    }

    node.popPosition ();
  }




  private NodeSetExpression select_;
  private Variable[]        params_;
  private TemplateRuleList  rules_;


}
