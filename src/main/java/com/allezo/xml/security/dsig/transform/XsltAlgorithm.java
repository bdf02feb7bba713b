package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * XSLT transform algorithm.
 */
public class XsltAlgorithm
    extends TransformAlgorithm {

  /**
   * http://www.w3.org/TR/1999/REC-xslt-19991116
   */
  public static final String URI = "http://www.w3.org/TR/1999/REC-xslt-19991116";

  /**
   * Transformation.
   */
  private Transformation transformation_;

  /** The stylesheet element read, written again by writeParameters */
  private XmlCursor stylesheet_;

  /**
   * Constructor.
   */
  public XsltAlgorithm() {
    super(URI);
  }

  /**
   * Get the Transformation.
   * @return the Transformation, or null if not set
   */
  public Transformation getTransformation() {
    return transformation_;
  }

  /**
   * Set the Transformation.
   * @param transformation the Transformation to set
   */
  public void setTransformation(Transformation transformation) {
    transformation_ = transformation;
  }

  /**
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#canWriteToOutput()
   */
  public boolean canWriteToOutput() {
    return true;
  }

  /**
   * Process to an OutputStream, wrapped into an XmlResult.
   *
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, java.io.OutputStream)
   */
  public void process(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {
    process(cxt, input, new XmlResult(output));
  }

  /**
   * Process to an Output, wrapped into an XmlResult.
   *
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, com.allezo.xml.output.Output)
   */
  public void process(ProcessContext cxt, Data input, Output output)
      throws Exception {
    process(cxt, input, new XmlResult(output));
  }

  /**
   * Process to the given result.
   *
   * @param cxt the processing context
   * @param input the Data input
   * @param result the output
   * @throws Exception if an error occurs
   */
  protected void process(ProcessContext cxt, Data input, XmlResult result)
      throws Exception {

    if (transformation_ == null) {
      throw new IllegalStateException("no transformation set");
    }

    XmlSource source = null;

    // if the object is a byte stream, read the data
    if (input.canProvideInputStream()) {

      source = new XmlSource(input.getUri(), input.getInputStream(), false);
    }
    // then try to have it write itself to a ModelOutput
    else if (input.canWriteToOutput()) {

      ModelOutput output = new ModelOutput(transformation_.createNodeNamePool());
      input.writeTo(cxt, output);
      output.endDocument();

      source = new XmlSource("");
      source.setData(output.getDocumentRoot().toCursor());
    }
    // otherwise write the data to bytes and read from those
    else {

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      input.writeTo(cxt, baos);

      source = new XmlSource(baos.toByteArray());
    }

    // transform
    transformation_.transform(source, result);
  }

  /**
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#hasParameters()
   */
  protected boolean hasParameters() {
    return true;
  }

  /**
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#readParameters(
   *      com.allezo.xml.security.dsig.ReadContext)
   */
  protected void readParameters(ReadContext cxt)
      throws XmlConfigException, IOException {

    // load the stylesheet document
    cxt.toRequiredFirstChildElement();

    XmlSource source = new XmlSource(cxt.getCursor().getDocumentBaseUri());
    source.setData(cxt.getCursor());
    transformation_ = Stylesheet.create(source);
    stylesheet_ = cxt.getCursor().duplicate();
  }

  /**
   * Writes the stylesheet element that was read.
   */
  protected void writeParameters(Output output) throws IOException {
    stylesheet_.writeTo(output);
  }
}
