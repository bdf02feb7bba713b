/*
 * Compiles and runs an XSLT stylesheet. The create method hands the source to StylesheetParser,
 * which builds the instance through the first constructor. Each transform builds a CursorCache
 * over the input and an XsltContext that carries the parameters, keys and evaluated global
 * variables, then applies the default template rules to an Output built from the instance's
 * OutputFormat. Thread copies made by createThreadCopy share the compiled rules, variables, keys,
 * handlers, name pool and tracer. Parameter values, the cursor factory and the OutputFormat stay
 * separate for each instance. Parameter values set with setParameter are passed into every later
 * context until clearParameters drops them.
 */
package com.allezo.xml.xslt11;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.CursorProperties;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.pipe.Dom2OutputPipe;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XSingleNodeSet;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.extension.ExtensionHandler;
import com.allezo.xml.xslt11.extension.XExternalObject;
import com.allezo.xml.xslt11.parser.StylesheetParser;
import com.allezo.xml.xslt11.parser.XsltParseException;
import com.allezo.xml.xslt11.pattern.Key;
import com.allezo.xml.xslt11.template.OutputFormatTemplate;
import com.allezo.xml.xslt11.template.StylesheetVisitor;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.Variable;
import com.allezo.xml.xslt11.trace.Tracer;
import com.allezo.xml.xslt11.util.CursorCache;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

/**
 * Provides thread safe access to an XSLT stylesheet.  This class is also the
 * main class for starting XML Accelerator from the command line.
 */
public class Stylesheet extends Transformation {

  /**
   * Compile an XSLT stylesheet.
   * @return the compiled stylesheet
   */
  public static Stylesheet create(XmlSource xslSource) throws XsltParseException, IOException, XmlParseException {
    StylesheetParser parser = new StylesheetParser();
    return parser.parseStylesheet(xslSource);
  }

  /**
   * This constructor is called by the StylesheetParser.
   */
  public Stylesheet(Hashtable decimalFormatSymbols,
                    Variable[] globalVariables,
                    int firstUnclassifiedGlobalVar, 
                    int maxLocalVariableCount,
                    Hashtable keys,
                    OutputFormatTemplate outputFormatTemplate,
                    ExtensionHandler[] extensionHandlers,
                    TemplateRuleList defaultTemplateRules,
                    QNamePool nodeNamePool,
                    Tracer tracer) {
    // The parsed parts are stored as given. The array length becomes globalVariableCount_, which
    // later sizes the parameter array.
    decimalFormatSymbols_ = decimalFormatSymbols;
    globalVariables_ = globalVariables;
    firstUnclassifiedGlobalVar_ = firstUnclassifiedGlobalVar;
    globalVariableCount_ = globalVariables_.length;
    maxLocalVariableCount_ = maxLocalVariableCount;
    keys_ = keys;
    outputFormatTemplate_ = outputFormatTemplate;
    extensionHandlers_ = extensionHandlers;
    defaultTemplateRules_ = defaultTemplateRules;
    nodeNamePool_ = nodeNamePool;
    tracer_ = tracer;

    // The format is first filled with a null context, before any transformation exists.
    // createContext calls initOutputFormat again with the live context, so getOutputFormat is only
    // complete after a transform.
    outputFormat_ = new OutputFormat();
    outputFormatTemplate_.initOutputFormat(null, outputFormat_);
  }

  /**
   * Shares the compiled stylesheet data and the tracer object by reference. The copy starts with
   * no parameter values and no cursor factory, so it creates its own factory on first use.
   */
  public Stylesheet(Stylesheet stylesheet) {
    super(stylesheet);
    decimalFormatSymbols_ = stylesheet.decimalFormatSymbols_;
    globalVariables_ = stylesheet.globalVariables_;
    firstUnclassifiedGlobalVar_ = stylesheet.firstUnclassifiedGlobalVar_;
    globalVariableCount_ = stylesheet.globalVariableCount_;
    maxLocalVariableCount_ = stylesheet.maxLocalVariableCount_;
    keys_ = stylesheet.keys_;
    extensionHandlers_ = stylesheet.extensionHandlers_;
    defaultTemplateRules_ = stylesheet.defaultTemplateRules_;
    nodeNamePool_ = stylesheet.nodeNamePool_;
    tracer_ = stylesheet.tracer_;

    outputFormatTemplate_ = stylesheet.outputFormatTemplate_;

    // Copies the settings into a fresh format object, so transformations in different threads
    // never write into one another's format.
    outputFormat_ = new OutputFormat();
    outputFormat_.copyFrom(stylesheet.outputFormat_);
  }

