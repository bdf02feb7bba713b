/*
 * Walks a compiled template tree depth first, doing nothing itself but reaching every nested
 * template, expression, attribute value template, sort key, attribute set and variable. Each
 * TemplateVisitor callback forwards its arguments to the visit overloads. visit(Template) calls
 * accept on each node of a sibling chain, and accept calls back into one of the callbacks.
 * Expressions found along the way go to the optional ExpressionVisitor. A shared stop flag ends
 * every loop and skips every expression once set, so a subclass can end the walk early by calling
 * stop(true).
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.format.Numbering;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.format.ValueNumbering;

public class TemplateScreener implements TemplateVisitor {

   /**
    * Receives every non-null expression reached; while it is null, expressions are skipped but
    * templates are still walked.
    */
   private ExpressionVisitor exprVisitor_;
   /**
    * Checked by every visit overload, so setting it mid-walk stops loops at their next turn; a
    * callback already running still makes its remaining visit calls, but each of them returns at
    * once.
    */
   private boolean stop_;
   
   public TemplateScreener() {}
   
   public void setExpressionVisitor(ExpressionVisitor visitor) {
      exprVisitor_ = visitor;
   }
   
   public ExpressionVisitor getExpressionVisitor() {
      return exprVisitor_;
   }
   
   public void visit(Variable[] params) {
      if (!stop_ && params != null) {
         for (int i = 0; !stop_ && i < params.length; i++) {
            visit(params[i]);
         }
      }
   }
   
   /**
    * A variable with template content is walked through that content; only one without content has
    * its select expression visited.
    */
   public void visit(Variable v) {
      if (!stop_) {
         if (v.getTemplate() != null) {    // variables and params
            v.getTemplate().accept(this);  // may have template content
         }
         else {
            visit(v.getExpression());
         }
      }
   }

   public void visit(Expression expr) {
      if (!stop_ && exprVisitor_ != null && expr != null) {
         expr.accept(exprVisitor_);
      }
   }
   
   public void visit(AttributeValue avt) {
      // Attribute value templates are linked parts; a part with no expression is passed over by
      // visit(Expression).
      while (!stop_ && avt != null) {
         visit(avt.getExpression());
         avt = avt.getNext();
      }
   }
   
   public void visit(AttributeSet[] attributeSets) {
      if (attributeSets != null) {
         for (int i = 0; !stop_ && i < attributeSets.length; i++) {
            attributeSets[i].accept(this);
         }
      }
   }
   
   public void visit(OutputFormatTemplate formatTemplate) {
      // visit each of the output format options
      for (int i = 0; !stop_ && i < 13; i++) {
         visit(formatTemplate.getOption(i));
      }
   }
   
   public void visit(Sort sort) {
      while (!stop_ && sort != null) {
         visit(sort.getCaseOrder());
         visit(sort.getDataType());
         visit(sort.getLang());
         visit(sort.getOrder());
         visit(sort.getSelect());
         sort = sort.getNext();
      }
   }
   
   public void visit(Template template) {
      // Follows the sibling chain through getNext; each accept dispatches to the callback for that
      // node's instruction, which recurses into its own children.
      while (!stop_ && template != null) {
         template.accept(this);
         template = template.getNext();
      }
   }
   
   /**
    * Left empty, so callTemplate, applyTemplates and applyImports reach only their own parameters,
    * select and sort; a subclass that must enter rules overrides these two.
    */
   public void visit(TemplateRuleList ruleList) {
      // base class does not visit rules
   }
   
   public void visit(TemplateRule rule) {
      // base class does not visit rules
   }
   
   public boolean isStopped() {
      return stop_;
   }
   
   /**
    * Also accepts false, which lets the same screener be reused for another walk.
    */
   public void stop(boolean stop) {
      stop_ = stop;
   }
   
   /**
    * The import precedence plays no part in the walk.
    */
   public void applyImports(TemplateRuleList rules, Variable[] params,
    int maxImportPrecedence) {
      visit(rules);
      visit(params);
   }
   
   public void applyTemplates(TemplateRuleList rules, Expression select, 
    Sort sort, Variable[] params) {
      visit(rules);
      visit(select);
      visit(sort);
      visit(params);
   }
   
   public void attribute(String name, String prefix, String uri, 
    AttributeValue value) {
      visit(value);
   }
   
   /**
    * The string value and namespace context hold nothing to visit; only the computed name,
    * computed namespace and template content are walked.
    */
   public void attribute(AttributeValue computedName, 
    AttributeValue computedUri, NamespaceDecl namespaceContext, 
    String stringValue, Template templateValue) {
      visit(computedName);
      visit(computedUri);
      visit(templateValue);
   }
   
   public void callTemplate(TemplateRule rule, Variable[] params, 
    int suppliedParamCount, boolean isTailRecursive) {
      visit(rule);
      visit(params);
   }
   
   /**
    * Each when branch dispatches through its own accept; the otherwise content is walked after
    * them even when absent, since visit(Template) ignores null.
    */
   public void choose(Condition[] when, Template otherwise) {
      for (int i = 0; !stop_ && i < when.length; i++) {
         when[i].accept(this);
      }
      visit(otherwise);
   }
   
   public void comment(Template content) {
      visit(content);
   }
   
   public void condition(Expression test, Template content) {
      visit(test);
      visit(content);
   }
   
   public void copy(AttributeSet[] attributeSets, Template content) {
      visit(attributeSets);
      visit(content);
   }
   
   public void copyOf(Expression select) {
      visit(select);
   }
   
   public void document(String xslUri, AttributeValue href, 
    OutputFormatTemplate format, Template template) {
      visit(href);
      visit(template);
      visit(format);
   }
   
   public void endElement() {
      // nothing to visit
   }
   
   public void fallback(Template content) {
      visit(content);
   }
   
   public void forEach(Expression select, Sort sort, Template content) {
      visit(select);
      visit(sort);
      visit(content);
   }
   
   public void message(Template content, boolean terminate) {
      visit(content);
   }
   
   /**
    * Only a ValueNumbering adds an expression of its own to the three formatting values.
    */
   public void number(Numbering numbering) {
      visit(numbering.getFormat());
      visit(numbering.getGroupingSeparator());
      visit(numbering.getGroupingSize());
      if (numbering instanceof ValueNumbering) {
         visit(((ValueNumbering) numbering).getExpression());
      }
   }
   
   public void processingInstruction(AttributeValue name, Template content) {
      visit(name);
      visit(content);
   }
   
   public void startElement(AttributeValue computedName, 
    AttributeValue computedUri, NamespaceDecl namespaceContext, 
    AttributeSet[] attributeSets) {
      visit(computedName);
      visit(computedUri);
      visit(attributeSets);
   }
   
   /**
    * Literal attributes form a chain through next(); each is dispatched through its own accept,
    * and the chain stops early once the stop flag is set.
    */
   public void startElement(QName nodeName, NamespaceDecl namespaceContext_,
    AttributeSet[] attributeSets, LiteralAttribute attribute) {
      visit(attributeSets);
      while (!stop_ && attribute != null) {
         attribute.accept(this);
         attribute = attribute.next();
      }
   }
   
   public void text(String text, boolean disableOutputEscaping) {
      // nothing to visit
   }

   public void tryCatch(Template tryTemplate, Template catchTemplate) {
      visit(tryTemplate);
      visit(catchTemplate);
   }
   
   public void unknown(String name, Template content) {
      visit(content);
   }
   
   public void valueOf(Expression select, boolean disableOutputEscaping) {
      visit(select);
   }
   
   public void variableBind(Variable variable) {
      visit(variable);
   }

}
