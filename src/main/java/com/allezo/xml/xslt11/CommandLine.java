package com.allezo.xml.xslt11;

import com.allezo.util.Arguments;
import com.allezo.util.BadArgException;
import com.allezo.util.StringUtil;
import com.allezo.xml.NodeType;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.util.UriResolver;
import com.allezo.xml.util.UriUtil;
import com.allezo.xml.xslt11.parser.XsltParseException;
import com.allezo.xml.xslt11.trax.UriResolverAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Abstract base class for Transformer-like command line
 * applications.
 */
public abstract class CommandLine {

  public static final int EXIT_OK = 0;

  public static final int EXIT_INCORRECT_USAGE = 1;

  public static final int EXIT_PARSE_ERROR = 2;

  public static final int EXIT_STYLESHEET_ERROR = 3;

  public static final int EXIT_RUNTIME_ERROR = 4;

  public static final String URI_STDIN = "-";

  public static final String URI_IDENTITY = "urn:raxxslt:identity";

  public static final String URI_MEMORY = "urn:raxxslt:memory";

  public static final String URI_XMLSTYLESHEET = "urn:raxslt:xml-stylesheet";

  protected int exitCode_ = EXIT_OK;

  protected boolean showErrorStack_;

  protected UriResolver uriResolver_;

  /**
   * Evaluates the command line arguments and exits with the proper exit code.
   *
   * @see #evaluate(String[])
   */
  public void evaluateAndExit(String[] args) {
    // Swallowed because evaluate has already reported the error and set exitCode_.
    try {
      evaluate(args);
    }
    catch (Exception e) {
    }
    // Always ends the JVM, including on success.
    System.exit(getExitCode());
  }

  /**
   * Evaluates the command line arguments in a synchronized context.
   */
  public synchronized void evaluate(String[] args) throws Exception {
    try {
      Arguments arguments = new Arguments(args);
      // With no arguments, or when parse returns false, only help is printed and the exit code is
      // not changed.
      if (arguments.hasMore() && parse(arguments)) {
        run();
      }
      else {
        printHelp();
      }
    }
    catch (BadArgException bae) {
      // Usage errors are handled before the generic handler so they get EXIT_INCORRECT_USAGE.
      exitCode_ = EXIT_INCORRECT_USAGE;
      System.err.println();
      System.err.println(bae.getMessage());
      System.err.println();
      if (bae.getCause() != null) {
        bae.getCause().printStackTrace();
      }
      throw bae;
    }
    catch (Exception cause) {
      exitCode_ = EXIT_RUNTIME_ERROR;
      System.err.println();
      System.err.println("Transformation aborted.");
      System.err.println();
      // Parser errors get EXIT_PARSE_ERROR; XmlParseException also prints its uri, line and
      // column. XsltParseException is an XmlConfigException too, but gets EXIT_STYLESHEET_ERROR.
      if (cause instanceof XmlConfigException && !(cause instanceof XsltParseException)) {
        exitCode_ = EXIT_PARSE_ERROR;
        System.err.println("XML Parser error: " + cause.getMessage());
        if (cause instanceof XmlParseException) {
          XmlParseException pc = (XmlParseException) cause;
          printErrorInfo("uri", pc.getSystemId());
          printErrorInfo("line", String.valueOf(pc.getLineNumber()));
          printErrorInfo("column", String.valueOf(pc.getColumnNumber()));
        }
      }
      else if (cause instanceof XsltParseException) {
        exitCode_ = EXIT_STYLESHEET_ERROR;
        XsltParseException pe = (XsltParseException) cause;
        System.err.println("XSLT Parser error: " + pe.getParserMessage());
        if (pe.getBaseUri() != null) {
          printErrorInfo("uri", pe.getBaseUri());
        }
        if (pe.getNode() != null) {
          printErrorNode(pe, pe.getNode());
        }
        if (pe.getCause() != null) {
          printErrorInfo("details", pe.getCause().toString());
        }
      }
      else if (cause instanceof XsltException) {
        System.err.print("Stylesheet error: " + cause.getMessage());
        XsltException xe = (XsltException) cause;
        if (xe.getCause() != null) {
          System.err.print(" - " + getErrorMessage(xe.getCause()));
        }
        System.err.println();
      }
      else if (cause instanceof FileNotFoundException) {
        System.err.println("File not found: " + cause.getMessage() + ".");
      }
      else if (cause instanceof IOException) {
        System.err.println("I/O Error: " + cause.getClass().getName() + " - " + getErrorMessage(cause));
      }
      else {
        System.err.println("Error: " + cause.getMessage());
      }
      System.err.println();
      System.err.println();
      if (showErrorStack_) {
        // show the exception wrapped by a SAXException instead of the wrapper
        if (cause.getCause() instanceof SAXException) {
          SAXException se = (SAXException) cause.getCause();
          if (se.getException() != null) {
            cause = se.getException();
          }
        }
        cause.printStackTrace();
      }
      // Rethrown after reporting so callers of evaluate still see the failure.
      throw cause;
    }
  }

  /**
   * @return the exit code value as defined in EXIT_OK ... EXIT_RUNTIME_ERROR
   */
  public int getExitCode() {
    return exitCode_;
  }

  private void printErrorNode(XsltParseException pe, XmlCursor node) {
    // attribute nodes: print the owning element first
    if (node.getNodeType() == NodeType.ATTRIBUTE) {
      // The position is saved so the cursor returns to the attribute for the last line; the owning
      // element is printed before the attribute.
      node.pushPosition();
      node.toParent();
      printErrorNode(pe, node);
      node.popPosition();
    }
    printErrorInfo(node.getNodeTypeName().toLowerCase(), pe.getNodeInfo(node));
  }

