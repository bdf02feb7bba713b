/*
 * Applies an XSLT stylesheet to the signed data. readContent compiles the Transform element's
 * first child into a Transformation, or setTransformation supplies one. Both public process
 * overloads wrap their destination in an XmlResult and share one path, which picks an input form
 * from the data and runs the transformation. A transformation must be present before process is
 * called.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.SignatureInput;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Transform that applies an XSLT stylesheet as a transform.
 * <p/>
 * The stylesheet is read from the first child element of
 * the Transform element.
 */
public class XsltMethod extends TransformMethod {
    public static final String ALGORITHM_URI =
        "http://www.w3.org/TR/1999/REC-xslt-19991116";

    public XsltMethod() {
    }

    //-------------------------------------------------------------------------
    //  Abstract Methods
    //-------------------------------------------------------------------------

    public String getAlgorithmUri() {
        return ALGORITHM_URI;
    }

    //-------------------------------------------------------------------------
    //  Public Methods
    //-------------------------------------------------------------------------

    /**
     * Returns the transformation for this XSLT transform.
     */
    public Transformation getTransformation() {
        return transformation_;
    }

    public void setTransformation(Transformation transformation) {
        transformation_ = transformation;
    }

    //-------------------------------------------------------------------------

    public boolean canWriteToOutput() {
        return true;
    }

    public void process(ProcessContext context, Data data, OutputStream out)
        throws Exception {
        process(context, data, new XmlResult(out));
    }
    
    public void process(ProcessContext context, Data data, Output output) throws Exception {
        process(context, data, new XmlResult(output));
    }

    protected void process(ProcessContext context, Data data, XmlResult result) throws Exception {
        // Fails before reading any data when neither readContent nor setTransformation has
        // provided a transformation.
        if (transformation_ == null) {
            throw new IllegalStateException("no transformation set");
        }

        XmlSource source = null;
        // The input form is chosen in order of preference: a byte stream with the data's URI, then
        // an in-memory model built from the data's Output, then serialized bytes.
        if (data.canProvideInputStream()) {
            source = new XmlSource(data.getUri(), data.getInputStream(), false);
        }
        else if (data.canWriteToOutput()) {
            //
            //  Build a local data model
            //
            ModelOutput mOutput = new ModelOutput(transformation_.createNodeNamePool());
            data.write(context, mOutput);

            source = new XmlSource("");
            source.setData(mOutput.getDocumentRoot().toCursor());
        }
        else {
            //
            //  Create data as byte[]
            //
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            data.write(context, out);
            source = new XmlSource(out.toByteArray());
        }
        transformation_.transform(source, result);
    }

    //-------------------------------------------------------------------------
    //  I/O
    //-------------------------------------------------------------------------

    protected void readContent(SignatureInput input)
        throws XmlConfigException, IOException {
        input.toRequiredFirstChildElement();
        // The stylesheet takes the base URI of its containing document, so relative references
        // inside it resolve against that document; afterwards the input returns to the Transform
        // element.
        XmlSource source = new XmlSource(input.getCursor().getDocumentBaseUri());
        source.setData(input.getCursor());
        transformation_ = Stylesheet.create(source);
        input.toParent();
    }

    protected void writeContent(OutputContext context) {
        throw new Error("not implemented");
    }

    //-------------------------------------------------------------------------
    //  Fields
    //-------------------------------------------------------------------------

    private Transformation transformation_;
}
