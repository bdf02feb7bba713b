/*
 * Defines callbacks that a stylesheet parser calls around a parse and after each construct is
 * built. Each "parsed" method receives the new object with its source and returns the object the
 * parser keeps, so an implementation can pass it on unchanged or replace it.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;

public interface ParseListener {
    void startParse(XsltParseContext context);
    void startParseStylesheet(XmlCursor stylesheet);
    /**
     * PatternParser calls this once per complete attribute value, after it has already reported
     * each embedded expression through expressionParsed.
     */
    AttributeValue attributeValueParsed(AttributeValue attrValue, String expression);
    Expression expressionParsed(Expression expr, String expression);
    Pattern patternParsed(Pattern pattern, String string);
    Template templateParsed(Template template, XmlCursor xmlCursor);
    TemplateRule templateRuleParsed(TemplateRule rule, XmlCursor xmlCursor);
    Sort sortParsed(Sort sort, XmlCursor cursor);
    void endParseStylesheet();
    void endParse();
}
