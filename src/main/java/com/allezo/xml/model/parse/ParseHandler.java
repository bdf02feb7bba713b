/*
 * Builds a document model from parser events by driving a ModelBuilder. The public parse method
 * sets up the per-run state, which is the text buffer, name pool, builder and whitespace flag. It
 * then calls startBuild, hands the source to the abstract parse(XmlSource) that subclasses
 * implement, and returns the result of endBuild. Subclass event handlers share these protected
 * fields: they resolve names through getNodeName, emit buffered character data with flushTextNode,
 * and bracket each element's content with pushStripWhitespace and popPreserveWhitespace. The
 * finally block clears the state, so the fields only hold values while a parse is running.
 */
package com.allezo.xml.model.parse;

import com.allezo.xml.XmlSource;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.ElementInfo;
import com.allezo.xml.model.build.ModelBuilder;
import com.allezo.xml.model.build.ModelLocator;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNamePool;

import java.util.Stack;

import org.xml.sax.EntityResolver;
import org.xml.sax.SAXParseException;

// This class hides the differences between parsing definitions for SAX1, SAX2, and other API's.
public abstract class ParseHandler implements ModelLocator
{

    // --------------------------------------------------------------------
    // Subclass interface:
    // --------------------------------------------------------------------

    public abstract void setValidating(boolean toValidate);
    public abstract boolean isValidating();

    public abstract void setEntityResolver(EntityResolver resolver);
    public abstract EntityResolver getEntityResolver();

    /**
     * Returns whichever underlying parser object the subclass wraps; its type depends on the
     * subclass.
     */
    public abstract Object getParser();


    // --------------------------------------------------------------------
    // Starting point for all parser interactions.
    // Starts the model build, calls the parse abstract method for the
    // source document and ends up with a model.
    // --------------------------------------------------------------------

    // Sets up parser state (leaves non-state-related init to subclass), then
    // calls parse.  Guaranteed to clean up anything as required afterwards.
    public RootNode parse(com.allezo.xml.XmlSource o, QNamePool nodePool, ModelBuilder modelBuilder, int modelId, boolean locateNodeLines) throws Exception
    {
        // The finally block drops the builder, pool and buffer and empties the strip stack even
        // when parsing throws, so a failed run leaves nothing behind for the next one.
        try
        {
            text_ = new ParseTextBuffer();
            nodeNamePool_ = nodePool;
            modelBuilder_ = modelBuilder;
            // Whitespace-only text is stripped at document level until an element pushes a
            // different setting.
            stripWhitespace_ = true;

            // This handler is passed as the ModelLocator, so the builder can ask it for line
            // numbers while events arrive.
            modelBuilder.startBuild(o.getUri(), nodePool, modelId, this, locateNodeLines);
            // The subclass must consume the whole document here, because endBuild runs right after
            // it returns.
            parse(o);
            return modelBuilder.endBuild();
        }
        finally
        {
            nodeNamePool_ = null;
            modelBuilder_ = null;
            text_ = null;
            // The stack may still hold entries if parsing stopped partway through, so emptying it
            // keeps pushes from one run out of the next.
            stripSpaceStack_.removeAllElements();
        }
    }

    // Subclasses implement.  Must parse whole doc before returning.
    protected abstract void parse(com.allezo.xml.XmlSource o) throws Exception;

    /**
     * Saves the current flag and switches to the element's own setting for its content; each call
     * must be matched by one popPreserveWhitespace when the element ends.
     */
    protected void pushStripWhitespace(boolean valueForNowOn)
    {
        stripSpaceStack_.push((stripWhitespace_) ? Boolean.TRUE : Boolean.FALSE);
        stripWhitespace_ = valueForNowOn;
    }

    protected void popPreserveWhitespace()
    {
        // Restores the flag saved by the matching push; popping without a prior push throws the
        // EmptyStackException of java.util.Stack.
        stripWhitespace_ = ((Boolean)stripSpaceStack_.pop()).booleanValue();
    }


    // --------------------------------------------------------------------
    // Namespace helpers
    // --------------------------------------------------------------------

    protected QName getNodeName(String nsUri,String localPart,String qNamePrefix)
    {
        // An empty namespace URI means no namespace, and a name with no namespace never keeps a
        // prefix, so ("", "a", "p") becomes (null, "a", null).
        if (nsUri != null && nsUri.length() == 0) nsUri = null;
        if (nsUri == null) qNamePrefix = null;
        return nodeNamePool_.getName(nsUri,localPart,qNamePrefix);
    }

    /**
     * Resolves a raw qualified name against the namespace declarations the builder currently
     * holds.
     */
    protected QName getNodeName(String qName,boolean isElementName) throws SAXParseException
    {
        NamespaceDecl namespaces = modelBuilder_.getNamespaceDecl();

        String localPart;
        String nsUri;
        String nsPrefix;

        // Splits at the first colon; for "x:item" with x bound to "urn:a", this gives local part
        // "item", prefix "x" and URI "urn:a".
        int colon = qName.indexOf(':');
        if (colon != -1)
        {
            localPart = qName.substring(colon + 1);
            nsPrefix = qName.substring(0,colon);
            nsUri = namespaces.getNamespaceUri(nsPrefix);
            // An undeclared prefix raises IllegalArgumentException, not SAXParseException.
            if (nsUri == null) throw new IllegalArgumentException("no namespace declared for prefix '" + nsPrefix + "'");
        }
        else
        {
            localPart = qName;
            // Unprefixed element names take the default namespace, while unprefixed attribute
            // names never do.
            nsUri = (isElementName) ? namespaces.getNamespaceUri("") : null;
            // The prefix is "" only when a default namespace applied; otherwise it is null.
            nsPrefix = (nsUri != null) ? "" : null;
        }

        return getNodeName(nsUri,localPart,nsPrefix);
    }


    // --------------------------------------------------------------------
    // Handling of text events, contiguities, and whitespace.
    // --------------------------------------------------------------------

    protected void flushTextNode()
    {
        // An empty buffer emits nothing.
        if (text_.length() > 0)
        {
            // Text is emitted unless it is all whitespace and stripping is on.
            if (!text_.isWhitespace || !stripWhitespace_)
            {
                modelBuilder_.addText(text_);
            }
            text_.clear();
        }
        // The flag is reset to true so the next run of text counts as whitespace until
        // appendTested finds a non-whitespace character.
        text_.isWhitespace = true;
    }


    // --------------------------------------------------------------------
    // Parse state.
    // --------------------------------------------------------------------

    protected ElementInfo elementInfo_ = new ElementInfo();

    protected QNamePool nodeNamePool_;
    /**
     * Collects consecutive character events between markup events so they become a single text
     * node.
     */
    protected ParseTextBuffer text_;
    protected ModelBuilder modelBuilder_;
    /**
     * Holds the saved strip flags as Boolean objects, one per open element.
     */
    protected Stack stripSpaceStack_ = new Stack();
    protected boolean stripWhitespace_;
}
