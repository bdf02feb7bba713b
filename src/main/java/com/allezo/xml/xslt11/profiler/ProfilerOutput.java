/*
 * Collects transformation output in memory for the profiler. Each instance renders into its own
 * byte buffer through an Output that OutputFactory builds for the given format. getSubOutput
 * creates a child instance for each secondary result document, with its URI resolved against this
 * one's. The public constructor names the main result "output". getOutput returns the buffered
 * bytes, and getOutputMethod returns the format's method as it was captured at construction.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.XmlResult;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.ProxyOutput;
import com.allezo.xml.util.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Specializes a result builder so that the Xslt processor builds multiple
 * output documents.
 */
class ProfilerOutput extends ProxyOutput {
    
    public ProfilerOutput(OutputFormat format)
        throws IOException {
        this("output", format);
    }
    
    private ProfilerOutput(String uri, OutputFormat format)
        throws IOException {
        super(format, uri);
        // out_ is already set at this point because field initializers run right after super
        // returns, so the result writes into this instance's own buffer.
        XmlResult xmlResult = new XmlResult(getUri(), out_, true);
        this.output_ = OutputFactory.createOutput(getOutputFormat(), xmlResult);
        outputMethod_ = outputFormat_.getMethod();
    }
    
    public byte[] getOutput() {
        return out_ == null ? new byte[0] : (out_.toByteArray());
    }
    
    public String getOutputMethod() {
        return outputMethod_;
    }
    
    public Output getSubOutput(String href, OutputFormat format)
        throws IOException {
        try {
            String uri = UriUtil.getUri(href, getUri());
            ProfilerOutput resultBuilder = new ProfilerOutput(uri, format);
            if (subResultBuilders_ == null) {
                subResultBuilders_ = new Vector();
            }
            subResultBuilders_.addElement(resultBuilder);
            return resultBuilder;
        } catch (Exception e) {
            // The null return is reached only if convertException returns without throwing.
            convertException(e);
            return null;
        }
    }
    
    private ByteArrayOutputStream out_ = new ByteArrayOutputStream();
    private Vector subResultBuilders_;
    private String outputMethod_;
}
