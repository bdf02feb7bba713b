package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.AlgorithmFactory;
import com.allezo.xml.security.dsig.Method;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

/**
 * A reification of the <tt>ds:SignatureMethod</tt> element.
 */
public class SignatureMethod extends Method
{
	/**
	 * Do nothing.
	 * 
	 * @see Method#Method
	 */
	public SignatureMethod(SignatureElement parent)
	{
		super(parent);
	}

	/**
	 * Return the name of the element this object represents.
	 */
	public String getElementName()
	{
		return "SignatureMethod";
	}

	protected void clearAlgorithm()
	{
		algorithm_ = null;
	}
	
	/**
	 * Return the signature algorithm as a generic
	 * {@link com.allezo.xml.security.dsig.Algorithm}.
	 * 
	 * @see Method#getAlgorithm
	 */
	public Algorithm getAlgorithm()
	{
		return getSignatureAlgorithm();
	}
	
	public SignatureAlgorithm getSignatureAlgorithm()
	{
		return algorithm_;
	}
	
	public void setAlgorithm(AlgorithmFactory factory, String uri)
		throws XmlSignatureException 
	{
		algorithm_ = factory.createSignatureAlgorithm(uri);
	}

	public void setAlgorithm(SignatureAlgorithm algorithm)
	{
		algorithm_ = algorithm;
	}
	
	private SignatureAlgorithm algorithm_;
}
