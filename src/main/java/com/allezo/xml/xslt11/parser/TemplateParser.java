/*
 * Turns the content of stylesheet elements into linked chains of Template objects that run when
 * the stylesheet is applied. parse walks a run of sibling nodes and sends each XSLT instruction,
 * by local name, to its own parse method. Literal result elements and text nodes are handled
 * directly, and each result is linked to the previous one with addNext. Instruction parsers must
 * read the AttributeIterator returned by setCurrentElement before parsing children, because child
 * parsing sets a new current element. A stack of NodeContext objects, pushed and popped by
 * parseNodeContextTemplate, receives every analysed expression through the PathAnalyzer. An
 * optional ParseListener may replace each parsed template, sort or text expression.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.axis.ChildAxis;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.expr.path.SimpleLocationStep;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.expr.TextContentExpression;
import com.allezo.xml.xslt11.format.AnyLevelNumbering;
import com.allezo.xml.xslt11.format.MultiLevelNumbering;
import com.allezo.xml.xslt11.format.Numbering;
import com.allezo.xml.xslt11.format.SingleLevelNumbering;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.format.ValueNumbering;
import com.allezo.xml.xslt11.parser.group.NodeContext;
import com.allezo.xml.xslt11.parser.group.PathAnalyzer;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.ApplyImports;
import com.allezo.xml.xslt11.template.ApplyTemplates;
import com.allezo.xml.xslt11.template.ApplyTemplatesIterated;
import com.allezo.xml.xslt11.template.ApplyTemplatesToChildren;
import com.allezo.xml.xslt11.template.AttributeSet;
import com.allezo.xml.xslt11.template.CallTemplate;
import com.allezo.xml.xslt11.template.Choose;
import com.allezo.xml.xslt11.template.Condition;
import com.allezo.xml.xslt11.template.Copy;
import com.allezo.xml.xslt11.template.CopyOf;
import com.allezo.xml.xslt11.template.CreateAttribute;
import com.allezo.xml.xslt11.template.CreateComment;
import com.allezo.xml.xslt11.template.CreateElement;
import com.allezo.xml.xslt11.template.CreateElementEnd;
import com.allezo.xml.xslt11.template.CreatePi;
import com.allezo.xml.xslt11.template.CreateText;
import com.allezo.xml.xslt11.template.CreateTextUnescaped;
import com.allezo.xml.xslt11.template.DocumentTemplate;
import com.allezo.xml.xslt11.template.Fallback;
import com.allezo.xml.xslt11.template.ForEach;
import com.allezo.xml.xslt11.template.ForEachIterated;
import com.allezo.xml.xslt11.template.LiteralAttribute;
import com.allezo.xml.xslt11.template.LiteralElement;
import com.allezo.xml.xslt11.template.Message;
import com.allezo.xml.xslt11.template.NumberTemplate;
import com.allezo.xml.xslt11.template.OutputFormatTemplate;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.Unknown;
import com.allezo.xml.xslt11.template.ValueOf;
import com.allezo.xml.xslt11.template.ValueOfUnescaped;
import com.allezo.xml.xslt11.template.Variable;
import com.allezo.xml.xslt11.template.VariableBind;

import java.util.Vector;

/**
 * Holds mutable per-parse state (the NodeContext stack and, via the superclass, the current
 * element and context_), so one instance parses one stylesheet at a time; the two synchronized
 * methods lock on this instance and are reentrant.
 */
public class TemplateParser extends Parser {
    /**
     * Values for the level attribute of xsl:number: "single", "multiple" and "any" map to these
     * constants in parseNumber, and the matching Numbering subclass is picked from them.
     */
    private static final int LEVEL_SINGLE = 0;
    private static final int LEVEL_MULTIPLE = 1;
    private static final int LEVEL_ANY = 2;

    /**
     * Innermost NodeContext. Contexts form a chain through their parent field, and reset installs
     * a root whose parent is null, so parseNodeContextTemplate can push and pop without a null
     * check.
     */
    private NodeContext nodeContext_;
    /**
     * Null unless setParseListener is called; when null, parsed templates, sorts and text
     * expressions are used unchanged.
     */
    private ParseListener parseListener_;


    /**
     * reset is called here so that nodeContext_ is never null before the first
     * parseNodeContextTemplate call.
     */
    public TemplateParser(PatternParser patternParser) {
        super(patternParser);
        reset();
    }

    /**
     * Drops any nested contexts left from earlier parsing and starts again with a fresh root
     * NodeContext.
     */
    public void reset() {
        nodeContext_ = new NodeContext(null);
    }

    public void setParseListener(ParseListener parseListener) {
        parseListener_ = parseListener;
    }


    /**
     * Pushes a new NodeContext whose parent is the current one, parses the sibling run starting at
     * node, and lets that context wrap the result with its group templates before popping back to
     * the parent. node may be null, for example a for-each with only sort children; parse then
     * returns null, and addGroupTemplates receives a null template.
     */
    public synchronized Template parseNodeContextTemplate(XmlCursor node) throws XsltParseException {
        nodeContext_ = new NodeContext(nodeContext_);
        Template template = parse(node);
        template = nodeContext_.addGroupTemplates(template, node, parseListener_, context_.debug);
        nodeContext_ = nodeContext_.parent;
        return template;
    }

