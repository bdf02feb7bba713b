package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.dsig.key.KeyInfo;
import com.allezo.xml.security.dsig.key.KeySelector;
import com.allezo.xml.security.dsig.object.ObjectFactory;
import com.allezo.xml.security.dsig.object.SignatureObject;
import com.allezo.xml.security.dsig.sign.SignatureAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Databinding class for the <code>Signature</code> element.
 */
public class XmlSignature extends SignatureElement {

  private SignedInfo signedInfo_;
  private SignatureValue signatureValue_;
  private KeyInfo keyInfo_;
  private ArrayList objects_;
  // copy of the cursor the signature was read from, used for later processing
  private XmlCursor cursor_;

  /**
   * Creates an empty <code>XmlSignature</code> element.
   */
  public XmlSignature() {
    // The signature is the root element and has no parent.
    super(null);
    // create empty SignedInfo and signature value elements
    signedInfo_ = new SignedInfo(this);
    // Created without a parent, unlike SignedInfo, so invalidate calls from it do not reach this
    // signature.
    signatureValue_ = new SignatureValue();
  }

  public String getElementName() {
    return "Signature";
  }

  /**
   * Initializes a {@link ProcessContext} with the cursor and the position of
   * this signature.
   *
   * @param context
   *        the process context to initialize
   */
  void initProcessContext(ProcessContext context) {
    // Requires a prior read. Before that, both cursor_ and the position are null and this throws a
    // NullPointerException.
    context.init(cursor_, getPosition().getNodeSerialId());
  }
  /**
   * Returns the mandatory <code>SignedInfo</code> sub-element of this
   * <code>XmlSignature</code> object. The returned element
   * is never null.
   *
   * @return the <code>SignedInfo</code> sub-element.
   */
  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  /**
   * Returns the mandatory <code>SignatureValue</code> sub-element
   * of this <code>XmlSignature</code> object. The returned element is never null.
   *
   * @return a reference to the <code>SignatureValue</code> element.
   */
  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  /**
   * Returns the optional <code>KeyInfo</code> sub-element of this
   * <code>XmlSignature</code> object. This may return null if no
   * key info is available.
   *
   * @return the <code>KeyInfo</code> object.
   */
  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  /**
   * Returns the number of SignatureObject's which are children of this
   * <code>XmlSignature</code> object.
   *
   * @return the number of objects.
   */
  public int getObjectCount() {
    // objects_ is created lazily on the first object read, so null means no objects.
    return objects_ == null ? 0 : objects_.size();
  }

  /**
   * Returns the <code>SignatureObject</code> at the specified index in
   * this <code>XmlSignature</code> object.
   *
   * @param index
   *        the index of the object to retrieve.
   *
   * @return the <code>SignatureObject</code> at the specified index.
   *
   * @throws NoSuchElementException
   *         if this <code>XmlSignature</code> object does not have a
   *         <code>SignatureObject</code> child.
   */
  public SignatureObject getObject(int index) {
    // With no list this throws NoSuchElementException. Otherwise an out-of-range index fails in
    // ArrayList.get.
    if (objects_ == null) throw new NoSuchElementException(String.valueOf(index));
    return (SignatureObject) objects_.get(index);
  }

  /**
   * Reads the specified XML source and parses its XML content to
   * setup this <code>XmlSignature</code> object.
   *
   * This method uses the default {@link CursorFactory cursor factory}
   * to create a cursor which is then passed to {@link #read(XmlCursor)}.
   * Create your own {@link XmlCursor cursor} and use it if you need to
   * specify which cursor type to use.
   *
   * @param source
   *        the source used to read this <code>XmlSignature</code> object.
   *
   * @throws IOException
   *         if an IO error occurred.
   */
  public void read(XmlSource source)
      throws IOException, XmlConfigException, XmlSignatureException {

    // create cursor from source
    XmlCursor cursor = CursorFactory.newInstance().createCursor(source);

    // read using the created cursor
    read(cursor);
  }

  /**
   * Reads the signature at the position of the passed cursor, keeps a copy of
   * the cursor and restores the passed cursor's position.
   *
   * @param cursor
   *        the cursor at the position of the signature to read.
   *
   * @exception IOException
   *            if an IO error occurred.
   */
  public void read(XmlCursor cursor)
      throws XmlSignatureException, XmlConfigException, IOException {
    read(new ReadContext(cursor));
  }

  public void read(ReadContext context)
      throws XmlSignatureException, XmlConfigException, IOException {
    // remember current cursor position
    XmlCursor cursor = context.getCursor();
    // Saved before the context moves the cursor, so the caller's position can be restored
    // afterwards.
    XmlCursor.Position position = cursor.getPosition();
    try {
      // ensure cursor is at a signature element
      context.toRequiredSignatureElement();
      // keep a copy of the cursor for later processing
      cursor_ = cursor.duplicate();
      // read the element and its content
      super.read(context);
      // Runs only after the whole element has been read, so Ids registered anywhere in the
      // signature can be resolved.
      context.resolveReferences();
    } finally {
      // restore the cursor position
      cursor.setPosition(position);
    }
  }

  protected void readContent(ReadContext context)
      throws XmlSignatureException, XmlConfigException, IOException {

    // <signed-info>
    context.readFirstChildElement(signedInfo_);

    // <signature-value>
    context.readNextSiblingElement(signatureValue_);

    // <key-info>, initialize to null as this element is optional
    keyInfo_ = null;

    // remove all objects from a possible previous read
    if (objects_ != null) {
      objects_.clear();
    }

    // KeyInfo is recognised only directly after SignatureValue. Every other following element is
    // read as an object.
    if (context.toNextSiblingElement()) {
      boolean nextElementExists = true;
      if (context.matchName("KeyInfo")) {
        keyInfo_ = new KeyInfo(this);
        keyInfo_.read(context);
        nextElementExists = context.toNextSiblingElement();
      }

      // objects (there can be any number of objects)
      while (nextElementExists) {
        // build SignatureObject
        SignatureObject obj = ObjectFactory.readObject(context);
        // Throws IllegalStateException if the factory returned an object that already has a
        // parent.
        obj.setParent(this);

        // remember SignatureObject
        if (objects_ == null) {
          objects_ = new ArrayList();
        }
        objects_.add(obj);

        // advance to next element
        nextElementExists = context.toNextSiblingElement();
      }
    }
  }

