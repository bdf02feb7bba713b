/*
 * Turns a template's content into an attribute-value-template expression when that content is only
 * literal text and xsl:value-of output at the outer element level. A visitor walk appends literal
 * text and constant values to a shared buffer. Each non-constant expression first flushes that
 * buffer into an AvtConstant, so the parts stay in source order. Any instruction with no such form
 * stops the walk and makes the build return null.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.expr.AvtConstant;
import com.allezo.xml.xslt11.expr.AvtUtil;
import com.allezo.xml.xslt11.format.Numbering;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.parser.group.NodeContext;
import com.allezo.xml.xslt11.template.Condition;
import com.allezo.xml.xslt11.template.CreateAttributeSet;
import com.allezo.xml.xslt11.template.OutputFormatTemplate;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.TemplateVisitor;
import com.allezo.xml.xslt11.template.XsltVariable;

import java.util.ArrayList;

public class AvtContentBuilder implements TemplateVisitor
{

   /**
    * Example: text "a", value-of of a non-constant x, then text "b" yields the parts
    * [AvtConstant("a"), x, AvtConstant("b")], which AvtUtil.createExpr combines. A null content
    * passes an empty list to it.
    */
   public synchronized Expression buildAttrValueTemplate(Template content, NodeContext context)
   {
      try
      {
         // The instance is reused, so flags and buffer left by an earlier call, including one that
         // stopped early, are cleared here.
         elementLevel_ = 0;
         visitCompleted_ = true;
         hasNonTextContent_ = false;
         continueVisit_ = true;
         text_.setLength(0);
         if (content != null)
         {
            visit(content);
            // Text after the last non-constant expression is still in the buffer and would be lost
            // without this flush.
            flushText();
         }
         // visitCompleted_ is false once stop() has fired, so no partial expression is returned.
         return visitCompleted_ ? AvtUtil.createExpr(expressions_) : null;
      }
      finally
      {
         // The part list is emptied even when the walk throws, so the next call starts with no
         // parts.
         expressions_.clear();
      }
   }

   private void visit(Template t)
   {
      // The walk follows getNext() links only; once stop() clears continueVisit_, the remaining
      // siblings are not visited.
      while (continueVisit_ && t != null)
      {
         t.accept(this);
         t = t.getNext();
      }
   }

   /**
    * Like every other handler here that calls stop(), this instruction has no text form in an
    * attribute value, so it aborts the build at the outer level.
    */
   public void applyImports(Template n, TemplateRuleList rules, XsltVariable[] params)
   {
      stop();
   }

   public void applyTemplates(Template n, TemplateRuleList rules, Expression select, Sort sort, XsltVariable[] params)
   {
      stop();
   }

   /**
    * Attribute, attribute-set, comment and processing-instruction callbacks neither stop the walk
    * nor add text.
    */
   public void attribute(Template n, String name, String prefix, String namespaceUri, Expression expr,
      Template content)
   {
   }

   public void attribute(Template n, Expression computedName, Expression computedPrefix, NamespaceDecl nd,
      Expression expr, Template content)
   {
   }

   public void attributeSet(Template n, CreateAttributeSet attrSet)
   {
   }

   public void callTemplate(Template n, TemplateRule rule, XsltVariable[] params, int nWithout)
   {
      stop();
   }

   public void choose(Template n, Condition[] condition, Template otherwise)
   {
      stop();
   }

   public void comment(Template n, Template content)
   {
   }

   public void condition(Template n, Expression test, Template content)
   {
      stop();
   }

   public void copy(Template n, CreateAttributeSet copyAttrs, Template content)
   {
      stop();
   }

   public void copyOf(Template n, Expression select)
   {
      stop();
   }

   public void document(Template n, String href, Expression exprHref, OutputFormatTemplate outputFormat, Template content)
   {
      stop();
   }

   /**
    * Balances the startElement callbacks; while elementLevel_ is above zero, text and value-of are
    * ignored and stop() does nothing.
    */
   public void endElement(Template n)
   {
      --elementLevel_;
   }

   public void fallback(Template n, Template content)
   {
      stop();
   }

   public void forEach(Template n, Expression select, Sort sort, Template content)
   {
      stop();
   }

   public void loop(Template n, Template content)
   {
      stop();
   }

   public void loopRestart(Template n, XsltVariable[] withParams, XsltVariable[] redirect, NodeTest resultNodeTest)
   {
      stop();
   }

   public void message(Template n, Template content, boolean terminate)
   {
      stop();
   }

   public void nodeValue(Template n)
   {
      stop();
   }

   public void number(Template n, Numbering numbering)
   {
      stop();
   }

   public void processingInstruction(Template n, Expression name, Template content)
   {
   }

   public void startElement(Template n, Expression computedName, Expression computedNamespaceUri, NamespaceDecl nd)
   {
      ++elementLevel_;
   }

   public void startElement(Template n, QName name, NamespaceDecl nd)
   {
      ++elementLevel_;
   }

   public void startElementContextLocalName(Template n, Expression computedName, String nsUri)
   {
      ++elementLevel_;
   }

   public void text(Template n, String text, boolean disableOutputEscaping)
   {
      // Literal text at the outer level joins the pending buffer; text with output escaping
      // disabled cannot be kept in an attribute value, so it aborts.
      if (elementLevel_ == 0)
      {
         if (disableOutputEscaping)
            stop();
         else
            text_.append(text);
      }
   }

   public void tryCatch(Template n, Template tryTemplate, Template catchTemplate)
   {
      stop();
   }

   public void unknown(Template n, String name, Template content)
   {
      stop();
   }

   public void valueOf(Template n, Expression expr, boolean disableOutputEscaping)
   {
      if (elementLevel_ == 0)
      {
         // Constant expressions are evaluated now with a null context and merged into the buffer,
         // so "a", constant "1" and "b" become one AvtConstant("a1b").
         if (disableOutputEscaping)
            stop();
         else if (expr.isConstant())
            text_.append(expr.toStringValue(null));
         else
         {
            // Pending text is flushed before the expression is added, so part order matches source
            // order.
            flushText();
            expressions_.add(expr);
         }
      }
   }

   public void variableBind(XsltVariable var, Template content)
   {
      // A variable binding cancels the build even inside a literal element, unlike stop(), which
      // only acts when elementLevel_ is zero.
      stop(true);
   }

   private void stop()
   {
      stop(false);
   }

   private void stop(boolean cancel)
   {
      if (cancel || elementLevel_ == 0)
      {
         continueVisit_ = false;
         visitCompleted_ = false;
         hasNonTextContent_ = true;
      }
   }

   private void flushText()
   {
      int length = text_.length();
      // An empty buffer adds no part, so consecutive expressions are not separated by empty
      // constants.
      if (length > 0)
      {
         expressions_.add(new AvtConstant(text_.toString()));
         text_.setLength(0);
      }
   }

   private int elementLevel_;
   private boolean visitCompleted_;
   private boolean hasNonTextContent_;
   private boolean continueVisit_;
   private StringBuffer text_ = new StringBuffer();
   private ArrayList expressions_ = new ArrayList();
   private ArrayList oldHolders_ = new ArrayList();
   private Expression textExpression_;
}