    /**
     * node is the first of a run of siblings, and the returned Template is the head of their
     * linked chain. The method returns null at once when node is null or toStylesheetNode reports
     * false, and in that case no template level is opened.
     */
    private synchronized Template parse(XmlCursor node) throws XsltParseException {
        if(node != null && toStylesheetNode(node)) {
            //  new template level
            context_.startParseTemplateLevel();

            Template firstTemplate = null;
            Template lastTemplate = null;

            // getNextStylesheetSibling decides which siblings are visited; the loop ends when it
            // returns null.
            for(; node != null; node = getNextStylesheetSibling(node)) {
                Template template = null;
                // Nodes outside the XSLT namespace are literal result content. Elements become
                // LiteralElement chains and text becomes CreateText. Any other node type raises an
                // Error, not an XsltParseException.
                if(!isStylesheetElement(node)) {
                    switch(node.getNodeType()) {
                        case NodeType.ELEMENT:
                            template = parseLiteralElement(node);
                            break;
                        case NodeType.TEXT:
                            template = new CreateText(node.getNodeValue());
                            break;
                        default:
                            throw new Error("invalid node type: " + node);
                    }
                } else {
                    // The instruction parsers receive a duplicate, so they may move it freely
                    // (parseText moves it into its children) while node stays where
                    // getNextStylesheetSibling expects it.
                    XmlCursor element = node.duplicate();
                    String name = element.getNodeLocalName();
                    // Must run before the instruction parser, which reads the returned iterator;
                    // parsing children later sets another current element.
                    AttributeIterator attributes = setCurrentElement(element);
                    
                    if(name.equals("apply-templates")) {
                        template = parseApplyTemplates(element, attributes);

                    } else if(name.equals("value-of")) {
                        template = parseValueOf(element, attributes);

                    } else if(name.equals("call-template")) {
                        template = parseCallTemplate(element, attributes);

                    } else if(name.equals("for-each")) {
                        template = parseForEach(element, attributes);

                    } else if(name.equals("choose")) {
                        template = parseChoose(element, attributes);

                    } else if(name.equals("text")) {
                        template = parseText(element, attributes);

                    } else if(name.equals("variable")) {
                        // Local variables use VARIABLE, and with-param uses WITHPARAM.
                        template = new VariableBind(parseVariable(element, Variable.VARIABLE, attributes));

                    } else if(name.equals("copy")) {
                        template = parseCopy(element, attributes);

                    } else if(name.equals("copy-of")) {
                        template = parseCopyOf(element, attributes);
                                                
                    } else if(name.equals("element")) {
                        template = parseCreateElement(element, attributes);
                        
                    } else if(name.equals("attribute")) {
                        template = parseAttribute(element, attributes);
                        
                    } else if(name.equals("comment")) {
                        template = parseComment(element, attributes);

                    } else if(name.equals("apply-imports")) {
                        template = parseApplyImports(element, attributes);

                    } else if(name.equals("fallback")) {
                        template = parseFallback(element, attributes);
                        
                    } else if(name.equals("if")) {
                        template = parseCondition(element, true, attributes);
                        
                    } else if(name.equals("message")) {
                        template = parseMessage(element, attributes);
                        
                    } else if(name.equals("number")) {
                        template = parseNumber(element, attributes);
                        
                    } else if(name.equals("processing-instruction")) {
                        template = parsePi(element, attributes);
                        
                    } else if(name.equals("document")) {
                        template = parseDocument(element, attributes);
                        
                    } else if(name.equals("with-param") || name.equals("param") || name.equals("otherwise") ||
                              name.equals("when") || name.equals("sort")) {
                        throwException("element is not allowed at this place");
                    
                    } else if(context_.processForwardsCompatible()) {
                        template = parseUnknown(element, attributes);
                        
                    } else {
                        throwException("unknown instruction '" + name + "'");
                    }                                  
                }
                
                //  add template to template list
                if(template != null) {
                    // Whatever the listener returns is the template that gets linked, so the
                    // listener may wrap or replace the original.
                    if(parseListener_ != null)
                        template = parseListener_.templateParsed(template, node);

                    // The head is remembered for the return value, and each later template is
                    // attached to its predecessor with addNext. For three siblings A, B, C this
                    // gives A with A.addNext(B), then B.addNext(C), and A is returned.
                    if(firstTemplate == null)
                        firstTemplate = template;
                    if(lastTemplate != null)
                        lastTemplate.addNext(template);

                    lastTemplate = template;
                }
            }

            //  done with this level, return to parent level
            context_.endParseTemplateLevel();

            // Null when no sibling produced a template, for example when the only child is an
            // xsl:text with no text node.
            return firstTemplate;
        }
        
        return null;
    }


    /**
     * Saves the cursor position, moves to the first child, parses from there and restores the
     * position, so the caller's cursor is back on the element afterwards. It yields null when the
     * element has no children.
     */
    private Template parseChild(XmlCursor cursor) throws XsltParseException {
        cursor.pushPosition();
        Template template = cursor.toFirstChild() ? parse(cursor) : null;
        cursor.popPosition();
        return template;
    }

    
    /**
     * Appends the element's parsed content and then a CreateElementEnd to parent's chain, so the
     * chain reads element start, content, end. The end marker is added even when the element has
     * no content.
     */
    private void parseElementChildren(Template parent, XmlCursor node) throws XsltParseException {
        XmlCursor child = getFirstStylesheetChild(node);
        if(child != null)
            parent.addNext(parse(child));
        
        CreateElementEnd ceEnd = new CreateElementEnd();
        parent.addNext(ceEnd);
    }


