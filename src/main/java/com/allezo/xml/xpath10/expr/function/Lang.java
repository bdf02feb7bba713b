/*
 * Implements the XPath lang function. The boolean result says whether the context node's language,
 * as reported by the cursor, equals the single string argument or is a hyphenated sub-language of
 * it, ignoring case.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>lang</code> XPath function.
 *
 */
public class Lang extends BooleanFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("lang", XObject.TYPE_STRING, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public boolean toBooleanValue ( XPathContext ctxt ) {
        boolean match = false;
        String nodeLang = ctxt.getNode().getNodeLanguage();
        // When the context node has no language, the argument is never evaluated and the result is
        // false.
        if ( nodeLang != null ) {
            String testLang = arguments_[0].toStringValue(ctxt);
            // A match is either equality ignoring case or a prefix of the argument plus a hyphen.
            // For example, "en-US" matches "en" and "EN", but "english" does not match "en".
            match = nodeLang.equalsIgnoreCase(testLang)
                || nodeLang.toLowerCase().startsWith(testLang.toLowerCase() + "-");
        }
        return match;
    }


    public int getContextDependencies ( ) {
        // the language is read from the context node
        return Expression.DEP_CONTEXT_NODE | super.getContextDependencies();
    }


}
