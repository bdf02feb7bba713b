package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * A <code>Choose</code> represents an &lt;xsl:choose&gt;
 */
public class Choose extends Template implements TemplateHolder {
    /** @serial */
    private Template otherwise_;
    /** @serial */
    private Condition[] when_;

    /**
     * Constructor for <code>Choose</code>
     *
     * @param when      array of <code>Condition</code>s
     * @param otherwise action to perform if no conditions match
     */
    public Choose(Condition[] when, Template otherwise) {
        when_ = when;
        for (int i = 0; i < when.length; i++) {
            addChild(when[i]);
        }
        otherwise_ = addChild(otherwise);
    }

    /**
     * Only the otherwise slot is matched here, by identity; the when conditions are not replaced
     * through this method.
     */
    public void replaceTemplate(Template oldTemplate, Template newTemplate) {
        if (otherwise_ == oldTemplate)
            otherwise_ = newTemplate;
    }

    public void accept(TemplateVisitor visitor) {
        visitor.choose(when_, otherwise_);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        // The first when whose test is true runs its template and ends the choose. Later whens are
        // not tested, and otherwise runs only when none matched.
        for (int i = 0; i < when_.length; i++)
            if (when_[i].test(c, r))
                return;
        instantiate(c, r, otherwise_);
    }
}