    /*  Instruction parsing methods get the AttributeIterator */
    /*  returned by setCurrentElement() as argument. */

    private Template parseApplyImports(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        // xsl:apply-imports takes no attributes, so the first one found is reported.
        if(attributes.next())
            attributes.reportInvalidAttribute();
        
        // The current rule set is cleared to null while a for-each body is parsed (see
        // parseForEach), so apply-imports placed inside for-each fails here.
        TemplateRuleList rules = context_.getCurrentTemplateRules();
        if(rules == null)
            throwException("cannot apply imports: no current template rule set");
        
        // Passes the import precedence one below the current one, for example 2 when
        // getImportPrecedence returns 3. The with-param children are parsed from the same element.
        return new ApplyImports(rules, parseWithParams(element), context_.getImportPrecedence() - 1);
    }
    

    /**
     * Reads select and mode, then sort and with-param children. It picks the cheapest template
     * class. With no sort, a missing select or a bare child step with NodeTypeTest.ALL gives
     * ApplyTemplatesToChildren, and an iterable node-set select gives ApplyTemplatesIterated. Any
     * sort, or any other select, gives the general ApplyTemplates.
     */
    private Template parseApplyTemplates(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        Expression select = null;
        String mode = null;

        Sort sort = null;
        Vector params = null;

        while(attributes.next()) {
            if(attributes.match("select"))
                select = attributes.getExpression();
            else if(attributes.match("mode"))
                mode = attributes.getExpandedName();
            else
                attributes.reportInvalidAttribute();
        }

        // Each sort is chained onto the earlier ones by parseSort and may be replaced by the
        // listener. Every other child, including text and non-XSLT elements, is reported as
        // invalid.
        XmlCursor child = getFirstStylesheetChild(element);
        while(child != null) {
            boolean isAllowedChild = false;
            if(isStylesheetElement(child)) {
                String name = child.getNodeLocalName();
                if(name.equals("sort")) {
                    isAllowedChild = true;
                    sort = parseSort(sort, child);
                    if(parseListener_ != null)
                        sort = parseListener_.sortParsed(sort, child);
                     
                } else if(name.equals("with-param")) {
                    isAllowedChild = true;
                    params = parseVariable(child, Variable.WITHPARAM, params);
                }
            }
            if(!isAllowedChild)
                reportInvalidChild(child, true);

            child = getNextStylesheetSibling(child);
        }
        
        // Null rather than an empty array when no with-param was given.
        Variable[] paramArray = getVariableArray(params);
        // mode stays null when the attribute is absent, and that null is passed to the context as
        // it is.
        TemplateRuleList rules = context_.getRuleList(mode);
        
        if(sort == null) {
            if(select == null)
                return new ApplyTemplatesToChildren(rules, paramArray);
            
            // A select of exactly this step is handled the same as a missing select, so both build
            // ApplyTemplatesToChildren.
            if(select instanceof SimpleLocationStep) {
                SimpleLocationStep sls = (SimpleLocationStep)select;
                if(sls.getAxis() == ChildAxis.INSTANCE && sls.getNodeTest() == NodeTypeTest.ALL)
                    return new ApplyTemplatesToChildren(rules, paramArray);
            }
            
            //  use ApplyTemplatesIterated if possible
            if(isIteratableNodeSetExpr(select))
                return new ApplyTemplatesIterated(rules, (NodeSetExpression)select, paramArray);
        }
        
        return new ApplyTemplates(rules, select, sort, paramArray);
    }


    /**
     * Parses xsl:attribute, whose name is required and whose name and namespace are attribute
     * value templates. A content of exactly one text node is kept as a plain string instead of a
     * template. For example, content "abc" gives stringValue "abc" and templateValue null. With no
     * content both stay null.
     */
    CreateAttribute parseAttribute(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        AttributeValue name = null, namespace = null;
        while(attributes.next()) {
            if(attributes.match("name"))
                name = parseAttributeValue(attributes);
            else if(attributes.match("namespace"))
                namespace = parseAttributeValue(attributes);
            else
                attributes.reportInvalidAttribute();
        }
        if(name == null)
            reportMissingAttribute("name");        

        Template templateValue = null;
        String stringValue = null;

        XmlCursor child = getFirstStylesheetChild(element);
        if(child != null) {
            // if the child is a text node and has no siblings
            // then create a string instead of a template
            if(child.getNodeType() == NodeType.TEXT && getNextStylesheetSibling(child) == null) {
                stringValue = child.getNodeValue();
            } else {
                templateValue = parse(child);
            }
        }
        
        return new CreateAttribute(context_.getNamespaceContext(), name, namespace, templateValue, stringValue);
    }


    /**
     * The name is read as an expanded name. A call naming the template currently being parsed is
     * flagged recursive, and the CallTemplate is registered with the context together with its
     * element.
     */
    private Template parseCallTemplate(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        String name = null;
        while(attributes.next()) {
            if(attributes.match("name"))
                name = attributes.getExpandedName();
            else
                attributes.reportInvalidAttribute();
        }
        if(name == null)
            reportMissingAttribute("name");
        
        //  call to same template, mark recursive call
        boolean isRecursive = name.equals(context_.getCurrentParsedTemplateName());

        CallTemplate callTemplate = new CallTemplate(name, parseWithParams(element), isRecursive);

        context_.addCallTemplate(callTemplate, element);

        return callTemplate;
    }


