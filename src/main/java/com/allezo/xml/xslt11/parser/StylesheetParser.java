/*
 * Turns an XSLT 1.1 stylesheet, given as a URI, DOM node, cursor or model, into a Stylesheet
 * object by filling the shared context_ and then calling its finish method. parseStylesheet
 * prepares the cursor factory and name pool, and parse checks the document element. A full
 * xsl:stylesheet or xsl:transform is read in three passes: the leading imports, then namespace
 * aliases, then the other top-level elements. Any other document element is read as a simplified
 * stylesheet. Imports and includes call parse again on the same context, and each import raises
 * the import precedence once it has been read. Because context_, the template parser and the name
 * pool hold state across these calls, parseStylesheet is synchronized and resets that state before
 * every call after the first.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.util.Arguments;
import com.allezo.xml.NodeType;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.CursorProperties;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.ModelCursorFactory;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.pipe.Dom2OutputPipe;
import com.allezo.xml.util.UriResolver;
import com.allezo.xml.util.UriUtil;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltSecurityManager;
import com.allezo.xml.xslt11.extension.ExtensionHandler;
import com.allezo.xml.xslt11.extension.JavaExtensionHandler;
import com.allezo.xml.xslt11.extension.ScriptExtensionHandler;
import com.allezo.xml.xslt11.pattern.OrPattern;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.RootPattern;
import com.allezo.xml.xslt11.template.AttributeSet;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.Variable;
import com.allezo.xml.xslt11.trace.TraceParseListener;
import com.allezo.xml.xslt11.trace.Tracer;
import com.allezo.xml.xslt11.util.VerboseLog;

import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

/**
 * <p>The stylesheet parser parses XSL stylesheets and creates stylesheet objects
 * that can be executed by the transformer.</p>
 *
 */
public class StylesheetParser extends Parser {

  /**
   * The pattern parser goes to the superclass, and the template parser is built on patternParser_,
   * so setParseListener reaches the same pattern parser instance through both paths.
   */
  public StylesheetParser() {
    super(new PatternParser());
    templateParser_ = new TemplateParser(patternParser_);
  }

  /**
   * Sets a security manager. This security manager will also be set for
   * all stylesheets parsed by this parser. The default security manager
   * is the global security manager instance.
   */
  public void setSecurityManager(XsltSecurityManager securityManager) throws SecurityException {
    // XsltSecurityManager.replace decides whether the current manager may be swapped and can throw
    // SecurityException. The result is copied onto each parsed stylesheet and is checked by
    // parseScript before any script is loaded.
    securityManager_ = XsltSecurityManager.replace(securityManager_, securityManager);
  }

  /**
   * Sets the URI resolver used for stylesheet parsing; it is also
   * passed on to the parsed stylesheets.
   */
  public void setUriResolver(UriResolver uriResolver) {
    // Used to resolve the href of imports and includes and the src of script elements, and handed
    // on to the stylesheet at the end of parseStylesheet.
    uriResolver_ = uriResolver;
  }

  /**
   * Sets an entity resolver for this parser.
   */
  public void setEntityResolver(EntityResolver entityResolver) {
    // Installed on the cursor properties in initCursorFactory, so imported documents read through
    // the factory use it too, and copied onto each parsed stylesheet.
    entityResolver_ = entityResolver;
  }

  /**
   * Sets the cursor factory used to read input documents
   * (i.e. the main stylesheet, import and include stylesheets).
   * If no cursor factory is set the default cursor factory is used.
   */
  public void setCursorFactory(CursorFactory cursorFactory) {
    // parseStylesheet sets cursorFactory_ back to null in its finally block, so a factory set here
    // applies to the next parse only and must be set again before each later call.
    cursorFactory_ = cursorFactory;
  }
  
  /**
   * Returns the cursor factory set with {@link #setCursorFactory}. 
   */
  public CursorFactory getCursorFactory() {
    // Returns null after any parseStylesheet call has finished, even a failed one, because the
    // field is cleared at that point.
    return cursorFactory_;
  }

  /**
   * <p>Enables or disables the collection of trace data.</p>
   *
   * <p>If tracing is set to false, the current tracer is dropped.</p>
   *
   */
  public void setTrace(boolean setTracing) {
    // A new Tracer is made on every enable and is passed to context_.finish. The
    // TraceParseListener replaces any listener set through setParseListener, and disabling removes
    // any listener, not only the trace one.
    if (setTracing) {
      tracer_ = new Tracer();
      setParseListener(new TraceParseListener(tracer_));
    } else {
      tracer_ = null;
      setParseListener(null);
    }
  }

  /**
   * Activates or deactivates debugging.
   */
  public void setDebug(boolean debug) {
    // parseTemplateRule reads this flag and prints a one-line summary of each template (base URI,
    // match, name, mode) to standard output.
    context_.debug = debug;
  }

