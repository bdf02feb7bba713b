package com.allezo.xml.output;

import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.util.XmlUtil;

import java.io.IOException;

/**
 * Default implementation of Output: delegates to HtmlOutput
 * or XmlOutput.
 */
public class DefaultOutput extends ProxyOutput {


    /**
     * Records events until the output method is known, then hands what it recorded to an
     * HtmlOutput or XmlOutput via writeTo.
     */
    private class Recorder extends ResultTreeRecorder {
        
        public Recorder(OutputFormat outputFormat, String systemId) {
            super(outputFormat, systemId);
        }

        public void startElement(String namespaceUri, String tagName,
                NamespaceDecl context, boolean isCDataSectionElement) throws IOException {
            // The first element decides the method. A name "html" in any letter case with no
            // namespace selects HTML, anything else XML.
            switchToRealBuilder(tagName.equalsIgnoreCase("html") && namespaceUri == null);
            // output_ now refers to the real builder, so the element goes there and not to this
            // recorder.
            DefaultOutput.this.output_.startElement(namespaceUri, tagName, context, isCDataSectionElement);
        }

        public void switchToRealBuilder(boolean htmlMethod) throws IOException {
            if (htmlMethod)
                DefaultOutput.this.output_ = new HtmlOutput(outputFormat_, result_);
            else DefaultOutput.this.output_ = new XmlOutput(outputFormat_, result_);
            isRealBuilder_ = true;
            writeTo(DefaultOutput.this.output_);
        }
        
    
        public void addText(String text) throws IOException {
            int length = (text == null) ? 0 : text.length();
            if (length > 0) {
                // Whitespace-only text is still recorded. Any other text before the first element
                // commits to XML output.
                if (!XmlUtil.isWhitespaceString(text)) {
                    switchToRealBuilder(false);
                    DefaultOutput.this.output_.addText(text);
                }
                else super.addText(text);
            }
        }
    
        public void addTextUnescaped(String text) throws IOException {
            int length = (text == null) ? 0 : text.length();
            if (length > 0) {
                if (!XmlUtil.isWhitespaceString(text)) {
                    switchToRealBuilder(false);
                    DefaultOutput.this.output_.addTextUnescaped(text);
                }
                else super.addTextUnescaped(text);
            }
        }
        
    }

    /**
     * Constructs a default XML output.
     * This output, by default, detects the existence of a root element with
     * name "html" and no namespace (utilizing implementations to create a 
     * {@link HtmlOutput} or {@link XmlOutput} as appropriate.
     * @param outputFormat the OutputFormat instance
     * @param result an XmlResult instance
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public DefaultOutput(OutputFormat outputFormat, XmlResult result) throws IOException {
        super(outputFormat, result.getUri());
        result_ = result;
        isRealBuilder_ = false;
        output_ = new Recorder(outputFormat, getUri());
    }

    public void endDocument() throws IOException {
        // Without any element or non-whitespace text, XML output is still chosen.
        if (!isRealBuilder_)
            ((Recorder)output_).switchToRealBuilder(false); // default is xml
        output_.endDocument();
    }

//-----------------------------------------------------------------------------
// private
//-----------------------------------------------------------------------------
    
    private boolean isRealBuilder_;
    private XmlResult result_;
    
}