    /**
     * Used for xsl:when children, which the main parse loop never visits, so the current element
     * must be set here before the test attribute is read.
     */
    private Condition parseCondition(XmlCursor element, boolean isFirst) throws XsltParseException {
        AttributeIterator attributes = setCurrentElement(element);
        return parseCondition(element, isFirst, attributes);
    }


    /**
     * Serves xsl:if (isFirst true) and each xsl:when. The body is parsed inside a sub block of the
     * current NodeContext, and that sub block is closed with the condition as its owner. Only
     * after that is the test expression analysed. For the second and later when branches the
     * analysis runs in conditional mode, which is switched off again right after.
     */
    private Condition parseCondition(XmlCursor element, boolean isFirst, AttributeIterator attributes) throws XsltParseException {
        Expression test = getAttributeExpr(attributes, "test", true);

        Template childTemplate = null;
        XmlCursor childNode = getFirstStylesheetChild(element);
        nodeContext_.startSubBlock();
        if(childNode != null)
            childTemplate = parse(childNode);

        Condition condition = new Condition(test, childTemplate);

        nodeContext_.endSubBlock(childTemplate, condition);

        if(!isFirst)
            nodeContext_.setConditionalMode(true);
            
        nodeContextExprParsed(test, condition, 0);

        if(!isFirst)
            nodeContext_.setConditionalMode(false);

        return condition;
    }


    /**
     * Requires at least one stylesheet child and accepts only when and otherwise. A when after
     * otherwise fails, and a second otherwise fails. whenCount++ == 0 is true only for the first
     * when, so only that one is analysed outside conditional mode.
     */
    private Template parseChoose(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        if(attributes.next())
            attributes.reportInvalidAttribute();
        
        XmlCursor child = getFirstStylesheetChild(element);
        if(child == null)
            throwException("no when instructions defined");
        
        Template otherwise = null;
        boolean hasOtherWise = false;
        Vector conditions = new Vector();

        int whenCount = 0;
        while(child != null) {
            boolean isAllowedChild = false;
            if(isStylesheetElement(child)) {
                String name = child.getNodeLocalName();
                if(name.equals("when")) {
                    if(hasOtherWise) throwException("otherwise must be last instruction");
                    conditions.addElement(parseCondition(child, (whenCount++ == 0)));
                    
                    isAllowedChild = true;
                    
                } else if(name.equals("otherwise")) {
                    if(hasOtherWise) throwException("otherwise can only occur once");

                    // The sub block for otherwise is opened before its body is parsed. It is
                    // closed only after the Choose exists, because the Choose is the owner passed
                    // to endSubBlock. Without an otherwise no sub block is opened, so none is
                    // closed.
                    nodeContext_.startSubBlock();
                    hasOtherWise = true;
                    
                    isAllowedChild = true;
                    otherwise = parseOtherwise(child);
                }
            }

            if(!isAllowedChild)
                reportInvalidChild(child, true);

            child = getNextStylesheetSibling(child);
        }
        
        Condition[] whens = new Condition[conditions.size()];
        conditions.copyInto(whens);

        Choose choose = new Choose(whens, otherwise);
        if(hasOtherWise)
            nodeContext_.endSubBlock(otherwise, choose);

        return choose;
    }


    /**
     * xsl:comment takes no attributes; its content becomes the template that CreateComment runs.
     */
    private Template parseComment(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        if(attributes.next())
            attributes.reportInvalidAttribute();

        return new CreateComment(parseChild(element));
    }


    /**
     * Each name in use-attribute-sets is resolved to an AttributeSet now; the array stays null
     * when the attribute is absent.
     */
    private Template parseCopy(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        AttributeSet[] usedAttributeSets = null;
        
        while(attributes.next()) {
            if(attributes.match("use-attribute-sets"))
                usedAttributeSets = getAttributeSets(attributes.getExpandedNames());
            else
                attributes.reportInvalidAttribute();
        }
        
        return new Copy(usedAttributeSets, parseChild(element));
    }


    /**
     * getAttributeExpr reads every attribute, so anything other than select is reported. Any child
     * is reported, with false as the second argument, unlike the true passed elsewhere.
     */
    private Template parseCopyOf(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        Expression select = getAttributeExpr(attributes, "select", true);
        
        XmlCursor child = getFirstStylesheetChild(element);
        if(child != null)
            reportInvalidChild(child, false);
        
        return new CopyOf(select);
    }


    /**
     * The name is required. Name and namespace are attribute value templates, and attribute sets
     * are resolved by expanded name. Content and the end marker are appended through
     * parseElementChildren.
     */
    private Template parseCreateElement(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        AttributeValue name = null, namespace = null;
        AttributeSet[] usedAttributeSets = null;
        
        while(attributes.next()) {
            if(attributes.match("name"))
                name = parseAttributeValue(attributes);
            else if(attributes.match("namespace"))
                namespace = parseAttributeValue(attributes);
            else if(attributes.match("use-attribute-sets"))
                usedAttributeSets = getAttributeSets(attributes.getExpandedNames());
            else
                attributes.reportInvalidAttribute();
        }
        if(name == null)
            reportMissingAttribute("name");

        CreateElement ce = new CreateElement(context_.getNamespaceContext(), name, namespace, usedAttributeSets);
        parseElementChildren(ce, element);
        return ce;
    }


