/*
 * Tests XmlSignature reading, validating and writing signatures that Signer makes with the JDK's
 * DSig API. Each signature is built in memory and read back through the default cursor factory,
 * and in some tests also through the pure Java model factory. Most tests then edit the signed text
 * with string replacement: validation must fail when signed content changes and pass when only
 * unsigned content does. RSA and DSA key pairs are generated once for the whole class.
 */
package com.allezo.xml.security.dsig;

import static org.junit.Assert.*;

import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.security.dsig.key.DsaKeyValue;
import com.allezo.xml.security.dsig.key.KeyInfo;
import com.allezo.xml.security.dsig.key.KeySelector;
import com.allezo.xml.security.dsig.key.KeySelectorFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmlSignatureTest {
  /**
   * Class name passed to CursorFactory.newInstance to read through the pure Java cursor instead of
   * the default one.
   */
  static final String MODEL = "com.allezo.xml.model.ModelCursorFactory";
  static KeyPair rsa, dsa;
  /**
   * DOC declares a default namespace, prefix a, an unused prefix u and xml:lang on the root. The
   * item carries an Id, unsorted plain and prefixed attributes, escaped text and an empty child,
   * and a comment sits before it.
   */
  static final String DOC = "<doc xmlns='urn:d' xmlns:a='urn:a' xmlns:u='urn:unused' xml:lang='en'>"
      + "<!-- c --><a:item Id='item' z='1' a:b='2' b='3'>te&amp;xt<e/></a:item></doc>";

  @BeforeClass
  public static void keys() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    rsa = g.generateKeyPair();
    g = KeyPairGenerator.getInstance("DSA");
    g.initialize(1024);
    dsa = g.generateKeyPair();
  }

  static XmlSignature read(byte[] xml) throws Exception {
    XmlSignature sig = new XmlSignature();
    sig.read(new XmlSource(xml));
    return sig;
  }

  /** Writes sig, reads it back and writes the copy: the same SignedInfo, SignatureValue and KeyInfo. */
  static String writeAndReadBack(XmlSignature sig) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(), again = new ByteArrayOutputStream();
    sig.writeTo(new XmlResult(out));
    read(out.toByteArray()).writeTo(new XmlResult(again));
    assertEquals(out.toString("UTF-8"), again.toString("UTF-8"));
    // Trimming drops the surrounding whitespace of the base64 value before looking for it in the
    // written text.
    assertTrue(out.toString("UTF-8").contains(sig.getSignatureValue().getValue().trim()));
    return out.toString("UTF-8");
  }

  static Signer rsaSigner(String c14n, String... transforms) {
    Signer s = new Signer();
    s.c14n = c14n;
    s.transforms = transforms;
    // Including the public key gives the signature a KeyInfo, so validate() with no arguments can
    // find its key.
    s.publicKey = rsa.getPublic();
    return s;
  }

  static byte[] replace(byte[] xml, String from, String to) throws Exception {
    String s = new String(xml, "UTF-8");
    // The assertion stops a replacement that matched nothing from silently leaving the signed
    // bytes unchanged.
    assertTrue(s.contains(from));
    return s.replace(from, to).getBytes("UTF-8");
  }

  @Test
  public void envelopedRsaWithExclusiveC14n() throws Exception {
    // Reference "" signs the whole document: the enveloped transform removes the Signature, and
    // exclusive canonicalization then serializes what remains.
    byte[] xml = rsaSigner(CanonicalizationMethod.EXCLUSIVE, Transform.ENVELOPED,
        CanonicalizationMethod.EXCLUSIVE).sign(rsa.getPrivate(), DOC, "", null);
    // the default (accelerator's) cursor factory, then the pure Java one
    assertTrue(read(xml).validate());
    XmlSignature sig = new XmlSignature();
    sig.read(CursorFactory.newInstance(MODEL).createCursor(new XmlSource(xml)));
    assertTrue(sig.validate());
  }

  @Test
  public void envelopingDsaAndWriteTo() throws Exception {
    Signer s = new Signer();
    s.method = SignatureMethod.DSA_SHA1;
    s.publicKey = dsa.getPublic();
    // With no document, the signature itself is the root, and "#obj" refers to its Object holding
    // content in urn:o.
    XmlSignature sig = read(s.sign(dsa.getPrivate(), null, "#obj", "<data xmlns='urn:o'>hello</data>"));
    assertTrue(sig.validate());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sig.writeTo(new XmlResult(out));
    // The written Object must not be nested directly inside another Object.
    assertFalse(out.toString("UTF-8"), out.toString("UTF-8").matches("(?s).*<Object[^>]*>\\s*<Object.*"));
    XmlSignature copy = read(out.toByteArray());
    assertEquals(sig.getSignatureValue().getValue().trim(), copy.getSignatureValue().getValue().trim());
    assertEquals("#obj", copy.getSignedInfo().getReference(0).getUri());
    assertEquals(1, copy.getObjectCount());
    KeyInfo ki = copy.getKeyInfo();
    // The DSA public key rebuilt from the written KeyValue equals the generated one.
    assertEquals(dsa.getPublic(), ((DsaKeyValue) ki.getItem(0)).getPublicKey());
    // a KeyValue of a kind not known here is written back inside its KeyValue
    String other = writeAndReadBack(read(replace(out.toByteArray(), "<KeyValue>",
        "<KeyValue><ec:P xmlns:ec=\"urn:ec\">1</ec:P></KeyValue><KeyValue>")));
    assertTrue(other, other.matches("(?s).*<KeyValue>\\s*<ec:P xmlns:ec=\"urn:ec\">1</ec:P>\\s*</KeyValue>.*"));
  }

  @Test
  public void hmacValidatesWithTheCallersSecretKey() throws Exception {
    Signer s = new Signer();
    s.method = SignatureMethod.HMAC_SHA1;
    s.transforms = new String[] {Transform.ENVELOPED};
    // No public key is set, so this HMAC signature has no KeyInfo and the key has to come from the
    // caller.
    byte[] xml = s.sign(new SecretKeySpec("secret".getBytes(), "HmacSHA1"), DOC, "", null);
    XmlSignature sig = read(xml);
    assertTrue(sig.validate(secretKey(sig, "secret")));
    // A context holding a different secret makes validation return false rather than throw.
    assertFalse(sig.validate(secretKey(sig, "other")));
    try {
      sig.validate();
      fail("no key");
    } catch (XmlSignatureException e) {
      // neither KeyInfo nor secret key
    }
    assertFalse(writeAndReadBack(sig).contains("HMACOutputLength"));
    // 160 bits is the full HMAC-SHA1 output, so the signature still validates with the length
    // given.
    s.hmacLength = 160;
    sig = read(s.sign(new SecretKeySpec("secret".getBytes(), "HmacSHA1"), DOC, "", null));
    assertTrue(sig.validate(secretKey(sig, "secret")));
    assertTrue(writeAndReadBack(sig).contains("<HMACOutputLength>160</HMACOutputLength>"));
  }

  /**
   * The selector ignores KeyInfo, returning no public key and the same secret key for any
   * algorithm URI.
   */
  static ProcessContext secretKey(XmlSignature sig, String secret) {
    ProcessContext ctx = new ProcessContext(sig);
    ctx.setKeySelectorFactory(new KeySelectorFactory() {
      public KeySelector getKeySelector(KeyInfo keyInfo) {
        return new KeySelector() {
          public PublicKey getPublicKey(String algorithm) {
            return null;
          }

          public Key getSecretKey(String uri) {
            return new SecretKeySpec(secret.getBytes(), "HmacSHA1");
          }
        };
      }
    });
    return ctx;
  }

  @Test
  public void detachedFile() throws Exception {
    File f = File.createTempFile("detached", ".bin");
    f.deleteOnExit();
    Files.write(f.toPath(), "detached data".getBytes());
    Signer s = rsaSigner(CanonicalizationMethod.INCLUSIVE);
    s.detached = Files.readAllBytes(f.toPath());
    XmlSignature sig = read(s.sign(rsa.getPrivate(), DOC, f.toURI().toString(), null));
    assertTrue(sig.validate());
    // The replacement keeps the same length, and validation reads the file again, so the changed
    // last character alone breaks the digest.
    Files.write(f.toPath(), "detached dat4".getBytes());
    assertFalse(sig.validate());
  }

  @Test
  public void tamperedContentOrSignatureValueFails() throws Exception {
    byte[] xml = rsaSigner(CanonicalizationMethod.INCLUSIVE, Transform.ENVELOPED).sign(rsa.getPrivate(), DOC, "", null);
    // Only the signed text changes, so the reference "" fails its digest while coreValid stays
    // true, because SignedInfo and its value are untouched.
    XmlSignature sig = read(replace(xml, "te&amp;xt", "te&amp;xT"));
    ValidationResult result = new ValidationResult();
    assertFalse(sig.validate(new ProcessContext(sig), result));
    assertEquals("", result.refResult.reference.getUri());
    assertFalse(result.refResult.valid);
    assertTrue(result.coreValid);

    String value = read(xml).getSignatureValue().getValue().trim();
    // Character 5 of the value is swapped for 'A', or for 'B' if it already is 'A'. The first 8
    // characters locate the value: for a value starting "abcdeXgh" they become "abcdeAgh".
    String changed = (value.charAt(5) == 'A' ? 'B' : 'A') + "";
    byte[] tampered = replace(xml, value.substring(0, 8), value.substring(0, 5) + changed + value.substring(6, 8));
    sig = read(tampered);
    result = new ValidationResult();
    assertFalse(sig.validate(new ProcessContext(sig), result));
    // Here the reference digest still matches but the signature value does not, the reverse of the
    // first case.
    assertTrue(result.refResult.valid);
    assertFalse(result.coreValid);
    // the same object read again checks the value it read last
    sig = read(xml);
    assertTrue(sig.validate());
    // Reading again into the same object replaces what it read before, so validation now sees the
    // tampered value.
    sig.read(new XmlSource(tampered));
    assertFalse(sig.validate());
  }

  @Test
  public void c14nOfNamespacesAttributesAndComments() throws Exception {
    // Both inclusive and exclusive canonicalization, each with and without comments, run through
    // the same checks.
    String[] methods = {CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
        CanonicalizationMethod.EXCLUSIVE, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS};
    for (String m : methods) {
      // SignedInfo in a document with namespaces, and the referenced subtree inheriting them
      byte[] xml = rsaSigner(m, m).sign(rsa.getPrivate(), DOC, "#item", null);
      assertTrue(m, read(xml).validate());
      // the whole document with its comment, by an enveloped transform
      xml = rsaSigner(m, Transform.ENVELOPED, m).sign(rsa.getPrivate(), DOC, "", null);
      assertTrue(m, read(xml).validate());
      // a same-document reference "" leaves comments out, even with a WithComments method
      assertTrue(m, read(replace(xml, "<!-- c -->", "<!-- d -->")).validate());
      // xmlns="" with and without a non-empty default above it, and a default binding restored
      for (String uri : new String[] {"", "#item"}) {
        // Reference "" needs the enveloped transform to leave the Signature out, while "#item"
        // signs a subtree that does not contain it.
        String[] ts = uri.isEmpty() ? new String[] {Transform.ENVELOPED, m} : new String[] {m};
        xml = rsaSigner(m, ts).sign(rsa.getPrivate(), NS_DOC, uri, null);
        assertTrue(m + uri, read(xml).validate());
        XmlSignature sig = new XmlSignature();
        sig.read(CursorFactory.newInstance(MODEL).createCursor(new XmlSource(xml)));
        assertTrue(m + uri, sig.validate());
      }
    }
  }

  /**
   * b undeclares a default that is not set, c binds urn:u and d undeclares it again. e binds
   * urn:v, and f restores urn:u below it.
   */
  static final String NS_DOC = "<r><b xmlns=''>x</b><c Id='item' xmlns='urn:u'><d xmlns=''/>"
      + "<e xmlns='urn:v'><f xmlns='urn:u'>t</f></e></c></r>";

  @Test
  public void referenceDereferencing() throws Exception {
    byte[] xml = rsaSigner(CanonicalizationMethod.INCLUSIVE).sign(rsa.getPrivate(), DOC, "#item", null);
    assertTrue(read(xml).validate());
    try {
      // An Id nobody carries makes validate throw, and the message names the missing "#none".
      read(replace(xml, "URI=\"#item\"", "URI=\"#none\"")).validate();
      fail("unknown id");
    } catch (XmlSignatureException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("#none"));
    }
    // the same id moved to another element is found there
    assertFalse(read(replace(replace(xml, "Id=\"item\"", ""), "<e/>", "<e Id=\"item\"/>")).validate());
    // an enveloped transform on a same-document element keeps to that element
    assertTrue(read(rsaSigner(CanonicalizationMethod.INCLUSIVE, Transform.ENVELOPED)
        .sign(rsa.getPrivate(), DOC, "#item", null)).validate());
  }

  @Test
  public void base64Transform() throws Exception {
    Signer s = rsaSigner(CanonicalizationMethod.INCLUSIVE, Transform.BASE64);
    // The base64 text contains a line break, and the transform decodes it before digesting, so
    // changing one character changes the signed bytes.
    byte[] xml = s.sign(rsa.getPrivate(), null, "#obj", "<data>aGVsbG8g\nd29ybGQ=</data>");
    assertTrue(read(xml).validate());
    assertFalse(read(replace(xml, "aGVsbG8g", "aGVsbG9g")).validate());
  }

  @Test
  public void xsltTransform() throws Exception {
    // The text-output stylesheet reduces the document to the item's string value in brackets,
    // which is the only part that gets signed.
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:a='urn:a'>"
        + "<xsl:output method='text'/><xsl:template match='/'>[<xsl:value-of select='//a:item'/>]</xsl:template>"
        + "</xsl:stylesheet>";
    byte[] xml = rsaSigner(CanonicalizationMethod.INCLUSIVE, Transform.ENVELOPED, xsl).sign(rsa.getPrivate(), DOC, "", null);
    assertTrue(read(xml).validate());
    assertFalse(read(replace(xml, "te&amp;xt", "te&amp;xT")).validate());
    // what the stylesheet leaves out is not signed
    assertTrue(read(replace(xml, "z=\"1\"", "z=\"2\"")).validate());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    read(xml).writeTo(new XmlResult(out));
    // writeTo keeps the stylesheet as markup inside the Transform, not as escaped text.
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<xsl:template match=\"/\">"));
  }

  @Test
  public void xpathFilterTransform() throws Exception {
    // The filter keeps a:item and everything below it. Its string literal holds an apostrophe
    // inside double quotes, so writing it back has to preserve both quote kinds.
    byte[] xml = rsaSigner(CanonicalizationMethod.INCLUSIVE, "xpath:ancestor-or-self::a:item[. != \"a'b\"]")
        .sign(rsa.getPrivate(), DOC, "", null);
    assertTrue(read(xml).validate());
    // Attribute z belongs to the kept item, so changing it breaks the digest.
    assertFalse(read(replace(xml, "z=\"1\"", "z=\"2\"")).validate());
    // the subset inherits xml:lang from the ancestor the filter leaves out
    assertFalse(read(replace(xml, "xml:lang=\"en\"", "xml:lang=\"de\"")).validate());
    // written back as signed, in the document's default namespace, below an undeclaration of it
    // and below another binding of a
    assertTrue(writeAndReadBack(read(xml)).contains(">ancestor-or-self::a:item[. != \"a'b\"]</XPath>"));
    // No explicit assertion is needed here: writeAndReadBack itself fails unless the output reads
    // back to the same text, with the Signature under the added undeclaration and the rebinding of
    // a.
    writeAndReadBack(read(replace(xml, "<ds:Signature ", "<ds:Signature xmlns=\"\" xmlns:a=\"urn:x\" ")));
    // the subset's top element below an undeclaration of the default and a rebinding of a
    String nested = "<doc xmlns='urn:d' xmlns:a='urn:x'><in xmlns='' xmlns:a='urn:a'><a:item>x</a:item></in></doc>";
    assertTrue(read(rsaSigner(CanonicalizationMethod.INCLUSIVE, "xpath:ancestor-or-self::a:item")
        .sign(rsa.getPrivate(), nested, "", null)).validate());
  }

  @Test
  public void envelopedThenXpathFilter() throws Exception {
    // The enveloped transform runs first and the filter second, and both readers must accept the
    // result.
    byte[] xml = rsaSigner(CanonicalizationMethod.INCLUSIVE, Transform.ENVELOPED, "xpath:ancestor-or-self::a:item")
        .sign(rsa.getPrivate(), DOC, "", null);
    assertTrue(read(xml).validate());
    XmlSignature sig = new XmlSignature();
    sig.read(CursorFactory.newInstance(MODEL).createCursor(new XmlSource(xml)));
    assertTrue(sig.validate());
    assertFalse(read(replace(xml, "te&amp;xt", "te&amp;xT")).validate());
    // what the filter leaves out is not signed
    assertTrue(read(replace(xml, "<!-- c -->", "<x>outside</x>")).validate());
  }
}
