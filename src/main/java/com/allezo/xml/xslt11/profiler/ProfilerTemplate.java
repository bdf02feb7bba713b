/*
 * Puts itself in place of a template rule's body: it keeps the rule's current template as its
 * child and installs itself in the rule. Each instantiation through the rule then runs the
 * original body inside the peer's startNode and endNode calls. Visitors are sent straight to the
 * original body.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateVisitor;

import java.io.IOException;

class ProfilerTemplate extends Template implements ProfilerItem {

    public ProfilerTemplate(TemplateRule rule, ProfilerItemPeer peer) {
        rule_ = rule;
        peer_ = peer;
        peer_.setItem(this);
        // The body must be read before setTemplate replaces it with this wrapper, or the wrapper
        // would end up holding itself.
        template_ = rule.getTemplate();
        addChild(template_);
        rule.setTemplate(this);
    }

    public boolean isParentItem() {
        return true;
    }

    public String getType() {
        return "TemplateRule";
    }

    public String getDescription() {
        return rule_.getAttributes();
    }

    public ProfilerItemPeer getPeer() {
        return peer_;
    }

    /**
     * Forwarding lets visitors walk the original body and skip this wrapper.
     */
    public void accept(TemplateVisitor visitor) {
        template_.accept(visitor);
    }

    public void instantiate(XsltContext cx) throws IOException {
        peer_.startNode();
        // The finally block closes the profiler node even when instantiation throws an
        // IOException, so starts and ends stay paired.
        try {
            super.instantiate(cx, template_);
        } finally {
            peer_.endNode();
        }
    }

    private TemplateRule rule_;
    private Template template_;
    private ProfilerItemPeer peer_;
    private int  index_;
    private String display_;
}
