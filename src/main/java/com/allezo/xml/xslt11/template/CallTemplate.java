package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.util.VariableFrame;

import java.io.IOException;

/**
 * A call-template instruction.
 */

public class CallTemplate extends Template
{


  /**
   * Constructor.
   */

  public CallTemplate (String templateName, Variable[] params, boolean isRecursive)
  {
    templateName_   = templateName;
    isRecursive_    = isRecursive;

    // A null parameter list becomes the empty list, so length and loops need no null check.
    params_         = params == null ? Variable.EMPTY_LIST : params;
    suppliedParamCount_ = params_.length;
  }




  /**
   * Accepts a visitor.
   */

  @Override
  public void accept (TemplateVisitor visitor)
  {
    visitor.callTemplate (templateRule_, params_, suppliedParamCount_, isTailRecursive_);
  }




  /**
   * Returns the template-name.
   */

  public String getTemplateName ()
  {
    return  templateName_;
  }






  /**
   * Returns the assigned template rule.
   */

  public TemplateRule getTemplateRule ()
  {
    return  templateRule_;
  }





  /**
   * Assigns a template rule.
   */

  public void setTemplateRule (TemplateRule rule)
  {

    // The parameters are reordered to match the rule's declared parameters. Supplied ones come
    // first, in declaration order, followed by the declared ones not supplied. Supplied names that
    // are not declared are dropped. With declared (a, b, c) and supplied (c, x), the result is [c,
    // a, b] with one supplied.
    templateRule_   = rule;

    final Variable[]    defaultParams;
    final int           defaultParamCount;


    // Puts the parameters that match a default parameter to the
    // front of the array before all other parameters
    defaultParams   = rule.getParameters ();
    defaultParamCount = defaultParams == null ? 0 : defaultParams.length;
    if (defaultParamCount == 0)
    {
      // A rule that declares no parameters drops every supplied parameter.
      params_         = Variable.EMPTY_LIST;
      suppliedParamCount_ = 0;
    }
    else
    {
      final Variable[]    orderedParams;

      // Marks which default parameters have been supplied.
      final boolean[]     supplied;

      int                 next;


      orderedParams   = new Variable[defaultParamCount];
      supplied        = new boolean[defaultParamCount];
      next            = 0;

      for (int i = 0; i < defaultParamCount; i++)
      {
        final Variable      defaultParam = defaultParams[i];

        for (int j = 0; j < suppliedParamCount_; j++)
        {
          if (params_[j].hasSameName (defaultParam))
          {
            final Variable      p;


            // Stores the supplied parameter and binds it to the
            // variable name of the matching default parameter
            p = orderedParams[next++] = params_[j];
            // The supplied parameter is bound to the declared parameter's variable, so its value
            // lands in the slot the template body reads.
            p.setVariableName (defaultParam);
            supplied[i] = true;
            // If a name is supplied twice, only the first occurrence is used.
            break;
          }
        } // of loop through supplied parameters
      } // of loop through default parameters

      suppliedParamCount_ = next;

      // Appends the parameters that are not explicitly supplied
      for (int i = 0; i < defaultParamCount; i++)
      {
        if (!supplied[i])
        {
          orderedParams[next++] = defaultParams[i];
        }
      } // of loop through default parameters
      params_         = orderedParams;
    }

    // Tail recursion is decided only for calls flagged recursive, after the parameters have been
    // ordered.
    if (isRecursive_)
    {
      isTailRecursive_  = allowTailRecursion ();
    }
  }




  @Override
  public void instantiate (XsltContext context, Output output) throws IOException {
    // try to replace the variable values instead of instantiating the template
    if (isTailRecursive_ && context.doTailRecursion (templateRule_, params_, suppliedParamCount_))
    {
      // A tail call hands its parameters to the context and returns at once. The outer call of the
      // same rule sees inTailRecursion, rebinds the variables and repeats the body, so the call
      // depth does not grow.
      return;
    }

    final TemplateRule  rule;
    final Object        oldRule;
    final boolean       hasLocalVariables;


    // Replace the current template-rule
    rule              = templateRule_;
    // The previous rule is kept and restored at the end.
    oldRule           = context.replaceCurrentTemplateRule (rule);
    hasLocalVariables = rule.hasLocalVariables ();

    if (hasLocalVariables)
    {
      // Prefetch, get the next frame and see if its enough capacity
      final VariableFrame frame = context.getLocalVariableFrame ().next ();

      // Each call with local variables gets the next frame. setPrevLocalVariableFrame releases it
      // below.
      initCallTemplateVariables (context, params_, suppliedParamCount_, frame, frame.getValues ());
    }


    // instantiate the current template-rule
    do
    {
      for (Template t = templateRule_.getTemplate (); t != null; t = t.getNext ())
      {
        t.instantiate (context, output);
      }

      if (context.inTailRecursion ())
      {
        context.setInTailRecursion (false);
        if (hasLocalVariables)
        {
          final XObject[]   oldValues;


          // A tail call reuses the current frame with the temporary array. The frame's previous
          // array becomes the next temporary array, so the two arrays alternate and no array is
          // allocated per iteration.
          oldValues = initCallTemplateVariables (context,
                                                 context.getTailRecParams       (),
                                                 context.getTailRecSuppliedParams (),
                                                 context.getLocalVariableFrame  (),
                                                 context.getTempVariableValues  ());
          context.setTempVariableValues (oldValues);
        }
      }

      else
      {

        break;
      }
    }
    while (true);

    // The frame is released only when one was taken.
    if (hasLocalVariables)
    {
      context.setPrevLocalVariableFrame ();
    }
    context.setCurrentTemplateRule    (oldRule);
  }





  /**
   * Evaluates the parameters into the given frame, makes the frame the
   * current local variable frame and returns its previous values.
   */

  private XObject[]  initCallTemplateVariables (XsltContext context,
                                                Variable[] params,
                                                int suppliedParamCount,
                                                VariableFrame newFrame,
                                                XObject[] newValues) throws IOException {
    XObject[]           oldValues;
    final int           defaultParamCount;


    // Supplied parameters are evaluated before the frame switch, so their expressions see the
    // caller's variables. Defaults are evaluated after it, so they can refer to parameters already
    // bound in the called template.
    defaultParamCount = params.length;

    // evaluate the given parameters
    for (int i = 0; i < suppliedParamCount; i++)
    {
      final Variable      param;

      param       = params[i];
      // Each value is stored at its variable's index, not at its position in params.
      newValues[param.getVariableName ().getIndex ()] = param.getValue (context);
    }

    context.setLocalVariableFrame  (newFrame, newValues);
    // The previous values of the frame are returned so the caller can reuse that array.
    oldValues = newFrame.setValues (newValues);

    // evaluate the non-supplied parameters (they have default values)
    for (int i = suppliedParamCount; i < defaultParamCount; i++)
    {
      // Only declared parameters that were not supplied reach this loop, and each takes its
      // default value.
      final Variable      param;

      param       = params[i];
      newValues[param.getVariableName ().getIndex ()] = param.getValue (context);
    }

    return  oldValues;
  }




  private boolean               isRecursive_;
  private boolean               isTailRecursive_;
  private Variable[]            params_;
  private int                   suppliedParamCount_;
  private String                templateName_;
  private TemplateRule          templateRule_;


}
