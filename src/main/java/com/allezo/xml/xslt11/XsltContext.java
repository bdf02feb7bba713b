package com.allezo.xml.xslt11;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.ResultTextRecorder;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.expr.group.ValueFrame;
import com.allezo.xml.xslt11.extension.ExtensionFunctionPeer;
import com.allezo.xml.xslt11.extension.ExtensionHandler;
import com.allezo.xml.xslt11.extension.ExtensionHandlerFactory;
import com.allezo.xml.xslt11.format.NumberingFormat;
import com.allezo.xml.xslt11.pattern.Key;
import com.allezo.xml.xslt11.template.Variable;
import com.allezo.xml.xslt11.util.CursorCache;
import com.allezo.xml.xslt11.util.KeyMap;
import com.allezo.xml.xslt11.util.VariableFrame;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The context the XSLT 1.1 engine executes in.
 */
public class XsltContext
  extends XPathContext
{
  ////////////////////////////////////////////////////////////////////////
  // variables

  private Hashtable decimalFormatSymbols_;
  /**
   * Cache of parsed formats keyed by pattern and normalized format name. It is created on first
   * use by getDecimalFormat.
   */
  private Hashtable decimalFormats_;

  /**
   * The frame and its values array must always change together, because getVariable reads only the
   * array and never the frame.
   */
  private VariableFrame localVariableFrame_;
  private XObject[] localVarValues_;
  private XObject[] globalVarValues_;
  private int warningLevel_;
  private Hashtable keys_;
  private XmlCursor currentNode_;
  private Hashtable numberingFormats_;
  private Object currentTemplateRule_;
  private ExtensionHandler[] extensionHandlers_;
  private MessageListener messageListener_;
  private XsltSecurityManager securityManager_;
  /**
   * Holds at most one spare array for passing parameters, and is null while that array is handed
   * out.
   */
  private XObject[] tempVarValues_;
  private boolean inTailRecursion_;
  private Variable[] tailRecParams_;
  private int tailRecSuppliedParams_;
  /**
   * Peak of Runtime.totalMemory seen so far. It stays 0 unless measurement was requested in the
   * constructor.
   */
  private long maxMemory_;
  private boolean measureMemory_;
  private OutputFormat outputFormat_;
  /**
   * Holds one pooled recorder, and is null while a caller holds it.
   */
  private ResultTextRecorder textRecorder_;
  private CursorCache cursorCache_;
  /**
   * Top of a linked stack of value frames, or null when no frame is open.
   */
  private ValueFrame valueFrame_;


  ////////////////////////////////////////////////////////////////////////
  // construction & initialization

  /**
   * Creates a new context based on the given parameters.
   */
  public XsltContext(
    CursorCache cursorCache,
    MessageListener messageListener,
    XsltSecurityManager securityManager,
    Hashtable decimalFormatSymbols,
    ExtensionHandler[] extensionHandlers,
    Hashtable keys,
    int warningLevel,
    int maxLocalVariableCount,
    XObject[] globalParamValues,
    OutputFormat outputFormat,
    boolean measureMemory)
  {
    securityManager_ = securityManager;
    messageListener_ = messageListener;
    decimalFormatSymbols_ = decimalFormatSymbols;
    extensionHandlers_ = extensionHandlers;
    keys_ = keys;
    warningLevel_ = warningLevel;

    localVariableFrame_ = new VariableFrame(maxLocalVariableCount);
    // The values array must be the one belonging to the current frame; every frame switch below
    // fetches it the same way.
    localVarValues_ = localVariableFrame_.getValues();

    outputFormat_ = outputFormat;

    // set some default values for the node and sequence.
    cursorCache_ = cursorCache;
    // The main cursor itself is moved to the root before it becomes the context node. The context
    // starts as position 1 of a one-node sequence, so expressions evaluated before any template
    // runs see the root.
    XmlCursor cursor = cursorCache.getMainCursor();
    cursor.toRoot();
    setNode(cursor);
    setPosition(1);
    setSize(1);

    // set the global variables
    setGlobalParamValues(globalParamValues);

    // start memory measurement
    if (measureMemory)
    {
      // This first sample is the baseline for getMaxMemory.
      measureMemory_ = true;
      measureMemory();
    }
  }

  /**
   * Casts the given XPathContext in a XsltContext.
   */
  public static XsltContext cast(XPathContext context)
    throws XsltException
  {
    try
    {
      // A null context casts without error and is returned as null; only a context of another type
      // becomes an XsltException.
      return(XsltContext)context;
    }
    catch (ClassCastException e)
    {
      throw new XsltException("context is not a XsltContext: " + e.getMessage());
    }
  }


  ////////////////////////////////////////////////////////////////////////
  // interface: current node

  /**
   * Sets the current node. This is usually a cursor
   * positioned at the source node of the processed
   * template. However, in a for-each instruction, this
   * node changes for the duration of the iteration.
   * @param node the cursor positioned at the node.
   * The context stores a duplicate of this cursor,
   * so the given cursor can be freely reused.
   */
  public final void setCurrentNode(XmlCursor node)
  {
    currentNode_ = (node == null) ? null : node.duplicate();
  }

  /**
   * Returns the cursor to the current node.
   * See setCurrentNode
   */
  public final XmlCursor getCurrentNode()
  {
    return currentNode_;
  }

  /**
   * Returns the previous rule so the caller can restore it after a nested template finishes.
   * Unlike setCurrentTemplateRule, this takes no memory sample. The identity of the rule stored
   * here decides doTailRecursion.
   */
  public Object replaceCurrentTemplateRule(Object rule)
  {
    Object oldRule = currentTemplateRule_;
    currentTemplateRule_ = rule;
    return oldRule;
  }

  /**
   * Sets the new CurrentTemplateRule pointer. Usually, an
   * opaque object that identifies the current template rule
   * is given to this proc, so further instructions can get
   * access to that value.
   */
  public void setCurrentTemplateRule(Object rule)
  {
    currentTemplateRule_ = rule;
    if (measureMemory_) measureMemory();
  }

  /**
   * Returns the text recorder that is used to report the
   * result text. This is a pure performance feature with
   * the purpose to avoid object re-creation.
   */
  public ResultTextRecorder getResultTextRecorder()
  {
    // Only one recorder is pooled. The field is cleared on hand-out, so a nested caller gets a
    // fresh instance rather than sharing the pooled one.
    if (textRecorder_ == null) return new ResultTextRecorder();
    ResultTextRecorder recorder = textRecorder_;
    textRecorder_ = null;
    return recorder;
  }

  /**
   * Returns the result text recorder instance to the context
   * when unused.
   */
  public void putResultTextRecorder(ResultTextRecorder recorder)
  {
    // Overwrites any recorder already pooled, so only the last one returned is kept.
    textRecorder_ = recorder;
  }

  /**
   * Returns the decimal format object to a given pattern.
   * Used by the format-number instruction element.
   */
  public DecimalFormat getDecimalFormat(String pattern, String formatUri, String formatName)
    throws XsltException
  {
    // Example: pattern "0.00", uri "u" and name "n" give normedName "u:n" and key "0.00|u:n". With
    // no uri and no name the key is "0.00|".
    String normedName = formatName == null ? "" : formatName;
    if (formatUri != null) normedName = formatUri + ':' + formatName;
    String key = pattern + '|' + normedName;
    DecimalFormat format = null;

    // On the first call the map is new and empty, so the lookup is skipped.
    if (decimalFormats_ == null)
    {
      decimalFormats_ = new Hashtable(5);
    }
    else
    {
      format = (DecimalFormat)decimalFormats_.get(key);
    }

    if (format == null)
    {
      DecimalFormatSymbols symbols = null;

      // Symbols are looked up by the normalized name, so a namespaced format must be registered
      // under "uri:name".
      if (decimalFormatSymbols_ != null)
        symbols = (DecimalFormatSymbols)decimalFormatSymbols_.get(normedName);

      // Only the unnamed format falls back to the built-in symbols; an undeclared named format is
      // an error.
      if (symbols == null)
      {
        if (formatName != null)
          throw new XsltException("no decimal format for name '" + formatName + "' defined");
        else
          symbols = createDefaultSymbols();
      }

      format = new DecimalFormat();
      // Symbols must be set before the pattern is applied, because applyLocalizedPattern reads the
      // pattern characters using the current symbols.
      format.setDecimalFormatSymbols(symbols);
      try
      {
        format.applyLocalizedPattern(pattern);
      }
      catch (IllegalArgumentException e)
      {
        // Nothing is cached on failure, so every call with the same malformed pattern throws
        // again.
        throw new XsltException("number-format pattern '" + pattern + "' is malformed");
      }
      // The cached instance is shared by all later calls with the same key, so callers should not
      // change its settings.
      decimalFormats_.put(key, format);
    }

    return format;
  }

  /**
   * Creates a default decimal format symbols object
   * as doled out in the specification.
   */
  public static DecimalFormatSymbols createDefaultSymbols()
  {
    // US symbols give '.' as the decimal separator and ',' for grouping. The locale's own infinity
    // and NaN strings are replaced with these literal words.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    symbols.setInfinity("Infinity");
    symbols.setNaN("NaN");
    return symbols;
  }

  /**
   * Returns the numbering format for the given numbering definitions.
   * A list of all numbering definitions in use will be cached
   * since the number of unique definitions will normally be less
   * than the number of references to these definitions.
   *
   * @param definition the format of the numbering, e.g. "1a".
   */
  public NumberingFormat getNumberingFormat(String definition, int groupingSize, char groupingSeparator)
  {
    // Example: definition "1a", grouping size 3 and separator ',' give the key "1a*3,". The
    // separator is always the last character.
    String key = definition + "*" + groupingSize + groupingSeparator;
    NumberingFormat format = null;

    if (numberingFormats_ == null)
    {
      numberingFormats_ = new Hashtable(5);
    }
    else
    {
      format = (NumberingFormat)numberingFormats_.get(key);
    }

    if (format == null)
    {
      // Built once per distinct key and reused for the life of this context.
      format = new NumberingFormat(definition, groupingSize, groupingSeparator);
      numberingFormats_.put(key, format);
    }

    return format;
  }


  ////////////////////////////////////////////////////////////////////////
  // interface: variables

  /**
   * Returns the value of a variable. Overrides XPathContext.
   */
  public XObject getVariable(VariableName name)
  {
    // A global name indexes the global array. Any other name indexes the values of the current
    // local frame, so the same name can yield different values after a frame switch. The index
    // must lie within the chosen array.
    return !name.isGlobal() ? localVarValues_[name.getIndex()] : globalVarValues_[name.getIndex()];
  }

  /**
   * XSLT does not allow to set variables directly by API call; so
   * this method always throws an exception. To set a variable,
   * use a instruction.
   */
  public void setVariable(String name, XObject value) throws XsltException
  {
    throw new XsltException("A XsltContext does not allow to set variables directly");
  }

  /**
   * Returns the global variable that has the given index
   */
  public XObject getGlobalVariable(int index)
  {
    return globalVarValues_[index];
  }

  /**
   * Returns the local variable that has the given index
   */
  public XObject getLocalVariable(int index)
  {
    return localVarValues_[index];
  }

  /**
   * Copies the given values into the global variables array.
   */
  private void setGlobalParamValues(XObject[] globalParamValues)
  {
    // globalParamValues must not be null. The array is copied, so later setGlobalVariable calls do
    // not write into the caller's array.
    int count = globalParamValues.length;
    globalVarValues_ = new XObject[globalParamValues.length];
    System.arraycopy(globalParamValues, 0, globalVarValues_, 0, count);
  }

  /**
   * Sets the value for a local variable. The variableIndex is required to be
   * a local index in the range of the local variables.
   */
  public void setLocalVariable(int variableIndex, XObject value)
  {
    // Writes only into the values of the current local frame.
    localVarValues_[variableIndex] = value;
  }

  /**
   * Sets the value for a global variable. The variableIndex is required to be
   * an index in the range of the global variables.
   */
  public void setGlobalVariable(int variableIndex, XObject value)
  {
    globalVarValues_[variableIndex] = value;
  }

  /**
   * Moves the current local variable frame
   * (the variable frame object AND the local variables array)
   * to the previous frame.
   */
  public void setPrevLocalVariableFrame()
  {
    // Both fields are updated together so getVariable reads the new frame's values.
    localVariableFrame_ = localVariableFrame_.prev();
    localVarValues_ = localVariableFrame_.getValues();
  }

  /**
   * Moves the current local variable frame
   * (the variable frame object AND the local variables array)
   * to the next frame.
   */
  public void setNextLocalVariableFrame()
  {
    localVariableFrame_ = localVariableFrame_.next();
    localVarValues_ = localVariableFrame_.getValues();
  }

  /**
   * Sets the current local variable frame
   * (the variable frame object AND the local variables array)
   * to the specified frame and values.
   */
  public void setLocalVariableFrame(VariableFrame frame, XObject[] values)
  {
    // The values are not taken from the frame here; the caller must pass the array that belongs to
    // it.
    localVariableFrame_ = frame;
    localVarValues_ = values;
  }

  /**
   * Gets the current local variable frame
   */
  public VariableFrame getLocalVariableFrame()
  {
    return localVariableFrame_;
  }

  /**
   * Gets the values array of the current local variable frame
   */
  public XObject[] getLocalVariableValues()
  {
    return localVarValues_;
  }

  /**
   * Returns a XObject array that can be used as a temporary variable value store
   * to pass parameter values to another template. The optimization is done
   * so we do not need to instantiate (hugeish) XObject arrays when we have to
   * call templates repeatedly.
   */
  public XObject[] getTempVariableValues()
  {
    // Only one spare array is kept. A fresh one is sized like the current local values array, and
    // a handed-out array leaves the context until setTempVariableValues returns it.
    XObject[] values = tempVarValues_;
    if (values == null) return new XObject[localVarValues_.length];
    tempVarValues_ = null;
    return values;
  }

  /**
   * Sets the temp variable values array. This is a counterpart
   * to getTempVariableValues
   */
  public void setTempVariableValues(XObject[] values)
  {
    // Overwrites any array already stored.
    tempVarValues_ = values;
  }

  ////////////////////////////////////////////////////////////////////////
  // interface: extensions

  /**
   * Returns the extension handler that implements the given namespace uri.
   * The same object is always returned for the same namespace uri, thus the method
   * can be used to create extension objects in extension functions.
   */
  public ExtensionHandler getExtensionHandler(String namespaceUri)
  {
    // check if the given extension handler is already in cache and return it:
    int size = extensionHandlers_ == null ? 0 : extensionHandlers_.length;
    // The search runs from the end, so a handler added later wins over an earlier one for the same
    // uri.
    for (int i = size - 1; i >= 0; i--)
    {
      if (extensionHandlers_[i].implementsUri(namespaceUri))
        return extensionHandlers_[i];
    }

    // create the extension handler for that namespace uri and add it to cache:
    ExtensionHandler handler = ExtensionHandlerFactory.create(namespaceUri);
    // When the factory returns null nothing is cached, so the factory is asked again on every
    // later call for that uri.
    if (handler != null)
    {
      if (extensionHandlers_ == null)
      {
        extensionHandlers_ = new ExtensionHandler[1];
        extensionHandlers_[0] = handler;
      }
      else
      {
        // Each new handler grows the list into a new array one slot longer; the array passed to
        // the constructor is left unchanged.
        ExtensionHandler[] temp = extensionHandlers_;
        extensionHandlers_ = new ExtensionHandler[size+1];
        System.arraycopy(temp, 0, extensionHandlers_, 0, size);
        extensionHandlers_[size] = handler;
      }
      return handler;
    }

    // we cannot handle this extension uri:
    return null;
  }

  /**
   * Returns a function peer object for the given namespace uri name. Most of
   * the time, this will be a peer class for a user defined extension function.
   * The functionName is the simple function name, e.g. 'lower-case' for a
   * function named 'string:lower-case'.
   */
  public ExtensionFunctionPeer getExtensionFunctionPeer(String namespaceUri, String functionName, Expression[] arguments)
  {
    ExtensionHandler handler = getExtensionHandler(namespaceUri);
    // The two errors separate an unknown namespace from an unknown function within a known
    // namespace.
    if (handler == null) throw new XsltException(
      "cannot create a extension handler for function '" + namespaceUri + ':' + functionName + "'");
    ExtensionFunctionPeer function = handler.getFunctionPeer(this, functionName, arguments);
    if (function == null) throw new XsltException(
      "no extension function '" + namespaceUri + ':' + functionName + "' defined");
    return function;
  }

  /**
   * Returns the namespace uri for the prefix that was defined at the given namespace context.
   * If none is defined, then the XML reserved namespace is returned if prefix is 'xml';
   * otherwise an exception is thrown.
   */
  public static String getNamespaceUri(NamespaceDecl nscontext, String prefix)
    throws XsltException
  {
    return getNamespaceUri(nscontext, prefix, true);
  }

  /**
   * @param nscontext the namespace context the prefix is defined in
   * @param mustExist if true then an exception will be thrown
   * if no uri is found else null is returned.
   */
  public static String getNamespaceUri(NamespaceDecl nscontext, String prefix, boolean mustExist)
    throws XsltException
  {
    // A binding declared in the context wins, even for the prefix "xml".
    if (nscontext != null)
    {
      String uri = nscontext.getNamespaceUri(prefix);
      if (uri != null) return uri;
    }

    // "xml" resolves without a declaration. The prefix must not be null once no binding was found.
    if (prefix.equals("xml"))
    {
      return "http://www.w3.org/XML/1998/namespace";
    }
    else if (!mustExist)
    {
      return null;
    }
    throw new XsltException("no namespace uri defined for prefix '" + prefix + "'");
  }

  /**
   * Returns the cursor cache of this context.
   */
  public CursorCache getCursorCache()
  {
    return cursorCache_;
  }

  /**
   * Loads a document through the cursor cache; see CursorCache.getCursor.
   * Returns null if loading fails and the error is not escalated.
   */
  public XmlCursor getModel(String href, String baseUri)
  {
    try
    {
      return cursorCache_.getCursor(href, baseUri, securityManager_);
    }
    catch (SecurityException e)
    {
      // SecurityException is a RuntimeException and would otherwise be caught below. Rethrowing it
      // keeps a denial from being turned into a recoverable error.
      throw e;
    }
    catch (Exception e)
    {
      // With warning level 2 this throws; otherwise null is returned and the caller must handle
      // it.
      reportRecoverableError("cannot load document with uri '" + href + "' and baseUri '" + baseUri + "'", e);
      return null;
    }
  }


  ////////////////////////////////////////////////////////////////////////
  // interface: keys

  /**
   * Returns all nodes that have the given value
   * for the key of the given key name.
   */
  public XNodeSet getKeyNodes(String keyName, String value)
  {
    Key key = keys_ == null ? null : (Key)keys_.get(keyName);
    if (key == null) throw new XsltException("key '" + keyName + "' not defined");

    // get all keys maps of the current node (from cursor cache)
    XmlCursor node = getNode();
    // Key maps are stored in the cursor cache per document of the current node, one slot per
    // declared key.
    KeyMap[] keyMaps = cursorCache_.getKeyMaps(node);

    // no keys maps defined for that doc? if so, create and store:
    if (keyMaps == null)
    {
      // Each Key's getIndex must be below the number of declared keys.
      keyMaps = new KeyMap[keys_.size()];
      cursorCache_.setKeyMaps(node, keyMaps);
    }

    // get the key map for the requested key, build it if necessary:
    KeyMap keyMap = keyMaps[key.getIndex()];
    if (keyMap == null)
    {
      // A key map is built on the first lookup of that key in this document and reused afterwards.
      keyMap = keyMaps[key.getIndex()] = key.buildKeyMap(this, node);
    }

    return keyMap.getNodeSet(value);
  }


  ////////////////////////////////////////////////////////////////////////
  // interface: runtime

  /**
   * Shows a message. This generally means that the message is given to
   * the message listener object, if there is any. If there is no message
   * listener, the message is given to System.err.println.
   */
  public void showMessage(String message)
  {
    if (messageListener_ != null)
    {
      messageListener_.message(message);
    }
    else
    {
      System.err.println(message);
    }
  }

  /**
   * Reports a recoverable error. How the error will be handled depends
   * on the specified warning level: 1 prints the message, 2 throws
   * an exception, any other level ignores the error.
   */
  public void reportRecoverableError(String message, Throwable e)
  {
    switch (warningLevel_)
    {
      case 1:
        // Level 1 prints only the message, not the cause.
        System.err.println(message);
        break;
      case 2:
        // The cause is attached to the thrown exception.
        throw new XsltException(message, e);
      default:
        break;
    }
  }

  /**
   * Returns the current output format. With this format, the output writer knows
   * which kind of output should be generated.
   */
  public OutputFormat getOutputFormat()
  {
    return outputFormat_;
  }

  /**
   * Returns security manager that was attached to the executing
   * engine. Can be null.
   */
  public XsltSecurityManager getSecurityManager()
  {
    return securityManager_;
  }


  ////////////////////////////////////////////////////////////////////////
  // handling of tail recursion optimization

  /**
   * Sets up the data so that procedure can be tail recursive.
   * Returns true if the procedure shall not be called
   * and the caller shall only run through the for-loop;
   * false means that the proc shall be called normally
   * and the loop shall be broken.
   */
  public boolean doTailRecursion(Object rule, Variable[] params, int suppliedParamCount)
  {
    // Rules are compared by identity, so only a call to the template rule currently running
    // counts. The params and supplied count are kept so the loop can rebind them.
    if (rule == currentTemplateRule_)
    {
      inTailRecursion_ = true;
      tailRecParams_ = params;
      tailRecSuppliedParams_ = suppliedParamCount;
      // The flag stays set until setInTailRecursion(false) is called.
      return true;
    }

    return false;
  }

  /**
   * Returns the params in the template currently being tail-recursed
   */
  public Variable[] getTailRecParams()
  {
    return tailRecParams_;
  }

  /**
   * Returns the amount of with-param instructions in the template
   * currently being tail-recursed
   */
  public int getTailRecSuppliedParams()
  {
    return tailRecSuppliedParams_;
  }

  /**
   * Returns true if the engine is currently tail recursive
   */
  public boolean inTailRecursion()
  {
    return inTailRecursion_;
  }
    
  /**
   * Sets or resets the TailRecursion flag.
   */
  public void setInTailRecursion(boolean mode)
  {
    inTailRecursion_ = mode;
  }

  
  ////////////////////////////////////////////////////////////////////////
  // Value frame management

  /**
   * Returns the current value frame that collects outstanding output
   * values; or null if no frame is open.
   */
  public ValueFrame getValueFrame()
  {
    return valueFrame_;
  }
  
  /**
   * Links the given frame to the current one and sets it
   * as the new current value frame.
   */
  public void startValueFrame(ValueFrame result)
  {
    // startValueFrame and endValueFrame must be paired. Ending with no frame open throws a
    // NullPointerException.
    result.setPrevious(valueFrame_);
    valueFrame_ = result;
  }
    
  /**
   * Closes the current value frame by making the previous frame,
   * as set by startValueFrame, the new current frame.
   */
  public void endValueFrame()
  {
    valueFrame_ = valueFrame_.getPrevious();
  }

  
  ////////////////////////////////////////////////////////////////////////
  // memory checks

  /**
   * Returns the amount of maximum memory, if the constructor
   * got the parameter 'measureMemory' set to true; or else 0.
   */
  public long getMaxMemory()
  {
    return maxMemory_;
  }

  /**
   * Sets the maxMemory value to be the maximum of
   * used memory and the current Runtime.totalMemory
   */
  private void measureMemory()
  {
    // totalMemory is the heap the JVM has reserved, not the part in use. It is sampled only at
    // construction and in setCurrentTemplateRule, so peaks between samples are missed.
    long mem = Runtime.getRuntime().totalMemory();
    if (mem > maxMemory_) maxMemory_ = mem;
  }         

  ////////////////////////////////////////////////////////////////////////
  // static
  public static final PrintStream trace = System.err;

}
