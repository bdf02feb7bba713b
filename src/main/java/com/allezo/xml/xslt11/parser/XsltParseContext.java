/*
 * Collects everything learned while an XSLT stylesheet is parsed and turns it into a Stylesheet in
 * finish. The parser reports each element through setCurrentElement, which keeps a chain of State
 * objects (source and result namespace declarations, excluded and extension URIs) following the
 * element nesting. Registration methods gather template rules by mode, named templates,
 * call-template sites, variables, attribute sets, keys, whitespace tests, decimal formats and
 * extension handlers. beginInclude and endInclude bracket each included document and save and
 * restore the per-document fields. finish must come last: it sorts global variables, seals the
 * input name pool, resolves template calls and merges attribute sets.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xpath10.parser.XPathParseContext;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.expr.StaticExprContext;
import com.allezo.xml.xslt11.expr.SystemProperty;
import com.allezo.xml.xslt11.expr.XsltFunctionLibrary;
import com.allezo.xml.xslt11.extension.ExtensionHandler;
import com.allezo.xml.xslt11.pattern.Key;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.AttributeSet;
import com.allezo.xml.xslt11.template.CallTemplate;
import com.allezo.xml.xslt11.template.OutputFormatTemplate;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.Variable;
import com.allezo.xml.xslt11.trace.Tracer;
import com.allezo.xml.xslt11.util.XsltSortable;

import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Cloneable lets beginInclude take a snapshot of this context. endInclude reads back only
 * currentState_, documentBaseUri_, fcpMode_ and templateNames_ from that snapshot, so the
 * collections keep what an include added.
 */
