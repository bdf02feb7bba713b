/*
 * Base for name tests, with a factory that picks the test class from which of namespace URI and
 * local name are given and whether a QNamePool is supplied.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.xpath10.axis.name.AllNameTest;
import com.allezo.xml.xpath10.axis.name.NcNameTest;
import com.allezo.xml.xpath10.axis.name.PooledNameTest;
import com.allezo.xml.xpath10.axis.name.PooledUriTest;
import com.allezo.xml.xpath10.axis.name.QNameTest;
import com.allezo.xml.xpath10.axis.name.UriTest;

public abstract class NodeNameTest extends NodeTest
{
    public static final NodeNameTest ALL = new AllNameTest();

    /**
     * No URI and no local name always gives ALL. Without a pool: local name only gives NcNameTest,
     * both give QNameTest, URI only gives UriTest. With a pool, a missing local name gives
     * PooledUriTest from the URI pattern, otherwise PooledNameTest from the pooled name.
     */
    public static NodeNameTest getTest(String uri, String qname, String prefix, String localName, QNamePool pool)
    {
        if ((uri == null) && (localName == null))
            return ALL;

        if (pool == null) {
            if (uri == null)
                return new NcNameTest(localName);

            if (localName != null)
                return new QNameTest(uri, prefix, localName);
            else
                return new UriTest(uri);
        }

        if (localName == null) {
            QName name = pool.getNamePattern(uri);
            return new PooledUriTest(name);
        } else {
            QName name = pool.getName(uri, localName, prefix);
            return new PooledNameTest(name);
        }
    }

    /**
     * The default is WILDCARD. AttributeAxis treats EXACT as an exact name, at most one match.
     */
    public int matchesNames() { return WILDCARD; }

    /**
     * Returns the principal node type unchanged. ChildAxis.optimize calls this with ELEMENT.
     */
    public int getMatchType(int principalNodeType) { return principalNodeType; }
}