    /**
     * The forwards-compatible flag is saved first because an xsl:version attribute on a literal
     * element is passed to context_.setVersion. The flag is restored on both return paths, so the
     * setting lasts only for this element's subtree.
     */
    private Template parseLiteralElement(XmlCursor element) throws XsltParseException {
        boolean oldProcessingMode = context_.processForwardsCompatible();
        
        AttributeIterator attributes = setCurrentElement(element, false);

        // parse literal node attributes
		LiteralAttribute literalAttribute = null;
        
        // parse attribute sets
        AttributeSet[] attributeSets = null;
        // First pass, over XSLT-namespace attributes only. It must come before the extension check
        // below, because extension-element-prefixes on this element is applied in this pass before
        // isExtensionNamespaceUri is asked about the element's own URI.
        while(attributes.next()) {
			XmlCursor attribute = attributes.getAttribute();
			if(isStylesheetNode(attribute)) {
	        	if(attributes.match("version")) {
					context_.setVersion(attribute.getNodeValue());
				} else if(attributes.match("exclude-result-prefixes")) {
					parseExcludeResultPrefixes(attribute);
				} else if(attributes.match("extension-element-prefixes")) {
					parseExtensionElementPrefixes(attribute);
	            } else if(attributes.match("use-attribute-sets")) {
	                attributeSets = getAttributeSets(attributes.getExpandedNames());
	            } else {
	                attributes.reportInvalidAttribute();
	            }
			}
        }

        String uri = element.getNodeNamespaceUri();
        if(uri != null && context_.isExtensionNamespaceUri(uri)) {
            // The iterator is rewound so that the extension element parser sees every attribute
            // again.
            attributes.start();
            Template extension = parseExtensionElement(element, attributes);
            context_.setProcessingMode(oldProcessingMode);
            return extension;
        }
        
        // copy literal attributes
        attributes.start();
        while(attributes.next()) {
			XmlCursor attribute = attributes.getAttribute();
			if(!isStylesheetNode(attribute)) {
                if(attribute.getNodeNamespaceUri() != null)
                    context_.checkLiteralNamespace(attribute.getNodePrefix(), attribute.getNodeNamespaceUri());
                
                literalAttribute = LiteralAttribute.add(attribute.getNodeName(), attribute.getNodeNamespaceUri(), attribute.getNodePrefix(), 
                                                        parseAttributeValue(attribute), literalAttribute);
			}
		}
		
        if(element.getNodeNamespaceUri() != null)
            context_.checkLiteralNamespace(element.getNodePrefix(), element.getNodeNamespaceUri());
        
        // The result namespace context is captured when the element is built, after the exclude
        // and extension prefixes from the first pass were applied.
        LiteralElement literalElement = new LiteralElement(element.getNodeQName(), context_.getResultNamespaceContext(),
                                                           literalAttribute, attributeSets);
        parseElementChildren(literalElement, element);

        context_.setProcessingMode(oldProcessingMode);
        
        return literalElement;
    }


    private Template parseDocument(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        // xsl:document: parseOutputFormat is called with false, so href is required and the other
        // attributes become output options. The base URI is captured here for the template.
        OutputFormatTemplate format = new OutputFormatTemplate();
        AttributeValue href = parseOutputFormat(attributes, format, false);
        Template contentTemplate = parseChild(element);
        return new DocumentTemplate(context_.getBaseUri(), href, format, contentTemplate);
    }


    /**
     * xsl:fallback takes no attributes; its content is kept as the child of the Fallback.
     */
    private Template parseFallback(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        if(attributes.next())
            attributes.reportInvalidAttribute();

        return new Fallback(parseChild(element));
    }


    /**
     * select is required. Sort children must come first; the loop stops at the first child that is
     * not a sort, and that child starts the body. It may be null, giving a null body.
     */
    private Template parseForEach(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        Expression select = getAttributeExpr(attributes, "select", true);

        // parse sorts
        Sort sort = null;
        XmlCursor child = getFirstStylesheetChild(element);
        while((child != null) && isStylesheetElement(child, "sort")) {
            sort = parseSort(sort, child);
            if(parseListener_ != null)
                sort = parseListener_.sortParsed(sort, child);
            child = getNextStylesheetSibling(child);
        }

        // While the body is parsed the current template rules are null, which makes apply-imports
        // inside for-each fail; the previous rules are put back afterwards. The body gets its own
        // NodeContext through parseNodeContextTemplate.
        TemplateRuleList rule = context_.setCurrentTemplateRules(null);

        Template template = parseNodeContextTemplate(child);

        context_.setCurrentTemplateRules(rule);

        //  use ForEachIterated if possible
        if(sort == null && isIteratableNodeSetExpr(select))
            return new ForEachIterated((NodeSetExpression)select, template);

        return new ForEach(select, sort, template);
    }


    /**
     * terminate accepts "yes" or "no" and defaults to false. A message with no stylesheet child is
     * an error.
     */
    private Template parseMessage(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        boolean terminate = false;
        while(attributes.next()) {
            if(attributes.match("terminate"))
                terminate = attributes.getBoolean("yes", "no", terminate);
            else
                attributes.reportInvalidAttribute();
        }

        XmlCursor child = getFirstStylesheetChild(element);
        if(child == null)
            throwException("no message template defined");

        return new Message(parse(child), terminate);
    }
    

