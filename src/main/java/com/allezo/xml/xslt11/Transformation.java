package com.allezo.xml.xslt11;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.util.UriResolver;
import com.allezo.xml.xslt11.util.VerboseLog;

import java.io.IOException;

import org.xml.sax.EntityResolver;

/**
 * This abstract class defines the interface for executing XSLT stylesheets.
 */
public abstract class Transformation {

  protected Transformation() {}
  /**
   * Settings are copied by reference, so the resolvers, message listener, verbose log and security
   * manager are shared with the copy.
   */
  protected Transformation(Transformation transformation) {
    warningLevel_ = transformation.warningLevel_;
    validate_ = transformation.validate_;
    uriResolver_ = transformation.uriResolver_;
    messageListener_ = transformation.messageListener_;
    entityResolver_ = transformation.entityResolver_;
    securityManager_ = transformation.securityManager_;
    verboseLog_ = transformation.verboseLog_;
  }

  /**
   * Creates a copy of this transformation for use in a separate thread.
   */
  public abstract Transformation createThreadCopy();

  /**
   * Transform an XML document.
   */
  public abstract void transform(XmlSource source, XmlResult result)
      throws IOException, XmlParseException, XsltException;

  /**
   * Sets a parameter for this transformation.
   * @param name the name of the parameter
   * @param value the value of the parameter. See the description of method setParameter in the
   * class {@link Stylesheet} for a description of the allowed value types
   * @return whether a parameter with the given name exists
   */
  public abstract boolean setParameter(String name, Object value);

  /**
   * Clears all parameters of this transformation.
   */
  public abstract void clearParameters();

  /**
   * Sets the level at which warnings are output. Level 0: don't output warnings<br>
   * Level 1 (default): output a warning to stderr.<br>
   * Level 2: throw an XsltException<br>
   */
  public void setWarningLevel(int warningLevel) {
    // Only levels 0 to 2 are accepted. On rejection the current level is unchanged.
    if (warningLevel < 0 || warningLevel > 2) {
      throw new IllegalArgumentException("illegal warning level: " + warningLevel);
    }
    warningLevel_ = warningLevel;
  }

  /**
   * Sets the CursorFactory to use for creating the input source model.
   * @param factory the CursorFactory to use
   */
  public abstract void setCursorFactory(CursorFactory factory);

  /**
   * Specifies whether input documents should be parsed with validation.
   * @param validate true for validating parsing
   */
  public void setValidate(boolean validate) {
    validate_ = validate;
  }

  /**
   * Specifies whether the transformation should be traced.
   * @param trace true for tracing
   */
  public abstract void setTrace(boolean trace);

  /**
   * Sets the resolver used for resolving URIs during the transformation.
   */
  public void setUriResolver(UriResolver uriResolver) {
    uriResolver_ = uriResolver;
  }

  /**
   * Registers a message listener for messages output by XSLT instructions such as
   * <code>xsl:message</code>.
   */
  public void setMessageListener(MessageListener messageListener) {
    messageListener_ = messageListener;
  }

  /**
   * Sets the SAX entity resolver to handle general entities.
   */
  public void setEntityResolver(EntityResolver entityResolver) {
    entityResolver_ = entityResolver;
  }

  /**
   * Returns the output format settings for the <code>xsl:output</code>
   * instruction. The returned object is a dynamic reference to the
   * transformation owning this xsl:output instance and will be changed
   * during processing.
   * @return the output format specifications
   */
  public abstract OutputFormat getOutputFormat();

  /**
   * Sets the security manager for this transformation.
   * @param securityManager the security manager to be used for restricting this transformation
   */
  public void setSecurityManager(XsltSecurityManager securityManager) throws SecurityException {
    // The new manager is derived from the current one by XsltSecurityManager.replace, which may
    // refuse with a SecurityException. On refusal the old manager stays.
    securityManager_ = XsltSecurityManager.replace(securityManager_, securityManager);
  }

  /**
   * Creates a QNamePool to use for this transformation.
   * @return the QNamePool
   */
  public abstract QNamePool createNodeNamePool();

  /**
   * Shortcut for setting the VerboseLog flag.
   * @see #setVerboseLog
   * @param verbose true for using a "standard" verbose log
   */
  public final void setVerbose(boolean verbose) {
    // true installs a new VerboseLog on every call, replacing any earlier one. false removes
    // logging.
    setVerboseLog(verbose ? new VerboseLog() : null);
  }

  /**
   * Provides a VerboseLog implementation for logging entries to. The default is null,
   * which means, no log output.
   * @param verboseLog a VerboseLog instance or null
   */
  public void setVerboseLog(VerboseLog verboseLog) {
    verboseLog_ = verboseLog;
  }

  /**
   * The default level 1 writes warnings to stderr.
   */
  protected int warningLevel_ = 1;
  protected boolean validate_;
  protected UriResolver uriResolver_;
  protected MessageListener messageListener_;
  protected EntityResolver entityResolver_;
  protected VerboseLog verboseLog_;
  /**
   * Each instance starts with the global manager. The copy constructor replaces it with the
   * source's manager.
   */
  protected XsltSecurityManager securityManager_ = XsltSecurityManager.getGlobalInstance();
}