  /**
   * Parses a stylesheet.
   *
   * @param stylesheetSource defines the stylesheet source (i.e. a URI referencing the stylesheet).
   *
   * @throws XsltParseException if the stylesheet syntax is wrong or parsing is aborted
   * @throws IOException if the stylesheet cannot be read (for instance because the URI is corrupt)
   * @throws XmlParseException if the stylesheet is not well formed
   * @throws SecurityException if the action cannot be executed due to security policies
   * @throws IllegalArgumentException if the argument is null
   */
  public synchronized Stylesheet parseStylesheet(XmlSource stylesheetSource) throws XsltParseException, IOException, XmlParseException, SecurityException {
    // A null source is rejected before anything else, so no state is reset or touched.
    if (stylesheetSource == null) {
      throw new IllegalArgumentException("stylesheet source is null");
    }
    try {
      if (verboseLog_ != null) verboseLog_.prepareTiming.startTimer();
      // needsReset_ starts as false, so the first call works on the freshly built context. The
      // finally block sets it to true, so every later call clears the context and template parser
      // left by the previous stylesheet.
      if (needsReset_) {
        context_.reset();
        templateParser_.reset();
      }

      // The document base URI is set before the listener starts and before anything is read, so
      // errors and relative hrefs found while reading refer to this document.
      context_.setDocumentBaseUri(stylesheetSource.getUri());
      if (parseListener_ != null) parseListener_.startParse(context_);

      // This must come before initXsltNamePattern, because initCursorFactory is what sets
      // nodeNamePool_ for this run.
      XmlCursor stylesheetCursor = initCursorFactory(stylesheetSource);

      context_.initXsltNamePattern(nodeNamePool_);
      context_.setDefaultCurrentTemplateRules();

      parse(stylesheetCursor);

      // finish assembles the stylesheet from everything collected in context_. The tracer is null
      // when tracing is off. The resolvers and the security manager are copied over afterwards, so
      // they also apply at transformation time.
      Stylesheet stylesheet = context_.finish(tracer_);
      stylesheet.setSecurityManager(securityManager_);
      stylesheet.setUriResolver(uriResolver_);
      stylesheet.setEntityResolver(entityResolver_);

      stylesheet.setVerboseLog(verboseLog_);
      if (verboseLog_ != null) verboseLog_.prepareTiming.stopTimer();

      if (parseListener_ != null) parseListener_.endParse();
      return stylesheet;
    } 
    catch (XsltParseException e) {
      throw e;
    }
    catch (IOException e) {
      throw e;
    } 
    catch (XmlParseException e) {
      throw e;
    } 
    catch (SecurityException e) {
      throw e;
    } 
    catch (Exception e) {
      throw context_.createException("parsing aborted", e);
    }
    finally {
      // This runs on success and on failure alike: the caller's cursor factory is dropped and the
      // next call is marked for a reset.
      cursorFactory_ = null;
      needsReset_ = true;
    }
  }

  /**
   * Init the cursor factory, all cursor parameters and read the document.
   */
  private XmlCursor initCursorFactory(XmlSource stylesheetSource) throws IOException, XmlConfigException {
    // With no factory set, one is chosen from the source through CursorFactory.newInstance.
    if (cursorFactory_ == null) {
      cursorFactory_ = CursorFactory.newInstance(stylesheetSource);
    }
    CursorProperties props = cursorFactory_.getCursorProperties();
    // These properties stay on the factory object, and readDocument uses the same factory for
    // every import and include. Those documents therefore also collect line numbers, use the
    // entity resolver and share the name pool set below.
    props.setCollectLineNumbers(true);
    props.setEntityResolver(entityResolver_);

    XmlCursor stylesheetCursor;
    // A source that is already a model keeps its own name pool. That pool becomes the pool for the
    // whole run, including documents imported through the factory, so names in all of them come
    // from one pool.
    if (stylesheetSource.getData() instanceof RootNode) {
      // stylesheeet comes as model
      RootNode stylesheetRoot = (RootNode) stylesheetSource.getData();
      nodeNamePool_ = stylesheetRoot.getNodeNamePool();
      stylesheetCursor = stylesheetRoot.toCursor();
      props.setQNamePool(nodeNamePool_);
    } else {
      // create default node name pool
      nodeNamePool_ = createNodeNamePool();
      props.setQNamePool(nodeNamePool_);

      // read stylesheet
      stylesheetCursor = readDocument(stylesheetSource);
    }    
    // The pool is taken from the cursor that was actually produced, which keeps the context
    // consistent with the cursor even if that cursor was not built with nodeNamePool_.
    context_.setStylesheetNamePool(stylesheetCursor.getQNamePool());
    return stylesheetCursor;
  }

  /**
   * Creates a node name pool a stylsheet can use.
   */
  public static QNamePool createNodeNamePool() {
    // The only stylesheet-specific setting is a strip-space flag of false for the element "text"
    // in the XSLT namespace, with the prefix xsl. Whitespace-only text inside xsl:text is
    // therefore kept, while other whitespace follows the pool's default.
    QNamePool pool = new QNamePool(true);
    pool.setStripSpace("http://www.w3.org/1999/XSL/Transform", "text", "xsl", false);
    return pool;
  }

  /**
   * Chooses how to read a source by what it carries. A DOM Node is converted into a model through
   * Dom2OutputPipe. An XmlCursor is copied into a new model that keeps the cursor's base URI. Any
   * other object is rejected with an IOException. A source with no data is read from its URI by
   * cursorFactory_. The DOM and cursor paths build on nodeNamePool_, so this must not run before
   * initCursorFactory has set the pool.
   */
  private XmlCursor readDocument(XmlSource inSource) throws IOException, XmlParseException {
    if (verboseLog_ != null) verboseLog_.printMessage("read stylesheet", inSource.getUri());
    if (inSource.getData() != null) {
      Object data = inSource.getData();
      if (data instanceof Node) {
        RootNode root = Dom2OutputPipe.getRoot(inSource.getUri(), (Node) data, nodeNamePool_);
        return root.toCursor();
      } else if (data instanceof XmlCursor) {
        // stylesheet is given as cursor
        // copy it into a model
        XmlCursor inCursor = (XmlCursor) data;
        ModelOutput modelOutput = new ModelOutput(new OutputFormat(), inCursor.getNodeBaseUri(), nodeNamePool_);
        inCursor.writeTo(modelOutput);
        modelOutput.endDocument();
        return modelOutput.getDocumentRoot().toCursor();
      } else {
        throw new IOException("unknown document class: " + data);
      }
    } else {
      return cursorFactory_.createCursor(inSource);
    }
  }