  /**
   * Creates a copy of this stylesheet for use in a separate thread. It
   * shares stylesheet related data with this stylesheet, but transformation
   * related data is unique to the thread copy.
   */
  public Transformation createThreadCopy() {
    return new Stylesheet(this);
  }

  /**
   * Sets a stylesheet parameter (top level variable).
   * @param name the name of the parameter
   * @param value the value of the parameter.  Strings, numbers, booleans and nodes are
   * converted to the matching XPath objects, values implementing the {@link XObject}
   * interface are used directly, anything else is wrapped in an {@link XExternalObject}
   * @return whether a parameter with the given name exists
   */
  public boolean setParameter(String name, Object value) {
    if (name == null) throw new IllegalArgumentException("name is null");

    XObject paramValue;
    // A null value is accepted and stores null in the matching parameter slot. Only a null name is
    // rejected.
    if (value == null) {
      paramValue = null;
    } else if (value instanceof String) {
      paramValue = new XString((String)value);
    } else if (value instanceof Number) {
      paramValue = new XNumber(((Number)value).doubleValue());
    } else if (value instanceof Boolean) {
      paramValue = XBoolean.getBoolean((Boolean) value);
    } else if (value instanceof XObject) {
      paramValue = (XObject)value;
    } else if (value instanceof Node) {
      // A DOM node is converted with a new name pool seeded from the stylesheet's pool, and the
      // parameter becomes a one-node set holding the root cursor.
      XmlCursor root = Dom2OutputPipe.getRoot("", (Node) value, createNodeNamePool()).toCursor();
      paramValue = new XSingleNodeSet(root);
    } else {
      paramValue = new XExternalObject(value);
    }

    // Only the first global parameter whose name equals the given name is set, at the slot of its
    // variable index. A name that matches only a non-parameter variable returns false and stores
    // nothing.
    for (int i = 0; i < globalVariables_.length; i++) {
      Variable var = globalVariables_[i];
      if (var.isParameter() && name.equals(var.getVariableName().getName())) {
        int index = var.getVariableName().getIndex();
        getGlobalParamValues()[index] = paramValue;
        return true;
      }
    }
    return false;
  }

  public boolean setParameter(String namespaceUri, String name, Object value) {
    // Joins the namespace URI and the name with a colon and matches the result as a plain name;
    // for example "urn:x" and "p" give "urn:x:p".
    return setParameter(namespaceUri+':'+name, value);
  }

  /**
   * Lazily allocates one slot per global variable. The array then lives until clearParameters and
   * is handed to each new context.
   */
  private XObject[] getGlobalParamValues() {
    if (globalParamValues_ == null) {
      globalParamValues_ = new XObject[globalVariableCount_];
    }
    return globalParamValues_;
  }

  /**
  * Clears all XSLT parameters previously set with {@link #setParameter} from this
  * stylesheet instance.
  */
  public void clearParameters() {
    // The array is dropped rather than emptied, so the next setParameter or transform allocates a
    // new all-null one.
    globalParamValues_ = null;
  }

  /**
   * Pushes the current entity resolver and validation flag into the factory's properties, so
   * settings made before the factory was set still apply. setValidate and setEntityResolver later
   * keep the factory in step.
   */
  public void setCursorFactory(CursorFactory factory) {
    if (factory == null) throw new IllegalArgumentException("factory is null");

    cursorFactory_ = factory;
    CursorProperties p = cursorFactory_.getCursorProperties();
    p.setEntityResolver(entityResolver_);
    p.setValidating(validate_);
  }

  /**
   * Creates a default factory on first use, so a transformation can run without setCursorFactory
   * having been called.
   */
  private CursorFactory getCursorFactory() throws com.allezo.xml.XmlConfigException {
    if (cursorFactory_ == null) {
      setCursorFactory(CursorFactory.newInstance());
    }
    return cursorFactory_;
  }

  public void setValidate(boolean validate) {
    super.setValidate(validate);
    if (cursorFactory_ != null) {
      cursorFactory_.getCursorProperties().setValidating(validate);
    }
  }

  /**
   * Turning tracing off drops the tracer. Turning it on keeps an existing tracer instead of
   * replacing it.
   */
  public void setTrace(boolean trace) {
    if (!trace) {
      tracer_ = null;
    } else if (tracer_ == null) {
      tracer_ = new Tracer();
    }
  }

