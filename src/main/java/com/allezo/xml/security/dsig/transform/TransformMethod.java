package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.AlgorithmFactory;
import com.allezo.xml.security.dsig.Method;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * TransformMethod element of Transforms.
 */
public class TransformMethod extends Method {

  /**
   * Algorithm.
   */
  private TransformAlgorithm algorithm_;

  /**
   * Reads a set of Transforms from a context positioned at the
   * Transforms element if the Transforms element is present.
   *
   * Transforms?
   *
   * If the Transforms element is present, appends TransformMethod
   * objects that represent the found transforms to the output
   * ArrayList (which is cleared first).
   *
   * @param cxt the read context
   * @param parent the parent SignatureElement
   * @param Transforms the output array
   * @throws XmlSignatureException if a signature error occurs
   * @throws XmlConfigException if a schema exception occurs
   * @throws IOException if an I/O error occurs
   */
  public static void readTransforms(ReadContext cxt,
      SignatureElement parent, ArrayList Transforms)
      throws XmlSignatureException, XmlConfigException, IOException {

    // clear result array on entry
    Transforms.clear();

    if (cxt.matchName("Transforms")) {

      TransformMethod method = new TransformMethod();
      cxt.readFirstChildElement(method);
      Transforms.add(method);
      method.setParent(parent);

      while (cxt.toNextSiblingElement()) {
        TransformMethod method2 = new TransformMethod();
        method2.read(cxt);
        Transforms.add(method2);
        method2.setParent(parent);
      }

      cxt.toParent();
      cxt.toNextSiblingElement();
    }
  }

  /**
   * Get element name without prefix.
   * @return "Transform"
   */
  public String getElementName() {
    return "Transform";
  }

  /**
   * @see com.allezo.xml.security.dsig.Method#clearAlgorithm()
   */
  protected void clearAlgorithm() {
    algorithm_ = null;
  }

  /**
   * @see com.allezo.xml.security.dsig.Method#setAlgorithm(com.allezo.xml.security.dsig.AlgorithmFactory, java.lang.String)
   */
  public void setAlgorithm(AlgorithmFactory factory, String uri)
      throws XmlSignatureException {
    algorithm_ = factory.createTransformAlgorithm(uri);
  }

  /**
   * Get the algorithm.
   * @return the TransformAlgorithm, or null if not yet set
   */
  public Algorithm getAlgorithm() {
    return getTransformAlgorithm();
  }

  /**
   * Set the algorithm.
   * @param algorithm the TransformAlgorithm
   */
  public void setTransformAlgorithm(TransformAlgorithm algorithm) {
    algorithm_ = algorithm;
  }

  /**
   * Get the algorithm.
   * @return the TransformAlgorithm, or null if not yet set
   */
  public TransformAlgorithm getTransformAlgorithm() {
    return algorithm_;
  }
}
