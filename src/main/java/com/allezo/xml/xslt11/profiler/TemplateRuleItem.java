package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.Variable;

import java.io.IOException;

class TemplateRuleItem extends TemplateRule implements ProfilerItem {
    
    /*----------------------- PUBLIC API -----------------------*/
    
    public TemplateRuleItem(TemplateRule rule, ProfilerEntry entry) {
        super(rule);
        rule_ = rule;
        entry_ = entry;
        entry_.setItem(this);
    }
    
    /*----------------------- IMPLEMENTED API -----------------------*/
    
    /**
     * @return <code>true</code>.
     */
    public boolean isParentItem() {
        return true;
    }
    
    /*----------- OVERRIDDEN/INHERITED METHODS -----------*/

    public void applyTemplate(XsltContext context, Output out, 
                              Variable[] params, XObject[] values)
    throws IOException {
        entry_.startNode();
        super.applyTemplate(context, out, params, values);
        entry_.endNode();
    }

    public String getType() {
        // Every rule reports this fixed type, unlike TemplateItem, which derives its type from the
        // wrapped class.
        return "TemplateRule";
    }

    public String getDescription() {
        // The description is the attribute text of the original rule.
        return rule_.getAttributes();
    }

    public void finishSetup() {
        /* do nothing */
    }

    public ProfilerEntry getEntry() {
        return entry_;
    }
    
    /*----------------------- FIELDS -----------------------*/
    
    private TemplateRule rule_;
    private ProfilerEntry entry_;
    
    private int index_;
    private String display_;
}

// end of TemplateRuleItem.java
