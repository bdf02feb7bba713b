package com.allezo.xml.model;

import com.allezo.xml.model.build.ElementInfo;
import com.allezo.xml.model.build.ModelBuilder;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.model.parse.ParseTextBuffer;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.NamespaceSupport;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.ResultLevel;
import com.allezo.xml.util.XmlUtil;

import java.io.IOException;

/**
 * The class <code>ModelOutput</code> implements
 * streaming output into a data model built by a <code>ModelBuilder</code>
 */
public class ModelOutput extends Output {

    /** Whether an element has been started but not yet passed to the builder */
    private boolean elementStarted_;

    /** The current output level */
    private ModelLevel level_;

    /** The document node (root) of the resulting model */
    private RootNode root_;

    /** The node name pool to use when creating names for nodes */
    private QNamePool nodeNamePool_;

    /** The builder for the data model */
    private ModelBuilder modelBuilder_;

    /** Namespace support */
    private NamespaceSupport nsSupport_;

    /**
     * Uses a default output format and no document URI, with a builder from the default factory
     * instance.
     */
    public ModelOutput(QNamePool namePool) {
        this(new OutputFormat(), null, namePool);
    }

    /**
     * Constructor
     * @param format
     * @param uri
     * @param namePool
     */
    public ModelOutput(OutputFormat format, String uri,
                       QNamePool namePool) {
        this(format, uri, namePool,
             ModelBuilderFactory.getDefaultInstance().createModelBuilder());
    }

    /**
     * Constructor
     * @param format
     * @param uri
     * @param nodeNamePool
     * @param modelBuilder
     */
    public ModelOutput(OutputFormat format, String uri,
	                   QNamePool nodeNamePool,
                       ModelBuilder modelBuilder) {
        // A null format is replaced by a fresh OutputFormat rather than rejected.
        super(format != null ? format : new OutputFormat(),
              uri);

        if (nodeNamePool == null)
            throw new IllegalArgumentException("nodeNamePool is null");
        if (modelBuilder == null)
            throw new IllegalArgumentException("modelBuilder is null");

        nodeNamePool_ = nodeNamePool;
        modelBuilder_ = modelBuilder;

        // Level -1 marks the position before any element has been started.
        level_ = new ModelLevel();
        level_.level = -1;
        root_ = null;
        nsSupport_ = new NamespaceSupport();

        // The build starts here with document id 0, no locator and attributes kept for cursors.
        // The root is only available after endDocument has ended the build.
        modelBuilder_.startBuild(getUri(), nodeNamePool_,
                                 0, null, false);
    }

    /**
     * Gets the output model's node at the document root.
     * @return the requested root node, or null if not available
     */
    public RootNode getDocumentRoot() {
        // Null until endDocument has run.
        return root_;
    }

    /*-------------------------------------------------------------------*\
     *             OUTPUT INHERITED
    \*-------------------------------------------------------------------*/

    public void endDocument() {
        flush();
        root_ = modelBuilder_.endBuild();
    }

    public void startElement(String namespaceUri, String name,
                             NamespaceDecl namespaceContext,
                             boolean isCDataSectionElement)
        throws IOException {
        // Any pending start tag and text go to the builder first, so nodes reach it in document
        // order.
        flush();
        elementStarted_ = true;
        // Runs before level_ is raised, so level_.namespaceContext is still the parent element's
        // context here.
        nsSupport_.startElement(namespaceUri, namespaceContext,
                                level_.namespaceContext);
        // Without a namespace URI the whole name is the local name and no prefix is split off. An
        // unprefixed name in a namespace has the empty prefix.
        String localName = namespaceUri == null ?
            name : XmlUtil.getLocalPart(name);
        String prefix = namespaceUri == null ?
            null : name.indexOf(':') == -1 ? "" : XmlUtil.getPrefix(name);
        level_ = (ModelLevel) level_.increase();
        level_.namespaceContext = namespaceContext;
        // setName resets the attribute count and id value, so attributes for this element must be
        // added after this call.
        elementInfo_.setName(
            nodeNamePool_.getName(namespaceUri, localName, prefix));
    }

    public void endElement() throws IOException {
        // Flushing first makes sure that an element with no content still has its start passed to
        // the builder before its end.
        flush();
        modelBuilder_.endElement();
        level_ = (ModelLevel) level_.decrease();
    }

