package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.SecurityInput;
import com.allezo.xml.security.dsig.key.CryptoBinary;
import com.allezo.xml.security.dsig.key.KeyItemFactory;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class implements low level operations common in parsing of an XML&nbsp;Signature structure.
 */
public class ReadContext extends SecurityInput
{
    /**
     * Creates a read context based on the specified cursor.
     *
     * @param c the cursor this object reads from
     */
    public ReadContext (XmlCursor c)
    {
	super(c);
	algorithmFactory_ = new AlgorithmFactory();
	keyItemFactory_ = new KeyItemFactory();
    }

    /**
     * Returns the cursor this object reads from.
     */
    public XmlCursor getCursor () { return cursor_; }

    /**
     * Returns the AlgorithmFactory this object is currently using.
     * The factory creates XML&nbsp;Signature algorithms by URI.
     * @see #setAlgorithmFactory
     * @return the algorithm factory instance
     */
    public AlgorithmFactory getAlgorithmFactory () { return algorithmFactory_; }

    /**
     * Sets an AlgorithmFactory this object is currently using.
     * @see #getAlgorithmFactory
     * @param factory the new algorithm factory
     */
    public void setAlgorithmFactory (AlgorithmFactory factory) { algorithmFactory_ = factory; }

    /**
     * Returns the KeyItemFactory this object is currently using.
     * @return the key item factory instance
     */
    public KeyItemFactory getKeyItemFactory () { return keyItemFactory_; }

    /**
     * Sets a KeyItemFactory this object is currently using.
     * @param factory the new key factory
     */
    public void setKeyItemFactory (KeyItemFactory factory) { keyItemFactory_ = factory; }

    void registerIdElement (SignatureElement e)
    {
	idElementMap_.put(e.getId(), e);
    }

    void registerReference (Reference ref)
    {
	references_.add(ref);
    }

    void reset ()
    {
	;
    }

    /**
     * Links each registered reference with a "#id" URI to the registered element of that id.
     */
    void resolveReferences ()
    {
	for (int i = references_.size() - 1; i >= 0; i--)
	{
	    final Reference ref = (Reference) references_.get(i);
	    final String uri = ref.getUri();

	    if (uri == null || uri.length() <= 1 || uri.charAt(0) != '#') continue;

	    final String id = uri.substring(1);
	    final SignatureElement e = (SignatureElement) idElementMap_.get(id);

	    if (e != null)
	    {
		ref.setReferent(e);
	    }
	}
    }

    // Navigation

    private static final Expression findSigElemExpr_;

    static
    {
	final ExpressionParser exprParser = new ExpressionParser();
	exprParser.getParseContext().declareNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");

	try
	{
	    findSigElemExpr_ = exprParser.parseExpression("descendant-or-self::ds:Signature");
	}
	catch (XPathParseException xpe)
	{
	    xpe.printStackTrace();
	    throw new InternalError (xpe.toString());
	}
    }

    /**
     * Locates and moves to the first Signature element at or below the current node.
     *
     * @throws XmlParseException Signature element not found
     */
    public void toRequiredSignatureElement()
    throws XmlParseException
    {
	final XPathContext xpc = new XPathContext();
	xpc.setNode(cursor_);

	final XmlCursor sig = findSigElemExpr_.toNode(xpc);

	if (sig != null)
	{
	    cursor_ = sig;
	}
	else
	{
	    throw new XmlParseException("Signature element not found");
	}
	}

    /**
     * Moves to the required Signature element below the current cursor position.
     *
     * @throws XmlParseException the available element did not match or no further content exists
     */
    public void toRequiredFirstChildElement (String name)
    throws XmlParseException
    {
	toRequiredElement(name, toFirstChildElement());
    }

    /**
     * Moves to the first child element below the current cursor position.
     *
     * @throws XmlParseException no further content exists
     */
    public void toRequiredFirstChildElement ()
    throws XmlParseException
    {
	if (!toFirstChildElement())
	{
	    throw new XmlParseException("element '" + cursor_.getNodeName() + "' has no content");
	}
    }

    public void readFirstChildElement (SignatureElement e)
    throws XmlSignatureException, XmlConfigException, IOException
    {
	if (!toFirstChildElement())
	{
	    throw createNotFoundException(e.getElementName());
	}

	e.read(this);
    }

    public void readNextSiblingElement (SignatureElement e)
    throws XmlSignatureException, XmlConfigException, IOException
    {
	if (!toNextSiblingElement())
	{
	    throw createNotFoundException(e.getElementName());
	}

	e.read(this);
    }

    /**
     * Moves to the next sibling element after the current cursor position.
     *
     * @throws XmlParseException no further siblings exist
     */
    public void toRequiredNextSiblingElement ()
    throws XmlParseException
    {
	if (!toNextSiblingElement())
	{
	    throw new XmlParseException("element '" + cursor_.getNodeName() + "' has no mor siblings");
	}
    }

    /**
     * Moves to the required Signature element after the current cursor position.
     *
     * @throws XmlParseException the available element did not match or no further content exists
     */
    public void toRequiredNextSiblingElement (String name)
    throws XmlParseException
    {
	toRequiredElement(name, cursor_.toNextSibling(0));
    }

    /**
     * Moves to the next sibling element of any type.
     * @return false if no such element exists
     */
    public boolean toNextSiblingElement ()
    {
	return cursor_.toNextSibling(0);
    }

    /**
     * Moves to the next sibling element and checks it against the
     * "http://www.w3.org/2000/09/xmldsig#" namespace and the given name.
     * @return false if no such element exists or
     *		it does not match xmldsig namespace and name
     */
    public boolean toNextSiblingElement (String name)
    {
	return toNextSiblingElement() && matchName(name);
    }

    private void toRequiredElement (String name, boolean ok)
    throws XmlParseException
    {
	if (!ok || !matchName(name))
	{
	    throw createNotFoundException(name);
	}
    }

    public boolean matchName (final String name)
    {
	cursor_.getNodeLocalName();
	return "http://www.w3.org/2000/09/xmldsig#".equals(cursor_.getNodeNamespaceUri())
		&& name.equals(cursor_.getNodeLocalName());
    }

    public void checkName (final String name)
    throws XmlParseException
    {
	if (!matchName(name))
	{
	    throw createNotFoundException(name);
	}
    }

    /**
     * Moves to the first child node.
     * @return false if no child nodes exist
     */
    public boolean toFirstChildElement ()
    {
	return cursor_.toFirstChild(0);
    }

    /**
     * Moves to the parent node.
     * @return false if no parent node exists
     */
    public boolean toParent ()
    {
	return cursor_.toParent();
    }

    public String getValue ()
    {
	return cursor_.getNodeValue();
    }

    public int getIntValue ()
    throws XmlParseException
    {
	final String s = getValue();

	try
	{
	    return Integer.parseInt(s);
	}
	catch (NumberFormatException nfe)
	{
	    throw new XmlParseException("not a number: " + s);
	}
    }

    public CryptoBinary getCryptoBinaryValue ()
    {
	return new CryptoBinary(getValue());
    }

    private XmlParseException createNotFoundException (String name)
    {
	return new XmlParseException("element '" + name + "' not found, current node name is " + cursor_.getNodeName());
    }

    private ArrayList references_ = new ArrayList();
    private HashMap idElementMap_ = new HashMap();
    private AlgorithmFactory algorithmFactory_;
    private KeyItemFactory keyItemFactory_;
}
