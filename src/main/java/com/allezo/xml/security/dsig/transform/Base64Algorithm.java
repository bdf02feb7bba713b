package com.allezo.xml.security.dsig.transform;

import com.allezo.io.FileUtil;
import com.allezo.xml.XmlResult;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.TextOutput;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.security.dsig.util.Base64;

import java.io.OutputStream;

/**
 * Base64 transform algorithm: passes the Data through a base64 stream.
 */
public class Base64Algorithm
    extends TransformAlgorithm {

  /**
   * http://www.w3.org/2000/09/xmldsig#base64
   */
  public static final String URI = "http://www.w3.org/2000/09/xmldsig#base64";

  /**
   * Constructor.
   */
  public Base64Algorithm() {
    super(URI);
  }

  /**
   * Returns false.
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#canWriteToOutput()
   */
  public boolean canWriteToOutput() {
    return false;
  }

  /**
   * Not supported.
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, com.allezo.xml.output.Output)
   */
  public void process(ProcessContext cxt, Data input, Output output)
      throws Exception {
    throw new UnsupportedOperationException();
  }

  /**
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, java.io.OutputStream)
   */
  public void process(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {

    Base64.OutputStream base64Output
        = new Base64.OutputStream(output, 0);

    // copy an octet stream straight through the base64 stream
    if (input.canProvideInputStream()) {

      FileUtil.copy(input.getInputStream(), base64Output);
    }
    // or see if can write to streams
    else if (input.canProvideCursor() || input.canWriteToOutput()) {

      // write to a "text" Output, which takes the text nodes and writes
      // them to the wrapped OutputStream instead of writing them as an
      // XML document
      OutputFormat format = new OutputFormat("text");
      XmlResult result = new XmlResult(base64Output);
      if (input.canProvideCursor()) {
        XmlCursor cursor = input.getCursor();
        cursor.writeTo(format, result);
      } else {
        Output base64TextOutput = new TextOutput(format, result);
        input.writeTo(cxt, base64TextOutput);
      }
    } else {
      // otherwise let the data write itself to the base64 stream
      input.writeTo(cxt, base64Output);
    }

    base64Output.flush();
  }
}