  /**
   * Sets a parse listener for this stylesheet parser.
    */
  public void setParseListener(ParseListener listener) {
    // The listener is passed on to the template and pattern parsers, so every callback during one
    // parse goes to a single listener. Passing null turns callbacks off everywhere.
    parseListener_ = listener;
    templateParser_.setParseListener(listener);
    patternParser_.setParseListener(listener);
  }

  /**
   * Enables or disables verbose mode.
   */
  public final void setVerbose(boolean activate) {
    // Each activation makes a new VerboseLog. parseStylesheet uses it to time the parse and
    // readDocument uses it to log each document it reads.
    setVerboseLog(activate ? new VerboseLog() : null);
  }

  /**
   * Sets a verbose log for this stylesheet parser.
   */
  public void setVerboseLog(VerboseLog verboseLog) {
    verboseLog_ = verboseLog;
  }

  private void parse(XmlCursor stylesheetCursor) throws Exception {
    // The cursor is moved to the root first because parse also runs for imported and included
    // documents, whose cursors can be anywhere. The listener sees the root position.
    stylesheetCursor.toRoot();
    if (parseListener_ != null) parseListener_.startParseStylesheet(stylesheetCursor);
    // A document without an element, such as one holding only comments, fails here with a parse
    // exception.
    if (stylesheetCursor.toDocumentElement() == false) {
      throw context_.createException("no document element found", stylesheetCursor);
    }
    
    // test stylesheet
    parseXsltNamespaceDecl(stylesheetCursor);
    // Full syntax needs an XSLT element whose local name is stylesheet or transform. Anything
    // else, for example an html element carrying xsl:version, is read as a simplified stylesheet.
    // This also holds for each imported or included document.
    if (isStylesheetElement(stylesheetCursor) 
    &&  (stylesheetCursor.getNodeLocalName().equals("stylesheet")
      || stylesheetCursor.getNodeLocalName().equals("transform"))) {
      AttributeIterator attrIterator = setCurrentElement(stylesheetCursor);
      parseStylesheetAttributes(attrIterator, false);
      parseTopLevelElements(stylesheetCursor);
    } else {
      parseSimplified(stylesheetCursor);
    }
    if (parseListener_ != null) parseListener_.endParseStylesheet();    
  }

  /**
   * Only the declarations on the document element itself are checked, so an XSLT namespace
   * declared deeper in the document does not count. If the element has a namespace URI but no
   * declarations are reported, the declarations were lost while reading, and the error names the
   * cursor factory instead of the document.
   */
  private void parseXsltNamespaceDecl(XmlCursor stylesheetElem) throws XsltParseException {
    NamespaceDecl namespaceDecl = stylesheetElem.getNamespaceDecl();
    
    boolean hasNamespaces = false;
    boolean hasXsltNamespace = false;
    
    if (namespaceDecl != null) {
      hasNamespaces = true;
      if (namespaceDecl.getPrefix("http://www.w3.org/1999/XSL/Transform") != null) {
        // document element has an xlt namespace declaration
        hasXsltNamespace = true;
      }
    }
    if (hasXsltNamespace == false) {
      String msg;
      if (!hasNamespaces && stylesheetElem.getNodeNamespaceUri() != null) {
        msg = "The cursor factory '" + cursorFactory_.getName() + "' does not report namespace declarations as attributes";
      } else {
        msg = "the input does not seem to be a stylesheet (the document element does not declare the xslt namespace)";
      }
      throw context_.createException(msg, stylesheetElem);
    }
  }

  /**
   * Parse a simplified stylesheet which is an element node.
   */
  private void parseSimplified(XmlCursor stylesheetElem) throws XsltParseException {
    // The whole element becomes the body of one template rule that matches the root with priority
    // 0.5 and index 0. It has no parameters and no mode and goes into the default rule list, which
    // is the list returned for a null mode.
    context_.setCurrentElement(stylesheetElem);
    // This iterator is created with true, unlike the one from setCurrentElement, and the true
    // passed on to parseStylesheetAttributes keeps unknown attributes from being reported, since a
    // literal element may carry its own attributes.
    AttributeIterator attrIterator = new AttributeIterator(patternParser_, context_, stylesheetElem, true);
    parseStylesheetAttributes(attrIterator, true);
    Template template = templateParser_.parseNodeContextTemplate(stylesheetElem);

    Pattern pattern = RootPattern.INSTANCE;
    if (parseListener_ != null) pattern = parseListener_.patternParsed(pattern, pattern.toString());
      
    TemplateRule templateRule = new TemplateRule(context_.getImportPrecedence(), 0.5, 0, 
      template, null, context_.hasLocalVariables(), pattern, pattern, null);
    if (parseListener_ != null) templateRule = parseListener_.templateRuleParsed(templateRule, stylesheetElem);
        
    context_.getRuleList(null).addTemplateRule(templateRule);
  }

