package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.xpath10.XPathContext;

/**
 * Always return true on a match.
 *
 *
 * @see com.allezo.xml.xslt11.pattern.StepPattern
 *
 */
public class TruePattern extends ProxyPattern {

    public TruePattern(Pattern subpattern) {
        super(subpattern);
    }

    /**
     * Ignores both the context and the wrapped pattern.
     */
    public boolean match(XPathContext context) {
        return true;
    }
}
