package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.SecurityInput;
import com.allezo.xml.security.dsig.key.CryptoBinary;
import com.allezo.xml.security.dsig.key.KeyItemFactory;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Signature reading state: the method and key item factories, the Id-to-element map and the list
 * of References to link.
 */
public class SignatureInput extends SecurityInput
{
	public SignatureInput(XmlCursor cursor) {
		this(cursor, null, null);
	}

	/**
	 * @param factory optional custom method factory
	 *  (null -> a default MethodFactory)
	 * @param kiFactory optional custom key item factory (null ->
	 * a default KeyItemFactory).
	 */
	public SignatureInput(XmlCursor cursor,
		MethodFactory factory, KeyItemFactory kiFactory)
	{
		super(cursor);
		// A null factory falls back to a default instance, so the getters never return null.
		methodFactory_ = factory != null ? factory : new MethodFactory();
		keyItemFactory_ = kiFactory != null ? kiFactory : new KeyItemFactory();
	}

	/**
	 * Returns the instance of KeyItemFactory option passed.
	 */
	public KeyItemFactory getKeyItemFactory() {
		return keyItemFactory_;
	}

	/**
	 * Returns the instance of MethodFactory option passed.
	 */
	public MethodFactory getMethodFactory() {
		return methodFactory_;
	}

	public XmlCursor.Position getSignatureElementNodeId() {
		return sigElementPosition_;
	}

	/**
	 * Called from SignatureElement.readAttributes for elements with an Id.
	 */
	void registerIdElement(SignatureElement element) {
		// With duplicate Ids, the element read later replaces the earlier one.
		idElementMap_.put(element.getId(), element);
	}

	/**
	 * Called from Reference.readContent to register all References for
	 * direct setup with internal references.
	 */
	void registerReference(Reference r) {
		references_.add(r);
	}

	/**
	 * Links registered references with a "#id" uri directly to the
	 * registered element with that id, if any.
	 */
	void resolveReferences() {
		// Only uris longer than "#" are linked. For example "#obj1" looks up "obj1". A bare "#" or
		// an unknown id leaves the plain uri in place.
		int size = references_.size();
		for (int i = size - 1; i >= 0; i--) {
			Reference r = (Reference)references_.get(i);
			String uri = r.getUri();
			if (uri != null && uri.length() > 1 && uri.charAt(0) == '#') {
				String id = uri.substring(1);
				SignatureElement element = (SignatureElement)idElementMap_.get(id);
				if (element != null) {
					// Replaces uri_ with the element. getUri then rebuilds the same "#id" string
					// from the element's id.
					r.setReferent(element);
				}
			}
		}
	}

	/**
	 * If already on a signature element, stays there. Otherwise moves to
	 * the first signature element found at or below the cursor. In both cases
	 * the signature element position is stored.
	 * @throws XmlParseException if no signature element is found
	 */
	public void toRequiredSignatureElement() throws XmlParseException {
		XmlCursor cursor;
		if (matchName(SignatureNames.SIGNATURE)) {
			cursor = cursor_;
		}
		else {
			XPathContext context = new XPathContext();
			context.setNode(cursor_);
			cursor = findSigElemExpr_.toNode(context);
			if (cursor == null)
				throw new XmlParseException("Signature element not found");
		}
		// The input's cursor is moved to the Signature element, which is also where the stored
		// position points.
		cursor_ = cursor;
		sigElementPosition_ = cursor.getPosition();
	}

	public boolean matchName(String name) {
		return matchName(name, "http://www.w3.org/2000/09/xmldsig#");
	}

	public void checkName(String name) throws XmlParseException {
		checkName(name, "http://www.w3.org/2000/09/xmldsig#");
	}

	public CryptoBinary getCryptoBinaryValue() {
		return new CryptoBinary(getValue());
	}

	// --------------------------------------------------------------------------------
	// -  FIELDS
	// --------------------------------------------------------------------------------

	private ArrayList references_ = new ArrayList();
	private HashMap idElementMap_ = new HashMap();
	private MethodFactory methodFactory_;
	private KeyItemFactory keyItemFactory_;
	private XmlCursor.Position sigElementPosition_ = null; //set by toRequiredSignatureElement

	/**
	 * Used to find a <ds:Signature> element at or below the context node.
	 */
	private static final Expression findSigElemExpr_;
	static {
		// The expression is a constant, so a parse failure is treated as an internal error rather
		// than a checked exception.
		ExpressionParser parser = new ExpressionParser();
		parser.getParseContext().declareNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
		try {
			findSigElemExpr_ = parser.parseExpression("descendant-or-self::ds:Signature");
		}
		catch (XPathParseException e) {
			e.printStackTrace();
			throw new InternalError(e.toString());
		}
	}
}
