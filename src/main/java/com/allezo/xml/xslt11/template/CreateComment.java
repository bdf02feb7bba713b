package com.allezo.xml.xslt11.template;

import com.allezo.util.StringUtil;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Represents an &lt;xsl:comment&gt; instruction. A <code>CreateComment</code>
 * evaluates its template and adds a comment with its value.
 */
public class CreateComment extends Template {
    private Template template_;

    /**
     * Creates a new instance of CreateComment
     */
    public CreateComment(Template commentTemplate) {
        template_ = addChild(commentTemplate);
    }

    public void accept(TemplateVisitor visitor) {
        visitor.comment(template_);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        String comment = instantiate(c, template_);
        if (comment.indexOf("--") != -1) {
            // separate adjacent dashes with a space; single dashes stay
            c.reportRecoverableError("comment '" + comment
                    + "' contains the invalid characters '--'", null);
            while (comment.indexOf("--") != -1) {
                comment = StringUtil.replace(comment, "--", "- -");
            }
        }
        // A trailing dash would join the closing "-->". A space is appended, e.g. "x-" becomes "x-
        // ", and the error is recoverable.
        if (comment.endsWith("-")) {
            c.reportRecoverableError("comment '" + comment
                    + "' ends with invalid character '-'", null);
            comment += ' ';
        }
        r.addComment(comment);
    }
}
