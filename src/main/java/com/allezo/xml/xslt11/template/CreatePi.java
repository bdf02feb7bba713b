package com.allezo.xml.xslt11.template;

import com.allezo.util.StringUtil;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

/**
 * Represents an &lt;xsl:processing-instruction&gt; instruction. A
 * <code>CreatePi</code> adds a PI of the given name with the contents
 * of the template as its value.
 */
public class CreatePi extends Template {
    private Template template_;
    private AttributeValue name_;

    /**
     * Creates a new instance of CreatePi.
     */
    public CreatePi(AttributeValue name, Template pitemplate) {
        name_ = name;
        template_ = addChild(pitemplate);
    }

    public void accept(TemplateVisitor visitor) {
        visitor.processingInstruction(name_, template_);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        String target = name_.evaluate(c);
        // The data is built before the target checks, so the content template runs even when the
        // target is then rejected.
        String data = instantiate(c, template_);
        // The target must be an NCName; only the colon is checked here.
        if (target.indexOf(':') != -1) {
            throw new XsltException("pi target '" + target
                    + "' is not a ncname");
        }
        // "xml" is rejected in any letter case, e.g. "XML" or "Xml".
        if (target.equalsIgnoreCase("xml")) {
            throw new XsltException("pi target cannot be 'xml'");
        }
        // "?>" would end the instruction early. It is spaced out, e.g. "a?>b" becomes "a? >b", and
        // the error is recoverable.
        if (data.indexOf("?>") != -1) {
            c.reportRecoverableError("the processing instruction '" + data
                    + "' contains the invalid characters '?>'", null);
            data = StringUtil.replace(data, "?>", "? >");
        }
        r.addProcessingInstruction(target, data);
    }
}
