/*
 * Builds signed documents for the signature tests with the JDK's XML DSig API. A Signer is
 * configured by setting its fields before sign is called. The fields choose the canonicalization,
 * the signature method, the reference transforms, an HMAC output length, a KeyInfo public key and
 * detached data. sign parses the input and marks Id attributes as IDs. It then builds the
 * Reference, SignedInfo and optional KeyInfo from the fields, places the Signature either inside
 * the root element or as the whole document with an Object, and serializes the result to bytes.
 */
package com.allezo.xml.security.dsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes signed documents with the JDK's javax.xml.crypto.dsig, for the tests.
 */
class Signer {
  /**
   * One DOM factory serves every Signer and supplies transforms, digests, methods and the default
   * dereferencer.
   */
  static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM");

  /**
   * Inclusive canonicalization and RSA-SHA1 are the defaults, which tests override by assigning
   * the fields.
   */
  String c14n = CanonicalizationMethod.INCLUSIVE;
  String method = SignatureMethod.RSA_SHA1;
  /** Transforms of the reference: enveloped, c14n URIs, an XSLT stylesheet text, or "xpath:" and a filter with prefix a for urn:a. */
  String[] transforms = {};
  /** HMACOutputLength of an hmac method, or null. */
  Integer hmacLength;
  /** Public key or certificate data for KeyInfo, or null. */
  java.security.PublicKey publicKey;
  /** Detached data for a reference URI that is not in the document. */
  byte[] detached;

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the wildcard getElementsByTagNameNS below and for correct
    // canonical namespaces.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /**
   * Signs the reference uri; the Signature goes into the document element (enveloped), or,
   * with objectXml, becomes the document with that content in an Object of Id "obj".
   */
  byte[] sign(Key key, String xml, String uri, String objectXml) throws Exception {
    // Without xml a placeholder root <x/> is parsed, to be removed when objectXml supplies the
    // content.
    Document doc = xml != null ? parse(xml) : parse("<x/>");
    org.w3c.dom.NodeList all = doc.getElementsByTagNameNS("*", "*");
    // Every element in any namespace that has an Id attribute is registered as an ID, so
    // same-document references such as "#item" can resolve; without this they fail to dereference.
    for (int i = 0; i < all.getLength(); i++) {
      if (((Element) all.item(i)).hasAttribute("Id")) ((Element) all.item(i)).setIdAttribute("Id", true);
    }
    List<Transform> ts = new java.util.ArrayList<>();
    for (String t : transforms) {
      // The 6-character "xpath:" prefix is stripped, and prefix a is bound to urn:a for the filter
      // expression.
      if (t.startsWith("xpath:")) {
        ts.add(FAC.newTransform(Transform.XPATH, new javax.xml.crypto.dsig.spec.XPathFilterParameterSpec(
            t.substring(6), Collections.singletonMap("a", "urn:a"))));
      } else if (t.startsWith("<")) {
        // Text starting with "<" is parsed as a stylesheet, and its root element becomes the XSLT
        // parameter.
        Element xsl = parse(t).getDocumentElement();
        ts.add(FAC.newTransform(Transform.XSLT, new XSLTTransformParameterSpec(new DOMStructure(xsl))));
      } else {
        // Any other string is a transform algorithm URI that takes no parameters, such as
        // enveloped, base64 or a canonicalization.
        ts.add(FAC.newTransform(t, (TransformParameterSpec) null));
      }
    }
    // The reference always digests with SHA-1 and has no Id or Type.
    Reference ref = FAC.newReference(uri, FAC.newDigestMethod(DigestMethod.SHA1, null), ts, null, null);
    javax.xml.crypto.dsig.SignedInfo si = FAC.newSignedInfo(
        FAC.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
        FAC.newSignatureMethod(method, hmacLength == null ? null
            : new javax.xml.crypto.dsig.spec.HMACParameterSpec(hmacLength)), Collections.singletonList(ref));
    javax.xml.crypto.dsig.keyinfo.KeyInfo ki = null;
    if (publicKey != null) {
      // KeyInfo is made only when a public key is set, holding a single KeyValue built from it.
      KeyInfoFactory kif = FAC.getKeyInfoFactory();
      ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(publicKey)));
    }
    List<XMLObject> objects = null;
    DOMSignContext ctx;
    if (objectXml != null) {
      // The object's content is imported into doc before the root is removed, so the Signature
      // becomes the document element and carries the content in an Object with Id "obj".
      Element content = (Element) doc.importNode(parse(objectXml).getDocumentElement(), true);
      objects = Collections.singletonList(FAC.newXMLObject(
          Collections.singletonList(new DOMStructure(content)), "obj", null, null));
      doc.removeChild(doc.getDocumentElement());
      ctx = new DOMSignContext(key, doc);
    } else {
      // In the enveloped case the Signature is appended inside the existing root element.
      ctx = new DOMSignContext(key, doc.getDocumentElement());
    }
    if (detached != null) {
      final javax.xml.crypto.URIDereferencer deref = FAC.getURIDereferencer();
      // Only URIs beginning "file:" get the detached bytes, which are the ones captured when sign
      // runs; everything else goes to the default dereferencer.
      ctx.setURIDereferencer((r, c) -> r.getURI().startsWith("file:")
          ? new javax.xml.crypto.OctetStreamData(new ByteArrayInputStream(detached))
          : deref.dereference(r, c));
    }
    // Signature elements get the ds prefix, which tests rely on when they search the signed text.
    ctx.setDefaultNamespacePrefix("ds");
    FAC.newXMLSignature(si, ki, objects, null, null).sign(ctx);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An identity transformer serializes the signed DOM to bytes.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }
}
