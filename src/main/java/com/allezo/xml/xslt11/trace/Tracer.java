package com.allezo.xml.xslt11.trace;

import com.allezo.xml.util.XmlWriter;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Traces the linear execution path of a stylesheet.
 * <p>
 * trace:trace ::= expr | pattern | template | templateRule<br>
 * expr ::= text()<br>
 * pattern ::= text()<br>
 * template ::= name (template)<sup>*</sup>&gt;<br>
 * templateRule ::= (template | templateRule)<sup>*</sup><br>
 * <br>
 * trace, expr, expr, pattern, template, name, templateRule, template,
 * /template, template, template, /template, /template, /template,
 * /templateRule, templateRule, template, /template, /templateRule,
 * /trace
 */
public class Tracer {

    /**
     * Start the tracing.
     * Produces some XML declaration and the trace element's opening tag.
     */
    public void start() {
		try {
			// A new writer to System.out is created on every start.
			out_ = new XmlWriter(System.out, "iso-8859-1", true); 
		}
		catch (UnsupportedEncodingException e) {
			// ISO-8859-1 is a charset every Java platform must support.
			throw new InternalError(e.toString()); // can't happen
		}
		uris_.clear();
		uriIds_.clear();
		out_.println("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
		startElementOpen("trace", null);
		startElementClose();
		out_.println();
		out_.increaseTab();
    }
    /**
     * End the tracing.
     * Produces the uri table and the trace element's ending tag.
     */
    public void end() {
        try {
            // The URI table comes last because ids are handed out only as traced entities need
            // them.
            printUris();
            // Indentation is lowered first so the closing tag lines up with the opening trace tag.
            out_.decreaseTab();		
            endElement("trace");		
            out_.println();
            // Flushed, not closed: the writer wraps System.out, where the result follows.
            out_.flush();
        }
        finally {
            // Cleared even on failure, so callbacks after end() write nothing.
            out_ = null;
        }
    }
    
    /**
     * Adds the expr element.
     * @param location the expression's location in the XSLT source
     * @param expr the original expression object to proxy
     * @param source textual representation of the expression
     */
    public void expression(Location location, Expression expr, String source) {
        // Callbacks before start() or after end() are ignored because out_ is null then.
        if (out_ != null) {
            startElementOpen("expr", location); 
            startElementClose();
        	out_.printText(source);
        	endElement("expr");
        	out_.println();
        }
    }
    
    /**
     * Adds the pattern element.
     * @param location the pattern's location in the XSLT source
     * @param pattern the original pattern object to proxy
     * @param source textual representation of the pattern
     */
    public void pattern(Location location, Pattern pattern, String source) {		
        
        if (out_ != null) {
            startElementOpen("pattern", location);
            startElementClose();
            out_.printText(source);
            endElement("pattern");
            out_.println();
        }
    }
    
    /**
     * Adds the template start element.
     * @param location the template's location in the XSLT source
     * @param template the original Template object to proxy
     * @param instruction the template's instruction name
     */
    public void templateStarted(Location location, Template template, String instruction) {
        if (out_ != null) {
            startElementOpen("template", location);
            // Must come before startElementClose so that the attribute lands inside the open tag.
            out_.printAttribute("name", instruction);
            startElementClose();
            out_.println();
            // Paired with decreaseTab in templateEnded. Both must run for the indentation to stay
            // balanced.
            out_.increaseTab();
        }
    }
    
    /**
     * Adds the template end element.
     * @param location the template's location in the XSLT source
     * @param template the original Template object to proxy
     * @param instruction the template's instruction name
     */
    public void templateEnded(Location location, Template template, String instruction) {
        if (out_ != null) {
            out_.decreaseTab();
            endElement("template");
            out_.println();
        }
    }
    
    /**
     * Adds the templateRule start element.
     * @param location the templateRule's location in the XSLT source
     */
    public void templateRuleStarted(Location location, TemplateRule rule) {		
        if (out_ != null) {
            startElementOpen("templateRule", location);
            startElementClose();
            out_.println();
            out_.increaseTab();
        }
    }
    
    /**
     * Adds the templateRule end element.
     * @param location the templateRule's location in the XSLT source
     */
    public void templateRuleEnded(Location location, TemplateRule rule) {		
        if (out_ != null) {
            out_.decreaseTab();
            endElement("templateRule");
            out_.println();
        }
    }

    
    /**
     * Writes an opening element without closing bracked, optional line and uri
     * information is printed.
     * @param name element name
     * @param location element's location in the XSLT source
     */
    private void startElementOpen(String name, Location location) {
        out_.printOpen();
        out_.print(name);
        if (location != null) {
	        // The URI is written as a short numeric id. Each full URI is listed once, in the uri
	        // elements written by end().
	        if (location.uri != null) {
	        	out_.printAttribute("uri", getUriId(location.uri));
	        }
	        // A line of -1 means unknown and is left out.
	        if (location.line != -1) {
	        	out_.printAttribute("line", String.valueOf(location.line));
	        }
        }
    }
    
    /**
     * Writes the closing bracket of an opening element.
     */
    private void startElementClose() {
        out_.printClose();
    }
    
    /**
     * Writes the closing tag of an element.
     * @param name element name
     */
    private void endElement(String name) {
        out_.printOpenSlash();
        out_.print(name);
        out_.printClose();
    }
    
    /**
     * This method maps an uri to a numeric id.
     * If the uri is assigned to an id, that id is returned, if no id has been
     * assigned yet, the uri is assigned a new id and that id returned. 
     * @param uri the uri string
     * @return the uri id
     */
    private String getUriId(String uri) {
    	// indexOf compares with equals, so equal URI strings share one id.
    	int pos = uris_.indexOf(uri);
    	
    	String id;
    	if (pos == -1) {
    		// Ids are insertion indices: the first new URI gets "0" and the next "1". A repeated
    		// URI keeps its first id.
    		id = String.valueOf(uris_.size());
    		uris_.addElement(uri);
    		uriIds_.addElement(id);
    	}
    	else {
    		id = (String) uriIds_.elementAt(pos);
    	}
    	return id;
    }
    
    /**
     * Writes uri table elements for all uris used.
     */
    private void printUris() {
    	int n = uris_.size();
    	for (int i = 0; i < n; i++) {
		    // A null location keeps uri elements free of uri and line attributes.
		    startElementOpen("uri", null);
		    out_.printAttribute("id", (String) uriIds_.elementAt(i));
    		startElementClose();
    		out_.printText((String) uris_.elementAt(i));
    		endElement("uri");
    		out_.println();
    	}
    }
    

    private XmlWriter out_;
	/**
	 * These are parallel vectors: uriIds_ at index i holds the id of the URI at index i of uris_.
	 */
	private Vector uris_ = new Vector();
	private Vector uriIds_ = new Vector();
}