  /**
   * Parse the stylesheet attributes.
   */
  private void parseStylesheetAttributes(AttributeIterator attrIterator, boolean isSimplifiedSyntax) throws XsltParseException {
    // version is required in both syntaxes. id is accepted and read but not stored. The two prefix
    // lists are handed to their own parsers while the attributes are being read.
    String version = null;
    String id = null;
    while (attrIterator.next()) {
      if (attrIterator.match("version")) {
        version  = attrIterator.getValue();
      } else if (attrIterator.match("id")) {
        id = attrIterator.getValue();
      } else if (attrIterator.match("extension-element-prefixes")) {
        parseExtensionElementPrefixes(attrIterator.getAttribute());
      } else if (attrIterator.match("exclude-result-prefixes")) {
        parseExcludeResultPrefixes(attrIterator.getAttribute());
      } else if (!isSimplifiedSyntax) {
        attrIterator.reportInvalidAttribute();
      }
    }
    // reportMissingAttribute is what signals a missing version. The value passed to setVersion
    // afterwards is whatever was read.
    if (version == null) {
      reportMissingAttribute("version");
    }
    context_.setVersion(version);
  }

  /**
   * The first loop handles only the leading imports. It skips nodes outside the XSLT namespace and
   * stops at the first other XSLT element, leaving the cursor there with hasNext true. For
   * example, with children import, import, template, both imports are read and the cursor stops on
   * the template.
   */
  private void parseTopLevelElements(XmlCursor stylesheetCursor) throws Exception {
    // parse imports
    boolean hasNext = stylesheetCursor.toFirstChild();
    for ( ; hasNext; hasNext = stylesheetCursor.toNextSibling()) {
      if (isStylesheetElement(stylesheetCursor)) {
        if (!stylesheetCursor.getNodeLocalName().equals("import")) break;
        AttributeIterator attrIterator = setCurrentElement(stylesheetCursor);
        parseImport(stylesheetCursor, attrIterator);
      }
    }

    // parse namespace aliases
    if (hasNext) {
      parseNamespaceAlias(stylesheetCursor);
    }
    // parse all other top level elements
    for ( ; hasNext; hasNext = stylesheetCursor.toNextSibling()) {
      // The main loop resumes at the same element where the import loop stopped, so that element
      // is handled here.
      if (isStylesheetElement(stylesheetCursor)) {
        XmlCursor stylesheetElem = stylesheetCursor;
        // parse top level element
        String elementName = stylesheetElem.getNodeLocalName();
        AttributeIterator attrIterator = setCurrentElement(stylesheetElem);
        if (elementName.equals("template")) {
          parseTemplateRule(stylesheetElem, attrIterator);
        } else if (elementName.equals("variable")) {
          // The last argument picks the kind of declaration: VARIABLE or PARAMETER.
          parseVariable(stylesheetElem, attrIterator, Variable.VARIABLE);
        } else if (elementName.equals("param")) {
          parseVariable(stylesheetElem, attrIterator, Variable.PARAMETER);
        } else if (elementName.equals("output")) {
          templateParser_.parseOutputFormat(attrIterator, context_.getOutputFormatTemplate(), true);
        } else if (elementName.equals("include")) {
          parseInclude(stylesheetElem, attrIterator);
        } else if (elementName.equals("strip-space")) {
          parseStripSpace(stylesheetElem, attrIterator);
        } else if (elementName.equals("preserve-space")) {
          parsePreserveSpace(stylesheetElem, attrIterator);
        } else if (elementName.equals("key")) {
          parseKey(stylesheetElem, attrIterator);
        } else if (elementName.equals("decimal-format")) {
          parseDecimalFormat(stylesheetElem, attrIterator);
        } else if (elementName.equals("namespace-alias")) {
          // already parsed
        } else if (elementName.equals("attribute-set")) {
          parseAttributeSet(stylesheetCursor, attrIterator);
        } else if (elementName.equals("script")) {
          parseScript(stylesheetElem, attrIterator);
        } else if (elementName.equals("import")) {
          // An import found after any other XSLT element fails here, because the first loop only
          // accepts imports before everything else.
          throwException("import elements must precede all other top-level elements");
        } else {
          // With forwards-compatible processing, unknown XSLT top-level elements are skipped.
          // Otherwise they are an error.
          if (context_.processForwardsCompatible()) {
            // allow unknown top level elements if forwards compatible behaviour is set
          } else { 
            throwException("unknown top level element type " + stylesheetElem.getNodeName());
          }
        }
      } else if (stylesheetCursor.getNodeType() == NodeType.ELEMENT && stylesheetCursor.getNodeNamespaceUri() == null) {
        // element without namespace
        throw context_.createException("element has no namespace URI", stylesheetCursor);
      }
    }
  }

  /**
   * The template parser builds the variable or parameter with its top-level flag set to true, and
   * the result is registered as a global.
   */
  private void parseVariable(XmlCursor stylesheetElem, AttributeIterator attrIterator, int type) throws XsltParseException {
    Variable variable = templateParser_.parseVariable(stylesheetElem, type, attrIterator, true);
    context_.addGlobalVariable(variable);
  }

