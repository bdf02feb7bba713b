package com.allezo.xml.xslt11.trace;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.parser.ParseListener;
import com.allezo.xml.xslt11.parser.XsltParseContext;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;

/**
 * A ParseListener that creates proxy objects for XSLT entities and
 * notifies a Tracer about entity calls.<br>
 * Templates are proxied as TraceTemplates, template rules as
 * TraceTemplateRules and XPaths as Expressions or Patterns resp. The proxy
 * entities notify the Tracer when they have been called and then delegate
 * all calls to the original entity.
 */
public class TraceParseListener implements ParseListener {

    /**
     * Constructor for a TraceParseListener.
     * @param tracer the tracer to notify about entity calls
     */
    public TraceParseListener(Tracer tracer) {
        tracer_ = tracer;
    }
    
	public void startParse(XsltParseContext ctx) {
	    // Kept because expressions and patterns arrive without a node. Their location is taken
	    // from the element currently being parsed.
	    context_ = ctx;
	}
	public void startParseStylesheet(XmlCursor node) {
	}
	
	/**
	 * Attribute values are not traced and are returned unchanged.
	 */
	public AttributeValue attributeValueParsed(AttributeValue attr, String orgExpr) {
	    return attr;
	}
	public Expression expressionParsed(Expression expr, String orgExpr) {
        // getLocation() reads context_, so startParse must run before any expression or pattern is
        // parsed.
        return new TraceExpression(tracer_, getLocation(), expr, orgExpr);
	}
	public Pattern patternParsed(Pattern pattern, String orgExpr) {
	    return new TracePattern(tracer_, getLocation(), pattern, orgExpr);
	}
	public Sort sortParsed(Sort sort, XmlCursor node) {
	    return sort;
	}

	public Template templateParsed(Template templ, XmlCursor node) {
		// A template is wrapped only while an element is current. Otherwise it is returned
		// unchanged and never appears in the trace.
		if (context_.getCurrentElement() != null) {
			String name = node.getNodeName();
			// The node name becomes the name attribute of the template element in the trace; a
			// text node has no name and is named by its type.
			if (name == null) name = node.getNodeTypeName();
			return new TraceTemplate(tracer_, getLocation(node), templ, name); 
		}
		return templ;
	}
	public TemplateRule templateRuleParsed(TemplateRule rule, XmlCursor node) {
	    return new TraceTemplateRule(tracer_, getLocation(node), rule);
	}
	
	public void endParseStylesheet() {
	}
	public void endParse() {
	}
	
	private Location getLocation() {
	    return getLocation(context_.getCurrentElement());
	}
	private Location getLocation(XmlCursor node) {
	    // A null node gives uri null and line -1, so both attributes are left out of the trace.
	    return node != null ? new Location(node.getNodeBaseUri(), node.getNodeLineNumber()):
	        				  new Location(null, -1);
	}
	
	
	
	
	
	
	private Tracer tracer_;
	private XsltParseContext context_;
}
