/*
 * Runs XSLT transformations from the command line. parse reads the input document URI, the
 * stylesheet URIs and the options into fields, and run then builds a transformation from them,
 * sets top-level parameters, opens the input and the result, and transforms. With zero stylesheet
 * URIs the input's xml-stylesheet processing instruction chooses the stylesheet; one URI gives a
 * single transformation, and more are chained in argument order. Each transformation created here
 * gets the same shared settings (log, resolvers, security manager, warning level, output
 * properties, cursor factory) through setTransformationOptions. parse must succeed before run,
 * since run relies on inputSourceUri_ being set.
 */
package com.allezo.xml.xslt11;

import com.allezo.util.Arguments;
import com.allezo.util.BadArgException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;
import com.allezo.xml.xslt11.parser.StylesheetParser;
import com.allezo.xml.xslt11.trax.UriResolverAdapter;
import com.allezo.xml.xslt11.util.AssocStylesheetBuilder;
import com.allezo.xml.xslt11.util.VerboseLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.EntityResolver;

public class XsltCommandLine extends CommandLine
{
  /**
   * Arguments are consumed in order. Options are accepted only before the first non-option
   * argument, which becomes the input URI, and every later non-option is appended as a stylesheet
   * URI. For example "-w2 in.xml a.xsl b.xsl" sets warning level 2, input in.xml and two
   * stylesheets. A lone "-" fails the length check, so it counts as a URI rather than an option.
   * Returns false only when parseOption reports a help request.
   */
  protected boolean parse(Arguments args) throws BadArgException
  {
    boolean expectXmlfile = true;
    boolean expectXslfile = false;

    while (args.hasMore())
    {
      String s = args.next();
      if ((s.charAt(0) == '-') && (s.length() > 1))
      {
        // Once the input URI has been read, any further option is rejected instead of being taken
        // as a stylesheet URI.
        if (!expectXmlfile)
        {
          throw new BadArgException(
            "option '" + s + "' unexpected at this position");
        }
        if (!parseOption(s, args)) return false;
      }
      else if (expectXmlfile)
      {
        inputSourceUri_ = s;
        expectXmlfile = false;
        expectXslfile = true;
      }
      else if (expectXslfile) styleSourceUris_.addElement(s);
    }
    if (inputSourceUri_ == null) throw new BadArgException(
      "no input xml document specified");
    return true;
  }
  /**
   * Option names match case-insensitively, except the case-sensitive "-out:" prefix and "-?".
   * Options that take a value consume the next argument, passing the message used when it is
   * missing. Returns false only for help, and any unrecognised option throws.
   */
  private boolean parseOption(String option, Arguments args)
  {
    if      (option.equalsIgnoreCase("-trace")) trace_ = true;
    else if (option.equalsIgnoreCase("-verbose"))
      verboseLog_ = new VerboseLog();
    else if (option.equalsIgnoreCase("-out"))
      outfile_ = args.next("no output file specified");
    else if (option.startsWith("-out:") && (option.length() > 5))
    {
      // For "-out:indent yes" the property is "indent" and the value "yes" is parsed by the
      // matching OutputFormat.Option. A bare "-out:" fails the length test and ends up as an
      // unknown option. The OutputFormat is created on first use, so repeated -out: options
      // accumulate in one object.
      String property = option.substring(5);
      String value = args.next("no value for output property specified");
      if (outputFormat_ == null) outputFormat_ = new OutputFormat();
      OutputFormat.Option formatOption =
        OutputFormat.getOption(property);
      if (formatOption == null)
      {
        throw new BadArgException("unknown option '" + option + "'");
      }
      outputFormat_.setValue(formatOption,
        formatOption.parse(value));
    }
    else if (option.equalsIgnoreCase("-param"))
    {
      String name = args.next("parameter name not specified");
      String expr = args.next("parameter value not specified");
      // Created on the first -param; a repeated name replaces the earlier expression. The value is
      // stored trimmed and evaluated later in setParameters.
      if (params_ == null) params_ = new Hashtable(10);
      params_.put(name, expr.trim());
    }
    else if (option.equalsIgnoreCase("-errorstack"))
      showErrorStack_ = true;
    else if (option.equalsIgnoreCase("-uriresolver"))
      uriResolver_ = createUriResolver(
        args.next("class of UriResolver not specified"));
    else if (option.equalsIgnoreCase("-entityresolver"))
      entityResolver_ = createEntityResolver(
        args.next("class of EntityResolver not specified"));
    else if (option.equalsIgnoreCase("-security"))
      securityMgr_ = createSecurityManager(
      args.next("class of SecurityManager not specified"));
    else if (option.equalsIgnoreCase("-cf") ||
             option.equalsIgnoreCase("-cfxml") ||
             option.equalsIgnoreCase("-cfxsl"))
    {
      CursorFactory factory = createCursorFactory(
        args.next("class of CursorFactory not specified"));
      // -cfxml and -cfxsl always set their own factory, while -cf fills only the slots still
      // empty, so argument order does not matter. "-cfxml A -cf B" and "-cf B -cfxml A" both give
      // input A and style B.
      if      (option.equalsIgnoreCase("-cfxml"))
        inputCursorFactory_ = factory;
      else if (option.equalsIgnoreCase("-cfxsl"))
        styleCursorFactory_ = factory;
      else
      {
        if (inputCursorFactory_ == null)
          inputCursorFactory_ = factory;
        if (styleCursorFactory_ == null)
          styleCursorFactory_ = factory;
      }
    }
    else if (option.equalsIgnoreCase("-media"))
      media_ = args.next("media value not specified");
    else if (option.equalsIgnoreCase("-msglistener"))
      messageListener_ = createMessageListener(
      args.next("class of MessageListener not specified"));
    else if (option.equalsIgnoreCase("-title"))
      title_ = args.next("title value not specified");
    else if (option.equalsIgnoreCase("-proxy"))
      setProxy(args.next("proxy url not specified"));
    else if (option.equalsIgnoreCase("-w0")) warningLevel_ = 0;
    else if (option.equalsIgnoreCase("-w1")) warningLevel_ = 1;
    else if (option.equalsIgnoreCase("-w2")) warningLevel_ = 2;
    else if (option.equalsIgnoreCase("-validate")) validate_ = true;
    else if (option.equalsIgnoreCase("-help") || option.equals("-?"))
      return false;
    else throw new BadArgException("unknown option '" + option + "'");
    return true;
  }
  private void setProxy(String url)
  {
    proxyUrl_ = url;
    String port = null;
    String protocol;
    String host;
    int p = url.indexOf("://");
    if (p == -1)
    {
      protocol = "http";
      host = url;
    }
    else
    {
      protocol = url.substring(0, p);
      host = url.substring(p + 3);
    }
    p = host.lastIndexOf(":");
    if (p != -1)
    {
      port = host.substring(p + 1);
      host = host.substring(0, p);
    }
    System.getProperties().put(protocol + ".proxyHost", host);
    if (port != null) System.getProperties().put(
      protocol + ".proxyPort", port);
  }
  /**
   * The transformation is built before the input source is opened. In the zero-stylesheet case
   * building it already reads the input once, so createInputSource is called a second time here.
   */
  protected void run() throws Exception
  {
    if (verboseLog_ != null)
    {
      printVerboseIntro();
    }

    Transformation transformation = getTransformation(styleSourceUris_);
    if (params_ != null) setParameters(transformation);
    XmlSource source = createInputSource();
    XmlResult result = createResult();
    transformation.transform(source, result);
    if (verboseLog_ != null) verboseLog_.println();
  }
  private Transformation getTransformation(Vector uris) throws Exception
  {
    // The number of stylesheet URIs picks the mode.
    switch (uris.size())
    {
      case 0: // use the xml-stylesheet pi in the source document
        {
          XmlSource styleSource = createAssocStylesheetSource();
          return createTransformation(styleSource);
        }
      case 1: // single transformation, not a chain
        return createTransformation((String) uris.elementAt(0));
      default:
        // Each member receives the shared options when it is created, and the chain receives
        // them again once it holds its members (its output format is the last member's).
        TransformationChain chain = new TransformationChain();
        for (int i = 0; i < uris.size(); i++)
        {
          String uri = (String) uris.elementAt(i);
          chain.addTransformation(createTransformation(uri));
        }
        setTransformationOptions(chain);
        return chain;
    }

  }

