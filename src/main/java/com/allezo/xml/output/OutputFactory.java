package com.allezo.xml.output;

import com.allezo.xml.XmlResult;
import com.allezo.xml.output.stream.Stream;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

/**
 * A factory for <code>Output</code>.
 */
public class OutputFactory {
  
  /**
   * Creates an <code>Output</code> for a <code>XmlResult</code>.
   * 
   * <p>If the <code>XmlResult</code> has a target that is an Output,
   * the target is simply returned, else a corresponding Output is
   * created.</p>
   * 
   * @param outputFormat The desired output format.
   * @param result The XmlResult.
   * @return The Output.
   * @exception IOException IO error.
   */
  public static Output createOutput(OutputFormat outputFormat, XmlResult result) throws IOException {
    Object target = result.getTarget();  // this may be null
    // Test the targets for well known Output types
    if (target != null) {
      // An existing Output target is returned as it is, and outputFormat is ignored.
      if (target instanceof Output) {
        return (Output) target;
      } else if (target instanceof Document) {
        return new DomOutput(outputFormat, (Document) target);
      } else if (target instanceof ContentHandler) {
        // The SAX output is built without the outputFormat.
        return new SaxOutput(result.getUri(), (ContentHandler) target);
      } else if (!(target instanceof Stream)) {
        throw new IOException("cannot create output for target " + target);
      }
    }
    try {
      String method = outputFormat.getMethod();
      // Methods are compared by identity. A method string with equal text that is not the same
      // instance falls through to DefaultOutput.
      if (method == "xml") {
        return new XmlOutput(outputFormat, result);
      } else if (method == "html") {
        return new HtmlOutput(outputFormat, result);
      } else if (method == "text") {
        return new TextOutput(outputFormat, result);
      } else if (method == "c14n") {
        return new C14nOutput(outputFormat, result);
      } else if (method == "c14n-exclusive") {
        return new ExclC14nOutput(outputFormat, result);
      } else if (method == "empty"){
        return new EmptyOutput(outputFormat, result.getUri());
      } else {
        // An unknown or null method gets DefaultOutput.
        return new DefaultOutput(outputFormat, result);
      }
    } catch (Exception x) {
      // Any construction failure, including a runtime exception, is reported as an IOException
      // carrying the cause.
      IOException iox = new IOException("cannot create the output:" +x);
      iox.initCause(x);
      throw iox;
    }
  }

}
