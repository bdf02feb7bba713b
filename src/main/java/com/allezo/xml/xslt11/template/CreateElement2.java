/*
 * Starts an output element that copies the local name of the current context node. Its namespace
 * comes either from a constant or from an XPath expression evaluated against the context. Each
 * constructor sets only one of the two sources, and instantiate prefers the expression whenever it
 * is non-null.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CreateElement2 extends Template implements ExpressionHolder
{
    private Expression namespaceExpr_;
    private String namespaceConstant_;

    public CreateElement2(String namespaceConstant)
    {
        namespaceConstant_ = namespaceConstant;
    }

    public CreateElement2(Expression namespaceExpr)
    {
        namespaceExpr_ = namespaceExpr;
    }
    
    public void replaceExpression(Expression oldExpr, Expression newExpr)
    {
        // The comparison is by identity, so only this exact expression object is replaced and any
        // other expression is ignored.
        if (namespaceExpr_==oldExpr) namespaceExpr_=newExpr;
    }
    
    public void accept(TemplateVisitor visitor)
    {
        visitor.startElementContextLocalName(this,namespaceExpr_,namespaceConstant_);
    }
    
    public void instantiate(XsltContext context) throws IOException
    {
        String name = context.getNode().getNodeLocalName();
        String localName = name;
        String prefix = null;
        String uri    = (namespaceExpr_ != null) ? namespaceExpr_.toStringValue(context) :
                                                   namespaceConstant_;
        // A null URI and an empty string both mean no namespace, so the element is written
        // unqualified. A non-empty URI gets the empty prefix, which makes it the default namespace
        // of the new element.
        if (uri != null && uri.length() != 0) {
            prefix="";
        } else {
            uri = null;
        }       
        context.output.startElement(uri,name,null,
            context.isCDataSectionElement(uri,localName));
        // The default-namespace declaration is emitted after startElement so that it belongs to
        // the element just opened.
        if (uri !=null) {
            context.output.addNamespace(prefix,uri,false);
        }
    }
}