  /**
   * The predefined URNs take precedence; any other URI is loaded and parsed as a stylesheet.
   */
  private Transformation createTransformation(String uri) throws Exception
  {
    Transformation t = createPredefinedTransformations(uri);
    if (t == null) t = createTransformation(createSource(uri));
    return t;
  }

  /**
   * The stylesheet is parsed with the style cursor factory, while setTransformationOptions then
   * hands the resulting stylesheet the input cursor factory, if one was given.
   */
  private Transformation createTransformation(XmlSource source)
    throws Exception
  {
    StylesheetParser parser = new StylesheetParser();
    parser.setVerboseLog(verboseLog_);
    parser.setUriResolver(uriResolver_);
    parser.setSecurityManager(securityMgr_);
    parser.setEntityResolver(entityResolver_);
    parser.setTrace(trace_);
    parser.setCursorFactory(styleCursorFactory_);
    Stylesheet stylesheet = parser.parseStylesheet(source);
    setTransformationOptions(stylesheet);
    return stylesheet;
  }

  /**
   * Exactly two URNs are recognised, compared case-sensitively. The associated transformation is
   * given the -title and -media filters. Any other URI yields null.
   */
  private Transformation createPredefinedTransformations(String uri)
   throws Exception
  {
    if (uri.equals("urn:raxxslt:identity"))
    {
      Transformation t = new IdentityTransformation();
      setTransformationOptions(t);
      return t;
    }
    else if (uri.equals("urn:raxslt:xml-stylesheet"))
    {
      Transformation t = new AssociatedTransformation(title_, media_);
      setTransformationOptions(t);
      return t;
    }
    return null;
  }
  /**
   * The message listener, output properties and cursor factory are applied only when given on the
   * command line, so otherwise the transformation keeps its own. Command-line output properties
   * are copied into the transformation's own OutputFormat with copyFrom.
   */
  private void setTransformationOptions(Transformation t)
  {
    t.setVerboseLog(verboseLog_);
    t.setUriResolver(uriResolver_);
    t.setWarningLevel(warningLevel_);
    t.setValidate(validate_);
    t.setSecurityManager(securityMgr_);
    t.setEntityResolver(entityResolver_);
    t.setTrace(trace_);
    if (messageListener_ != null)
      t.setMessageListener(messageListener_);
    if (outputFormat_ != null)
      t.getOutputFormat().copyFrom(outputFormat_);
    if (inputCursorFactory_ != null)
      t.setCursorFactory(inputCursorFactory_);
  }
  /**
   * Any URI other than "-" is opened through createSource.
   */
  private XmlSource createInputSource()
    throws BadArgException, IOException
  {
    XmlSource source;
    if (inputSourceUri_.equals("-"))
    {
      // "-" reads standard input with an empty system id. It is buffered once so that it can be
      // read again after the associated stylesheet has been searched.
      if (stdinBytes_ == null) stdinBytes_ = System.in.readAllBytes();
      source = new XmlSource("", new ByteArrayInputStream(stdinBytes_), false);
    }
    else
    {
      source = createSource(inputSourceUri_);
    }
    return source;
  }
  /**
   * Reads the input document with the -title and -media filters to find its associated stylesheet.
   * A missing xml-stylesheet instruction is reported as an argument error. The found source is
   * then given the style cursor factory.
   */
  private XmlSource createAssocStylesheetSource()
    throws Exception
  {
    AssocStylesheetBuilder asb = new AssocStylesheetBuilder(
      title_, media_, null);
    XmlSource styleSource = asb.getStylesheetSource(createInputSource());
    if (styleSource == null) throw new BadArgException(inputSourceUri_ +
      " does not contain any xml-stylesheet processing instructions");
    styleSource.setParser(styleCursorFactory_);
    return styleSource;
  }
  /**
   * Without -out the result goes to standard output. The memory URN writes into a fresh byte
   * buffer that this class keeps no reference to. Any other value is passed to XmlResult as the
   * output target.
   */
  private XmlResult createResult() throws IOException
  {
    if (outfile_ == null) return new XmlResult(System.out);
    else if (outfile_.equals("urn:raxxslt:memory"))
      return new XmlResult(new ByteArrayOutputStream());
    else return new XmlResult(outfile_);
  }
  /**
   * Each parameter expression is evaluated and set in turn. A name the transformation does not
   * define only prints a warning, but any exception aborts with BadArgException, thrown here
   * without a throws clause and therefore unchecked. A BadArgException from
   * getParamExpressionValue is caught as well and wrapped a second time.
   */
  private void setParameters(Transformation transformation)
  {
    Enumeration names = params_.keys();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      String expr = (String) params_.get(name);
      try
      {
        XObject value = getParamExpressionValue(expr);
        if (!transformation.setParameter(name, value))
          System.err.println("Warning: parameter '" + name +
            "' is not defined");
      }
      catch (Exception e)
      {
        throw new BadArgException(
          "cannot evaluate parameter expression '" + expr + "': " + e);
      }
    }
  }
  /**
   * The expression must be context-free because it is evaluated with a null context. "3" yields a
   * number and "'abc'" a string, but an expression with context dependencies, such as a location
   * path, is rejected. Parse errors are rethrown as BadArgException.
   */
  protected XObject getParamExpressionValue(String s)
  {
    try
    {
      ExpressionParser parser = new ExpressionParser();
      Expression expr = parser.parseExpression(s);
      if (expr.getContextDependencies() != Expression.DEP_NONE)
        throw new BadArgException("parameter expression '" + expr +
         "' has context dependencies and cannot be evaluated");
      return expr.toXObject(null);
    }
    catch (XPathParseException e)
    {
      throw new BadArgException(
        "invalid parameter expression '" + s + "': " + e);
    }
  }
  /**
   * When -cf set both factories they are the same object, so one "cursor factory" line is printed.
   * Otherwise each non-null factory gets its own line. A resolver wrapped in UriResolverAdapter is
   * unwrapped, so the log shows the TrAX resolver itself.
   */
  private void printVerboseIntro()
  {
    verboseLog_.println();
    printTransformationInfo(verboseLog_);

    verboseLog_.println();
    verboseLog_.printMessage("java vm", System.getProperty("java.vendor") +
      ", " + System.getProperty("java.version"));
    if (inputCursorFactory_ != null || styleCursorFactory_ != null)
    {
      if (inputCursorFactory_ == styleCursorFactory_)
        printVerboseParserIntro("cursor factory", inputCursorFactory_);
      else
      {
        printVerboseParserIntro("input cursor factory", inputCursorFactory_);
        printVerboseParserIntro("style cursor factory", styleCursorFactory_);
      }
    }
    if (securityMgr_ != null)
    {
      verboseLog_.printObject("security manager", securityMgr_);
    }
    if (uriResolver_ != null)
    {
      Object resolver = uriResolver_;
      if (uriResolver_ instanceof UriResolverAdapter)
        resolver = ((UriResolverAdapter) resolver).getTraxResolver();
      verboseLog_.printObject("uri resolver", resolver);
    }
    if (entityResolver_ != null)
      verboseLog_.printObject("entity resolver", entityResolver_);
  }

  private void printVerboseParserIntro(String title, Object parser)
  {
    if (parser != null) verboseLog_.printObject(title, parser);
  }

  /**
   * Protected, so a subclass can print different transformation info in the verbose intro.
   */
  protected void printTransformationInfo(VerboseLog log)
  {
    log.println("RAX XSLT processor version 1.0");
  }

  protected void printHelp()
  {
    System.out.println();
    System.out.println("RAX XSLT processor version 1.0");
    System.out.println();
    System.out.println("Usage: java " + Stylesheet.class.getName() +
      " [options] xml [xsl...]");
    System.out.println();
    printHelpLine("xml", "the uri of an input xml document, \"-\" for STDIN");
    printHelpLine("xsl...", "zero or more uris of stylesheets - if their number is");
    printHelpLine(null, "= 0: use the associated stylesheets of the xml document");
    printHelpLine(null, "= 1: transform the input with that stylesheet");
    printHelpLine(null, "> 1: chain the transformations");
    printHelpLine(null, "the uri \"urn:raxxslt:identity\" denotes the identity");
    printHelpLine(null, "transformation");
    printOptionsHelp(true, true);
  }

  /**
   * The flags hide the stylesheet-only options (-media, -cfxml, -cfxsl, -title) and -trace;
   * printHelp passes true for both.
   */
  protected void printOptionsHelp(
    boolean canCreateStylesheets, boolean canTrace)
  {
    printHelpLine("options:", null);
    printHelpLine("-entityresolver <cls>", "set a sax EntityResolver");
    printHelpLine("-errorstack", "show the java call stack in case of an error");
    printHelpLine("-help | -?", "print this help message");
    if (canCreateStylesheets)
    printHelpLine("-media <media>", "filter associated stylesheets by their media attribute");
    printHelpLine("-msglistener <class>", "set a MessageListener");
    printHelpLine("-out < file>", "write the output to the file (default is System.out)");
    printHelpLine("-out:<key> <value>", "set the value of a xsl:output property");
    printHelpLine("-param <name> <expr>", "set the value of a toplevel parameter (expr is a context-");
    printHelpLine(null, "free XPath expression). Multiple parameters are allowed");
    printHelpLine("-cf <class>", "set the CursorFactory");
    if (canCreateStylesheets)
    {
      printHelpLine("-cfxml <class>", "set the CursorFactory for input xml documents");
      printHelpLine("-cfxsl <class>", "set the CursorFactory for the stylesheet");
    }
    printHelpLine("-proxy <url>", "set a proxy host");
    printHelpLine("-security <class>", "set a XsltSecurityManager");
    if (canCreateStylesheets)
      printHelpLine("-title <title>", "filter associated stylesheets by their title attribute");
    if (canTrace)
    printHelpLine("-trace", "create trace output");
    printHelpLine("-uriresolver <class>", "set a UriResolver");
    printHelpLine("-validate", "validate xml documents");
    printHelpLine("-verbose", "turn on verbose mode to display transformation info");
    printHelpLine("-w0", "recover silently from recoverable errors");
    printHelpLine("-w1", "report recoverable errors and continue (default)");
    printHelpLine("-w2", "treat recoverable errors as fatal");
    System.out.println();
  }

  /**
   * Prints s1 and pads to column 22 before s2. "-w0" (3 characters) gets 19 spaces, and an s1 of
   * 22 or more characters gets none. A null s1 makes an indented continuation line, and a null s2
   * prints s1 alone.
   */
  protected void printHelpLine(String s1, String s2)
  {
    int length1;
    if (s1 != null)
    {
      System.out.print(s1);
      length1 = s1.length();
    }
    else length1 = 0;
    if (s2 != null)
    {
      for (int i = length1; i < 22; i++) System.out.print(' ');
      System.out.print(s2);
    }
    System.out.println();
  }

  private int repeat_ = 1;
  /**
   * Defaults to 1, the level documented as the default for -w1.
   */
  private int warningLevel_ = 1;
  private boolean trace_;
  private boolean validate_;
  private String outfile_;
  private String inputSourceUri_;
  /**
   * Filled by the first read of standard input and reused for every later read.
   */
  private byte[] stdinBytes_;
  /**
   * Stylesheet URIs in argument order, which is also the chain order.
   */
  private Vector styleSourceUris_ = new Vector();
  private String proxyUrl_;
  /**
   * Stays null until the first -param, and run skips setParameters while it is null.
   */
  private Hashtable params_;
  private EntityResolver entityResolver_;
  private XsltSecurityManager securityMgr_;
  private MessageListener messageListener_;
  /**
   * May be the same object as styleCursorFactory_ when both were set by -cf.
   */
  private CursorFactory inputCursorFactory_;
  private CursorFactory styleCursorFactory_;
  private VerboseLog verboseLog_;
  private OutputFormat outputFormat_;
  private String title_;
  private String media_;
}
