/*
 * Implements the XPath Filter 2.0 transform: an ordered list of filters, each an XPath expression
 * tagged intersect, subtract or union, narrows or widens a set of node serial-id intervals that
 * starts as the whole document. The Output form of process evaluates every filter against the
 * document root and folds each result into a linked list of Range intervals through
 * processUpdateRanges. It then hands the final list to a Writer whose accept checks each visited
 * node's serial id against it. readContent and writeContent convert between the filters_ list and
 * XPath child elements carrying a Filter attribute; that list is the state these paths share.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.SignatureInput;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Transform that applies a series of XPath expressions
 * to a node-set, using expression filter types to join the
 * selected nodes for each expression.  The expressions
 * are evaluated in a <em>given context</em> consisting of the
 * complete input document: that is,
 * paths starting from '/' refer to the document root.
 * <p/>
 * The output is C14N.
 * <p/>
 */
public class XPathFilter2Method extends TransformMethod {
    public static final String ALGORITHM_URI =
        "http://www.w3.org/2002/06/xmldsig-filter2";

    /**
     * Reuses the same declaration object as XPathFilterMethod, which binds the dsig prefix to the
     * XML Signature namespace on top of the xml namespace declaration.
     */
    public static final NamespaceDecl DSIG_EXPR_DECL = XPathFilterMethod.DSIG_EXPR_DECL;

    //-------------------------------------------------------------------------
    //  Abstract Methods
    //-------------------------------------------------------------------------

    public String getAlgorithmUri() {
        return ALGORITHM_URI;
    }

    //-------------------------------------------------------------------------
    //  Public Methods
    //-------------------------------------------------------------------------

    /**
     * Returns the number of filters added to this transform.
     * @see #addFilter(com.allezo.xml.xpath10.expr.Expression, com.allezo.xml.name.NamespaceDecl, int)
     */
    public int getFilterCount() {
        return filters_.size();
    }

    /**
     * Returns a <code>Filter</code> object representing a filter added
     * to this transform.
     * @param index the 0-based index of the desired filter
     * @return the <code>Filter</code> at that index
     * @see #getFilterCount()
     */
    public Filter getFilter(int index) {
        // The cast is needed because filters_ is a raw ArrayList; an index outside 0 to
        // getFilterCount()-1 makes the list throw IndexOutOfBoundsException.
        return (Filter) filters_.get(index);
    }

    //-------------------------------------------------------------------------

    /**
     * Remove a filter from this transform.
     * @param index the index, in the range of 0 to <code>getFilterCount-1</code>
     */
    public void removeFilter(int index) {
        // Later filters shift down by one, which changes both their indices and their place in the
        // order of application.
        filters_.remove(index);
    }

    /**
     * Remove all filters from this transform.
     */
    public void clearFilters() {
        filters_.clear();
    }

    //-------------------------------------------------------------------------

    /**
     * Parse and add an expression to this transform.  Expressions must be
     * valid in context of the input document; this context is supplied
     * by evaluating the expression against the document root.
     *
     * @param expr the textual representation of the expression
     * @param decl the namespace declarations corresponding to any prefixes
     *             in <code>expr</code>
     * @param type the way the selected nodes are combined with the
     *             current node-set.
     *             Valid values are <code>FILTER_TYPE_INTERSECT</code>,
     *             <code>FILTER_TYPE_SUBTRACT</code>,
     *             <code>FILTER_TYPE_UNION</code>
     * @throws XPathParseException thrown if the expression is invalid
     * @see #addFilter(com.allezo.xml.xpath10.expr.Expression, com.allezo.xml.name.NamespaceDecl, int)
     */
    public void addFilter(String expr, NamespaceDecl decl, int type)
        throws XPathParseException
    {
        //
        //  Parse and wrap the expression into a Filter
        //
        Expression expression = XPathFilterMethod.parseExpression(expr, decl, null);
        // Parsed with no defining element, unlike readContent, which passes a duplicate of the
        // XPath element's cursor to the function library; the null and type checks happen in the
        // overload called here.
        addFilter(expression, decl, type);
    }

    /**
     * Filters are applied in the order added, so each one acts on the result of all earlier ones.
     * The type check relies on the three constants being 0, 1 and 2; decl is stored only for
     * writeContent and is not checked.
     */
    public void addFilter(Expression expr, NamespaceDecl decl, int type) {
        if (expr == null) {
            throw new IllegalArgumentException("expression is null");
        }
        if (type < FILTER_TYPE_INTERSECT || type > FILTER_TYPE_UNION) {
            throw new IllegalArgumentException("illegal type: " + type);
        }
        filters_.add(new Filter(expr, decl, type));
    }

    //-------------------------------------------------------------------------

    public boolean canWriteToOutput() {
        return true;
    }

