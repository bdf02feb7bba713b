package com.allezo.xml.rax.cursor;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.stream.Utf8ByteStream;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Exclusive C14n writer for RAX.
 *
 */
class ExclusiveC14nWriter extends C14nWriter {

    /**
     * An empty list is turned into null in the constructor, so a null check alone decides whether
     * inclusive prefixes are processed.
     */
    private List inclusivePrefixList_ = null;
    /**
     * Declarations already emitted on the path to the current element, each tagged with the index
     * of the element that emitted it. The chain starts with the xml namespace, so that binding is
     * never written.
     */
    private NamespaceDecl renderedNsDecls_ = NamespaceDecl.XML_NAMESPACE_DECL;
    private Set usedPrefixes_ = new HashSet();

    ExclusiveC14nWriter(RaxCursor cursor, OutputFormat outputFormat, byte[] bytes, int[] tokens) {
        super(cursor, outputFormat, bytes, tokens);
        inclusivePrefixList_ = outputFormat.getC14nInclusivePrefixList();
        if (inclusivePrefixList_ != null && inclusivePrefixList_.size() == 0) {
            inclusivePrefixList_ = null;
        }
    }

    /**
     * A declaration is emitted only if its prefix is in the inclusive list or used by the element,
     * and only if it differs from the innermost binding of its prefix rendered by an output ancestor.
     */
    protected void collectNamespaceDecls(Map sortedNSDeclMap) {
        NamespaceDecl nsDeclChain = cursor_.getNamespaceDecl();
        int elementIndex = cursor_.getTokenIndex();
        RaxCursor.Parent parent = cursor_.getCurrentParent().previous_;
        NamespaceDecl parentNsDecl = parent.namespaceDecl_;

        // inclusive prefixes
        if (inclusivePrefixList_ != null) {
            if (level_ == 1) collectInheritedNamespaceDecls(parentNsDecl, elementIndex, sortedNSDeclMap);

            // Only declarations made by this element itself are considered here; inherited ones
            // come in at level 1 only.
            for (NamespaceDecl nsDecl = nsDeclChain; nsDecl.isDeclaredByElement(elementIndex); nsDecl = nsDecl.next()) {
                String prefix = nsDecl.getPrefix();
                if (!inclusivePrefixList_.contains(prefix)) continue;
                if (!isRendered(nsDecl)) {
                    sortedNSDeclMap.put(nsDecl.getPrefix(), nsDecl);
                    renderedNsDecls_ = renderedNsDecls_.add(prefix, nsDecl.getNamespaceUri(), elementIndex);
                }
            }
        }

        // visibly used prefixes
        usedPrefixes_.clear();
        cursor_.getPrefixesUsed(usedPrefixes_);

        Iterator prefixIt = usedPrefixes_.iterator();
        while (prefixIt.hasNext()) {
            String prefix = (String)prefixIt.next();
            NamespaceDecl nsDecl = nsDeclChain.find(prefix);
            // A used prefix with no binding in scope produces no declaration.
            if (nsDecl != null && !isRendered(nsDecl)) {
                sortedNSDeclMap.put(prefix, nsDecl);
                renderedNsDecls_ = renderedNsDecls_.add(prefix, nsDecl.getNamespaceUri(), elementIndex);
            }
        }
    }

    private boolean isRendered(NamespaceDecl nsDecl) {
        NamespaceDecl rendered = renderedNsDecls_.find(nsDecl.getPrefix());
        return Objects.equals(rendered == null ? null : rendered.getNamespaceUri(), nsDecl.getNamespaceUri());
    }

    /**
     * Look through parent's inheritance chain, and find namespace decls to process.
     */
    protected void collectInheritedNamespaceDecls(NamespaceDecl decl, int tokenIndex, Map sortedNSDeclMap) {
        // Look through parent decls for a namespace decl which is not declared by the current element.
    	while (decl.next() != null && decl.isDeclaredByElement(tokenIndex)) {
            decl = decl.next();
        }

        // Add inherited declarations of inclusive prefixes that are not collected yet.
        for (; decl.next() != null; decl = decl.next()) {
            String prefix = decl.getPrefix();
            if (inclusivePrefixList_.contains(prefix) && !sortedNSDeclMap.containsKey(prefix)) {
                sortedNSDeclMap.put(prefix, decl);
                renderedNsDecls_ = renderedNsDecls_.add(prefix, decl.getNamespaceUri(), tokenIndex);
            }
        }
    }

    /**
     * Pop the rendered namespace decls that were declared by the current element
     */
    protected void writeElementEnd(Utf8ByteStream out) throws IOException {
        super.writeElementEnd(out);
        // Drops every rendered declaration recorded under this element's index, so a following
        // sibling renders its declarations again.
        int elementId = cursor_.getCurrentParent().tokenIndex_;
        renderedNsDecls_ = renderedNsDecls_.pop(elementId);
    }

    /**
     * Intentionally empty: exclusive output does not copy inherited xml:* attributes onto the top
     * element.
     */
    protected void collectInheritedXmlAttributes() {
    }


}