  /**
   * A template needs match or name, and mode is only allowed together with match. The priority
   * text is kept apart from its value so a missing priority attribute can be told from a given
   * one.
   */
  private void parseTemplateRule(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    Pattern pattern = null;
    String mode = null;
    String priorityString = null;
    String templateName = null;

    while (attrIterator.next()) {
      if (attrIterator.match("match")) {
        pattern = attrIterator.getPattern();
        
      } else if (attrIterator.match("priority")) {
        priorityString = attrIterator.getValue();

      } else if (attrIterator.match("name")) {
        templateName = attrIterator.getExpandedName();
        
      } else if (attrIterator.match("mode")) {
        mode = attrIterator.getExpandedName();
        
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (pattern == null) {
      if (templateName == null) {
        throwException("match or name attribute must be set");      
      }
      if (mode != null) {
        throwException("mode attribute requires match attribute");
      }
    }
    // init priority
    double priority = 0.0;
    if (priorityString != null) {
      // The priority text is converted with XPath string-to-number rules. The value 0.0 set above
      // is only used by a named rule whose priority attribute is missing.
      priority = XString.toNumberValue(priorityString);
    }
    if (context_.debug) {
      System.out.println();
      System.out.print(context_.getDocumentBaseUri());
      System.out.print(": Template");
      if (pattern != null) {
        System.out.print(" match=\""  + pattern + '"');         
      }
      if (templateName != null) {
        System.out.print(" name=\""  + templateName + '"');         
      }
      if (mode != null) {
        System.out.print(" mode=\""  + mode + '"');
      }
      System.out.println();
    }

    // count parameters
    XmlCursor paramDef = getFirstStylesheetChild(stylesheetElem);
    int nbrParams = 0;
    while (paramDef != null && isStylesheetElement(paramDef, "param")) {
      ++nbrParams;
      paramDef = getNextStylesheetSibling(paramDef);
    }
    
    // parse template
    TemplateRuleList ruleList = context_.getRuleList(mode);
    context_.setCurrentTemplateRules(ruleList);
    context_.startParseTemplate(templateName, nbrParams);

    // parse parameters
    Vector parameters = null;
    // The second pass parses the same leading params. When the loop ends, paramDef is the first
    // child that is not a param, or null, and the body is parsed from there.
    paramDef = getFirstStylesheetChild(stylesheetElem);
    for ( ; paramDef != null && isStylesheetElement(paramDef, "param"); paramDef = getNextStylesheetSibling(paramDef)) {
      parameters = templateParser_.parseVariable(paramDef, Variable.PARAMETER, parameters);
    }

    // parse template content
    Template template = templateParser_.parseNodeContextTemplate(paramDef);

    // get parameters
    Variable[] parameterList = templateParser_.getVariableArray(parameters);
    if (parameterList != null) {
      for (int i = 0; i < parameterList.length; ++i) {
        // Each parameter's variable index must equal its position, so parameters take slots 0 to
        // n-1 in document order. For example, a second parameter with index 0 stops parsing with
        // an internal error.
        int actual = parameterList[i].getVariableName().getIndex();
        if (i != actual) {
          throwException("internal error: " + parameterList[i].getVariableName() + " has wrong variable index " + actual + ", expected " + i);
        }
      }
      context_.templateParametersParsed(parameterList);
    }
    
    // A template with both name and match gives one named rule and one or more match rules. They
    // share the same Template object, and each draws its own rule index from
    // getNextTemplateRuleIndex.
    if (templateName != null) {
      TemplateRule templateRule = new TemplateRule(context_.getImportPrecedence(), priority,
        context_.getNextTemplateRuleIndex(), template, parameterList, context_.hasLocalVariables(), templateName);
      if (parseListener_ != null) templateRule = parseListener_.templateRuleParsed(templateRule, stylesheetElem);
      context_.addNamedTemplateRule(templateName, templateRule);
    }
    if (pattern != null) {
      // The last flag is true when no priority attribute was given, and it makes each match rule
      // compute its default priority from its own pattern.
      addTemplateRule(stylesheetElem, pattern, pattern, template, parameterList, priority, priorityString == null, ruleList);
    }
    context_.endParseTemplate();
    context_.setDefaultCurrentTemplateRules();
  }

  private void addTemplateRule(XmlCursor stylesheetElem, Pattern actualPattern, Pattern originalPattern, Template template, 
      Variable[] parameters, double priority, boolean useDefaultPriority, TemplateRuleList ruleList) {
    
    // A union pattern is split into one rule per alternative, and each keeps the whole union as
    // its original pattern. For example, match="a|b/c" with no priority gives two rules that share
    // one template. Each gets its own index and its own default priority, from a and from b/c.
    if (actualPattern instanceof OrPattern) {
      Pattern[] subPatterns = ((OrPattern) actualPattern).getPatterns();
      // we need a new template rule for each sub-pattern
      for (int i = 0; i < subPatterns.length; ++i) {
        addTemplateRule(stylesheetElem, subPatterns[i], actualPattern, template, parameters, priority, useDefaultPriority, ruleList);
      }
    } else {
      TemplateRule templateRule = new TemplateRule(context_.getImportPrecedence(),
        useDefaultPriority ? actualPattern.calculatePriority() : priority,
        context_.getNextTemplateRuleIndex(), template, parameters,
        context_.hasLocalVariables(), actualPattern, originalPattern, ruleList.getMode());

      if (parseListener_ != null) templateRule = parseListener_.templateRuleParsed(templateRule, stylesheetElem);
      ruleList.addTemplateRule(templateRule);
    }
  }

  private void parseInclude(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws Exception {
    parseInclusion(stylesheetElem, attrIterator);
  }

  /**
   * The precedence is raised after the imported document has been read in full. With imports A and
   * then B, rules from A get a lower precedence than rules from B, and the importing stylesheet's
   * own later rules get a higher one than both.
   */
  private void parseImport(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws Exception {
    parseInclusion(stylesheetElem, attrIterator);

    // increase import precedence after the imported stylesheet has been parsed
    context_.increaseImportPrecedence();
  }

  /**
   * Shared by include and import: href is required and is resolved against the context's base URI
   * through uriResolver_. Any failure to resolve or read is wrapped with the href and, if
   * resolution succeeded, the URI that was tried.
   */
  private void parseInclusion(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws Exception {
    String href = null;
    while (attrIterator.next()) {
      if (attrIterator.match("href")) {
        href = attrIterator.getValue();
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (href == null) {
      reportMissingAttribute("href");
    }
    XmlSource importSource = null;
    XmlCursor importCursor;
    try {
      importSource = UriUtil.resolveUri(href, context_.getBaseUri(), uriResolver_);
      importCursor = readDocument(importSource);
    } catch (Exception e) {
        String msg = "cannot include '" + href + "'";
        if (importSource != null) {
          msg += "(tried uri " + importSource.getUri() + ")";
        }
        throw context_.createException(msg, e);
    } finally {
      // The source is cleaned up once the cursor has been read and before the nested parse starts,
      // because readDocument has already produced the cursor at that point.
      if (importSource != null) {
        importSource.cleanup();
      }
    }
    // beginInclude and endInclude wrap the recursive parse with the included document's URI. Since
    // parse runs in full, the included document may itself be simplified or contain imports and
    // includes.
    context_.beginInclude(importSource.getUri());
    parse(importCursor);
    context_.endInclude();
  }

  /**
   * name, match and use are all required. Each missing one goes through reportMissingAttribute
   * before the key is added to the context.
   */
  private void parseKey(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    String name = null;
    Pattern match = null;
    Expression use = null;
    while (attrIterator.next()) {
      if (attrIterator.match("name")) {
        name = attrIterator.getExpandedName();
      } else if (attrIterator.match("match")) {
        match = attrIterator.getPattern();
      } else if (attrIterator.match("use")) {
        use = attrIterator.getExpression();
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (name == null) reportMissingAttribute("name");
    if (match == null) reportMissingAttribute("match");
    if (use == null) reportMissingAttribute("use");
    context_.addKey(name, match, use);    
  }

  private void parseDecimalFormat(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    // Starts from the default symbols and changes only those named by attributes. No name
    // attribute means the name is the empty string, which is the default decimal format.
    DecimalFormatSymbols symbols = XsltContext.createDefaultSymbols();
    String name = "";
    XmlCursor nameAttribute = null;
    while (attrIterator.next()) {
      if (attrIterator.match("name")) {
        nameAttribute = attrIterator.getAttribute();
        name = attrIterator.getExpandedName();
      } else if (attrIterator.match("decimal-separator")) {
        symbols.setDecimalSeparator(attrIterator.getChar());
      } else if (attrIterator.match("grouping-separator")) {
        symbols.setGroupingSeparator(attrIterator.getChar());
      } else if (attrIterator.match("percent")) {
        symbols.setPercent(attrIterator.getChar());
      } else if (attrIterator.match("per-mille")) {
        symbols.setPerMill(attrIterator.getChar());
      } else if (attrIterator.match("zero-digit")) {
        symbols.setZeroDigit(attrIterator.getChar());
      } else if (attrIterator.match("digit")) {
        symbols.setDigit(attrIterator.getChar());
      } else if (attrIterator.match("pattern-separator")) {
        symbols.setPatternSeparator(attrIterator.getChar());
      } else if (attrIterator.match("infinity")) {
        symbols.setInfinity(attrIterator.getValue());
      } else if (attrIterator.match("NaN")) {
        symbols.setNaN(attrIterator.getValue());
      } else if (attrIterator.match("minus-sign")) {
        symbols.setMinusSign(attrIterator.getChar());
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    // The add fails for a name already declared. For example, a second decimal-format without a
    // name gives an error located at nameAttribute, which is null in that case.
    if (!context_.addDecimalFormatSymbols(name, symbols)) {
      throw context_.createException("decimal format already declared", nameAttribute);
    }
  }

  private void parseNamespaceAlias(XmlCursor stylesheetCursor) throws XsltParseException {
    // The scan runs from the current element to the last sibling. Push and pop put the cursor back
    // so the main loop resumes at the same element.
    stylesheetCursor.pushPosition();
    NamespaceAlias firstAlias = null;
    do {
      if (isStylesheetElement(stylesheetCursor, "namespace-alias")) {
        firstAlias = parseNamespaceAlias(stylesheetCursor, firstAlias);
      }
    } while (stylesheetCursor.toNextSibling());
    stylesheetCursor.popPosition();
    // For each alias, only the first result namespace declaration whose URI equals the stylesheet
    // URI is changed to the result URI. For example, with an alias from axsl to xsl, literal
    // elements declared with the axsl URI are written out in the xsl namespace.
    for (NamespaceAlias alias = firstAlias; alias != null; alias = alias.next()) {
      NamespaceDecl decl;
      for (decl = context_.getResultNamespaceContext(); decl != null; decl = decl.next()) {
        if (decl.getNamespaceUri().equals(alias.getStylesheetUri())) {
          decl.setNamespaceUri(alias.getResultUri());
          break;
        }
      }
    }
  }
  
  /**
   * Reads one namespace-alias element. Both prefixes are required, are passed through
   * parseNamespacePrefix, and are then resolved to URIs with getCheckedNamespaceUri. The new alias
   * is chained onto curAlias, and the new head of the chain is returned.
   */
  private NamespaceAlias parseNamespaceAlias(XmlCursor stylesheetElem, NamespaceAlias curAlias) throws XsltParseException {
    AttributeIterator attrIterator = setCurrentElement(stylesheetElem);
    String stylesheetPrefix = null;
    String resultPrefix = null;
    // read alias data
    while (attrIterator.next()) {
      if (attrIterator.match("stylesheet-prefix")) {
        stylesheetPrefix = parseNamespacePrefix(attrIterator.getValue());
      } else if (attrIterator.match("result-prefix")) {
        resultPrefix = parseNamespacePrefix(attrIterator.getValue());
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (stylesheetPrefix == null) reportMissingAttribute("stylesheet-prefix");
    if (resultPrefix == null) reportMissingAttribute("result-prefix");

    String stylesheetUri = context_.getCheckedNamespaceUri(stylesheetPrefix);
    String resultUri = context_.getCheckedNamespaceUri(resultPrefix);
      
    // add alias    
    curAlias = NamespaceAlias.addAlias(stylesheetUri, resultUri, curAlias);
    
    return curAlias;
  }

  private static class SetLink {
    AttributeSet set;
    String[] linkedSets;
    boolean isNewSet;
  }
    
  /**
   * The attribute set info is looked up by name through the context. hasDefinition marks that a
   * declaration was seen for that name, and any use-attribute-sets names are passed to the info.
   */
  private void parseAttributeSet(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    String name = null;
    String[] useAttributeSets = null;
    while (attrIterator.next()) {
      if (attrIterator.match("name")) {
        name = attrIterator.getExpandedName();
      } else if (attrIterator.match( "use-attribute-sets")) {
        useAttributeSets = attrIterator.getExpandedNames();
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (name == null) {
      reportMissingAttribute("name");
    }
    AttributeSetInfo info = context_.getAttributeSetInfo(name);
    info.hasDefinition = true;
    if (useAttributeSets != null) {
      info.useAttributeSets(useAttributeSets);
    }
    XmlCursor subElement = getFirstStylesheetChild(stylesheetElem);
    // Every XSLT child must be xsl:attribute. Each one is parsed by the template parser with its
    // own attribute iterator and added to the set. Any other child is reported through
    // reportInvalidChild.
    for ( ; subElement != null; subElement = getNextStylesheetSibling(subElement)) {
      // attribute sets must only contain attribute elements
      if (isStylesheetElement(subElement, "attribute")) {
        AttributeIterator attrIterator2 = setCurrentElement(subElement);
        info.attributeSet.add(templateParser_.parseAttribute(subElement, attrIterator2));
      } else {
        reportInvalidChild(subElement, true);
      }
    }
  }

  private void parsePreserveSpace(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    parseWhitespaceNameTests(attrIterator, true);
  }

  private void parseScript(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    String implementsPrefix = null;
    String language = null;
    String src = null;
    String archive = null;
    while (attrIterator.next()) {
      if (attrIterator.match("implements-prefix")) {
        // implements-prefix is turned into its namespace URI at once, so the variable holds a URI
        // and not a prefix.
        implementsPrefix = context_.getCheckedNamespaceUri(attrIterator.getValue());
      } else if (attrIterator.match("language")) {
        language = attrIterator.getValue();
      } else if (attrIterator.match("src")) {
        src = attrIterator.getValue();
      } else if (attrIterator.match("archive")) {
        archive = attrIterator.getValue();
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (implementsPrefix == null) reportMissingAttribute("implements-prefix");
    if (language == null) reportMissingAttribute("language");
    
    // read script
    String inlineScript = null;
    // An inline script is the node value of the first child returned by getFirstStylesheetChild.
    XmlCursor child = getFirstStylesheetChild(stylesheetElem);
    if (child != null) {
      inlineScript = child.getNodeValue();      
    }

    // The security check runs with the base URI, the language, src and any inline text before any
    // class is loaded or any script is read.
    if (securityManager_ != null) {
      securityManager_.checkExecuteScript(context_.getBaseUri(), language, src, inlineScript);
    }

    if (language.equals("java")) {
      createJavaExtensionHandler(implementsPrefix, src, inlineScript);
    } else {
      createScriptExtensionHandler(implementsPrefix, language, src, inlineScript);
    }
  }

  /**
   * Java extensions must name a class in src and cannot be inline. An optional "java:" prefix is
   * removed, so "java:Ext" becomes "Ext" because substring(5) drops the five prefix characters.
   * The class is then loaded with Class.forName and registered for the namespace.
   */
  private void createJavaExtensionHandler(String namespaceUri, String src, String inlineScript) throws XsltParseException {
    if (inlineScript != null) throwException("inline java extension not supported");
    if (src == null) reportMissingAttribute("src");
    
    Class extensionClass = null;
    
    // init class
    if (src.startsWith("java:")) {
      // strip the optional 'java:' prefix
      src = src.substring(5);
    }
    try {
      extensionClass = Class.forName(src);
    } catch (ClassNotFoundException e) {
      String msg = "cannot load extension function class '" + src
        + "' (please check if it is included in the class path)";
      throw context_.createException(msg, e);
    }
    
    JavaExtensionHandler handler = new JavaExtensionHandler(namespaceUri, extensionClass); 
    context_.addExtensionHandler(handler);
  }
    
  private void createScriptExtensionHandler(String namespaceUri, String language, 
      String src, String inlineScript) throws XsltParseException {
    
    // Exactly one of src and inline text is required. Neither is reported as a missing source
    // attribute, and both together is an error.
    if (src  == null && inlineScript == null) reportMissingAttribute("source");
    if (src != null && inlineScript != null) {
      throwException("source reference with inline definition not allowed");
    }

    // Because ecmascript is renamed to javascript, a script in ecmascript and another in
    // javascript on the same namespace share one handler.
    if (language.equals("ecmascript")) {
      // use language name as used by BSF
      language = "javascript";
    }
    String script = inlineScript;
    
    // read script source
    if (src != null) {
      XmlSource scriptSource = null;
      try {
        scriptSource = UriUtil.resolveUri(src, context_.getBaseUri(), uriResolver_);
        script = scriptSource.getDocumentContent();
      } catch (IOException e) {
        throw context_.createException("cannot read script source '" + src + "'", e);        
      } finally {
        if (scriptSource != null) {
          scriptSource.cleanup();
        }
      }
    }
      
    // get extension handler
    ScriptExtensionHandler scriptHandler = null;
    // A namespace can collect several scripts only when its existing handler is a
    // ScriptExtensionHandler for the same language. An existing Java handler or another language
    // is an error. A namespace with no handler gets a new one.
    ExtensionHandler handler = context_.getExtensionHandler(namespaceUri);
    if (handler != null) {
      boolean isNewHandler = true;
      if (handler instanceof ScriptExtensionHandler) {
        scriptHandler = (ScriptExtensionHandler) handler;
        if (scriptHandler.getLanguage().equals(language)) {
          // add new script definition to existing script handler
          isNewHandler = false;
        } 
      } 
      if (isNewHandler) {
        throwException("extension namespace '" + namespaceUri + "' used by different script extensions");
      }
    } else {
      scriptHandler = new ScriptExtensionHandler(namespaceUri, language);
      context_.addExtensionHandler(scriptHandler);
    }
    try {
      scriptHandler.addScript(script);            
    } catch (Exception e) {
      // this happens if bsf.jar is not in the class path
      String msg = "cannot create script (please check if the library bsf.jar of the beans scripting framework and additional libraries are included in the class path)";
      throw context_.createException(msg, e);
    }
  }

  private void parseStripSpace(XmlCursor stylesheetElem, AttributeIterator attrIterator) throws XsltParseException {
    parseWhitespaceNameTests(attrIterator, false);
  }

  /**
   * The elements value is split on whitespace, and each name test becomes its own whitespace test
   * in order. For example, "para xsl:*" adds two tests, both with the same preserve flag.
   */
  private void parseWhitespaceNameTests(AttributeIterator attrIterator, boolean preserve) throws XsltParseException {
    String elements = null;
    while (attrIterator.next()) {
      if (attrIterator.match("elements")) {
        elements = attrIterator.getValue();
      } else {
        attrIterator.reportInvalidAttribute();
      }
    }
    if (elements == null) reportMissingAttribute("elements");
    StringTokenizer tokenizer = new StringTokenizer(elements);
    while (tokenizer.hasMoreTokens()) {
      String elem = tokenizer.nextToken();
      WhitespaceTest whitespaceTest = WhitespaceTest.parse(context_, elem, preserve);
      context_.addWhitespaceTest(whitespaceTest);
    }
  }

  /**
   * Handles command line arguments which is just the stylesheet file name.
   */
  public static void main(String[] argv) throws Exception {
    // A command line tool that parses one stylesheet, with an optional -debug flag in front of the
    // file name, and prints "ok" when parsing succeeds.
    StylesheetParser parser = new StylesheetParser();
    if (argv.length == 0) {
      System.out.println();
      System.out.println("Usage: " + parser.getClass().getName() + " <stylesheet-file>");
      System.out.println();
      return;
    }
    Arguments args = new Arguments(argv);
    
    if (args.consume("-debug")) {
      parser.setDebug(true);
    }
    String fileName = args.next("no stylesheet provided");
    String uri = fileName;
    System.out.println("parsing stylesheet '" + uri + "'");
    // use model output for pooled node names
    parser.setCursorFactory(new ModelCursorFactory());

    parser.parseStylesheet(new XmlSource(uri));
    System.out.println();
    System.out.println("ok");
  }
  
  private TemplateParser templateParser_;
  /**
   * Set by setCursorFactory or created lazily in initCursorFactory, and set back to null at the
   * end of each parseStylesheet call.
   */
  private CursorFactory cursorFactory_;
  /**
   * Chosen again for each parse in initCursorFactory and shared by the main stylesheet and every
   * document it imports or includes.
   */
  private QNamePool nodeNamePool_;  
  private UriResolver uriResolver_;
  private EntityResolver entityResolver_;
  private ParseListener parseListener_;
  private VerboseLog verboseLog_;
  /**
   * false only until the first parseStylesheet call finishes.
   */
  private boolean needsReset_;
  private Tracer tracer_;
    
  /**
   * Starts as the global instance. parseScript checks it only when it is not null.
   */
  private XsltSecurityManager securityManager_ = XsltSecurityManager.getGlobalInstance();
}
