/*
 * Runs apply-templates with an optional sort. The nodes come from the select expression if there
 * is one, otherwise from the children of the current node. The private instantiate then sorts the
 * nodes if needed and evaluates the parameters once. Inside a new context state it sets the node,
 * position and size for each node and applies the best matching rule. After the loop it restores
 * the caller's state.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.format.Sort;

import java.io.IOException;

/**
 * An apply-templates instruction.
 */

public class ApplyTemplates extends SortableTemplate
{

  /**
   * Constructor.
   */

  public ApplyTemplates (TemplateRuleList rules, Expression select, Sort sort, Variable[] params)
  {
    super (sort);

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
    visitor.applyTemplates (rules_, select_, sort_, params_);
  }




  @Override
  public void instantiate (XsltContext context, Output output) throws IOException
  {
    if (select_ != null)
    {
      XNodeSet  nodeSet;

      // Loops through a node-set which is indicated by a select-expression.
      nodeSet = select_.toNodeSet (context, XNodeSet.ORDER_ORDERED);
      // The select result is ordered; the optional sort is applied later, in the shared helper.
      instantiate (context, output, nodeSet);
    }

    else
    {
      XmlCursor         node;



      // Collects all child-nodes of the current node into a node-set
      // and loops through it.
      node            = context.getNode();
      // The context node cursor is moved to the children below, so its position is saved and
      // restored afterwards to leave the caller's node unchanged.
      node.pushPosition ();
      if (node.toFirstChild ())
      {
        XMutableNodeSet   templateNodeSet = null;
        XNodeSet          nodeSet = null;


        // Sized by the child count, so the set holds exactly the children collected below.
        templateNodeSet = XNodeSetFactory.create (XNodeSet.ORDER_ORDERED, node.getNodeChildCount ());
        nodeSet         = templateNodeSet;
        do
        {
          templateNodeSet.addNode (node);
        }
        while (node.toNextSibling ());

        instantiate (context, output, nodeSet);
      }

      node.popPosition ();
    }
  }




  private void instantiate (XsltContext context, Output output, XNodeSet nodeSet) throws IOException
  {
    TemplateRule      rule;
    XObject[]         paramValues;


    // An empty node-set starts no new state and evaluates no parameters.
    if (!nodeSet.isEmpty ())
    {
      if (sort_ != null)
      {
        nodeSet  = sort_.sort (context, nodeSet);
      }
      // Parameters are evaluated before the new state begins, so they see the caller's context
      // node, position and size.
      paramValues       = Variable.getValues (context, params_);

      // start a new param state and loops through the nodelist
      context.startNewState ();
      {
        int               size              = nodeSet.size ();

        context.setSize (size);
        for (int i = 0; i < size; i++)
        {
          final XmlCursor     currentNode   = nodeSet.getNode (i);
          context.setNode (currentNode);
          // Positions are 1-based: the third node gets position 3.
          context.setPosition (i+1);
          // Integer.MAX_VALUE means no import precedence limit, unlike ApplyImports.
          if ((rule = rules_.getMatchingRule   (context, Integer.MAX_VALUE, output)) != null)
          {
            rule.applyTemplate (context, output, params_, paramValues);
          }
        }
      }

      // Restores parent state
      context.restoreState ();
    }
  }



  private Expression        select_;
  private Variable[]        params_;
  private TemplateRuleList  rules_;

}