public class XsltParseContext extends XPathParseContext
    implements StaticExprContext, Cloneable
{
    /**
     * Set to true by setVersion when the declared version is unsupported. It is saved and restored
     * across includes.
     */
    private boolean fcpMode_;
    /**
     * Raised by increaseImportPrecedence. The value is passed to global variable names, and
     * addNamedTemplateRule compares it to detect duplicate named templates.
     */
    private int importPrecedence_;
    /**
     * Head of a linked chain of State objects, one per open ancestor element. State.next_ points
     * toward the outer element.
     */
    private State currentState_;
    private String documentBaseUri_;
    /**
     * Snapshot taken by beginInclude. Following backup_ links gives the stack of open includes,
     * and beginInclude walks it to detect include cycles.
     */
    private XsltParseContext backup_;
 
    /**
     * Only beginInclude and reset clear this field, and endInclude restores it.
     */
    private Vector templateNames_;
    /**
     * Maps an expanded name to its AttributeSetInfo. The table is created lazily and resolved by
     * mergeAttributeSets in finish.
     */
    private Hashtable attributeSetInfos_;
    private Vector whitespaceTests_;
    /**
     * These maxima are updated as each template is parsed, and the variable count is passed to the
     * Stylesheet.
     */
    private int maxLocalParameterCount_;
    private int maxLocalVariableCount_;
    private LocalVariableNames localVariableNames_;
    private GlobalVariableNames globalVariableNames_;
    private Vector globalVariables_;
    /**
     * Call-template instructions paired with their element. They are resolved by name only in
     * setupTemplates, so a call may name a template defined later in the stylesheet.
     */
    private Vector callTemplateLocations_;
    private int nextTemplateRuleIndex_;
    private String currentParsedTemplateName_;
    private TemplateRuleList currentTemplateRuleList_;
    /**
     * This list is always element 0 of templateRuleLists_. getRuleList skips index 0, and finish
     * passes element 0 to the Stylesheet.
     */
    private TemplateRuleList defaultTemplateRuleList_;
    private Vector templateRuleLists_;
    private Hashtable namedTemplateRules_;

    /**
     * Stays unset until initXsltNamePattern runs, and isStylesheetNode depends on it.
     */
    private QName xsltNamePattern_;

    /**
     * Maps a key name to its first Key. Later definitions with the same name are chained onto it
     * and share its index.
     */
    private Hashtable keys_;
    private Vector extensionHandlers_;
    private Hashtable decimalFormatSymbols_;
    private OutputFormatTemplate outputFormatTemplate_;

    public boolean debug;

    /**
     * The input pool is sealed in finish and handed to the Stylesheet. The stylesheet pool is set
     * only through setStylesheetNamePool and is used for cdata-section names.
     */
    private QNamePool inputNamePool_;
    private QNamePool stylesheetNamePool_;

    
    public XsltParseContext()
    {
        // reset initialises every collection and the first State, so a new context is ready for
        // parsing.
        super(XsltFunctionLibrary.INSTANCE);
        reset();
    }

    /**
     * Returns true when the node's namespace matches the XSLT namespace pattern.
     * initXsltNamePattern must have been called first.
     */
    public boolean isStylesheetNode(XmlCursor node)
    {
        return node.hasNodeNamespaceUri(xsltNamePattern_);
    }

    public void initXsltNamePattern(QNamePool namePool)
    {
        xsltNamePattern_ = namePool.getNamePattern("http://www.w3.org/1999/XSL/Transform");
    }

    /**
     * Takes the base URI from the current element, which may differ from documentBaseUri_. A
     * current element must be set.
     */
    public String getBaseUri()
    {
        return currentState_.element.getNodeBaseUri();
    }

    public void setDocumentBaseUri(String baseUri)
        throws XsltParseException
    {
        if (baseUri == null)
        {
            throw createException("base uri is null");
        }
        documentBaseUri_ = baseUri;
    }

    public String getDocumentBaseUri()
    {
        return documentBaseUri_;
    }

    /**
     * The version text goes through XPath number conversion, so "1.0" becomes 1.0.
     * Forwards-compatible processing is switched on exactly when SystemProperty rejects that
     * number.
     */
    public void setVersion(String version)
    {
        double nr = XString.toNumberValue(version);
        setProcessingMode(! SystemProperty.isSupportedVersion(nr));
    }

    public void setProcessingMode(boolean forwardsCompatible)
    {
        fcpMode_ = forwardsCompatible;
    }

    public boolean processForwardsCompatible()
    {
        return fcpMode_;
    }

    public int getImportPrecedence()
    {
        return importPrecedence_;
    }

    public void increaseImportPrecedence()
    {
        importPrecedence_++;
    }

    public AttributeSet getAttributeSet(String expandedName)
    {
        return getAttributeSetInfo(expandedName).attributeSet;
    }

    /**
     * Looks up the info for a name or creates it. The first caller for a name, whether it defines
     * the set or refers to it, fixes the recorded element, and mergeAttributeSets reports that
     * element if the set is never defined.
     */
    public AttributeSetInfo getAttributeSetInfo(String expandedName)
    {
        AttributeSetInfo info = null;
        if (attributeSetInfos_ == null)
        {
            // A freshly created table is empty, so the lookup is skipped.
            attributeSetInfos_ = new Hashtable(10);
        }
        else
        {
            info = (AttributeSetInfo) attributeSetInfos_.get(expandedName);
        }
        if (info == null)
        {
            info = new AttributeSetInfo(expandedName, currentState_.element);
            attributeSetInfos_.put(expandedName, info);
        }
        return info;
    }

    /**
     * Resolves attribute-set uses by repeated rounds. In each round, a set copies the attributes
     * of every used set that has no pending uses of its own. Example: A uses B and B uses C. B
     * takes C in the first round; A takes B in the same round if it comes later in the array,
     * otherwise in the next. If A uses B and B uses A, no round makes progress and an exception
     * names both.
     */
    private void mergeAttributeSets()
        throws XsltParseException
    {
        int infoCount = attributeSetInfos_.size();
        AttributeSetInfo[] infos = new AttributeSetInfo[infoCount];
        AttributeSetInfo info;
        int unresolvedInfos = 0;
        int i = 0;
        Enumeration infoList = attributeSetInfos_.elements();
        while (infoList.hasMoreElements())
        {
            info = (AttributeSetInfo) infoList.nextElement();
            infos[i++] = info;
            // Every collected name must have a definition. reportUndefinedAttributeSet throws, so
            // the first undefined set stops the merge.
            if (! info.hasDefinition)
            {
                reportUndefinedAttributeSet(info.expandedName, info.element);
            }
            if (info.usesSets != null)
            {
                unresolvedInfos++;
            }
        }
        while (unresolvedInfos > 0)
        {
            AttributeSetInfo usedInfo;
            boolean somethingResolved = false;
            for (i = 0; i < infoCount; i++)
            {
                info = infos[i];
                if (info.usesSets != null)
                {
                    int j = 0;
                    while (j < info.usesSets.size())
                    {
                        String usedSetName = (String) info.usesSets.elementAt(j);
                        usedInfo = (AttributeSetInfo) attributeSetInfos_.get(usedSetName);
                        if (usedInfo == null)
                        {
                            // This call always throws, so usedInfo is never dereferenced when it
                            // is null.
                            reportUndefinedAttributeSet(usedSetName, info.element);
                        }
                        if (usedInfo.usesSets == null)
                        {
                            // Copying only from sets that have no pending uses ensures the copied
                            // set already contains everything it inherits.
                            info.attributeSet.add(usedInfo.attributeSet);
                            somethingResolved = true;
                            // j is not advanced because removal shifts the next name into slot j.
                            info.usesSets.removeElementAt(j);
                        }
                        else
                        {
                            j++;
                        }
                    }
                    // A null list marks the set as resolved. The counter drops once per set, when
                    // its last use is removed.
                    if (info.usesSets.size() == 0)
                    {
                        info.usesSets = null;
                        unresolvedInfos--;
                    }
                }
            }
            if (! somethingResolved)
            {
                StringBuffer s = new StringBuffer();
                for (i = 0; i < infoCount; i++)
                {
                    if (infos[i].usesSets != null)
                    {
                        if (s.length() > 0)
                        {
                            s.append(", ");
                        }
                        s.append('\'');
                        s.append(infos[i].expandedName);
                        s.append('\'');
                    }
                }
                // Passing a null node makes the exception carry the document base URI instead of
                // an element position.
                throw createException("the attribute-sets " + s + " have circular dependency", (XmlCursor) null);
            }
        }
    }

    private void reportUndefinedAttributeSet(String name, XmlCursor usingElement)
        throws XsltParseException
    {
        throw createException("attribute-set '" + name + "' is not defined", usingElement);
    }

    /**
     * Moves the state chain to the given element. A child of the current element gets a new State
     * that inherits from the current one. Otherwise the chain is searched for the element or its
     * nearest recorded ancestor: an exact match is reused, and an ancestor match gets a new child
     * state, so deeper states are dropped. A null element clears the element and attribute but
     * keeps the chain.
     */
    public void setCurrentElement(XmlCursor element)
        throws XsltParseException
    {
        if (element == null)
        {
            currentState_.element = null;
            currentState_.attribute = null;
            return;
        }
        if (currentState_.element != null)
        {
            // determine if element is child of the current element
            element.pushPosition();
            boolean isParent = (element.toParent()
                                && element.getNodeSerialId() == currentState_.element.getNodeSerialId());
            element.popPosition();

            if (isParent)
            {
                currentState_ = new State(currentState_);
            }
            else
            {
                // Throws when no ancestor of the element, up to the root, has a recorded state.
                State state = currentState_.getStateForElement(element);
                if (state == null)
                {
                    throw createException("cannot find element state");
                }
                if (element.getNodeSerialId() == state.element.getNodeSerialId())
                {
                    currentState_ = state;
                }
                else
                {
                    currentState_ = new State(state);
                }
            }
        }
        String name = element.getNodeName();
        name = null;
        // A duplicate is stored so that later moves of the caller's cursor do not change the
        // recorded element.
        currentState_.element = element.duplicate();
        currentState_.attribute = null;
        currentState_.sourceNsDecl = element.getNamespaceDecl();
        NamespaceDecl c = element.getNamespaceDecl();
        int nodeId = element.getNodeSerialId();
        // Only the declarations made by this element are examined; the loop stops at the first
        // inherited one. Those whose URI is not excluded are added to the result namespace
        // context.
        while (c != null && c.isDeclaredByElement(nodeId))
        {
            if (! currentState_.excludedUris.isExcluded(c.getNamespaceUri()))
            {
                currentState_.resultNsDecl = currentState_.resultNsDecl.add(c.getPrefix(), c.getNamespaceUri());
            }
            c = c.next();
        }
    }

    public XmlCursor getCurrentElement()
    {
        return currentState_.element;
    }

    public void setCurrentAttribute(XmlCursor attribute)
    {
        currentState_.attribute = attribute;
    }

    /**
     * Applies the collected whitespace stripping tests to the input name pool.
     */
    private void applyNamespaceTests()
    {
        WhitespaceTest[] tests = null;
        if (whitespaceTests_ != null)
        {
            tests = new WhitespaceTest[whitespaceTests_.size()];
            whitespaceTests_.copyInto(tests);
            // The tests are sorted first. Because the loop runs backwards, tests[0] is applied to
            // the pool last.
            XsltSortable.sort(tests, tests.length);
            for (int i = tests.length - 1; i >= 0; i--)
            {
                WhitespaceTest test = (WhitespaceTest) tests[i];
                inputNamePool_.setStripSpace(test.namespaceUri, test.localName, ! test.preserve);
            }
        }
    }
    
    public void addWhitespaceTest(WhitespaceTest test)
    {
        if (whitespaceTests_ == null)
        {
            whitespaceTests_ = new Vector();
        }
        whitespaceTests_.addElement(test);
    }

    public void templateParametersParsed(Variable[] parameters)
    {
        // Keeps the largest parameter count seen in any template.
        if (parameters.length > maxLocalParameterCount_)
        {
            maxLocalParameterCount_ = parameters.length;
        }
    }

    public void addNamedTemplateRule(String name, TemplateRule templateRule_)
        throws XsltParseException
    {
        if (namedTemplateRules_ == null)
        {
            namedTemplateRules_ = new Hashtable(10);
        }
        // A name defined again at a different import precedence is accepted, and the later call
        // replaces the table entry. The same precedence is an error.
        TemplateRule oldRule = (TemplateRule) namedTemplateRules_.put(name, templateRule_);
        if (oldRule != null && oldRule.getImportPrecedence() == templateRule_.getImportPrecedence())
        {
            throw createException("template with name '" + name + "' already defined");
        }
    }

    public int getNextTemplateRuleIndex()
    {
        // Post-increment hands out 0, 1, 2 and so on, in call order.
        return nextTemplateRuleIndex_++;
    }
    
    /**
     * Opens the local variable scope for a template with its parameter count. Each call must be
     * paired with endParseTemplate.
     */
    public void startParseTemplate(String name, int paramCount)
    {
        currentParsedTemplateName_ = name;
        localVariableNames_.begin(paramCount);
    }

    public void endParseTemplate()
    {
        // The size is read before end() closes the template's scope, so the maximum covers this
        // template.
        if (localVariableNames_.size() > maxLocalVariableCount_)
        {
            maxLocalVariableCount_ = localVariableNames_.size();
        }
        localVariableNames_.end();
        currentParsedTemplateName_ = null;
    }
    
    public void startParseTemplateLevel()
    {
        localVariableNames_.beginLevel();
    }
    
    public void endParseTemplateLevel()
    {
        localVariableNames_.endLevel();
    }

    public boolean isParsingTemplate()
    {
        // A level above zero means a template body is being parsed. getVariableName and
        // addVariableName use this to choose between local and global names.
        return localVariableNames_.level() > 0;
    }        

    public void addCallTemplate(CallTemplate callTemplate, XmlCursor definingElement)
    {
        callTemplateLocations_.addElement(new Location(callTemplate, definingElement));
    }

    public String getCurrentParsedTemplateName()
    {
        return currentParsedTemplateName_;
    }

    /**
     * A null mode returns the default list. Any other mode is found by a linear search, and an
     * unknown mode creates and appends a new list, so every mode gets exactly one list.
     */
    public TemplateRuleList getRuleList(String mode)
        throws XsltParseException
    {
        if (mode == null)
        {
            return defaultTemplateRuleList_;
        }
        int size = templateRuleLists_.size();
        for (int i = 1; i < size; i++) // start at 1 because first list is always default mode
        {
            TemplateRuleList list = (TemplateRuleList) templateRuleLists_.elementAt(i);
            if (mode.equals(list.getMode()))
            {
                return list;
            }
        }
        TemplateRuleList modeList = new TemplateRuleList(mode);
        templateRuleLists_.addElement(modeList);
        return modeList;
    }

    public TemplateRuleList getCurrentTemplateRules()
    {
        return currentTemplateRuleList_;
    }

    /**
     * Returns the previous list so that the caller can restore it after a nested section.
     */
    public TemplateRuleList setCurrentTemplateRules(TemplateRuleList rules)
    {
        TemplateRuleList current = currentTemplateRuleList_;
        currentTemplateRuleList_ = rules;
        return current;
    }

    public void setDefaultCurrentTemplateRules()
    {
        currentTemplateRuleList_ = defaultTemplateRuleList_;
    }

    private void setupTemplates()
        throws XsltParseException
    {
        // finish seals the input pool before this runs, so the size passed to each rule list is
        // final.
        int namePoolSize = inputNamePool_.size();
        for (int i = 0; i < templateRuleLists_.size(); i++)
        {
            ((TemplateRuleList) templateRuleLists_.elementAt(i)).setup(namePoolSize);
        }
        // Each call-template site is bound to the named rule now that every name is known. A
        // missing name is reported at the calling element.
        for (int i = callTemplateLocations_.size() -1; i >= 0; i--)
        {
            Location location = (Location) callTemplateLocations_.elementAt(i);
            CallTemplate callTemplate = (CallTemplate) location.data;
            String name = callTemplate.getTemplateName();
            TemplateRule rule = (TemplateRule) (namedTemplateRules_ == null ? null : namedTemplateRules_.get(name));
            if (rule == null)
            {
                throw createException("template with name '" + name + "' does not exist", location.element);
            }
            callTemplate.setTemplateRule(rule);
        }
    }

    @Override
    public VariableName getVariableName(String qname)
        throws XsltParseException
    {
        // Local names are searched first, so a local variable shadows a global one with the same
        // expanded name. The global lookup is given the current element.
        String expandedName = getExpandedName(qname);
        VariableName varName = null;
        if (isParsingTemplate())
        {
            varName = localVariableNames_.getName(expandedName);
        }
        if (varName == null)
        {
            varName = globalVariableNames_.getName(expandedName, currentState_.element);
        }
        return varName;
    }

    /**
     * A null result from either table means the name is already defined in that scope. A
     * with-param gets index -1 and no slot.
     */
    public VariableName addVariableName(String qname, int variableType)
        throws XsltParseException
    {
        String expandedName = getExpandedName(qname);
        VariableName varName;
        // A with-param is not entered in either table, so it never causes a duplicate error.
        if (variableType == Variable.WITHPARAM)
        {
            varName = new VariableName(expandedName, -1, false);
        }
        else if (isParsingTemplate())
        {
            varName = localVariableNames_.addName(expandedName, variableType == Variable.PARAMETER);
        }
        else
        {
            varName = globalVariableNames_.addName(expandedName, importPrecedence_);
        }
        if (varName == null)
        {
            throw createException("variable '" + qname + "' already defined");
        }
        return varName;
    }

    /**
     * Stores the variable at the index its name received, growing the vector as needed. Example:
     * index 3 in an empty vector sets the size to 4, leaving slots 0 to 2 null until they are
     * filled.
     */
    public void addGlobalVariable(Variable variable)
        throws XsltParseException
    {
        if (globalVariables_ == null)
        {
            globalVariables_ = new Vector();
        }
        int index = variable.getVariableName().getIndex();
        if (index >= globalVariables_.size())
        {
            globalVariables_.setSize(index + 1);
        }
        globalVariables_.setElementAt(variable, index);
    }

    private Variable[] getGlobalVariables()
        throws XsltParseException
    {
        // Preliminary global references are checked before the variables are collected for
        // sorting.
        globalVariableNames_.checkPreliminariesResolved();
        if (globalVariables_ == null)
        {
            return Variable.EMPTY_LIST;
        }
        Variable[] variables = new Variable[globalVariables_.size()];
        globalVariables_.copyInto(variables);
        return variables;
    }

    public boolean hasLocalVariables()
    {
        return localVariableNames_.size() > 0;
    }
    
    @Override
    public QNamePool getNodeNamePool()
    {
        return inputNamePool_;
    }

    void setStylesheetNamePool(QNamePool pool)
    {
        stylesheetNamePool_ = pool;
    }
    
    /**
     * An empty prefix means the default namespace and is looked up without a check, so an unbound
     * default excludes nothing and returns null. A non-empty prefix must be bound or an exception
     * is thrown. The prefix is removed from the result declarations and its URI is added to the
     * excluded list.
     */
    public String setExcludedNamespace(String prefix)
        throws XsltParseException
    {
        String namespaceUri;
        if (prefix.length() == 0)
        {
            namespaceUri = getNamespaceUri(prefix);
        }
        else
        {
            namespaceUri = getCheckedNamespaceUri(prefix);
        }
        if (namespaceUri != null)
        {
            currentState_.resultNsDecl =  currentState_.resultNsDecl.remove(prefix);
            currentState_.excludedUris = ExcludedUris.add(namespaceUri, currentState_.excludedUris);
        }
        return namespaceUri;
    }

    public void setExtensionNamespace(String prefix)
        throws XsltParseException
    {
        // An extension namespace is also excluded from the output. It is recorded only when the
        // prefix resolved to a URI.
        String uri = setExcludedNamespace(prefix);
        if (uri != null)
        {
            currentState_.extensionUris = ExtensionUris.add(uri, currentState_.extensionUris);
        }
    }

    public boolean isExtensionNamespaceUri(String uri)
    {
        return (currentState_.extensionUris != null)
                && currentState_.extensionUris.contains(uri);
    }

    /**
     * When a literal result element uses an excluded URI, its binding is added back to the result
     * namespace context. A null prefix is stored as the default prefix "".
     */
    public void checkLiteralNamespace(String prefix, String uri)
    {
        if (currentState_.excludedUris.isExcluded(uri))
        {
            ExcludedUris.remove(uri, currentState_.excludedUris);
            if (prefix == null)
            {
                prefix = "";
            }
            currentState_.resultNsDecl = currentState_.resultNsDecl.add(prefix, uri);
        }
    }
    
    public NamespaceDecl getNamespaceContext()
    {
        return currentState_.sourceNsDecl;
    }
    
    public NamespaceDecl getResultNamespaceContext()
    {
        return currentState_.resultNsDecl;
    }
    
    /**
     * Unprefixed names are returned unchanged, with no default namespace applied. Example: with
     * prefix "a" bound to "urn:x", "a:b" becomes "urn:x:b".
     */
    public String getExpandedName(String qname) throws XsltParseException
    {
        int p = qname.indexOf(':');
        if (p == -1)
        {
            return qname;
        }
        String uri = getCheckedNamespaceUri(qname.substring(0, p));
        return (uri + ':' + qname.substring(p + 1));
    }

    @Override
    public String getNamespaceUri(String prefix)
    {
        // Only the current element's source declarations are consulted. The xml prefix resolves
        // even when it is not declared.
        String uri = currentState_.sourceNsDecl == null
                     ? null
                     : currentState_.sourceNsDecl.getNamespaceUri(prefix);
        if (uri == null && prefix.equals("xml"))
        {
            uri = "http://www.w3.org/XML/1998/namespace";
        }
        return uri;
    }
    
    @Override
    public void declareNamespace(String prefix, String namespaceUri)
    {
        // Namespaces come only from the stylesheet elements' own declarations, so declaring one
        // from an expression is refused.
        throw new UnsupportedOperationException();
    }

    /**
     *  Gets the namespace specified by the given prefix.
     */
    public String getCheckedNamespaceUri(String prefix)
        throws XsltParseException
    {
        String uri = getNamespaceUri(prefix);
        if (uri == null)
        {
            throw createException("no namespace defined for prefix '" + prefix + "'");
        }
        return uri;
    }
    
    /**
     * The first definition of a name gets an index equal to the number of distinct key names so
     * far. Example: keys "a", "b", "a" give a index 0 and b index 1, and the second "a" is chained
     * with index 0.
     */
    public void addKey(String name, Pattern match, Expression use)
    {
        if (keys_ == null)
        {
            keys_ = new Hashtable(5);
        }
        Key prevKey = (Key) keys_.get(name);
        if (prevKey != null)
        {
            prevKey.addNext(new Key(match, use, prevKey.getIndex()));
        }
        else
        {
            Key key = new Key(match, use, keys_.size());
            keys_.put(name, key);
        }
    }

    public void addCDataSectionElements(String qnames, OutputFormatTemplate oft)
        throws XsltParseException
    {
        // Takes a whitespace-separated list of names. A prefixed name must resolve; an unprefixed
        // one takes the default namespace with prefix "" when one is bound. Otherwise the URI
        // stays null and the whole token is the local name. Each name is registered in the output
        // template and in both name pools, so the stylesheet pool must already be set.
        StringTokenizer st = new StringTokenizer(qnames);
        while (st.hasMoreTokens())
        {
            String qname = st.nextToken();
            String prefix = XmlUtil.getPrefix(qname);
            String uri = (prefix != null)
                         ?  getCheckedNamespaceUri(prefix) 
                         : getNamespaceUri("");
            if (uri != null && prefix == null)
            {
                prefix = "";
            }
            String localName = uri != null ? XmlUtil.getLocalPart(qname) : qname;
            oft.addCDataSectionElement(uri, localName);
            inputNamePool_.setCDataSectionName(uri, localName, prefix);
            stylesheetNamePool_.setCDataSectionName(uri, localName, prefix);
        }
    }

    public void addExtensionHandler(ExtensionHandler handler)
    {
        if (extensionHandlers_ == null)
        {
            extensionHandlers_ = new Vector(1, 2);
        }
        extensionHandlers_.addElement(handler);
    }

    public ExtensionHandler getExtensionHandler(String namespaceUri)
    {
        ExtensionHandler eh;
        if (extensionHandlers_ != null)
        {
            // Searches from the newest handler back, so a handler added later wins for a URI that
            // several handlers implement.
            for (int i = extensionHandlers_.size() - 1; i >= 0; i--)
            {
                eh = (ExtensionHandler) extensionHandlers_.elementAt(i);
                if (eh.implementsUri(namespaceUri))
                {
                    return eh;
                }
            }
        }
        return null;
    }

    private ExtensionHandler[] getExtensionHandlers()
    {
        if (extensionHandlers_ != null)
        {
            ExtensionHandler[] handlers = new ExtensionHandler[extensionHandlers_.size()];
            extensionHandlers_.copyInto(handlers);
            return handlers;
        }
        // Returns null, not an empty array, when no handler was added.
        return null;
    }
    
    /**
     * Returns false only when the name already holds different symbols; an identical redefinition
     * is accepted. The first call creates the table and skips the lookup.
     */
    public synchronized boolean addDecimalFormatSymbols(String name, DecimalFormatSymbols symbols)
    {
        if (decimalFormatSymbols_ == null)
        {
            decimalFormatSymbols_ = new Hashtable(2);
        }
        else
        {
            DecimalFormatSymbols old = (DecimalFormatSymbols) decimalFormatSymbols_.get(name);
            if (old != null)
            {
                return old.equals(symbols); // ok if same definition appears multiple times
            }
        }
        decimalFormatSymbols_.put(name, symbols);
        return true;
    }

    public OutputFormatTemplate getOutputFormatTemplate()
    {
        return outputFormatTemplate_;
    }

    /**
     * An attribute being parsed takes priority, so errors point at the attribute rather than its
     * element.
     */
    private XmlCursor getContextNode()
    {
        if (currentState_.attribute != null)
        {
            return currentState_.attribute;
        }
        else if (currentState_.element != null)
        {
            return currentState_.element;
        }
        else
        {
            return null;
        }
    }
    
    public XsltParseException createException(String message)
    {
        return createException(message, getContextNode(), null);
    }

    public XsltParseException createException(String message, Exception e)
    {
        return createException(message, getContextNode(), e);
    }

    public XsltParseException createException(String message, XmlCursor node)
    {
        return createException(message, node, null);
    }

    public XsltParseException createException(String message, XmlCursor node, Exception e)
    {
        // Without a node, the exception falls back to the document base URI for its location.
        return node == null
               ? new XsltParseException(message, documentBaseUri_, e)
               : new XsltParseException(message, node, e);
    }
    
    public void beginInclude(String newBaseUri)
        throws XsltParseException
    {
        // Walks this context and every saved snapshot and compares their base URIs. Example: if a
        // includes b and b includes a, the URI of a is found in the backup chain and an error is
        // raised.
        if (newBaseUri != null)
        {
            XsltParseContext context = this;
            while (context != null)
            {
                if (newBaseUri.equals(context.documentBaseUri_))
                {
                    throw createException("'" + newBaseUri + "'"
                                          + " includes directly or indirectly itself");
                }
                context = context.backup_;
            }
        }
        // The snapshot must be taken before the per-document fields are replaced, since endInclude
        // restores them from it.
        backup_ = (XsltParseContext) clone();
        currentState_ = new State();
        templateNames_ = null;
        setDocumentBaseUri(newBaseUri);
    }

    public void endInclude()
    {
        if (backup_ == null)
        {
            throw new IllegalStateException("context backup stack is empty");
        }
        // Only these per-document fields are restored. Templates, variables, keys and other
        // definitions from the included document stay in this context.
        currentState_ = backup_.currentState_;
        documentBaseUri_ = backup_.documentBaseUri_;
        fcpMode_ = backup_.fcpMode_;
        templateNames_ = backup_.templateNames_;
        backup_ =  backup_.backup_; // must be last
    }

    public void reset()
    {
        documentBaseUri_ = null;
        fcpMode_ = false;
        backup_ = null;
        importPrecedence_ = 0;
        templateNames_ = null;
        attributeSetInfos_ = null;
        whitespaceTests_ = null;
        globalVariables_ = null;
        currentState_ = new State();
        inputNamePool_ = new QNamePool();
        localVariableNames_ = new LocalVariableNames();
        globalVariableNames_ = new GlobalVariableNames();
        maxLocalVariableCount_ = 0;
        maxLocalParameterCount_ = 0;
        callTemplateLocations_ = new Vector();
        nextTemplateRuleIndex_ = 0;
        namedTemplateRules_ = null;
        templateRuleLists_ = new Vector();
        // The default list is added as element 0, which getRuleList and finish rely on.
        defaultTemplateRuleList_ = new TemplateRuleList(null);
        keys_ = null;
        extensionHandlers_ = null;
        currentTemplateRuleList_ = defaultTemplateRuleList_;
        templateRuleLists_.addElement(defaultTemplateRuleList_);
        decimalFormatSymbols_ = null;
        outputFormatTemplate_ = new OutputFormatTemplate();
    }

    public Stylesheet finish(Tracer tracer)
        throws XsltParseException
    {
        VariableSorter variableSorter = new VariableSorter();

        // The steps run in a fixed order. Variables are sorted first. Whitespace tests must reach
        // the input pool before it is sealed, sealing fixes the size used by setupTemplates, and
        // attribute sets are merged last.
        variableSorter.sort(this, getGlobalVariables());
        applyNamespaceTests();
        inputNamePool_.seal();
        setupTemplates();
        if (attributeSetInfos_ != null)
        {
            mergeAttributeSets();
        }

        return new Stylesheet(decimalFormatSymbols_,
                              variableSorter.getSortedVariables(),
                              variableSorter.firstUnClassifiedGlobalVar(),
                              maxLocalVariableCount_,
                              keys_,
                              outputFormatTemplate_,
                              getExtensionHandlers(),
                              (TemplateRuleList) templateRuleLists_.elementAt(0),
                              inputNamePool_,
                              tracer);
    }
    
    @Override
    public Object clone()
    {
        try
        {
            // Because the class implements Cloneable, the checked exception is turned into an
            // InternalError.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }
    
    /**
     * Scope of one stylesheet element. A root state starts with the XSLT namespace excluded and
     * the XML namespace declaration in both contexts.
     */
    private static class State
    {
        XmlCursor element;
        XmlCursor attribute;
        NamespaceDecl sourceNsDecl;
        NamespaceDecl resultNsDecl;
        ExcludedUris excludedUris;
        ExtensionUris extensionUris;
        State next_;

        public State()
        {
            excludedUris = ExcludedUris.add("http://www.w3.org/1999/XSL/Transform", null);
            sourceNsDecl = resultNsDecl = NamespaceDecl.XML_NAMESPACE_DECL;
        }
        
        /**
         * A child state starts from its parent's namespace contexts and URI lists and keeps a link
         * back to the parent in next_.
         */
        public State(State state)
        {
            next_ = state;
            sourceNsDecl = state.sourceNsDecl;
            resultNsDecl = state.resultNsDecl;
            excludedUris = state.excludedUris;
            extensionUris = state.extensionUris;
        }

        /**
         * Climbs from the element toward the root. At each ancestor it scans the whole state
         * chain, so it returns the state of the nearest recorded ancestor. The cursor position is
         * restored on both exits.
         */
        public State getStateForElement(XmlCursor element)
        {
            XmlCursor node = element;
            node.pushPosition();
            while (node.getNodeType() != NodeType.ROOT)
            {
                State state = this;
                do
                {
                    if (node.getNodeSerialId() == state.element.getNodeSerialId())
                    {
                        node.popPosition();
                        return state;
                    }
                    state = state.next_;
                } while (state != null);
                node.toParent();
            }
            node.popPosition();
            return null;
        }
    }

    /**
     * Pairs a registered object with its defining element, so that a later resolution error can be
     * reported at that element.
     */
    private static class Location
    {
        XmlCursor element;
        Object data;

        public Location(Object data, XmlCursor element)
        {
            this.element = element;
            this.data = data;
        }
    }
}
