package com.allezo.xml.xslt11;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.util.UriResolver;
import com.allezo.xml.xslt11.util.VerboseLog;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.EntityResolver;

/**
 * This class wraps a list of Transformation instances. When transforming,
 * the output of each transformation is the input of the next one.
 */
public class TransformationChain extends Transformation {

  public TransformationChain() {}

  /**
   * Each member is copied with its own createThreadCopy. The chain's own inherited settings are
   * not copied, so the copy starts with default fields.
   */
  public Transformation createThreadCopy() {
    TransformationChain copy = new TransformationChain();
    int size = size();
    for (int i = 0; i < size; i++) {
      copy.addTransformation(getTransformation(i).createThreadCopy());
    }
    return copy;
  }

  /**
   * Settings made on the chain earlier are not applied to a newly added member. Only later setter
   * calls reach it.
   */
  public void addTransformation(Transformation transformation) {
    transformations_.addElement(transformation);
  }

  /**
   * Transform an XML document.
   */
  public void transform(XmlSource source, XmlResult result)
      throws XsltException, XmlParseException, IOException {
    // An empty chain does nothing, and neither source nor result is cleaned up.
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      Transformation transformation = getTransformation(i);
      // Only the last member writes to the caller's result. Earlier members write to an in-memory
      // model built with the next member's name pool. The next member reads that model through a
      // new source that keeps the original URI.
      if (i == count - 1) {
        transformation.transform(source, result);
      } else {
        Transformation nextTransformation = getTransformation(i+1);
        ModelOutput modelOutput = new ModelOutput(new OutputFormat(), "", nextTransformation.createNodeNamePool());
        XmlResult tempResult = new XmlResult(modelOutput);
        transformation.transform(source, tempResult);
        source = new XmlSource(source.getUri());
        source.setData(modelOutput.getDocumentRoot());
      }
    }
  }

  /**
   * Sets a parameter for this transformation.
   * @param name the name of the parameter
   * @param value the value of the parameter. See the description of method setParameter in the
   * class {@link Stylesheet} for a description of the allowed value types
   * @return whether a parameter with the given name exists in any of the transformations
   * of this transformation chain
   */
  public boolean setParameter(String name, Object value) {
    boolean ok = false;
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      // Every member receives the parameter, not just the first that accepts it. The result is
      // true if any member accepted it.
      if (getTransformation(i).setParameter(name, value)) {
        ok = true;
      }
    }
    return ok;
  }

  /**
   * Clears all parameters of all transformations of this transformation chain.
   */
  public void clearParameters() {
    int count = transformations_.size();
   for (int i = 0; i < count; i++) {
      getTransformation(i).clearParameters();
    }
  }

  public void setWarningLevel(int warningLevel) {
    // super rejects an invalid level first, so no member is changed.
    super.setWarningLevel(warningLevel);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setWarningLevel(warningLevel);
    }
  }

  public void setValidate(boolean validate) {
    super.setValidate(validate);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setValidate(validate);
    }
  }

  public void setCursorFactory(CursorFactory factory) {
    // Only the first member parses the caller's source; later members get the in-memory model. On
    // an empty chain the factory is dropped.
    if (transformations_.size() > 0) {
      getTransformation(0).setCursorFactory(factory);
    }
  }

  public void setTrace(boolean trace) {
    // The trace flag is not stored on the chain, so later-added members do not get it.
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setTrace(trace);
    }
  }

  /**
   * Sets the resolver used for resolving URIs during the transformation.
   */
  public void setUriResolver(UriResolver uriResolver) {
    super.setUriResolver(uriResolver);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setUriResolver(uriResolver);
    }
  }

  /**
   * Registers a message listener for messages output by XSLT instructions such as
   * <code>xsl:message</code>.
   */
  public void setMessageListener(MessageListener messageListener) {
    super.setMessageListener(messageListener);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setMessageListener(messageListener);
    }
  }

  /**
   * Sets the SAX entity resolver to handle general entities.
   */
  public void setEntityResolver(EntityResolver entityResolver) {
    super.setEntityResolver(entityResolver);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setEntityResolver(entityResolver);
    }
  }

  /**
   * Returns the output format of the last item in this transformation chain object.
   * @return the last item's output format
   */
  public OutputFormat getOutputFormat() {
    int size = size();
    if (size == 0) {
      // XsltException is unchecked here, since the method declares no throws clause.
      throw new XsltException("TransformationChain is empty");
    }
    return getTransformation(size-1).getOutputFormat();
  }

  public void setSecurityManager(XsltSecurityManager securityManager) {
    // If super throws, no member is changed. A member may still refuse after earlier members were
    // updated.
    super.setSecurityManager(securityManager);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setSecurityManager(securityManager);
    }
  }

  public QNamePool createNodeNamePool() {
    // The pool of the first member is used because it reads the chain's input. An empty chain
    // returns null.
    return transformations_.size() == 0 ? null : getTransformation(0).createNodeNamePool();
  }

  public void setVerboseLog(VerboseLog verboseLog) {
    super.setVerboseLog(verboseLog);
    int count = transformations_.size();
    for (int i = 0; i < count; i++) {
      getTransformation(i).setVerboseLog(verboseLog);
    }
  }

  public int size() {
    return transformations_.size();
  }

  public Transformation getTransformation(int i) {
    return (Transformation) transformations_.elementAt(i);
  }

  private Vector transformations_ = new Vector();
}