    /**
     * lang and letter-value are accepted but ignored. When value is given, ValueNumbering is built
     * and level, count and from are not used. Otherwise level selects the class; for example
     * level="multiple" with count set and from absent builds MultiLevelNumbering(count, null).
     */
    private Template parseNumber(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        int level = LEVEL_SINGLE;
        Pattern count = null, from = null;
        Expression value = null;
        AttributeValue format = null;
        AttributeValue groupingSeparator = null;
        AttributeValue groupingSize = null;
        
        while(attributes.next()) {
            if(attributes.match("level")) {
                String s = attributes.getValue();
                // Only these three literal strings are valid; any other value is reported, and
                // level keeps its previous value.
                if(s.equals("single")) level = LEVEL_SINGLE;
                else if(s.equals("multiple")) level = LEVEL_MULTIPLE;
                else if(s.equals("any")) level = LEVEL_ANY;
                else

                attributes.reportInvalidAttributeValue();
            
            } else if(attributes.match("count")) {
                count = attributes.getPattern();
    
            } else if(attributes.match("from")) {
                from = attributes.getPattern();

            } else if(attributes.match("value")) {
                value = attributes.getExpression();

            } else if(attributes.match("format")) {
                format = parseAttributeValue(attributes);

            } else if(attributes.match("lang")) {  // ignored
            } else if(attributes.match("letter-value")) {  // ignored

            } else if(attributes.match("grouping-separator")) {
                groupingSeparator = parseAttributeValue(attributes);

            } else if(attributes.match("grouping-size")) {
                groupingSize = parseAttributeValue(attributes);

            } else
                attributes.reportInvalidAttribute();
        }
        
        Numbering numbering;
        
        if(value != null) {
            numbering = new ValueNumbering(value);
        } else {
            switch(level) {
                // default shares the single case so that numbering is always assigned before
                // setFormat.
                default:
                case LEVEL_SINGLE:
                    numbering = new SingleLevelNumbering(count, from);
                    break;
                case LEVEL_MULTIPLE:
                    numbering = new MultiLevelNumbering(count, from);
                    break;
                case LEVEL_ANY:
                    numbering = new AnyLevelNumbering(count, from);
                    break;
            }
        }
        
        // format and the grouping values are attribute value templates and may each be null when
        // their attribute is absent.
        numbering.setFormat(format, groupingSeparator, groupingSize);
        
        return new NumberTemplate(numbering);
    }


    /**
     * Called from parseChoose, outside the main loop, so it sets the current element itself. It
     * takes no attributes and returns null for an empty otherwise.
     */
    private Template parseOtherwise(XmlCursor element) throws XsltParseException {
        AttributeIterator attributes = setCurrentElement(element);

        if(attributes.next())
            attributes.reportInvalidAttribute();

        Template template = null;
        XmlCursor child = getFirstStylesheetChild(element);
        if(child != null)
            template = parse(child);

        return template;
    }


    /**
     * The name of the processing instruction is a required attribute value template; the content
     * becomes the template for its data.
     */
    private Template parsePi(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        AttributeValue name = null;
        while(attributes.next()) {
            if(attributes.match("name"))
                name = parseAttributeValue(attributes);
            else
                attributes.reportInvalidAttribute();
        }
        if(name == null)
            reportMissingAttribute("name");
        
        Template template = parseChild(element);
        return new CreatePi(name, template);
    }


    /**
     * Builds one Sort from an xsl:sort element, which must have no stylesheet children. With no
     * earlier sort the new one is returned. Otherwise it is attached to the existing head with
     * addNext and the head is returned. For two sort children the result is the first sort, with
     * the second linked after it. select may stay null.
     */
    private Sort parseSort(Sort sort, XmlCursor element) throws XsltParseException {
        AttributeIterator attributes = setCurrentElement(element);

        if(getFirstStylesheetChild(element) != null)
            throwException("sort element cannot have content");

        Expression select = null;
        AttributeValue lang = null;
        AttributeValue order = null;
        AttributeValue caseOrder = null;
        AttributeValue dataType = null;

        while(attributes.next()) {
            if(attributes.match("select")) {
                select = attributes.getExpression();
            
            } else if(attributes.match("lang")) {
                lang = parseAttributeValue(attributes);

            } else if(attributes.match("order")) {
                order = parseAttributeValue(attributes);

            } else if(attributes.match("case-order")) {
                caseOrder = parseAttributeValue(attributes);

            } else if(attributes.match("data-type")) {
                dataType = parseAttributeValue(attributes);

            } else {
                attributes.reportInvalidAttribute();
            }
        }
        
        Sort next = new Sort(select, lang, dataType, order, caseOrder);

        if(sort != null)
            sort.addNext(next);
        else
            sort = next;
            
        return sort;
    }


    /**
     * cursor is the duplicate made in parse, so it is moved into the children without being
     * restored. Only the first text child becomes the template, and later text children are
     * ignored. Any element child is an error, and other node types are skipped.
     */
    private Template parseText(XmlCursor cursor, AttributeIterator attributes) throws XsltParseException {
        boolean disableEscaping = false;
        while(attributes.next()) {
            if(attributes.match("disable-output-escaping"))
                disableEscaping = attributes.getBoolean("yes", "no", disableEscaping);
            else
                attributes.reportInvalidAttribute();
        }
        
        //  check if xsl:text contains text or entity, but no other element
        Template template = null;
        if(cursor.toFirstChild()) {
            do {
                if(cursor.getNodeType() == NodeType.TEXT && template == null) {
                    String text = cursor.getNodeValue();
                    
                    if(disableEscaping)
                        template = new CreateTextUnescaped(text);
                    else
                        template = new CreateText(text);
                    
                } else if(cursor.getNodeType() == NodeType.ELEMENT) {
                    throwException("xsl:text must not have child elements");
                }
            } while(cursor.toNextSibling());
        }
        
        return template;
    }


