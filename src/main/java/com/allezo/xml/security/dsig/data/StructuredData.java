/*
 * Base for data that serializes itself as XML: subclasses write to an Output, and the stream
 * overload builds an XML Output with the stored indent flag and passes it to them.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.XmlResult;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.OutputStream;

public abstract class StructuredData extends Data
{
    private boolean indent_;

    public StructuredData(String uri, boolean indent)
    {
        super(uri);
        indent_ = indent;
    }

    public boolean canWriteToOutput()
    {
        return true;
    }

    public abstract void writeTo(ProcessContext context, Output output)
        throws Exception;

    public void writeTo(ProcessContext context, OutputStream out) throws Exception
    {
        // A fresh Output is built on each call, so indentation always follows the flag given at
        // construction.
        OutputFormat fmt = new OutputFormat("xml");
        fmt.setIndent(indent_);
        Output output = OutputFactory.createOutput(fmt, new XmlResult(out));
        writeTo(context, output);
    }
}
