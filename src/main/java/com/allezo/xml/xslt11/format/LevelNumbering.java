/*
 * Base for level-based numbering: getNumbers gives the current node a one-node focus, picks the
 * count pattern and hands off to the subclass's three-argument getNumbers, then restores the
 * context. getMatchingSiblings serves subclasses.
 */
package com.allezo.xml.xslt11.format;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.pattern.NumberCountPattern;
import com.allezo.xml.xslt11.pattern.Pattern;

public abstract class LevelNumbering extends Numbering {
    private Pattern count_;
    private Pattern from_;

    public LevelNumbering(Pattern count, Pattern from) {
        count_ = count;
        from_ = from;
    }

    public Pattern getCount() {
        return count_;
    }

    public Pattern getFrom() {
        return from_;
    }

    protected final int[] getNumbers(XsltContext context) {
        XmlCursor node = context.getNode();
        // startNewState and restoreState bracket the call so the size, position and node set here
        // don't reach the caller.
        context.startNewState();
        context.setSize(1);
        context.setPosition(1);
        context.setNode(node);
        // Without a count attribute the pattern is built from the current node.
        Pattern count = count_ != null ? count_ : new NumberCountPattern(node);
        int[] values = getNumbers(context, count, from_);
        context.restoreState();
        return values;
    }

    protected abstract int[] getNumbers(XsltContext context, Pattern countPattern, Pattern fromPattern);
    
    protected int getMatchingSiblings(XsltContext context, XmlCursor node, Pattern countPattern) {
        // Starts at 1 for the node itself, adds each matching preceding sibling, and restores the
        // cursor afterwards.
        int count = 1;
        node.pushPosition();
        context.setNode(node);
        while (node.toPreviousSibling()) {
            if (countPattern.match(context)) {
                count++;
            }
        }
        node.popPosition();
        return count;
    }
}
