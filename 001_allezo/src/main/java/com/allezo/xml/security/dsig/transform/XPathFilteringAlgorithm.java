package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;

import java.io.OutputStream;

/**
 * XPath Filtering transform algorithm.
 */
public class XPathFilteringAlgorithm
    extends TransformAlgorithm {

  /**
   * http://www.w3.org/TR/1999/REC-xpath-19991116
   */
  public static final String URI = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  /**
   * Constructor.
   */
  public XPathFilteringAlgorithm() {

    super(URI);
  }

  /**
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#canWriteToOutput()
   */
  public boolean canWriteToOutput() {

    return true;
  }

  /**
   * Does nothing.
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, com.allezo.xml.output.Output)
   */
  public void process(ProcessContext cxt, Data input, Output output)
      throws Exception {
  }

  /**
   * Does nothing.
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, java.io.OutputStream)
   */
  public void process(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {
  }
}
