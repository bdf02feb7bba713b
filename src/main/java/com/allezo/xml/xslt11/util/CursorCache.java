package com.allezo.xml.xslt11.util;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.CursorProperties;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.pipe.Dom2OutputPipe;
import com.allezo.xml.util.UriResolver;
import com.allezo.xml.util.UriUtil;
import com.allezo.xml.xslt11.XsltException;
import com.allezo.xml.xslt11.XsltSecurityManager;

import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Cursor and data cache for xslt transform
 */
public class CursorCache
{
    /**
     * Singly linked list in insertion order. The constructor adds the main document first, with a
     * null href.
     */
    private Info firstInfo_;
    private Info lastInfo_;
    private XmlCursor mainCursor_;
    private CursorFactory cursorFactory_;

    // qnamepool for node names
    private QNamePool namePool_; // stylesheet qnamepool

    // separate qnamepool for input documents, created from the stylesheet qnamepool
    private QNamePool modelNamePool_;

    private UriResolver uriResolver_;

    public CursorCache(QNamePool namePool,
                       CursorFactory cursorFactory,
                       UriResolver uriResolver,
                       XmlSource input)
    throws XsltException, IOException, XmlParseException
    {
        namePool_ = namePool;
        cursorFactory_ = cursorFactory;
        uriResolver_ = uriResolver;
        // Input documents get their own pool derived from the stylesheet pool; checkQNamePool
        // accepts only pools created from the stylesheet pool.
        modelNamePool_ = new QNamePool(namePool_);

        // Sets the parser on the shared factory, so it also applies to documents later loaded
        // through document().
        if (input.getParser() != null) {
            cursorFactory.setParser(input.getParser());
        }

        final CursorProperties props = cursorFactory.getCursorProperties();
        // Document ids restart at 0 for each transform, and getInfo matches entries by id, so ids
        // are only meaningful within this cache.
        props.setNextDocumentId(0); // reset document ids for every transform
        props.setQNamePool(modelNamePool_);

        // read input document
        mainCursor_ = getCursor(input);
        addEntry(mainCursor_, null, input.getUri());
    }

    public QNamePool getQNamePool() {
        return cursorFactory_.getCursorProperties().getQNamePool();
    }

    public CursorFactory getCursorFactory() {
        return cursorFactory_;
    }

    public CursorProperties getCursorProperties() {
        return cursorFactory_.getCursorProperties();
    }

    /**
     * Return the main input cursor
     */
    public XmlCursor getMainCursor() {
        return mainCursor_;
    }

    /**
     * Return a cursor for the XSLT document() function.
     */
    public XmlCursor getCursor(String href, String baseUri)
    throws XsltException, SecurityException, IOException, XmlParseException
    {
        return getCursor(href, baseUri, null);
    }

    /**
     * Return a cursor for the XSLT document() function.
     */
    public XmlCursor getCursor(String href,
                               String baseUri,
                               XsltSecurityManager securityManager)
    throws SecurityException, XsltException, IOException, XmlParseException
    {
        if (mainCursor_ == null) {
            throw new XsltException("main cursor is null");
        }

        if (href == null) {
            throw new XsltException("href is null");
        }
        if (baseUri == null) {
            throw new XsltException("baseUri is null");
        }

        if (securityManager != null) {
            // The check runs before the cache lookup, so an href that is already cached is still
            // checked on every call.
            securityManager.checkDocumentRead(href, baseUri);
        }

        // retrieve cursor for cache / from cursorFactory
        Info info = firstInfo_;
        // First lookup uses the literal href and baseUri pair and skips URI resolution.
        while (info != null) {
            // test if href and baseUri are identical as used
            // in the document() function
            if (href.equals(info.href) && baseUri.equals(info.baseUri)) {
                return info.cursor;
            }
            info = info.next;
        }

        // check for # and report unsupported
        final int fp = href.indexOf('#');
        // Hrefs containing '#' are never added to the cache, so they always reach this check.
        if (fp != -1) {
            throw new UnsupportedOperationException("fragement identifiers not supported: "+href);
        }

        // resolve href
        final XmlSource input2 = UriUtil.resolveUri(href, baseUri, uriResolver_);

        // check cache for cursor
        info = firstInfo_;
        // Second lookup uses the resolved URI, so different href and base pairs that name one
        // document share a cursor. The alias is not recorded, so it is resolved again on the next
        // call.
        while (info != null) {
            // compare with baseUri of cached cursor
            if (info.cursor.getDocumentBaseUri().equals(input2.getUri())) {
                return info.cursor;
            }
            info = info.next;
        }

        // get new cursor
        final XmlCursor cursor = getCursor(input2);
        // The entry stores the caller's href and baseUri, not the resolved URI, to match the first
        // lookup.
        addEntry(cursor, href, baseUri);
        return cursor;
    }

