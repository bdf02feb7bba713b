package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.AlgorithmFactory;
import com.allezo.xml.security.dsig.Method;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

/**
 * CanonicalizationMethod element of SignedInfo
 */
public class C14nMethod extends Method {

  /**
   * Algorithm.
   */
  private C14nAlgorithm algorithm_;

  /**
   * Constructor.
   * @param parent the parent SignatureElement
   */
  public C14nMethod(SignatureElement parent) {
    super(parent);
  }

  /**
   * Get element name without prefix.
   * @return "CanonicalizationMethod"
   */
  public String getElementName() {
    return "CanonicalizationMethod";
  }

  /**
   * @see com.allezo.xml.security.dsig.Method#clearAlgorithm()
   */
  protected void clearAlgorithm() {
    algorithm_ = null;
  }

  /**
   * @see com.allezo.xml.security.dsig.Method#setAlgorithm(
   *      com.allezo.xml.security.dsig.AlgorithmFactory, java.lang.String)
   */
  public void setAlgorithm(AlgorithmFactory factory, String uri)
      throws XmlSignatureException {
    algorithm_ = factory.createC14nAlgorithm(uri);
  }

  /**
   * @see com.allezo.xml.security.dsig.Method#getAlgorithm()
   * @see #getC14nAlgorithm()
   */
  public Algorithm getAlgorithm() {
    return getC14nAlgorithm();
  }

  /**
   * Get the C14nAlgorithm.
   * @return the algorithm, or null if not yet set
   */
  public C14nAlgorithm getC14nAlgorithm() {
    return algorithm_;
  }
}
