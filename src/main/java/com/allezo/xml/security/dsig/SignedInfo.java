package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.sign.SignatureMethod;
import com.allezo.xml.security.dsig.transform.C14nMethod;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Databinding class for the <code>SignedInfo</code> element.
 */
public class SignedInfo extends SignatureElement {

  private C14nMethod c14nMethod_;
  private SignatureMethod signatureMethod_;
  private ArrayList references_;

  /**
   * Creates a new SignedInfo element and associates it with the specified parent.
   *
   * @param parent
   *        the parent, this parameter is never null.
   */
  protected SignedInfo(SignatureElement parent) {
    // The parent is set once here, and c14nMethod_ and signatureMethod_ are created with this as
    // their parent.
    super(parent);
    // create empty C14nMethod and SignatureMethod elements
    c14nMethod_ = new C14nMethod(this);
    // Created eagerly so their getters never return null. read fills these same instances.
    signatureMethod_ = new SignatureMethod(this);
    // create some room for references
    references_ = new ArrayList(3);
  }

  public String getElementName() {
    return "SignedInfo";
  }

  /**
   * Returns the <c14n-method> element of this SignedInfo element.
   *
   * @return the <c14n-method> element, this is never null.
   */
  public C14nMethod getC14nMethod() {
    return c14nMethod_;
  }

  /**
   * Returns the <signature-method> element of this SignedInfo element.
   *
   * @return the <signature-method> element, this is never null.
   */
  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  /**
   * Returns the number of references.
   *
   * @return the reference count greater than or equal to zero.
   */
  public int getReferenceCount() {
    return references_.size();
  }

  /**
   * Returns the reference at the specified index.
   *
   * @param index
   *        the index, greater than or equal to zero and less than
   *        <code>getReferenceCount</code>.
   *
   * @return the reference at the specified index, this is never null.
   */
  public Reference getReference(int index) {
    return (Reference)references_.get(index);
  }

  /**
   * Returns the index of the last reference with the specified uri. Note that
   * the SignedInfo may or may not contain several references with the same uri,
   * this method only returns the last match.
   *
   * @param uri
   *        the uri to look for.
   *
   * @return the index of the last reference with the specified uri, -1 if no
   * reference with the specified uri was found.
   */
  public int getReferenceIndex(String uri) {
    // Scans from the end so that the last match is returned when several references share a uri.
    for (int index = getReferenceCount() - 1; index >= 0; --index) {
      if (getReference(index).hasUri(uri)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Adds a reference to this SignedInfo element.
   *
   * @param reference
   *        the reference to add to this SignedInfo element.
   *
   * @throws IllegalArgumentException
   *         if there is already a reference with the corresponding uri.
   */
  public void addReference(Reference reference) {
    String uri = reference.getUri();
    // Uniqueness by uri is checked only on this path. readReferences fills references_ directly.
    if (getReferenceIndex(uri) != -1) {
      throw new IllegalArgumentException("already have a reference with uri " + uri);
    }
    // The reference is attached before invalidate runs, so ancestors are invalidated with the new
    // reference already present.
    addReferenceInternal(reference);
    invalidate();
  }

  private void addReferenceInternal(Reference reference) {
    // setParent throws if the reference already has a parent. Because this comes before add, a
    // failed call leaves the list unchanged.
    reference.setParent(this);
    references_.add(reference);
  }

  protected boolean readStorePosition() {
    // Always stored, because verifySignature positions the cursor at this element to verify the
    // signature over it.
    return true;
  }

  protected void readContent(ReadContext context)
      throws XmlSignatureException, XmlConfigException, IOException {

    // <c14n-method>
    context.readFirstChildElement(c14nMethod_);

    // <signature-method>
    context.readNextSiblingElement(signatureMethod_);

    // references
    context.toRequiredNextSiblingElement();
    // The cursor must already be on the first element after SignatureMethod. A missing element
    // fails in toRequiredNextSiblingElement.
    Reference.readReferences(this, context, references_);

    // return context to parent element
    context.toParent();
  }

  /**
   * Children are written in the same order in which readContent expects them.
   */
  protected void writeContent(Output output) throws IOException {
    // <c14n-method>
    c14nMethod_.writeTo(output);

    // <signature-method>
    signatureMethod_.writeTo(output);

    // references
    for (int index = 0, last = getReferenceCount(); index < last; ++index) {
      getReference(index).writeTo(output);
    }
  }
}