  private void printErrorInfo(String title, String text) {
    System.err.print("- ");
    System.err.print(StringUtil.fillupRight(title, 10));
    System.err.print("= ");
    System.err.println(text);
  }

  protected String getErrorMessage(Throwable e) {
    String message = e.getMessage();
    // Falls back to toString so a message-less exception never prints "null".
    if (message == null) {
      message = e.toString();
    }
    return message;
  }

  /**
   * Parses the command line.
   *
   * @return true, if we can run on the command line
   */
  protected abstract boolean parse(Arguments arguments) throws BadArgException;

  /**
   * Performs the required task according to the command line.
   */
  protected abstract void run() throws Exception;


  /**
   * Creates a XmlSource on the specified uri, file, or URL.
   *
   * @throws IOException if the uri resolver fails
   * @throws BadArgException if the file or URL cannot be accessed
   */
  protected XmlSource createSource(String uri) throws IOException, BadArgException {
    XmlSource source = null;
    // A configured resolver gets the first chance; the file or URL fallback runs only when it
    // returns null.
    if (uriResolver_ != null) {
      source = uriResolver_.resolveUri(uri, "");
    }
    if (source == null) {
      // Any string without "://" is treated as a local path; everything else is opened as a URL.
      if (uri.startsWith("file:") || uri.indexOf("://") == -1) {
        File file = UriUtil.getFile(uri);
        // Checked first so a missing file is reported as a usage error, not as an I/O failure.
        if (file == null) {
          throw new BadArgException("file '" + uri + "' not found");
        }
        try {
          source = new XmlSource(file);
        }
        catch (IOException e) {
          throw new BadArgException("cannot access file '" + uri + "'");
        }
      }
      else {
        try {
          source = new XmlSource(new URL(uri));
        }
        catch (IOException e) {
          throw new BadArgException("invalid URL '" + uri + "'");
        }
      }
    }
    return source;
  }

  /**
   * Creates a XsltSecurityManager from a class name.
   *
   * @throws BadArgException if the class name could not be instantiated.
   */
  protected XsltSecurityManager createSecurityManager(String className) throws BadArgException {
    try {
      // The class needs a no-argument constructor; any failure, including a wrong type, becomes a
      // BadArgException.
      return (XsltSecurityManager) Class.forName(className).newInstance();
    }
    catch (Exception e) {
      throw new BadArgException("cannot create the SecurityManager (" + e + ")", e);
    }
  }

  /**
   * Creates a MessageListener from a class name.
   *
   * @throws BadArgException if the class name could not be instantiated.
   */
  protected MessageListener createMessageListener(String className) throws BadArgException {
    try {
      return (MessageListener) Class.forName(className).newInstance();
    }
    catch (Exception e) {
      throw new BadArgException("cannot create the MessageListener (" + e + ")", e);
    }
  }

  /**
   * Creates a UriResolver from a class name.
   *
   * @throws BadArgException if the class name could not be instantiated.
   */
  protected UriResolver createUriResolver(String className) {
    Object resolver;
    try {
      resolver = Class.forName(className).newInstance();
    }
    catch (Exception e) {
      throw new BadArgException("cannot create the UriResolver (" + e + ")", e);
    }
    // Accepts either this library's UriResolver or a JAXP URIResolver, which is wrapped in an
    // adapter.
    if (resolver instanceof UriResolver) {
      return (UriResolver) resolver;
    }
    else if (resolver instanceof URIResolver) {
      return new UriResolverAdapter((URIResolver) resolver);
    }
    else {
      throw new BadArgException("'" + className + "' is not a uri resolver class");
    }
  }

  /**
   * Creates an EntityResolver from a class name.
   *
   * @throws BadArgException if the class name could not be instantiated.
   */
  protected EntityResolver createEntityResolver(String className) {
    try {
      return (EntityResolver) Class.forName(className).newInstance();
    }
    catch (Exception e) {
      throw new BadArgException("cannot create the EntityResolver (" + e + ")", e);
    }
  }

  /**
   * Creates an instance of CursorFactory identified by its class name.
   *
   * @throws BadArgException if the specified factory could not be instantiated.
   */
  protected CursorFactory createCursorFactory(String className) {
    Object factory;
    try {
      factory = Class.forName(className).newInstance();
    }
    catch (Exception e) {
      throw new BadArgException("cannot create the parser (" + getErrorMessage(e) + ")", e);
    }
    // Checked explicitly so a wrong type reports the class name instead of a ClassCastException.
    if (!(factory instanceof CursorFactory)) {
      throw new BadArgException("'" + className + "' is not a CursorFactory class");
    }
    return (CursorFactory) factory;
  }

  /**
   * Prints the command line help.
   */
  protected abstract void printHelp();


  /**
   * For printing the help Screen.
   *
   * @param l argument name - may be null
   * @param r argument description - may be null
   */
  protected void printHelpLine(String l, String r) {
    int col = 0;
    if (l != null) {
      System.out.print(l);
      col += l.length();
    }
    if (r != null) {
      // Pads the left column to 22 characters, e.g. a 5-character name gets 17 spaces; a name of
      // 22 or more gets none.
      for (int i = col; i < 22; i++) {
        System.out.print(' ');
      }
      System.out.print(r);
    }
    System.out.println();
  }

}
