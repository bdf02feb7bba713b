package com.allezo.xml.xslt11;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.pipe.Dom2OutputPipe;
import com.allezo.xml.output.pipe.Model2OutputPipe;
import com.allezo.xml.output.pipe.Sax2OutputPipe;
import com.allezo.xml.util.SaxUtil;

import java.io.IOException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implements a transformation which does not do a real transformation,
 * but copies the source to the result.
 *
 * <p>Although it does not transform, it is useful
 *  - for generating HTML output with the desired entities
 *  - for formatting the source document
 *  - for testing purposes, comparisons</p>
 */
public class IdentityTransformation extends Transformation {

  private OutputFormat outputFormat_;

  public IdentityTransformation() {
    outputFormat_ = new OutputFormat();
    // The default output method is xml unless the caller changes the format.
    outputFormat_.setValue(OutputFormat.METHOD, "xml");
  }

  /**
   * The same instance is shared by all threads; the synchronized transform serializes them.
   */
  public Transformation createThreadCopy() {
    return this;
  }

  public synchronized void transform(XmlSource source, XmlResult result) throws XsltException, IOException, XmlParseException {
    Output output = null;
    try {
      output = OutputFactory.createOutput(outputFormat_, result);
      // Preloaded data is copied directly without parsing; only a DOM Node or a RootNode is
      // accepted.
      if (source.getData() != null) {
        Object data = source.getData();
        if (data instanceof Node) {
          Dom2OutputPipe pipe = new Dom2OutputPipe(output);
          pipe.copy((Node) data);
          output.endDocument();
        }
        else if (data instanceof RootNode) {
          Model2OutputPipe pipe = new Model2OutputPipe(output, outputFormat_);
          pipe.copy((RootNode) data);
          output.endDocument();
        }
        else {
          throw new XsltException("unknown document type: " + data.getClass().getName());
        }
      }
      else {
        XMLReader xmlReader;
        // Reuses the source's own parser when it is an XMLReader, otherwise a new reader is
        // created.
        if (source.getParser() instanceof XMLReader) {
          xmlReader = (XMLReader) source.getParser();
        }
        else {
          xmlReader = SaxUtil.createXmlReader();
        }
        if (entityResolver_ != null) {
          xmlReader.setEntityResolver(entityResolver_);
        }
        Sax2OutputPipe pipe = new Sax2OutputPipe(output);
        pipe.initXmlReader(xmlReader);
        SaxUtil.setValidating(xmlReader, validate_);
        InputSource inputSource = source.getInputSource();
        xmlReader.parse(inputSource);
      }
    }
    catch (SAXException e) {
      // SAX errors reach callers as XmlParseException.
      throw new XmlParseException(e);
    }
    finally {
      // The source is always released; if creating the output failed, the result is released
      // directly instead.
      source.cleanup();
      if (output != null) {
        output.cleanup();
      }
      else {
        result.cleanup();
      }
    }
  }

  /**
   * Ignored: tracing has no effect on a plain copy.
   */
  public void setTrace(boolean trace) {
  }

  /**
   * Ignored: this transformation never uses a cursor factory.
   */
  public void setCursorFactory(CursorFactory factory) {
  }

  /**
   * Does not support any parameters. Always returns <code>false</code>.
   */
  public boolean setParameter(String name, Object value) {
    // False tells the caller that the parameter was not accepted.
    return false;
  }

  /**
   * Does not support any parameters.
   */
  public void clearParameters() {
  }

  /**
   * Returns an {@link OutputFormat}. The default output format is <code>xml</code>
   */
  public OutputFormat getOutputFormat() {
    return outputFormat_;
  }

  /**
   * Creates a plain node name pool.
   */
  public QNamePool createNodeNamePool() {
    return new QNamePool();
  }
}
