/*
 * Wraps a Template so the profiler can measure it. instantiate brackets the wrapped template's
 * instantiate with startNode and endNode on the ProfilerEntry, while accept passes visitors
 * straight to the wrapped template. The constructor registers this wrapper with its entry and
 * takes over the wrapped template's relations through transferRelations. The reported type is the
 * simple class name of the wrapped template, and the source string serves as both description and
 * toString.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateVisitor;

import java.io.IOException;

/**
 * Profiler wrapper for the Template objects of an XSLT stylesheet.
 */
class TemplateItem extends Template implements ProfilerItem {

    /*----------------------- PUBLIC API -----------------------*/
    
    public TemplateItem(Template template, String source, ProfilerEntry entry) {
        template_ = template;
        source_ = source;
        entry_ = entry;
        entry_.setItem(this);
        String name = template.getClass().getName();
        int pos = name.lastIndexOf('.');
        // Example: a class named "a.b.CopyOf" gives "CopyOf"; a name without a dot is used whole.
        type_ = pos == -1 ? name : name.substring(pos + 1);
        transferRelations(template);
    }
    
    /*----------------------- IMPLEMENTED API -----------------------*/
    
    /**
     * @return <code>true</code>.
     */
    public boolean isParentItem() {
        return true;
    }
    
    /*----------- OVERRIDDEN/INHERITED METHODS -----------*/
    
    public void accept(TemplateVisitor visitor) {
        template_.accept(visitor);
    }
    
    public void instantiate(XsltContext context, Output out) throws IOException {
        // Only the wrapped template's own work falls between startNode and endNode.
        entry_.startNode();
        template_.instantiate(context,out);
        entry_.endNode();
    }
    
    public String toString() {
        return source_;
    }
    
    public String getType() {
        return type_;
    }
    
    public String getDescription() {
        return source_;
    }
    
    public void finishSetup() {
        /* do nothing */
    }
    
    /*----------------------- FIELDS -----------------------*/
    
    protected ProfilerEntry entry_;
    protected Template template_;
    private String source_;
    private String type_;
}

// end of TemplateItem.java