  public void setEntityResolver(EntityResolver entityResolver) {
    super.setEntityResolver(entityResolver);
    if (cursorFactory_ != null) {
      cursorFactory_.getCursorProperties().setEntityResolver(entityResolver);
    }
  }

  /**
   * Returns the output format object created by the xsl:output instruction. Note that
   * this object only provides valid settings after a transformation was done.
   * @return the <code>OutputFormat</code>.
   */
  public OutputFormat getOutputFormat() {
    return outputFormat_;
  }

  /**
   * Each call returns a new pool built from the stylesheet's node name pool.
   */
  public QNamePool createNodeNamePool() {
    return new QNamePool(nodeNamePool_);
  }

  /**
   * Transform an XML document with this stylesheet.
   * @param source the XML document to transform
   * @param result the output of the transformation
   */
  public synchronized void transform(XmlSource source, XmlResult result)
      throws IOException, XsltException, XmlParseException, java.lang.SecurityException {
    // The method is synchronized, so one instance runs one transformation at a time over its
    // parameter array and output format. An XsltException whose cause is an IOException or
    // XmlParseException is unwrapped and the cause is rethrown. IOException, XmlParseException and
    // SecurityException pass through unchanged. XPathException and any other exception are wrapped
    // in a new XsltException.
    try {
      transformInternal(source, result);

    } catch (XsltException e) {
      Throwable t = e.getCause();
      if (t != null) {
        if (t instanceof IOException) {
          throw (IOException) t;
        } else if (t instanceof XmlParseException) {
          throw (XmlParseException) t;
        }
      }
      throw e;

    } catch (java.io.IOException e) {
      throw e;

    } catch (com.allezo.xml.XmlParseException e) {
      throw e;

    } catch (java.lang.SecurityException e) {
      throw e;

    } catch (XPathException e) {
      throw new XsltException("xpath exception", e);

    } catch (Exception e) {
      throw new XsltException("xslt exception", e);
    }
  }

  // Ensures that the cleanup() methods of the source and of the output (or the
  // result, if no output was created) are called
  private void transformInternal(XmlSource source, XmlResult result) throws Exception {

    // Stays null if creating the cache, the context or the output fails; in that case the result
    // is cleaned up instead of the output.
    Output output = null;

    try {
      CursorCache cache = createCursorCache(source);
      XsltContext context = createContext(cache);
      // With a verbose log, only the template application is timed here, and memory use is read
      // from the context afterwards.
      if (verboseLog_ != null) {
        verboseLog_.transformTiming.startTimer();
        output = transformInternal(context, result);
        verboseLog_.transformTiming.stopTimer();
        verboseLog_.printTiming();
        verboseLog_.printMemory(context.getMaxMemory());
      } else {
        output = transformInternal(context, result);
      }

    } finally {
      // The source is cleaned up whether the transformation succeeded or threw.
      source.cleanup();
      if (output != null) {
        output.cleanup();
      } else {
        result.cleanup();
      }
    }
  }

  private Output transformInternal(XsltContext context, XmlResult result) throws Exception {
    // The output is built from the format that createContext has just re-initialised for this run.
    Output output = OutputFactory.createOutput(outputFormat_, result);
    if (tracer_ != null) tracer_.start();
    // Integer.MAX_VALUE is passed as the limit for rule matching. If no rule matches, nothing is
    // applied, but tracing still ends and the document is still closed.
    TemplateRule rule = defaultTemplateRules_.getMatchingRule(context, Integer.MAX_VALUE, output);
    if (rule != null) {
      rule.applyTemplate(context, output, null, null);
    }
    if (tracer_ != null) tracer_.end();
    output.endDocument();
    return output;
  }

  private CursorCache createCursorCache(XmlSource source)
      throws XsltException, IOException, com.allezo.xml.XmlConfigException {
    // The model timer covers building the cursor cache, including reading the main input.
    if (verboseLog_ != null) verboseLog_.modelTiming.startTimer();
    CursorCache cursorCache =
         new CursorCache(nodeNamePool_, getCursorFactory(), uriResolver_, source);
    if (verboseLog_ != null) {
      verboseLog_.modelTiming.stopTimer();
      verboseLog_.setCursorName(cursorCache.getMainCursor().getCursorName());
    }
    return cursorCache;
  }

