/*
 * Declares one callback for each kind of compiled XSLT instruction. A template node's accept
 * method calls the matching callback with its own fields, so a visitor sees the instruction's
 * parts without knowing the node classes. TemplateScreener implements every callback as a plain
 * walk over those parts.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.format.Numbering;
import com.allezo.xml.xslt11.format.Sort;

public interface TemplateVisitor {

   void applyImports(TemplateRuleList rules, Variable[] params,
    int maxImportPrecedence);
   void applyTemplates(TemplateRuleList rules, Expression select, 
    Sort sort, Variable[] params);
   void attribute(String name, String prefix, String uri, 
    AttributeValue value);
   void attribute(AttributeValue computedName, AttributeValue computedUri, 
    NamespaceDecl namespaceContext, String stringValue, 
    Template templateValue);
   void callTemplate(TemplateRule rule, Variable[] params,
    int suppliedParamCount, boolean isTailRecursive);
   void choose(Condition[] when, Template otherwise);
   void comment(Template content);
   void condition(Expression test, Template content);
   void copy(AttributeSet[] attributeSets, Template content);
   void copyOf(Expression select);
   void document(String xslUri, AttributeValue href, 
    OutputFormatTemplate format, Template template);
   void endElement();
   void fallback(Template content);
   void forEach(Expression select, Sort sort, Template content);
   void message(Template content, boolean terminate);
   void number(Numbering numbering);
   void processingInstruction(AttributeValue name, Template content);
   void startElement(AttributeValue computedName, AttributeValue computedUri, 
    NamespaceDecl namespaceContext, AttributeSet[] attributeSets);
   void startElement(QName nodeName, NamespaceDecl namespaceContext_,
    AttributeSet[] attributeSets, LiteralAttribute attribute);
   void text(String text, boolean disableOutputEscaping);
   void tryCatch(Template tryTemplate, Template catchTemplate);
   void unknown(String name, Template content);
   /**
    * ValueOf passes false and ValueOfUnescaped passes true, which is how a visitor tells the two
    * apart.
    */
   void valueOf(Expression select, boolean disableOutputEscaping);
   /**
    * VariableBind passes its whole Variable, leaving the visitor to choose between its select
    * expression and its template content.
    */
   void variableBind(Variable variable);
   
}