    /**
     * Keeps the element's name and its parsed children; attributes are not read.
     */
    private Template parseUnknown(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        Template child = parseChild(element);
        return new Unknown(element.getNodeName(), child);
    }


    /**
     * select is required. The template is cast to ExpressionHolder so the path analyzer can store
     * analysis results on it, with result type 2, the same type used for attribute value template
     * parts.
     */
    private Template parseValueOf(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        Expression select = null;
        boolean disableEscaping = false;

        while(attributes.next()) {
            if(attributes.match("select"))
                select = attributes.getExpression();
            else if(attributes.match("disable-output-escaping"))
                disableEscaping = attributes.getBoolean("yes", "no", disableEscaping);
            else
                attributes.reportInvalidAttribute();
        }

        if(select == null)
            reportMissingAttribute("select");
        
        Template t;
        if(disableEscaping)
            t = new ValueOfUnescaped(select);
        else
            t = new ValueOf(select);
            
        nodeContextExprParsed(select, (ExpressionHolder)t, 2);
        
        return t;
    }


    /**
     * Variables parsed through this overload are local; global parsing goes through the
     * four-argument form with isGlobal true.
     */
    Variable parseVariable(XmlCursor element, int variableType, AttributeIterator attributes) throws XsltParseException {
        return parseVariable(element, variableType, attributes, false);
    }


    /**
     * The name must be a QName, and select and content are mutually exclusive. Global variable
     * content is parsed between startParseTemplate(null, 0) and endParseTemplate, so it has a
     * template scope of its own. The variable name is registered only after the content is parsed.
     */
    Variable parseVariable(XmlCursor element, int variableType, AttributeIterator attributes, boolean isGlobal) throws XsltParseException {
        String name = null;
        Expression select = null;

        while(attributes.next()) {
            if(attributes.match("name")) {
                name = attributes.getValue();
                if(!XmlUtil.isQName(name))
                    throw context_.createException("variable name '" + name + "' is not a valid QName", attributes.getAttribute());
            } else if(attributes.match("select"))
                select = attributes.getExpression();
            else
                attributes.reportInvalidAttribute();
        }
        
        if(name == null)
            reportMissingAttribute("name");
        
        Template template = null;
        XmlCursor child = getFirstStylesheetChild(element);
        if(child != null) {
            //  cannot have select-expr and content
            if(select != null)
                throwException("variable cannot have a select attribute and content");

            if(isGlobal) {
                context_.startParseTemplate(null, 0);
                template = parse(child);
                context_.endParseTemplate();
            } else {
                template = parse(child);
            }

            //  check if child is simple text() - if yes, replace by string expression
            textContentBuilder_.buildText(template);
            // When the builder reports that the content yields complete text and nothing else, the
            // content template is dropped and replaced by a TextContentExpression over that text.
            // The variable then behaves as if it had a select, and the listener may replace that
            // expression.
            if(textContentBuilder_.hasCompleteText() && !textContentBuilder_.hasNonTextContent()) {
                select = new TextContentExpression(textContentBuilder_.getText());
                template = null;
                    
                if(parseListener_ != null)
                    select = parseListener_.expressionParsed(select, select.toString());
            }
        }

        VariableName varName = context_.addVariableName(name, variableType);
        return new Variable(varName, select, template, variableType);
    }


    /**
     * Appends one parsed variable to vars, creating the Vector on first use, and returns it so
     * callers can thread the same Vector through a loop over siblings.
     */
    Vector parseVariable(XmlCursor element, int variableType, Vector vars) throws XsltParseException {
        if(vars == null)
            vars = new Vector();
    
        AttributeIterator attributes = setCurrentElement(element);

        vars.addElement(parseVariable(element, variableType, attributes));
        return vars;
    }


    /**
     * Every stylesheet child must be with-param; anything else is reported. Returns null when
     * there are no parameters.
     */
    private Variable[] parseWithParams(XmlCursor element) throws XsltParseException {
        Vector params = null;

        XmlCursor child = getFirstStylesheetChild(element);
        while(child != null) {
            if(isStylesheetElement(child, "with-param"))
                params = parseVariable(child, Variable.WITHPARAM, params);
            else
                reportInvalidChild(child, true);

            child = getNextStylesheetSibling(child);
        }
        
        return getVariableArray(params);
    }


    /**
     * Returns null for both a null and an empty Vector, so callers never receive a zero-length
     * array.
     */
    Variable[] getVariableArray(Vector vars) {
        int size = vars == null ? 0 : vars.size();
        if(size > 0) {
            Variable[] v = new Variable[size];
            vars.copyInto(v);
            return v;
        }
        
        return null;
    }