  private XsltContext createContext(CursorCache cursorCache) throws IOException, XsltException {
    XsltContext context = new XsltContext(
        cursorCache,
        messageListener_, securityManager_, decimalFormatSymbols_,
        extensionHandlers_,
        keys_,
        warningLevel_,
        maxLocalVariableCount_,
        getGlobalParamValues(),
        outputFormat_,
        verboseLog_ != null);

    // Classified globals are filled first, then the remaining ones. Only after both does
    // initOutputFormat run with this context.
    initClassifiedGlobalVariables(context);
    initUnclassifiedGlobalVariables(context);

    outputFormatTemplate_.initOutputFormat(context, outputFormat_);
    return context;
  }

  private void initClassifiedGlobalVariables(XsltContext context) {
    // Variables before firstUnclassifiedGlobalVar_ are evaluated once, in array order. A variable
    // whose slot already has a value keeps it, even though its getValue was still called.
    for (int i = 0; i < firstUnclassifiedGlobalVar_; i++) {
      Variable v = globalVariables_[i];
      XObject object = v.getValue(context);
      if (context.getVariable(v.getVariableName()) == null) {
        context.setGlobalVariable(v.getVariableName().getIndex(), object);
      }
    }
  }

  /**
   * Variables are resolved by repeated passes until each has a value. Each pass evaluates every
   * variable that is still unset and skips any whose evaluation throws XPathException. nextDone
   * counts the variables set after the pass. Example: with array a, b, c, where a fails while b is
   * unset and b fails while c is unset, pass one sets c (1), pass two sets b (2) and pass three
   * sets a (3), which ends the loop.
   */
  private void initUnclassifiedGlobalVariables(XsltContext context) {
    int todo = globalVariables_.length - firstUnclassifiedGlobalVar_;
    int done = 0;
    while (done < todo) {
      int nextDone = 0;

      for (int i = firstUnclassifiedGlobalVar_; i < globalVariables_.length; i++) {
        Variable v = globalVariables_[i];

        if (context.getVariable(v.getVariableName()) != null) {
          nextDone ++;
          continue;
        }

        try {
          XObject object = v.getValue(context);
          context.setGlobalVariable(v.getVariableName().getIndex(), object);
          nextDone ++;
        } catch (XPathException e) {
          continue;
        }
      }

      // A pass that adds nothing means the remaining variables cannot be resolved. The first
      // variable still unset, in array order, is reported as cyclic.
      if (done == nextDone) {
        for (int i = firstUnclassifiedGlobalVar_; i < globalVariables_.length; i++) {
          Variable v = globalVariables_[i];
          if (context.getVariable(v.getVariableName()) == null) {
            throw new XsltException("global variable '" + v.getVariableName().getName()
                                    + "' has a cyclic dependency to other variables.");
          }
        }
      }

      done = nextDone;
    }
  }

  /**
   * The visitor sees the default rules, then each global variable in array order, then each key in
   * Hashtable enumeration order, and finally the output format template.
   */
  public void accept(StylesheetVisitor visitor) {
    visitor.defaultTemplateRules(defaultTemplateRules_);
    for (int i = 0; i < globalVariables_.length; i++) {
      visitor.globalVariable(globalVariables_[i]);
    }
    // A stylesheet built without keys may hold null here, so the key step is skipped.
    if (keys_ != null) {
      Enumeration keyNames = keys_.keys();
      while (keyNames.hasMoreElements()) {
        String keyName = (String) keyNames.nextElement();
        visitor.key(keyName, (Key) keys_.get(keyName));
      }
    }
    visitor.outputFormat(outputFormatTemplate_);
  }

  public static void main(String[] args) {
    // Command-line use delegates parsing of the arguments and the exit code to XsltCommandLine.
    new XsltCommandLine().evaluateAndExit(args);
  }

  private TemplateRuleList defaultTemplateRules_;
  private Variable[] globalVariables_;
  private ExtensionHandler[] extensionHandlers_;
  private int globalVariableCount_;
  private int maxLocalVariableCount_;
  /**
   * Index where the single-pass global variables end and the variables resolved by repeated passes
   * begin.
   */
  private int firstUnclassifiedGlobalVar_;
  private Hashtable keys_;
  private Hashtable decimalFormatSymbols_;
  private QNamePool nodeNamePool_;
  private OutputFormatTemplate outputFormatTemplate_;
  /**
   * Per instance and lazily created; null after clearParameters and in a new thread copy.
   */
  private XObject[] globalParamValues_;
  private Tracer tracer_;

  /**
   * Per instance, and rewritten by createContext at the start of each transformation.
   */
  private OutputFormat outputFormat_;
  private CursorFactory cursorFactory_;
}
