package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlResult;
import com.allezo.xml.output.ExclC14nOutput;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.dsig.data.Data;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for Exclusive "Canonical" XML algorithms.
 */
public class ExclC14nAlgorithm
    extends C14nAlgorithm {

  /**
   * http://www.w3.org/2001/10/xml-exc-c14n#
   */
  public static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";

  /**
   * http://www.w3.org/2001/10/xml-exc-c14n#WithComments
   */
  public static final String URI_WITH_COMMENTS
      = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

  /**
   * Constructor.
   * @param withComments true for the "with comments" algorithm URI
   */
  public ExclC14nAlgorithm(boolean withComments) {

    this(withComments ? URI_WITH_COMMENTS : URI);
  }

  /**
   * Protected constructor used by derived algorithm classes.
   */
  protected ExclC14nAlgorithm(String uri) {
    super(uri);
  }

  /**
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#getC14nOutput(
   *      com.allezo.xml.security.dsig.data.Data, java.io.OutputStream)
   */
  protected Output getC14nOutput(Data input, OutputStream outstream)
      throws IOException {
    XmlResult result = new XmlResult(outstream);
    OutputFormat format = new OutputFormat();
    format.setMethod("c14n-exclusive");
    format.setC14nWithComments(getWithComments(input));
    return new ExclC14nOutput(format, result);
  }
}
