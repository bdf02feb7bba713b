package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.XmlException;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.RaxErrorCode;
import com.allezo.xml.rax.RaxLibLoader;
import com.allezo.xml.rax.token.XmlTokenList;

/**
 * Runs the loaded XPaths against one document. Its token list is fetched once, in the constructor.
 */
public class XPathProcessor
{
    static {
        RaxLibLoader.load();
    }
    
    /*
     * the RaxDocument this processor is working on.
     */
    private RaxDocument document_;

    /*
     * the XmlTokenList for the RaxDocument 
     */
    private XmlTokenList tokenList_;

    /**
     * Constructs an XPathProcessor for the RaxDocument
     *
     * @param document RaxDocument to process
     */
    public XPathProcessor(RaxDocument document)
    {
        document_ = document;
        // Every FNode this processor creates shares this token list.
        tokenList_ = document.getTokenList();
    }

    /**
     * Executes the loaded XPath expressions against the doument.
     * 
     * @return the result of the evaluation
     * @throws XmlException processing error (always check the cause exception)
     */
    public XPathResult processXPaths()
        throws XmlException
    {
        long rawDocumentHandle = document_.getHandle();
        // Each successful call returns a new XPathResult, so its per-index caches start empty for
        // that run.
        int status = jProcessXPaths(rawDocumentHandle);
        if (status != 0)
            throw RaxErrorCode.createXmlException(status);
        return new XPathResult(document_);
    }

    /**
     * Finds and returns an Element FNode. The element FNode is identified by the
     * attributes and namespace values specified in the parameter.
     * attrName must not be null. The attribute value, element name
     * and namespaces are passed to the search as given.
     *
     * @param context XPathContext the search context
     * @return FNode the engine-fast version of org.w3c.dom.Node, or null if nothing matched
     */
    public FNode processSimpleXPath(SimpleXPath context)
        throws IllegalArgumentException
    {
        // This array belongs to the SimpleXPath and is filled by the native search.
        // SimpleXPath.release frees that state.
        long[] tokenInfo = context.tokenInfo_;
        if (context.expression == null) {
            // attrName is the only required field. The other criteria may be null and are passed
            // unchanged.
            if (context.attrName == null)
            throw new IllegalArgumentException("attrName not specified in XPathContext");

            int status = jGetElementByAttribute(
                document_.getHandle(),
                tokenInfo,
                context.attrName,
                context.attrValue,
                context.attrNamespace,
                context.elementName,
                context.elementNamespace);
            if (status != 0)
                throw RaxErrorCode.createXmlException(status);

            // -1 in slot 0 means no match. Otherwise slot 1 holds the buffer index of the matched
            // element, narrowed to int.
            if (tokenInfo[0] != -1)
                return new FNode(document_, tokenList_, (int) tokenInfo[1]);
            return null;
        } else {
            throw new IllegalArgumentException(
                "getElementBySimpleXPath with simple XPath expression is not currently implemented"
            );
        }

    }

    /*
     * Java native method handlers
     */
    private native int jProcessXPaths(long handle);
    private native static int jGetElementByAttribute(
        long handle,
        long[] tokenInfo,
        String attName,
        String attVal,
        String attNamespace,
        String eleName,
        String eleNamespace);
}