    public void process(ProcessContext context, Data data, OutputStream out)
        throws Exception {
        processC14n(context, data, false, false, out);
    }
    
    public void process(ProcessContext context, Data data, Output output) throws Exception {
        int count = getFilterCount();
        // Checked before the cursor is obtained, so an empty filter list fails without moving any
        // cursor.
        if (count == 0) {
            throw new XmlSecurityException("no filters defined");
        }

        XmlCursor cursor = data.createOrGetCursor(context);
        // The saved position is restored in finally, so the cursor returns to where it was even
        // when evaluation or writing throws.
        cursor.pushPosition();
        try {
            cursor.toRoot();

            // Starts from one half-open interval running from the root's serial id to
            // Integer.MAX_VALUE, covering the whole document before any filter runs.
            Range range = new Range(cursor.getNodeSerialId(), Integer.MAX_VALUE);

            //
            //  Create an initial context
            //
            XPathContext xpathContext = new XPathContext();
            // Every filter uses the root as context node with position 1 and size 1, so both
            // absolute and relative paths start at the document root regardless of what earlier
            // filters selected.
            xpathContext.setPosition(1);
            xpathContext.setSize(1);
            xpathContext.setNode(cursor);

            for (int i = 0; i < count; ++i) {
                Filter f = getFilter(i);
                // The node set is selected from the whole document, not from the current range;
                // the range only limits the result when it is folded in below.
                XNodeSet ns = f.getExpression().toNodeSet(xpathContext, 1);
                range = processUpdateRanges(range, ns, f.getType());
            }

            // The Writer receives the list's head and only ever moves forward from it while
            // accepting nodes.
            Writer writer = new Writer(range);
            writer.writeCursor(cursor, output);
        }
        finally {
            cursor.popPosition();
        }
    }

    //-------------------------------------------------------------------------
    //  Internal Methods
    //-------------------------------------------------------------------------

    private Range processUpdateRanges(Range range, XNodeSet ns, int type) {
        // Each selected node contributes the half-open interval from its own serial id to the id
        // FilterWriter.getNextNonSubtreeSerialId returns for it, so its subtree is included. An
        // empty node set leaves the range unchanged for subtract and union, but makes intersect
        // return the empty placeholder.
        int count = ns.size();
        if (type == FILTER_TYPE_INTERSECT) {
            // Intersection is built into a fresh list that starts as an empty [0,0) placeholder,
            // because the old range is still being read while overlaps are added. Example: range
            // [10,MAX) with nodes [12,15) and [20,25) gives temp [12,15), then [12,15)->[20,25).
            Range temp = new Range(0, 0);
            for (int x = 0; x < count; ++x) {
                XmlCursor c = ns.getNode(x);
                int start = c.getNodeSerialId();
                int end = FilterWriter.getNextNonSubtreeSerialId(c);
                temp = range.intersect(start, end, temp);
            }
            range = temp;
        }
        else {
            // Subtract and union edit the list in place. update may return a new head when a union
            // interval lands before the first range, so range is reassigned each time. Example:
            // subtracting [12,15) from [10,MAX) splits it into [10,12)->[15,MAX).
            boolean include = (type == FILTER_TYPE_UNION);
            for (int x = 0; x < count; ++x) {
                XmlCursor c = ns.getNode(x);
                int start = c.getNodeSerialId();
                int end = FilterWriter.getNextNonSubtreeSerialId(c);
                range = range.update(start, end, include);
            }
        }
        return range;
    }

    //-------------------------------------------------------------------------
    //  I/O
    //-------------------------------------------------------------------------

    /**
     * Transform type indicating filter is used to intersect
     * all samples.
     */
    public static final int FILTER_TYPE_INTERSECT = 0;
    /**
     * Transform type indicating filter is used to remove
     * all samples matched by this filter.
     */
    public static final int FILTER_TYPE_SUBTRACT = 1;
    /**
     * Transform type indicating filter is used to include
     * all samples matched by this filter.
     */
    public static final int FILTER_TYPE_UNION = 2;

    /**
     * Indexed by the type constants, so a type value serves as its own array index here, in
     * readFilterType and in writeContent.
     */
    private static final String[] FILTER_TYPE_NAMES = new String[3];
    static {
        FILTER_TYPE_NAMES[FILTER_TYPE_INTERSECT] = "intersect";
        FILTER_TYPE_NAMES[FILTER_TYPE_SUBTRACT] = "subtract";
        FILTER_TYPE_NAMES[FILTER_TYPE_UNION] = "union";
    }

