package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.CursorWriter;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.data.Data;

import java.io.OutputStream;

/**
 * Enveloped signature transform: writes the signature document through a
 * filter keyed on the serial id of the
 * {@link com.allezo.xml.security.dsig.SignatureElement Signature element}.
 */
public class EnvelopedSigAlgorithm
    extends TransformAlgorithm {

  /**
   * http://www.w3.org/2000/09/xmldsig#enveloped-signature
   */
  public static final String URI = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

  /**
   * Constructor.
   */
  public EnvelopedSigAlgorithm() {
    super(URI);
  }

  /**
   * Returns true.
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#canWriteToOutput()
   */
  public boolean canWriteToOutput() {
    return true;
  }

  /**
   * Given the Data as input, use an {@link com.allezo.xml.cursor.CursorWriter}
   * to write the transformed data to the given output.
   *
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, com.allezo.xml.output.Output)
   */
  public void process(ProcessContext cxt, Data input, Output output)
      throws Exception {

    if (cxt.validating()) {

      // the input must be a cursor on the document holding the signature
      XmlCursor cursor = null;
      boolean isDup = false;
      if (input.canProvideCursor()) {

        cursor = input.getCursor();
        XmlCursor sigCursor = cxt.getSigCursor();
        isDup = sigCursor.isDuplicate(cursor);
      }

      if (!isDup) {
        throw new XmlSignatureException(
            "enveloped signature transform needs signature document as input");
      }

      // create a cursor writer to "transform" the input (the document, or the element that the
      // reference names) by writing it out...
      CursorWriter cursorWriter = cursor.createWriter(output);
      final CursorWriter.SerialIdFilter filter
          = new CursorWriter.SerialIdFilter(cxt.getSigElemSerialId());
      // comments stay out unless the input node-set has them
      final CursorWriter.Filter comments = input.getCursorWithComments()
          ? filter : new CursorWriter.TypeFilter(NodeType.COMMENT);
      cursorWriter.setFilter(new CursorWriter.Filter() {
        public boolean accept(XmlCursor c) {
          return filter.accept(c) && comments.accept(c);
        }
      });
      cursorWriter.write();
    }
    else {
      throw new UnsupportedOperationException("signing not implemented");
    }
  }

  /**
   * Uses {@link #process(ProcessContext, Data, Output)} to process the Data
   * and write the result to this OutputStream as Canonicalized UTF-8.
   *
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, java.io.OutputStream)
   */
  public void process(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {
    // wrap OutputStream with an Output for holding the canonicalised output
    Output canonOutput = getC14nOutput(input, output);

    try {
      // use process(cxt, input, Output) to produce the actual result
      this.process(cxt, input, canonOutput);

      // end document on the output object so we
      // can be sure the we can get any bytes it's producing out of the OutputStream
      canonOutput.endDocument();
    } finally {
      // fire the cleanup method of the canonOutput object - regardless of whether we
      // threw exceptions, so we can be sure they are collected
      canonOutput.cleanup();
    }
  }
}