    /**
     * Reads output-format attributes into formatTemplate. href is recognised only when
     * isOutputInstruction is false; otherwise an href attribute falls through to the option
     * lookup. cdata-section-elements is rejected unless isOutputInstruction is true. Any other
     * attribute name must match an OutputFormat option, and its value is parsed as an attribute
     * value template.
     */
    AttributeValue parseOutputFormat(AttributeIterator attributes, OutputFormatTemplate formatTemplate, 
                                     boolean isOutputInstruction) throws XsltParseException {
    
        AttributeValue href = null;
        
        formatTemplate.setNamespaceContext(context_.getNamespaceContext());

        while(attributes.next()) {
            if(attributes.match("href") && !isOutputInstruction) {
                href = parseAttributeValue(attributes);
            
            } else if(attributes.match("cdata-section-elements")) {
                if(!isOutputInstruction)
                    throwException("'cdata-section-elements' attribute not supported for xsl:document instruction");
                
                context_.addCDataSectionElements(attributes.getValue(), formatTemplate);
            
            } else {
                //  look up the output format option by attribute name
                OutputFormat.Option option = OutputFormat.getOption(attributes.getName());
                if(option != null) {
                    formatTemplate.setOption(option, parseAttributeValue(attributes));
                
                } else {
                    attributes.reportInvalidAttribute();
                }
            }
        }
        
        // href is required only in the xsl:document form.
        if(!isOutputInstruction && href == null)
            reportMissingAttribute("href");

        return href;
    }


    /**
     * Extension elements are kept as Unknown templates, the same way as unknown instructions in
     * forwards-compatible mode.
     */
    private Template parseExtensionElement(XmlCursor element, AttributeIterator attributes) throws XsltParseException {
        return parseUnknown(element, attributes);
    }


    /**
     * Fails unless node is an element with exactly this namespace URI and local name. When node is
     * null the error is reported at parent. uri must be non-null, because equals is called on it.
     */
    protected void expectExtensionElement(XmlCursor parent, XmlCursor node, String uri, String localName) throws XsltParseException {
        if(node == null || node.getNodeType() != NodeType.ELEMENT || !uri.equals(node.getNodeNamespaceUri()) || 
                !localName.equals(node.getNodeLocalName())) {
            XmlCursor errorNode = node == null ? parent : node;
            throw context_.createException("expected extension-element '" + localName + "'", errorNode);
        }
    }


    /*  Helper methods follow here */
    /*  -------------------------- */

    private boolean isIteratableNodeSetExpr(Expression select) {
        //  controls if ApplyTemplatesIterated or ForEachIterated can be used instead of the common classes
        if(select instanceof NodeSetExpression) {
            NodeSetExpression setExpr = (NodeSetExpression)select;
            // The expression must be a NodeSetExpression able to create a model walker.
            if(setExpr.canCreateModelWalker()) {
                //  single location steps with at most one result are not iterated
                if(!(select instanceof SimpleLocationStep) || setExpr.getMaxResultSize() != 1) {
                        return true;
                }
            }
        }
        return false;
    }
    

    /**
     * Reads the whole iterator, keeping the expression of attrName and reporting every other
     * attribute. A missing required attribute is reported after the loop.
     */
    private Expression getAttributeExpr(AttributeIterator attributes, String attrName, boolean required) throws XsltParseException {
        Expression expr = null;
        while(attributes.next()) {
            if(attributes.match(attrName)) {
                expr = attributes.getExpression();
            } else {
                attributes.reportInvalidAttribute();
            }
        }

        if(required && expr == null)
            reportMissingAttribute(attrName);

        return expr;
    }


    /**
     * Resolves each expanded name through the context in the same order; returns null when there
     * are no names.
     */
    private AttributeSet[] getAttributeSets(String[] expandedNames) {
        AttributeSet[] sets = null;
        if(expandedNames != null) {
            sets = new AttributeSet[expandedNames.length];
            for(int i = 0; i < expandedNames.length; i++) {
                sets[i] = context_.getAttributeSet(expandedNames[i]);
            }                        
        }
        
        return sets;
    }


    /**
     * Shortcut that parses the attribute the iterator currently stands on.
     */
    private AttributeValue parseAttributeValue(AttributeIterator attributes) throws XsltParseException {
        return parseAttributeValue(attributes.getAttribute());
    }
    
    
    /**
     * Parses the value as an attribute value template, which is a chain of parts linked through
     * getNext. Each part holding an expression is analysed with result type 2. Any exception,
     * including one raised during analysis, is rethrown as a parse exception located at the
     * attribute.
     */
    private AttributeValue parseAttributeValue(XmlCursor attribute) throws XsltParseException {
        try {
            AttributeValue value = patternParser_.parseAttributeValue(attribute.getNodeValue());
            AttributeValue v = value;
            while(v != null) {
                if(v.getExpression() != null) {
                    nodeContextExprParsed(v.getExpression(), v, 2);
                }
                v = v.getNext();
            }
            return value;
        } catch(Exception e) {
            throw context_.createException("cannot parse attribute value", attribute, e);
        }
    }
    
    
    /**
     * Analysis goes to whichever NodeContext is current at call time, so the order of pushes, sub
     * blocks and analysis calls in the parse methods decides where each expression is recorded.
     */
    private void nodeContextExprParsed(Expression expr, ExpressionHolder holder, int resultType) {
        pathAnalyzer_.analyze(expr, holder, resultType, nodeContext_);
    }


    /**
     * Both helpers are created once per parser and reused for every expression and variable it
     * parses.
     */
    private PathAnalyzer pathAnalyzer_ = new PathAnalyzer();
    private TextContentBuilder textContentBuilder_ = new TextContentBuilder();
}
