/*
 * Receives callbacks while a stylesheet and its nested modules are parsed, and wraps template
 * rules, call-template instructions and, when the options enable them, expressions and sorts in
 * profiling items. Each item is bound to a new ProfilerEntry that carries its module and line.
 * startParse must come first, because expression entries take their element from the parse
 * context. startParseStylesheet must precede any entries for a module, so that the current file is
 * set. After parsing, getEntries links the entries into a tree by element ancestry.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.util.UriUtil;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.parser.ParseListener;
import com.allezo.xml.xslt11.parser.XsltParseContext;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.CallTemplate;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateRule;

import java.io.File;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * An implementation of the {@link ParseListener} used to generate {@link
 * ProfilerEntry}s.
 */
class ProfilerParseListener implements ParseListener {

    /**
     * Creates a new <code>ProfilerParseListener</code>.
     *
     * @param profiler the profiler to attach the entries to
     * @param options an options object
     */
    public ProfilerParseListener(Profiler profiler, ProfilerOptions options) {
        profiler_ = profiler;
        entries_ = new Vector();
        profileExpr_ = options.includeExpr;
        profileSort_ = options.includeSort;
    }

    /**
     * @see ParseListener#startParse
     */
    @Override
    public void startParse(XsltParseContext context) {
        context_ = context;
    }

    /**
     * @see ParseListener#startParseStylesheet
     */
    @Override
    public void startParseStylesheet(XmlCursor node) {
        String uri = node.getNodeBaseUri();
        File file = UriUtil.getFile(uri);
        if (file == null) {
            throw new IllegalStateException("no file uri: " + uri);
        }
        // The enclosing module is saved (null for the main stylesheet) so that endParseStylesheet
        // can restore it once a nested module is finished.
        fileStack_.push(this.stylesheetFile_);
        this.stylesheetFile_ = new StylesheetFile(file);
        files_.addElement(stylesheetFile_);
        // Only the first module, the main stylesheet, gets a transformation entry on its root node
        // plus a child parse entry. The parse entry has no node, so it has no location and
        // getEntries skips it when linking by element.
        if (files_.size() == 1) {
            ProfilerEntry transformEntry = addEntry(node);
            transformEntry.setItem(new TransformationItem(file.getName()));
            topLevelEntries_.addElement(transformEntry);
            ProfilerEntry parseEntry = addEntry(null);
            parseEntry.setItem(new ParseItem());
            transformEntry.addChild(parseEntry);
        }
    }

    /**
     * @see ParseListener#attributeValueParsed
     */
    @Override
    public AttributeValue attributeValueParsed(AttributeValue attrValue, String propertyName) {
        return attrValue;
    }

    /**
     * @see ParseListener#expressionParsed
     */
    @Override
    public Expression expressionParsed(Expression expression, String propertyName) {
        if (profileExpr_) {
            // Expressions arrive without a node, so the entry is located at the parse context's
            // current element.
            ProfilerEntry entry = addEntry();
            expression = new ExpressionItem(expression, propertyName, entry);
        }
        return expression;
    }

    /**
     * @see ParseListener#patternParsed
     */
    @Override
    public Pattern patternParsed(Pattern pattern, String propertyName) {
        return pattern;
    }

    /**
     * @see ParseListener#templateParsed
     */
    @Override
    public Template templateParsed(Template template, XmlCursor node) {
        if (template instanceof CallTemplate) {
            ProfilerEntry entry = addEntry(node);
            template = new CallTemplateItem((CallTemplate)template, entry);
        }
        return template;
    }

    /**
     * @see ParseListener#templateRuleParsed
     */
    @Override
    public TemplateRule templateRuleParsed(TemplateRule templateRule, XmlCursor node) {
        ProfilerEntry entry = addEntry(node);
        return new TemplateRuleItem(templateRule, entry);
    }

    /**
     * @see ParseListener#sortParsed
     */
    @Override
    public Sort sortParsed(Sort sort, XmlCursor node) {
        // A sort that is already a SortItem is returned as it is, so it is never wrapped or given
        // an entry twice.
        if (profileSort_ && !(sort instanceof SortItem)) {
            ProfilerEntry entry = addEntry(node);
            sort = new SortItem(sort, entry);
        }
        return sort;
    }

    /**
     * @see ParseListener#endParseStylesheet
     */
    @Override
    public void endParseStylesheet() {
        // Pops the module saved by startParseStylesheet, so calls must pair up; a pop on an empty
        // Stack throws EmptyStackException.
        this.stylesheetFile_ = (StylesheetFile)fileStack_.pop();
    }