    /**
     * Return a document fragment containing a single text node
     */
    public XmlCursor getTextNodeFragment(String content) throws XmlConfigException
    {
        // The fragment takes the next document id from the shared properties. If its base URI is
        // empty, getInfo registers it lazily as an internal document.
        return ModelBuilderFactory.getInstance()
            .createTextNodeFragment(
                content, modelNamePool_,
                cursorFactory_.getCursorProperties().createNextDocumentId())
            .toCursor();
    }

    /**
     * Convert a XmlSource to a cursor, using attached cursor, model or DOM data if present
     */
    private XmlCursor getCursor(XmlSource input)
    throws XsltException, IOException, XmlParseException
    {
        // Precedence: attached cursor, then model root, then DOM node; only without attached data
        // is the source parsed.
        if (input.getData() != null) {
            final Object data = input.getData();
            if (data instanceof XmlCursor) {
                final XmlCursor cursor = (XmlCursor) data;
                // A null pool passes the check. DOM input is copied into modelNamePool_, so it
                // needs no check.
                checkQNamePool(cursor.getQNamePool());
                return cursor;
            }
            else if (data instanceof RootNode) {
                final RootNode root = (RootNode) data;
                checkQNamePool(root.getNodeNamePool());
                return root.toCursor();
            }
            else if (data instanceof Node) {
                final RootNode root = Dom2OutputPipe.getRoot(
                    input.getUri(),
                    (Node) data,
                    modelNamePool_);
                return root.toCursor();
            }
        }
        return cursorFactory_.createCursor(input);
    }

    private void checkQNamePool(QNamePool qnp) throws XsltException
    {
        if ((qnp != null) && (!qnp.isCreatedFrom(this.namePool_))) {
            throw new XsltException("input document does not use the stylesheet namepool");
        }
    }

    private Info addEntry(XmlCursor cursor, String href, String baseUri)
    {
        final Info info = new Info();
        info.cursor = cursor;
        info.href   = href;
        info.baseUri = baseUri;

        if (firstInfo_ == null) {
            firstInfo_ = info;
            lastInfo_ = info;
        }
        else {
            lastInfo_.next = info;
            lastInfo_ = info;
        }
        return info;
    }

    /**
     * A null cursor means the main document. Matching by id lets node copies from the same
     * document share one entry.
     */
    private Info getInfo(XmlCursor cursor)
    {
        if (cursor == null) {
            cursor = mainCursor_;
        }
        // match doc id instead of identity, so that node copies can
        // use the document cache as well
        final int docId = cursor.getDocumentId();

        Info info = firstInfo_;
        while (info != null) {
            if (info.cursor != null) {
                if (info.cursor.getDocumentId() == docId) {
                    return info;
                }
            }
            info = info.next;
        }

        // Internal documents get a null href, so document() lookups never match them.
        if (cursor.getDocumentBaseUri().length() == 0) {
            // internal document
            return addEntry(cursor, null, "");
        }

        // cursor for unknown document
        throw new XsltException("cannot retrieve document info of unknown document "+cursor);
    }

    /**
     * A null item removes the id. Returns the previous value or null. The table is created lazily.
     */
    public Object putItem(XmlCursor cursor, Object id, Object item)
    {
        final Info info = getInfo(cursor);

        Object res = null;
        if (info.cache == null) {
            info.cache = new Hashtable(10);
        }
        
        if (item == null) {
            res = info.cache.remove(id);
        }
        else {
            res = info.cache.put(id, item);
        }
        return res;        
    }

    public Object getItem(XmlCursor cursor, Object id)
    {
        final Info info = getInfo(cursor);
        return (info.cache == null) ? null : info.cache.get(id);
    }

    public KeyMap[] getKeyMaps(XmlCursor cursor) {
        return getInfo(cursor).keyMaps;
    }

    public void setKeyMaps(XmlCursor cursor, KeyMap[] keyMaps) {
        getInfo(cursor).keyMaps = keyMaps;
    }

    /**
     * Private storage class
     */
    private static class Info
    {
        XmlCursor cursor;    // cached input document
        String href;         // used to cache from document()
        String baseUri;      // used to cache from document()
        KeyMap[] keyMaps;    // used by key function
        Hashtable cache;
        Info next;
    }

}
