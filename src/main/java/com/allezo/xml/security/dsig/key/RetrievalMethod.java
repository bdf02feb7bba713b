package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.transform.TransformAlgorithm;
import com.allezo.xml.security.dsig.transform.TransformMethod;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Object that represents a &lt;dsig:RetrievalMethod&gt; element.  It holds a URI
 * that points to the location of a {@link KeyItem}, an optional type, and optional
 * transforms.
 */
public class RetrievalMethod extends KeyItem {
	/** the XML element name, not including any namespace prefix: <tt>&quot;RetrievalMethod&quot;</tt> */
	public static final String NAME = "RetrievalMethod";
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		// 2, distinct from the other shown item types.
		return 2;
	}	
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		// not defined
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		return "RetrievalMethod";
	}
	
	/**
	 * Gets the optional <tt>Type</tt> attribute.
	 * @return	a string containing the value of the <tt>Type</tt> attribute, if present;
	 * 			<tt>null</tt> if none
	 */
	public String getType() {
		return type_;
	}
	
	/**
	 * Explicitly sets the <tt>Type</tt> attribute.
	 * @param type	a string containing a URI for the <tt>Type</tt> attribute
	 */
	public void setType(String type) {
		type_ = type;
	}
	
	/**
	 * Gets the URI to where the &lt;KeyItem&gt; resides.
	 * @return	a URI
	 */
	public String getUri() {
		return uri_;
	}
	
	/**
	 * Explicitly set the URI to where the &lt;KeyItem&gt; resides.
	 * @param uri	a string containing a URI 
	 */
	public void setUri(String uri) {
		uri_ = uri;
	}
	
	/**
	 * Return the number of {@link TransformMethod} objects assigned to this &lt;RetrievalMethod&gt;
	 * element, or zero if none.
	 * @return	an integer
	 */
	public int getTransformCount() {
		return transforms_.size();
	}
	
	/**
	 * Gets the indexed {@link TransformMethod} object that applies to this &lt;RetrievalMethod&gt;
	 * element.
	 * @param index		index into the list of <tt>TransformMethod</tt> objects
	 * @return	the <tt>TransformMethod</tt>
	 */
	public TransformMethod getTransform(int index) {
		return (TransformMethod)transforms_.get(index);
	}
	
	/**
	 * Removes all <tt>TransformMethod</tt> objects from this &lt;RetrievalMethod&gt;.
	 */
	public void clearTransforms() {
		transforms_.clear();
	}
	
	/**
	 * Adds a {@link TransformMethod} to this &lt;RetrievalMethod&gt;.
	 * @param method	a <tt>TransformMethod</tt>
	 */
	public void addTransform(TransformMethod method) {
		// The transform's parent is set before it joins the list, and invalidate runs after every
		// add.
		method.setParent(this);
		transforms_.add(method);
		invalidate();
	}
	
	/**
	 * Convenience method to add a {@link TransformMethod} using just its algorithm.
	 * @param algorithm	a {@link TransformAlgorithm} enum
	 */
	public void addTransform(TransformAlgorithm algorithm) {
		TransformMethod method = new TransformMethod();
		method.setTransformAlgorithm(algorithm);
		addTransform(method);
	}
	
	
	/**
	 * Removes a {@link TransformMethod} from this &lt;RetrievalMethod&gt;.
	 * @param method	the <tt>TransformMethod</tt> to remove
	 */
	public void removeTransform(TransformMethod method) {
		// indexOf finds the first equal transform. For one not in the list it gives -1, and
		// ArrayList.remove(-1) then throws IndexOutOfBoundsException rather than doing nothing.
		removeTransform(transforms_.indexOf(method));
	}
	
	/**
	 * Removes a {@link TransformMethod} based on its position in the
	 * &lt;RetrievalMethod&gt;.
	 * @param index	the zero-based index of the <tt>TransformMethod</tt>
	 */
	public void removeTransform(int index) {
		// Index must be within 0 to getTransformCount() - 1, or ArrayList throws
		// IndexOutOfBoundsException.
		transforms_.remove(index);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readAttributes(com.allezo.xml.security.dsig.ReadContext)
	 */
	protected void readAttributes(ReadContext context) throws XmlParseException, XmlSignatureException {
		// Cleared before reading so a value from an earlier read cannot satisfy the URI check
		// below or leave a stale Type.
		type_ = null;
		uri_ = null;
		super.readAttributes(context);
		// the uri is required
		if (uri_ == null) {
			// URI is required. Type is optional and stays null when absent.
			readAttributeIsMissing("URI");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readAttribute(com.allezo.xml.security.dsig.ReadContext, java.lang.String, java.lang.String)
	 */
	protected void readAttribute(ReadContext context, String localName, String value) throws XmlParseException, XmlSignatureException {
		if ("Type".equals(localName)) {
			type_ = value;
		} else if ("URI".equals(localName)) {
			uri_ = value;
		} else {
			// Attributes other than Type and URI are handled by the base class.
			super.readAttribute(context, localName, value);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)
	 */
	protected void readContent(ReadContext context) throws XmlSignatureException, XmlConfigException, IOException {
		// transforms
		if (context.toFirstChildElement()) {
			// No child element means no transforms are read. When one is present, the cursor goes
			// back to RetrievalMethod afterwards.
			TransformMethod.readTransforms(context, this, transforms_);
			context.toParent();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeAttributes(com.allezo.xml.output.Output)
	 */
	protected void writeAttributes(Output context) throws IOException {
		// Base attributes come first, then Type, then URI; each of the two is omitted when null.
		super.writeAttributes(context);
		if (type_ != null) {
			context.addAttribute("Type", type_);
		}
		if (uri_ != null) {
			context.addAttribute("URI", uri_);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		// transforms
		int count = getTransformCount();
		// The Transforms wrapper is written only when there is at least one transform, so an empty
		// list produces no element at all.
		if (count > 0) {
			context.startElement("http://www.w3.org/2000/09/xmldsig#", "Transforms");
			for (int i = 0; i < count; ++i) {
				getTransform(i).writeTo(context);	
			}
			context.endElement();
		}
	}
	
	/**
	 * Initial capacity only; the list grows as transforms are added.
	 */
	private ArrayList transforms_ = new ArrayList(2);
	private String type_, uri_;
}
