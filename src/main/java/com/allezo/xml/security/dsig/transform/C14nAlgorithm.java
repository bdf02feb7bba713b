package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;

import java.io.OutputStream;

/**
 * Canonical XML (inclusive c14n), with or without comments.
 */
public class C14nAlgorithm
    extends TransformAlgorithm {

  /**
   * http://www.w3.org/TR/2001/REC-xml-c14n-20010315
   */
  public static final String URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  /**
   * http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments
   */
  public static final String URI_WITH_COMMENTS = URI + "#WithComments";

  /**
   * Constructor.
   * @param withComments true for the "with comments" algorithm URI
   */
  public C14nAlgorithm(boolean withComments) {
    this(withComments ? URI_WITH_COMMENTS : URI);
  }

  /**
   * Protected constructor used by derived algorithm classes.
   */
  protected C14nAlgorithm(String uri) {
    super(uri);
  }

  /**
   * Returns whether this algorithm keeps comments, given by its URI.
   */
  public boolean getWithComments() {
    return getUri().endsWith("#WithComments");
  }

  /**
   * Comments are kept if the algorithm keeps them and the input, where it is a node-set
   * of a cursor, contains them.
   */
  protected boolean getWithComments(Data input) {
    return getWithComments() && super.getWithComments(input);
  }

  public boolean canWriteToOutput() {
    return true;
  }

  /**
   * Passes the data on to the output unchanged.
   */
  public void process(ProcessContext cxt, Data input, Output output)
      throws Exception {
    if (input.canWriteToOutput()) {
      input.writeTo(cxt, output);
    } else {
      getCursor(cxt, input).writeTo(output);
    }
  }

  /**
   * Writes the canonical form of the data.
   */
  public void process(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {
    processCanonicalize(cxt, input, output);
  }
}