    protected void readContent(SignatureInput input)
        throws XmlConfigException, IOException {
        // Clearing first makes reading replace, not extend, any filters already held.
        clearFilters();
        // At least one child element is required; the do-while then reads each sibling in document
        // order, which becomes the order in which the filters are applied.
        input.toRequiredFirstChildElement();
        do {
            // Each child must be an XPath element in the filter2 algorithm namespace itself, not
            // in the signature namespace.
            input.checkName("XPath", ALGORITHM_URI);

            NamespaceDecl decl = input.getNamespaceDecls();

            int type = readFilterType(input);

            // A duplicate of the cursor at this XPath element goes to the parser's function
            // library, while the original input cursor keeps moving through the siblings.
            Expression expr = XPathFilterMethod.parseExpression(input.getValue(), decl, input.getCursor().duplicate());
            // Added directly rather than through addFilter; type is already within 0 to 2 because
            // readFilterType only returns an index of FILTER_TYPE_NAMES.
            filters_.add(new Filter(expr, decl, type));

        } while (input.toNextSiblingElement());
        // Returns the input to the Transform element, where reading started.
        input.toParent();
    }

    private int readFilterType(SignatureInput input)
        throws XmlConfigException, IOException {
        // Matching is exact and case-sensitive against the three names; any other value, including
        // one that differs only in letter case, raises XmlConfigException.
        String typeName = input.getAttributeValue("Filter");
        if (typeName == null) {
            input.throwAttributeMissingException("Filter");
        }
        for (int x = 0; x < FILTER_TYPE_NAMES.length; ++x) {
            if (FILTER_TYPE_NAMES[x].equals(typeName)) {
                return x;
            }
        }
        throw new XmlConfigException("illegal XPathFilter2 type '" + typeName + "'");
    }

    protected void writeContent(OutputContext context) throws IOException {
        int count = getFilterCount();
        for (int i = 0; i < count; ++i) {
            Filter f = getFilter(i);
            // Each filter becomes its own XPath element whose default namespace is the algorithm
            // URI; with no filters, nothing is written.
            context.output.startElement(ALGORITHM_URI, "XPath");
            context.output.addNamespace("", ALGORITHM_URI, false);

            NamespaceDecl decl = f.getNamespaceDecl();
            // Walks the declaration chain, writing each prefix binding, and stops at null or at
            // the xml namespace declaration that ends a chain.
            while (decl != null && decl != NamespaceDecl.XML_NAMESPACE_DECL) {
                context.output.addNamespace(decl.getPrefix(), decl.getNamespaceUri(), true);
                decl = decl.next();
            }
            // Indexing FILTER_TYPE_NAMES by the type gives the same names readFilterType accepts.
            context.output.addAttribute("Filter", FILTER_TYPE_NAMES[f.getType()]);

            // The expression is written from its toString form, not from the text it was parsed
            // from.
            context.output.addText(f.getExpression().toString());
            context.output.endElement();
        }
    }

    //-------------------------------------------------------------------------
    //  Inner Classes
    //-------------------------------------------------------------------------

    /**
     * Internal representation of one filter in a series of filters.
     */
    public static class Filter {
        /**
         * The fields are set only by the constructor, so a Filter does not change once created;
         * its type is range-checked in addFilter, not here.
         */
        private int type_;
        private Expression expr_;
        private NamespaceDecl decl_;

        /**
         * Constructor
         * @param expr the expression
         * @param decl namespaces declared in or applicable to this expression
         * @param type the type of filter
         */
        public Filter(Expression expr, NamespaceDecl decl, int type) {
            type_ = type;
            expr_ = expr;
            decl_ = decl;
        }

        public Expression getExpression() {
            return expr_;
        }

        public NamespaceDecl getNamespaceDecl() {
            return decl_;
        }

        public int getType() {
            return type_;
        }
    }

    //-------------------------------------------------------------------------
    //  Ranged nodesets
    //-------------------------------------------------------------------------

    private static class Range {
        /**
         * start is inclusive and end is exclusive; a Range whose start equals its end, such as the
         * [0,0) placeholder, holds no ids. prev_ and next_ link ranges into a list that
         * contains(int, Writer) walks forward from its head.
         */
        public int start;
        public int end;
        private Range prev_;
        private Range next_;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Splices the new range between prev and next by also setting their links back to it;
         * insertAfter and insertBefore rely on this.
         */
        private Range(int start, int end, Range prev, Range next) {
            this(start, end);
            if (prev != null) {
                prev_ = prev;
                prev.next_ = this;
            }
            if (next != null) {
                next_ = next;
                next.prev_ = this;
            }
        }

        private boolean contains(int x) {
            return (x >= start && x < end);
        }

        private boolean contains(int x, Writer w) {
            // Answers for the writer's current range and, once x reaches end, moves the writer's
            // range_ to the next range and retries. Because it never moves back, ids must be asked
            // about in non-decreasing order; an id in the gap below the next range's start returns
            // false.
            if (x < start) {
                return false;
            }
            else if (x < end) {
                return true;
            }
            else if (next_ != null) {
                w.range_ = next_;
                return next_.contains(x, w);
            }
            else {
                return false;
            }
        }

