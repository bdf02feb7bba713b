/*
 * Wraps the default cursor factory so that building each cursor is timed under a given profiler
 * entry. Name, thread safety and cursor properties all come from the wrapped factory.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.xslt11.XsltException;

public class ProfilerCursorFactory extends CursorFactory {

    private int createCount_;

    private CursorFactory factory_;
    private ProfilerItemPeer parseEntry_;

    public ProfilerCursorFactory(ProfilerItemPeer parseEntry) {
        try {
            factory_ = CursorFactory.newInstance();
        }
        catch (XmlConfigException e) {
            // A configuration failure while obtaining the default factory is rethrown as an
            // unchecked XsltException.
            throw new XsltException("parse error", e);
        }
        parseEntry_ = parseEntry;
        // Copies the wrapped factory's properties so that the wrapper reports the same settings.
        setCursorProperties(factory_.getCursorProperties());
    }

    public String getName() {
        return factory_.getName();
    }

    public boolean isThreadsafe() {
        return factory_.isThreadsafe();
    }

    protected XmlCursor create(XmlSource source, QNamePool qnames) throws Exception {
        // Brackets the delegate's cursor creation with the parse entry's start and end calls, so
        // the entry measures only parsing.
        this.parseEntry_.startNode();
        XmlCursor cursor = factory_.createCursor(source, qnames);
        this.parseEntry_.endNode();
        return cursor;
    }

}