    /**
     * @see ParseListener#endParse
     */
    @Override
    public void endParse() {
        /* nothing to do */
    }

    private ProfilerEntry addEntry() {
        return addEntry(context_.getCurrentElement());
    }

    /**
     * Creates the next entry, numbered from zero in creation order, and records it in entries_. A
     * null node gives an entry with no location.
     */
    private ProfilerEntry addEntry(XmlCursor node) {
        Location location = null;
        if (node != null) {
            String idString = node.getNodeGlobalId();
            // Locations are cached by global node id, so every entry made for the same element
            // shares one Location, built with whichever module was current at the first request.
            location = (Location)locationMap_.get(idString);
            if (location == null) {
                location = new Location(stylesheetFile_, node.getNodeLineNumber());
                locationMap_.put(idString, location);
            }
        }
        ProfilerEntry entry = new ProfilerEntry(profiler_, location, entryIndex_++);
        entries_.addElement(entry);
        if (node != null) {
            // A duplicate cursor is stored so that getEntries can walk it upward with toParent
            // without moving the caller's cursor.
            entry2element_.put(entry, node.duplicate());
        }
        return entry;
    }

    /**
     * Returns the <code>ProfilerEntry</code>s created.
     *
     * @return the <code>ProfilerEntry</code>s created
     */
    public ProfilerEntry[] getEntries() {
        // Builds parent links in two passes. The first pass indexes, by element global id, every
        // entry that has an element and whose item is a parent item. The second pass climbs each
        // entry's ancestors until an indexed element is found, then adds the entry as that
        // element's child.
        int size = entries_.size();
        ProfilerEntry[] entries = new ProfilerEntry[size];
        entries_.copyInto(entries);
        for (int i = 0; i < size; ++i) {
            XmlCursor node = (XmlCursor)entry2element_.get(entries[i]);
            if (node != null && entries[i].getItem().isParentItem()) {
                element2entry_.put(node.getNodeGlobalId(), entries[i]);
            }
        }
        for (int i = 0; i < size; ++i) {
            ProfilerEntry entry = entries[i];
            XmlCursor node = (XmlCursor)entry2element_.get(entry);
            if (node != null) {
                // A parent item starts from its element's parent, because it is indexed under its
                // own element and would otherwise become its own child.
                if (entry.getItem().isParentItem()) {
                    node.toParent();
                }
                // Example: an entry on element E, whose parent P has no indexed entry and whose
                // grandparent G has one, is added as a child of G's entry. If no ancestor is
                // indexed, the loop attaches the entry nowhere.
                do {
                    String idString = node.getNodeGlobalId();
                    ProfilerEntry parentEntry = (ProfilerEntry)element2entry_.get(idString);
                    if (parentEntry != null) {
                        parentEntry.addChild(entry);
                        break;
                    }
                } while (node.toParent());
            }
        }
        return entries;
    }

    /**
     * Returns the top-level <code>ProfilerEntry</code>s.
     *
     * @return the top-level <code>ProfilerEntry</code>s
     */
    public ProfilerEntry[] getTopLevelEntries() {
        ProfilerEntry[] topLevelEntries = new ProfilerEntry[topLevelEntries_.size()];
        topLevelEntries_.copyInto(topLevelEntries);
        return topLevelEntries;
    }

    /**
     * Returns an array of the stylesheet modules involved in this transformation.
     * The main stylesheet is always at position 0.
     *
     * @return an array of the stylesheet modules involved in this transformation
     */
    public StylesheetFile[] getStylesheetFiles() {
        StylesheetFile[] files = new StylesheetFile[files_.size()];
        files_.copyInto(files);
        return files;
    }

    /**
     * Roots of the entry tree. Only the main stylesheet's transformation entry is added here.
     */
    private Vector topLevelEntries_ = new Vector();
    private Vector entries_ = new Vector();
    private Hashtable element2entry_ = new Hashtable();
    private Hashtable entry2element_ = new Hashtable();
    private Hashtable locationMap_ = new Hashtable();
    private Vector files_ = new Vector();
    /**
     * Holds the enclosing modules while nested modules are parsed, with stylesheetFile_ as the
     * current top.
     */
    private Stack fileStack_ = new Stack();
    private StylesheetFile stylesheetFile_;
    private Profiler profiler_;
    private int entryIndex_;
    private XsltParseContext context_;
    private boolean profileExpr_;
    private boolean profileSort_;
}
