package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.C14nOutput;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.security.dsig.data.DataProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for transform algorithms.
 */
public abstract class TransformAlgorithm
    extends Algorithm
    implements DataProcessor {

  /**
   * Constructor.
   * @param uri the algorithm URI.
   */
  public TransformAlgorithm(String uri) {
    super(uri);
  }

  /**
   * If data.canProvideCursor() then return data.getCursor(); otherwise
   * build a cursor from the data.
   * @param cxt the processing context
   * @param data the data to turn into XmlCursor
   * @return a cursor on the data
   * @throws Exception if any error occurs
   */
  protected XmlCursor getCursor(ProcessContext cxt, Data data)
      throws Exception {

    // should be open cursor stream
    if (data.canProvideCursor()) {
      return data.getCursor();
    }
    // otherwise should be octet stream
    else if (data.canProvideInputStream()) {

      XmlSource source = new XmlSource(data.getInputStream());
      return cxt.getCursorFactory().createCursor(source);
    }
    // and if it supports writeTo(cxt, Output) use a ModelOutput on it,
    // then convert the result to a cursor
    else if (data.canWriteToOutput()) {
      QNamePool namePool = cxt.getCursorFactory()
          .getCursorProperties().createOrGetQNamePool();
      ModelOutput output = new ModelOutput(null, "", namePool);
      data.writeTo(cxt, output);
      output.endDocument();
      return output.getDocumentRoot().toCursor();
    }
    // otherwise convert the data to bytes and read a cursor
    // from that
    else {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      data.writeTo(cxt, baos);

      XmlSource source = new XmlSource(baos.toByteArray());
      return cxt.getCursorFactory().createCursor(source);
    }
  }

  /**
   * Whether the comments of the input are kept: those of a cursor's node-set if it has them, and
   * all of a node-set read from octets or made by an earlier transform.
   */
  protected boolean getWithComments(Data input) {
    return !input.canProvideCursor() || input.getCursorWithComments();
  }

  /**
   * Get an {@link C14nOutput} that writes to this OutputStream.
   * @param input the data (for "with comments" support)
   * @param output the output stream
   * @return an Output that writes canonicalized UTF-8 to the given OutputStream
   * @throws IOException if an I/O error occurs
   */
  protected Output getC14nOutput(Data input, OutputStream output)
      throws IOException {

    XmlResult result = new XmlResult(output);
    OutputFormat format = new OutputFormat();
    format.setMethod("c14n");
    format.setC14nWithComments(getWithComments(input));
    return new C14nOutput(format, result);
  }

  /**
   * Helper for common process canonicalize behavior: open a c14n Output onto
   * the OutputStream and write the data to it.
   * @param cxt the processing context
   * @param input the data to canonicalize
   * @param output the output stream to write the canonicalized UTF-8 data to
   * @throws Exception if any error occurs
   */
  protected void processCanonicalize(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {

    // wrap OutputStream with an Output for creating
    // the canonicalized output
    Output canonOutput = getC14nOutput(input, output);

    try {

      // write the input to the canonicalized output
      if (input.canWriteToOutput()) {
        input.writeTo(cxt, canonOutput);
      } else {

        // if the input does not support direct "writeTo",
        // get a cursor on the data and write from the cursor
        XmlCursor cursor = getCursor(cxt, input);

        // use custom c14n output from cursor
        cursor.writeTo(canonOutput);
      }

      // get bytes
      canonOutput.endDocument();

    } finally {

      // release resources from output
      canonOutput.cleanup();
    }
  }
}
