package com.allezo.xml.xslt11;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.xslt11.parser.XsltParseException;
import com.allezo.xml.xslt11.util.AssocStylesheetBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * A transformation which obeys xml-stylesheet PIs in loaded
 * source documents.
 *
 * <p>If no matching xml-stylesheet is found in the loaded document, an
 * identity transformation is performed.</p>
 *
 * <p>Additionally, you can specify a title and/or media type attribute of the xml-stylesheet PI
 * which are used to select the stylesheet.</p>
 *
 * @see AssocStylesheetBuilder
 */
public class AssociatedTransformation extends Transformation {

  private String title_;
  private String media_;
  private Hashtable parameters_;
  private boolean trace_;
  private OutputFormat outputFormat_;
  private CursorFactory cursorFactory_;

  /**
   * Creates an associated transformation which considers primary
   * stylesheet only.
   */
  public AssociatedTransformation() {
    this(null, null);
  }

  /**
   * Creates an associated transformation which considers stylesheets
   * with the indicated title and media.
   */
  public AssociatedTransformation(String title, String media) {
    title_ = title;
    media_ = media;
    outputFormat_ = new OutputFormat();
  }

  /**
   * Not supported, so one instance cannot be split per thread; concurrent callers share it and are
   * serialized by the synchronized transform.
   */
  public Transformation createThreadCopy() {
    throw new UnsupportedOperationException();
  }

  public synchronized void transform(XmlSource source, XmlResult result) 
    throws XsltException, XmlParseException, IOException
  {
    // Only file sources are accepted, because the file is read once to find its xml-stylesheet PI
    // and then again by the child transformation.
    if (source.getFile() == null) {
      throw new XsltException("can only transform files");
    }
    // A new child is built on every call, so settings changed between calls apply to the next
    // transform.
    Transformation t = createTransformation(source.getFile());
    setupTransformation(t);
    t.transform(source, result);
  }

  private Transformation createTransformation(File file) 
    throws XmlParseException, XsltException, IOException 
  {
    XmlSource styleSource;
    AssocStylesheetBuilder asb;

    asb = new AssocStylesheetBuilder(title_, media_, null);
    try {
      styleSource = asb.getStylesheetSource(new XmlSource(file));
      if (styleSource != null) styleSource.setParser(cursorFactory_);
    }
    catch (SAXException se) {
      throw new XmlParseException(se);
    }
    // A null source means no PI matched the title and media, so the document is copied unchanged.
    if (styleSource != null) {
      try {
        return Stylesheet.create(styleSource);
      }
      catch (XsltParseException e) {
        // The stylesheet URI is put in the message so the caller can tell which associated
        // stylesheet failed.
        throw new XsltException("Cannot parse stylesheet " + styleSource.getUri(), e);
      }
    }
    return new IdentityTransformation();
  }

  private void setupTransformation(Transformation t) {
    // set child transformation parameters
    if (parameters_ != null) {
      Enumeration names = parameters_.keys();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        t.setParameter(name, parameters_.get(name));
      }
    }
    t.setWarningLevel(warningLevel_);
    t.setValidate(validate_);
    t.setTrace(trace_);
    t.setUriResolver(uriResolver_);
    t.setMessageListener(messageListener_);
    // Copied into the child's own format, so this object's format stays the template for later
    // calls.
    t.getOutputFormat().copyFrom(outputFormat_);
    t.setSecurityManager(securityManager_);
    t.setVerboseLog(verboseLog_);
    if (cursorFactory_ != null)
      t.setCursorFactory(cursorFactory_);
  }

  /**
   * Always returns <code>true</code>.
   */
  public synchronized boolean setParameter(String name, Object value) {
    // The table is created on first use; a null value removes the parameter instead of storing it.
    if (parameters_ == null) {
      parameters_ = new Hashtable(5);
    }
    if (value == null) {
      parameters_.remove(name);
    }
    else {
      parameters_.put(name, value);
    }
    return true;
  }

  /**
   * Clears all global parameters.
   */
  public synchronized void clearParameters() {
    if (parameters_ != null) {
      parameters_.clear();
    }
  }


  // ------------------------------------------------------
  //
  // Support for forwarding parameters to child Transformation.
  //
  // ------------------------------------------------------

  public void setCursorFactory(CursorFactory factory) {
    this.cursorFactory_ = factory;
  }

  public void setTrace(boolean trace) {
    this.trace_ = trace;
  }

  /**
   * Returns the live object; changes made to it apply to every later transform.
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
