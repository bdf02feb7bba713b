package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;

import java.io.IOException;

/**
 * Base class for all other elements that comprise a signature.
 * Used for the purpose of navigation and validation.
 */
public abstract class SignatureElement {
  /** The namespace for XML Digital Signatures. */
  public static final String DSIG_URI = "http://www.w3.org/2000/09/xmldsig#";
  /** The XML Digital Signatures namespace as the default namespace. */
  private static final NamespaceDecl DSIG_DECL = NamespaceDecl.XML_NAMESPACE_DECL.add("", DSIG_URI);

  private String id_;
  /**
   * Only a null parent may be replaced. Once a non-null parent is set, setParent throws, so an
   * element belongs to at most one parent.
   */
  private SignatureElement parent_;
  // The position is stored only for elements that carry an Id and for elements
  // that always request it (see readStorePosition), otherwise null.
  private XmlCursor.Position position_;

  /**
   * Empty constructor.
   */
  protected SignatureElement() {
  }

  /**
   * Creates and associates a new SignatureElement with its parent.
   *
   * @param parent
   *        the parent element.
   */
  protected SignatureElement(SignatureElement parent) {
    // Because the parent is set here, a later setParent call on this element throws
    // IllegalStateException.
    setParent(parent);
  }

  /**
   * The XML Databinding name of this element (e.g. "Signature").
   *
   * @return the element name.
   */
  public abstract String getElementName();

  /**
   * Returns the position of the element in the signature document. This is null if
   * the element has not been read, or if it has no Id and does not always store
   * its position.
   *
   * @return the position in the signature document or null.
   */
  public XmlCursor.Position getPosition() {
    return position_;
  }

  /**
   * Returns the Id attribute of this element.
   *
   * @return the Id, or null if Id is not set.
   */
  public String getId() {
    return id_;
  }

  /**
   * Sets the Id attribute of this element.
   *
   * @param id
   *        the new Id or null.
   */
  public void setId(String id) {
    id_ = id;
  }

  /**
   * Returns the parent element.
   *
   * @return parent or null.
   */
  public SignatureElement getParent() {
    return parent_;
  }

  /**
   * Sets the parent of this element. The parent can only be set once; it cannot be
   * changed once set.
   *
   * @param parent
   *        the new parent.
   */
  public void setParent(SignatureElement parent) {
    // the parent can only be set once
    if (parent_ != null) throw new IllegalStateException("already have a parent");

    parent_ = parent;
  }

  /**
   * Invalidates all parent elements.
   */
  protected void invalidate() {
    // Walks up to the root. The base class keeps no state of its own, so only ancestors that
    // override this method react.
    if (parent_ != null) {
      parent_.invalidate();
    }
  }

  /**
   * Reads this element: checks its name, then reads its attributes and content.
   *
   * @param context
   *        the read context.
   */
  public void read(ReadContext context)
      throws XmlSignatureException, XmlConfigException, IOException {
    // The name is checked before any attribute is read, so a wrongly named element fails before
    // its Id is registered.
    context.checkName(getElementName());
    readAttributes(context);
    readContent(context);
  }

  /**
   * Clears id_ first so that re-reading an element without an Id does not keep the Id of an
   * earlier read.
   */
  protected void readAttributes(ReadContext context) throws XmlParseException, XmlSignatureException {
    // Fetch attributes and store Id in class fields. For other attributes,
    // override readAttribute in subclasses.
    id_ = null;
    XmlCursor cursor = context.getCursor();
    if (cursor.toNextAttribute()) {
      do {
        readAttribute(context, cursor.getNodeName(), cursor.getNodeValue());
      } while (cursor.toNextAttribute());
      // Only needed when the cursor actually moved onto an attribute. With no attributes the
      // cursor never left the element.
      cursor.toParent();
    }
    // register the element's Id
    if (id_ != null) {
      // Registered only after all attributes are read, so the final Id value is the one
      // registered.
      context.registerIdElement(this);
    }
    // store the element's position
    if (readStorePosition()) {
      // Taken after the cursor has returned from the attributes, so the position is that of the
      // element itself.
      position_ = context.getCursor().getPosition();
    }
  }

  /**
   * Reads a single attribute of this element.
   *
   * @param context
   *        the read context.
   * @param localName
   *        the attribute's local name.
   * @param value
   *        the attribute value.
   */
  protected void readAttribute(ReadContext context, String localName, String value)
      throws XmlSignatureException, XmlParseException {
    if ("Id".equals(localName)) {
      id_ = value;
    }
  }

  /**
   * Helper for subclasses. It always throws and never returns normally.
   */
  protected void readAttributeIsMissing(String attribute) throws XmlParseException {
    throw new XmlParseException("element '" + getElementName() + "' has no '" +
        attribute + "'-attribute");
  }

  /**
   * Subclasses return whether the position of this element in XML should be
   * stored.
   *
   * @return get position?
   */
  protected boolean readStorePosition() {
    // By default store only in case of an explicit Id.
    return id_ != null;
  }

  /**
   * Reads the content of this element.
   *
   * @param context
   *        the read context.
   */
  protected abstract void readContent(ReadContext context)
      throws XmlSignatureException, XmlConfigException, IOException;

  /**
   * Every element is written in the DSIG namespace. Attributes are written before content, as the
   * output requires.
   */
  public void writeTo(Output output) throws IOException {
    output.startElement(DSIG_URI, getElementName(), DSIG_DECL, false);
    writeAttributes(output);
    writeContent(output);
    output.endElement();
  }

  /**
   * Writes this element to the output of an encryption or other security element.
   */
  public void write(OutputContext context) throws IOException {
    writeTo(context.output);
  }

  protected void writeAttributes(Output output) throws IOException {
    if (id_ != null) {
      output.addAttribute("Id", id_);
    }
  }

  protected abstract void writeContent(Output output) throws IOException;
}