        public Range intersect(int s, int e, Range newRange) {
            // The overlap of [s,e) with this range runs from the larger start to the smaller end.
            // It is added to newRange by a union update, then the rest of the list is checked
            // recursively. Example: this [10,20) and [15,30) overlap in [15,20).
            boolean isect = (s < end && e > start);
            int overlapStart = 0;
            int overlapEnd = 0;
            if (isect) {
                overlapStart = (s < start) ? start : s;
                overlapEnd = (e > end) ? end : e;
            }
            if (isect && overlapStart < overlapEnd) {
                newRange = newRange.update(overlapStart, overlapEnd, true);
            }
            if (next_ != null) {
                newRange = next_.intersect(s, e, newRange);
            }
            return newRange;
        }

        public Range update(int s, int e, boolean include) {
            // os means the given interval starts first, ts means this range starts first, oe means
            // the given interval ends later, and te means this range ends later; equal bounds
            // leave both flags of a pair false.
            boolean os = s < start;
            boolean ts = start < s;
            boolean oe = e > end;
            boolean te = end > e;
            boolean isect = (s < end && e > start);
            int overlapStart = 0;
            int overlapEnd = 0;
            if (isect) {
                overlapStart = (os) ? start : s;
                overlapEnd = (oe) ? end : e;
            }
            Range rv = this;
            if (!include) {
                if (isect) {
                    // A removal lying strictly inside this range splits it in two via insertAfter;
                    // one that covers only its tail or only its head trims end or start to the
                    // overlap. Example: [10,30) minus [15,20) becomes [10,15)->[20,30).
                    if (ts && te) {
                        insertAfter(e, end);
                        end = s;
                    }
                    else if (ts) {
                        end = overlapStart;
                    }
                    else if (te) {
                        start = overlapEnd;
                    }
                }
                // The removal reaches later ranges only when it ends past this one; for
                // subtraction the return value stays this.
                if (oe && next_ != null) {
                    next_.update(s, e, false);
                }
            }
            else {
                // An empty placeholder is replaced outright by the added interval.
                if (start == end) {
                    start = s;
                    end = e;
                }
                else {
                    if (os) {
                        if (!isect) {
                            // An added interval lying wholly before this range is inserted ahead
                            // of it and returned, becoming the new head when this range had no
                            // predecessor.
                            rv = insertBefore(s, e);
                        }
                        else {
                            start = s;
                        }
                    }
                    if (oe) {
                        if (isect) {
                            // Each following range that contains e has its end copied into this
                            // range and is unlinked; remove's return value is not needed here
                            // because the links are changed in place.
                            while (next_ != null && next_.contains(e)) {
                                end = next_.end;
                                next_.remove();
                            }
                            if (next_ != null) {
                                next_.update(s, e, true);
                            }
                            else {
                                end = e;
                            }
                        }
                        else if (next_ != null) {
                            // An interval lying past this range is passed down the list, or
                            // appended after the last range once none is left.
                            next_.update(s, e, true);
                        }
                        else {
                            insertAfter(s, e);
                        }
                    }
                }
            }
            return rv;
        }

        private Range insertAfter(int start, int end) {
            // An empty or inverted interval is not inserted, and this is returned instead.
            return (start < end) ? new Range(start, end, this, next_) : this;
        }

        private Range insertBefore(int start, int end) {
            return (start < end) ? new Range(start, end, prev_, this) : this;
        }

        private Range remove() {
            Range rv;
            // Unlinks this range by joining its neighbours and returns a neighbour, preferring the
            // previous one; a lone range instead yields a new empty placeholder.
            if (prev_ != null) {
                rv = prev_;
                rv.next_ = next_;
                if (next_ != null) {
                    next_.prev_ = rv;
                }
            }
            else if (next_ != null) {
                rv = next_;
                rv.prev_ = null;
            }
            else {
                //
                //  All filtered out, build a placeholder
                //
                rv = new Range(0, 0);
            }
            return rv;
        }
    }

    //-------------------------------------------------------------------------
    //  Writer
    //-------------------------------------------------------------------------

    private static class Writer extends FilterWriter {
        /**
         * The range consulted next; it starts at the list's head and is advanced by Range.contains
         * as larger serial ids are checked.
         */
        private Range range_;

        public Writer(Range range) {
            range_ = range;
        }

        protected boolean accept(XmlCursor cursor) {
            return range_.contains(cursor.getNodeSerialId(), this);
        }
    }
    
    //-------------------------------------------------------------------------
    //  Fields
    //-------------------------------------------------------------------------

    private ArrayList filters_ = new ArrayList();
}
