package com.allezo.xml.xpath10.axis;

import com.allezo.xml.cursor.XmlCursor;

/**
 *
 *         Quark abstracts node tests in a manner consistent with the spec.
 *         However, in order to optimize the process, Quark further
 *         defines the concept of a <i>node name test</i>.
 *         A name test can be used to match the namespace and local name
 *         against various forms of matching rules defined by the spec,
 *         allowing users to aggregate tests together, with an emphasis
 *         on optimal test execution time.
 */

public abstract class NodeTest {
    
    /**
     * Indicates that a test does not match a name at all, or is not
     * a {@link NodeNameTest}.
     * <p>Do <b>not</b> return this from {@link NodeNameTest#matchesNames()},
     * use {@link #WILDCARD} instead.
     * {@link #WILDCARD} is used so adaptive test optimizers
     * don't think that the test always returns false;
     * {@link #NO} is to be used by a test that isn't a {@link NodeNameTest}
     * at all.</p>
     * @see #getMatchType
     */
    public static final int NO = 0;
    
    /**
     * Indicates that a test matches at least one kind of name, or is not
     * a {@link NodeNameTest}.
     * <p>Return this from {@link NodeNameTest#matchesNames()}
     * when the current test instance matches more than
     * one type (either namespace or local), but is not all names</p>
     * @see #getMatchType
     */
    public static final int WILDCARD = 1;
    
    /**
     * Indicates that a test matches an exact name, and only an exact name.
     * Only tests matching qnames or pure local names can return this.
     * @see #getMatchType
     */
    public static final int EXACT = 2;
    
    /**
     * Test to see if a given node fits this test criteria.
     * @param node the cursor to test
     * @param principalType the principal node type of the axis.
     *        This information is needed to resolve certain
     *        matching elements which vary according to axis.
     * @return <code>true</code> if the node matches
     */
    public abstract boolean match(XmlCursor node, int principalType);
    
    /**
     * Test to see if a given node fits this test criteria.
     * <p>Can only be used against tests that don't vary according
     * to principal type.</p>
     * @param node the cursor to test
     * @return <code>true</code> if the node matches
     * @see NodeTypeTest
     */
    public abstract boolean match(XmlCursor node);
    
    /**
     * Priority to be used for matching templates.
     * @return the priority (see spec)
     */
    public abstract double calculatePriority();
    
    /**
     * Get the kinds of names that the test matches, if it is a NodeNameTest.
     * <ul>
     * <li>Return {@link #EXACT} if the test matches an exact name
     * (qname or local + namespace)</li>
     * <li>Return {@link #WILDCARD} if the test matches all names, or doesn't
     * match on names at all</li>
     * <li>Return {@link #NO} if it is not a NodeNameTest</li>
     * </ul>
     * @return the type of test
     */
    public abstract int matchesNames();
    
    /**
     * Returns a match type that this test exclusively matches.
     * This is a bit confusing at first, so here's an explanation.
     * <p>This test may or may not be a name test.
     * If it is a name test, it may accept wildcards.
     * However, it will not accept both principal types.</p>
     *
     * <ul>
     * <li>Return {@link #NO} if this test matches for multiple principal types,
     * or if this test has nothing to do with names and is
     * not a {@link NodeNameTest}.</li>
     * <li>Return {@link #WILDCARD} if this test matches more than
     * one type, whether wildcarded name or otherwise,
     * and exclusively matches only that principal type.</li>
     * <li>Return {@link #EXACT} if it matches an exact name
     * (both namespace and local name).</li>
     *
     * </ul>
     *
     * <p>If the type suggests that the test will function as a name test
     * (matching it and returning the principal types), you should cast
     * this object to a {@link NodeNameTest} and use it like so.</p>
     * @param principalType the type of matching to perform
     * @return the match type
     */
    public abstract int getMatchType(int principalType);
    
    /**
     * Accept visitor.
     * Passes on a representation of this node test to the specified
     * visitor's <code>visit</code> method.
     * @param visitor the visitor
     */
    public abstract void accept(NodeTestVisitor visitor);
    
    /**
     * Redeclared abstract so every concrete test defines equality by what it matches instead of
     * inheriting identity from Object. Two separately built tests for the same name or type can
     * then compare equal, and NodeTestUnion relies on this to compare its members.
     */
    public abstract boolean equals(Object test);
    
    /**
     * Each test renders itself close to XPath syntax, for example "*" or "p:name". NodeTestUnion
     * nests its members as "(a | b)", so this must never return null.
     */
    public abstract String toString();
    
}