  protected boolean readStorePosition() {
    // Always stored, because initProcessContext needs this element's node serial id.
    return true;
  }

  /**
   * Write this xml signature to the specified result.
   *
   * @param result
   *        the result to write to.
   *
   * @exception IOException
   *            if an IO error occurred.
   */
  public void writeTo(XmlResult result) throws IOException {
    // get format
    OutputFormat format = new OutputFormat("xml");
    format.setIndent(true);

    // get output
    Output output =  OutputFactory.createOutput(format, result);
    try {
      // write output
      writeTo(output);
      // endDocument runs only after a successful write, while cleanup always runs.
      output.endDocument();

    } finally {
      // cleanup the output
      output.cleanup();
    }
  }

  protected void writeContent(Output output) throws IOException {
    // <signed-info>
    signedInfo_.writeTo(output);

    // <signature-value>
    signatureValue_.writeTo(output);

    // <key-info>
    if (keyInfo_ != null) {
      keyInfo_.writeTo(output);
    }

    // objects
    for (int index = 0, last = getObjectCount(); index < last; ++index) {
      getObject(index).writeTo(output);
    }
  }



  /**
   * Validates the signature using a new process context for this signature. See
   * {@link #validate(ProcessContext, ValidationResult)} for more information.
   *
   * @return whether the signature has been validated successfully or not.
   *
   * @throws XmlSignatureException
   *         in case of an error that occurred during signature validation.
   */
  public boolean validate() throws XmlSignatureException {
    return validate(new ProcessContext(this), null);
  }

  /**
   * Validates the signature using the specified context. See
   * {@link #validate(ProcessContext, ValidationResult)} for more information.
   *
   * @return whether the signature has been validated successfully or not.
   *
   * @throws XmlSignatureException
   *         in case of an error that occurred during signature validation.
   */
  public boolean validate(ProcessContext ctx) throws XmlSignatureException {
    return validate(ctx, null);
  }

  /**
   * Validates the signature using the specified context. A detailed result can
   * optionally be stored in a validation result object so the actual cause of
   * validation failure (if any) can be determined.
   *
   * All references are validated first, then the signature value is verified
   * using {@link #verifySignature(ProcessContext)}. Without a result object,
   * validation stops at the first invalid reference.
   *
   * @return whether the signature has been validated successfully or not.
   *
   * @param result
   *        the validation result, or null.
   *
   * @throws XmlSignatureException
   *         in case of an error that occurred during signature validation.
   */
  public boolean validate(ProcessContext ctx, ValidationResult result) throws XmlSignatureException {
    // Without a result object there is nothing to report, so validation stops at the first invalid
    // reference.
    return validate(ctx, result, result == null);
  }

  private boolean validate(ProcessContext ctx, ValidationResult result, boolean earlyExit)
      throws XmlSignatureException {
    // reset the result
    if (result != null) {
      // Reset so that a reused result does not keep or append to entries from a previous
      // validation.
      result.coreValid = false;
      result.refResult = null;
    }
    // validate references
    boolean vmodel = true;
    Reference ref;
    for (int index = 0; index < signedInfo_.getReferenceCount(); ++index) {
      // grab a reference and validate it
      ref = signedInfo_.getReference(index);
      boolean refValid = ref.validate(ctx);
      if (result != null) {
        result.addRefResult(ref, refValid);
      }
      if (!refValid) {
        vmodel = false;
        // Returns without verifying the signature value. With a result object, every reference is
        // recorded and the signature is still verified.
        if (earlyExit) return false;
      }
    }
    // verify signature value
    boolean coreValid = verifySignature(ctx);
    if (result != null) {
      result.coreValid = coreValid;
    }
    // Both conditions are required. For example, a valid signature value with one failed reference
    // still returns false.
    return vmodel && coreValid;
  }

  /**
   * Verifies the signature value over the SignedInfo element using the
   * signature algorithm and a key selector for the key info.
   *
   * @param ctx
   *        the validation context.
   *
   * @return whether the signature value has been verified successfully or not.
   *
   * @exception XmlSignatureException
   *            if no signature algorithm or no signature value is set.
   */
  public boolean verifySignature(ProcessContext ctx) throws XmlSignatureException {

    // retrieve the signature algorithm
    SignatureAlgorithm algorithm = signedInfo_.getSignatureMethod().getSignatureAlgorithm();
    if (algorithm == null) throw new XmlSignatureException("no signature algorithm set");

    // get key selector
    KeySelector keySel = ctx.getKeySelectorFactory().getKeySelector(keyInfo_);

    // retrieve signature bytes
    byte[] sigVal = signatureValue_.getBytes();
    // getBytes returns null only when no base64 value was read or set.
    if (sigVal == null) throw new XmlSignatureException("no signature value set");

    // verify signature value over the SignedInfo element, canonicalized by its method
    XmlCursor cursor = ctx.getSigCursor();
    // Moves the context's signature cursor to SignedInfo and leaves it there after verification.
    cursor.setPosition(signedInfo_.getPosition());
    return algorithm.verify(ctx, cursor, signedInfo_.getC14nMethod().getC14nAlgorithm(), keySel, sigVal);
  }
}
