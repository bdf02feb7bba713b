package com.allezo.xml.xslt11.parser;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.format.Numbering;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.template.AttributeSet;
import com.allezo.xml.xslt11.template.Condition;
import com.allezo.xml.xslt11.template.LiteralAttribute;
import com.allezo.xml.xslt11.template.OutputFormatTemplate;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.TemplateVisitor;
import com.allezo.xml.xslt11.template.Variable;

/**
 * This builder tries to find a string representation for the text
 * content of the instructions which are called on it, but only as long
 * as it detects a constant string value which does not
 * depend on the context. Whenever it detects an instruction whose
 * output cannot be determined this way, it stops.
 */
public class TextContentBuilder implements TemplateVisitor {
    //
    // Members
    //
    private Expression textExpression_;
    private boolean hasCompleteText_;
    private boolean hasNonTextContent_;
    private boolean continue_;
    
    /**
     * Build the text content of template instructions and store it.
     */
    public synchronized void buildText(Template template) {
        hasCompleteText_ = true;
        hasNonTextContent_ = false;
        continue_ = true;
        textExpression_ = null;
        // text_ is the buffer declared at the end of the class.
        text_.setLength(0);
        visit(template);
    }

    /**
     * Get whether the template instructions could be visited
     * completely and their text is fully known.
     */
    public boolean hasCompleteText() {
        return hasCompleteText_;
    }

    /**
     * Get string representation of the text value (depends on
     * the success of the build).
     */
    public String getText() {
        return text_.toString();
    }
    
    public boolean hasNonTextContent() {
        return hasNonTextContent_;
    }

    public boolean hasTextExpression() {
        return textExpression_ != null;
    }

    /**
     * Get text expression if it was possible to extract.
     */
    public Expression getTextExpression() {
        return textExpression_;
    }

    //
    // Visit the instruction chain until it ends or the build was stopped.
    //
    private void visit(Template template) {
        // continue_ is shared with nested visits, so a stop() inside a comment or
        // processing-instruction child also ends the outer chain.
        while(continue_ && template != null) {
            // Cleared before every instruction, so a text expression survives only when it came
            // from the last instruction visited.
            textExpression_ = null;
            template.accept(this);
            template = template.getNext();
        }
    }

    // ================= <TemplateVisitor> ===================================

    public void applyImports(TemplateRuleList imports, Variable[] withParams, int currentImportPrecedence) {
        stop();
    }

    public void applyTemplates(TemplateRuleList templateRuleList, Expression select, Sort sort, Variable[] withParams) {
        stop();
    }

    public void attribute(String name, String localName, String namespaceUri, AttributeValue value) {
        hasNonTextContent_ = true;
    }

    public void attribute(AttributeValue computedName, AttributeValue computedUri, NamespaceDecl stylesheetNamespaceDecl, String stringValue, Template value) {
        hasNonTextContent_ = true;
    }

    public void callTemplate(TemplateRule templateRule, Variable[] withParams, int suppliedParamCount, boolean isEndRecursive) {
        stop();
    }

    public void choose(Condition[] condition, Template otherwise) {
        stop();
    }

    /**
     * Marks non-text content but still visits the child, so its text is added to the collected
     * text.
     */
    public void comment(Template child) {
        hasNonTextContent_ = true;
        visit(child);
    }

    public void condition(Expression test, Template child) {
        stop();
    }

    public void copy(AttributeSet[] attributeSets, Template child) {
        stop();
    }

    public void copyOf(Expression select) {
        stop();
    }

    public void document(String method, AttributeValue href, OutputFormatTemplate formatFmplate, Template child) {
        stop();
    }

    /**
     * Element and attribute output counts as non-text content, but the build goes on collecting
     * text.
     */
    public void endElement() {
        hasNonTextContent_ = true;
    }

    public void fallback(Template child) {
        stop();
    }

    public void forEach(Expression select, Sort sort, Template child) {
        stop();
    }

    public void message(Template child, boolean terminate) {
        stop();
    }

    public void number(Numbering numbering) {
        stop();
    }

    public void processingInstruction(AttributeValue instrName, Template child) {
        hasNonTextContent_ = true;
        visit(child);
    }

    public void startElement(AttributeValue nodeName, AttributeValue namespaceUri, NamespaceDecl stylesheetNamespaceDecl, AttributeSet[] attributeSets) {
        hasNonTextContent_ = true;
    }

    public void startElement(QName name, NamespaceDecl stylesheetNamespaceDecl, AttributeSet[] attributeSets, LiteralAttribute literalAttribute) {
        hasNonTextContent_ = true;
    }

    public void text(String value, boolean disableOutputEscaping) {
        // Text that disables output escaping cannot be represented by the plain string, so the
        // build stops.
        if(disableOutputEscaping)
            stop();
        else
            text_.append(value);
    }

    public void tryCatch(Template tryTemplate, Template catchTemplate) {
        stop();
    }

    public void unknown(final String uri, Template template) {
        stop();
    }

    public void valueOf(Expression select, boolean disableOutputEscaping) {
        // A value-of with no context dependencies is evaluated once, with a null context, and
        // appended as constant text.
        if(select.getContextDependencies() == Expression.DEP_NONE) {
            if(disableOutputEscaping)
                stop();
            else
                text_.append(select.toStringValue(null));
        } else {
            // The expression is kept only when no text or unknown value precedes it. For example, a
            // template holding just a context-dependent value-of yields empty text, hasCompleteText
            // false and this select as the text expression.
            if(text_.length() == 0 && hasCompleteText_) textExpression_ = select;
            // An unknown value makes the text incomplete, but the build continues. Text after it
            // is still appended, so getText then returns only the known fragments.
            hasCompleteText_ = false;
        }
    }

    public void variableBind(Variable variable) {
        stop();
    }
    
    // ================= </TemplateVisitor> ===================================

    private void stop() {
        continue_ = false;
        hasCompleteText_ = false;
        hasNonTextContent_ = true;
        textExpression_ = null;
    }

    //
    // Member: content string built when calling method buildText(...)
    //
    private StringBuffer text_ = new StringBuffer();
}