    public void addNamespace(String prefix, String uri, boolean test)
        throws IOException {
        // Tested declarations are accepted only while a start tag is open and has no attributes
        // yet. Otherwise they are dropped without error.
        if (test) {
            if (!elementStarted_) return;
            if (elementInfo_.attrCount != 0) return;
        }
        nsSupport_.addDeclaration(prefix, uri, !test);
    }

    public String getNamespacePrefix(String uri) {
        return nsSupport_.getPrefix(uri);
    }

    public void addAttribute(String name, String prefix,
                             String uri, String value)
        throws IOException {
        if (!elementStarted_) {
            throw new IOException("cannot add attribute " + name + "='" +
                                  value + "' (no element open)");
        }
        String localName = name;
        if (uri != null) {
            // The local part is taken from the name returned by the namespace support, not from
            // the name passed in.
            name = nsSupport_.adjustAttributeName(name, prefix, uri);
            localName = XmlUtil.getLocalPart(name);
        }
        QName attrName = nodeNamePool_.getName(uri, localName, prefix);
        // A repeated attribute name replaces the earlier value instead of adding a second entry.
        // Names are compared by identity, which relies on the pool returning the same QName
        // instance for equal names.
        for (int i = 0; i < elementInfo_.attrCount; i++) {
            if (elementInfo_.attrNames[i] == attrName) {
                elementInfo_.attrValues[i] = value;
                return;
            }
        }
        elementInfo_.ensureAttrCapacity(elementInfo_.attrCount+1);
        elementInfo_.addAttribute(attrName, value, null);
    }

    public void addText(String text) {
        // Empty text is ignored completely, so it does not close an open start tag either.
        if (text.length() > 0) {
            if (elementStarted_)
                flushElement();
            // Consecutive text calls collect here and reach the builder as one buffer at the next
            // flush.
            text_.appendTested(text);
        }
    }

    /**
     * A model has no escaping, so unescaped text is handled exactly like ordinary text.
     */
    public void addTextUnescaped(String text) {
        addText(text);
    }

    public void addComment(String value) {
        flush();
        modelBuilder_.addComment(value);
    }

    public void addProcessingInstruction(String target, String data) {
        flush();
        modelBuilder_.addProcessingInstruction(target, data);
    }

    private void flush() {
        // The start tag must be flushed before its text, because the text belongs inside the
        // element.
        if (elementStarted_) flushElement();
        if (text_.length() > 0) flushText();
    }

    private void flushText() {
        if (text_.length() > 0) {
            // Whitespace-only text is dropped where the current level strips space. The buffer is
            // cleared either way.
            if (! text_.isWhitespace || ! level_.stripSpace)
                modelBuilder_.addText(text_);
            text_.clear();
        }
        // Each new run of text starts out assumed to be whitespace.
        text_.isWhitespace = true;
    }

    private void flushElement() {
        if (elementStarted_) {
            // Declarations are kept on the level and sent to the builder before startElement, so
            // they belong to the element about to be started.
            NamespaceSupport.Declaration d =
                level_.nsDeclarations_ = nsSupport_.getElementDeclarations();
            while (d != null) {
                modelBuilder_.addNamespaceMapping(d.prefix, d.uri);
                d = d.next;
            }
            // This is read only after all attributes are added, so an xml:space attribute affects
            // this element's own content.
            level_.stripSpace = elementInfo_.stripSpace;
            elementStarted_ = false;
            modelBuilder_.startElement(elementInfo_);
        }
    }

    /*-------------------------------------------------------------------*\
     *             LOCATION INHERITED
    \*-------------------------------------------------------------------*/

    /** Gets a path describing the location in the source document
     * @return the path to the current node
     */
    public String getRootPath() {
        return level_ == null ? null : level_.getRootPath();
    }

    /**
     * Per-element state: the space handling, namespace context and declarations of one open
     * element.
     */
    private static class ModelLevel extends ResultLevel {
        /** The strip space */
        boolean stripSpace;

        /** The current namespace context */
        NamespaceDecl namespaceContext;

        /** The namespace declarations of the element at this level */
        NamespaceSupport.Declaration nsDeclarations_;

        /** Creates a new ModelLevel */
        public ResultLevel create() { return new ModelLevel(); }
    }

    /* A characters buffer collecting pending text content */
    private ParseTextBuffer text_ = new ParseTextBuffer();

    /* Pending element data */
    private ElementInfo elementInfo_ = new ElementInfo();
}
