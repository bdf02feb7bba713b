/*
 * Encrypts the body of a SOAP envelope in place and checks that the output is the original
 * envelope with the body content swapped for an EncryptedData. The XPaths SoapMessage needs are
 * loaded before any message is built and unloaded in finally. Decryption uses a selector that
 * hands back the serialized 3DES key, and the test then checks two edge cases: an empty body, and
 * an envelope with no body.
 */
package com.allezo.xml.security.encrypt.soap;

import static org.junit.Assert.*;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.security.dsig.key.KeyInfo;
import com.allezo.xml.security.encrypt.EncryptedData;
import com.allezo.xml.security.encrypt.EncryptionContext;
import com.allezo.xml.security.encrypt.KeySelector;
import com.allezo.xml.security.encrypt.method.TripleDesMethod;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SoapMessageTest {
  /**
   * Only the opening of the envelope; the expected output must start with exactly this text.
   */
  static final String ENV = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header/><s:Body>";
  /**
   * The body holds an escaped ampersand and two sibling elements, so the decrypted content must
   * come back byte for byte, escapes included.
   */
  static final String BODY = "<m:pay xmlns:m='urn:m' to='x'>10 &amp; 2</m:pay><m:note xmlns:m='urn:m'/>";

  @Test
  public void encryptBodyWritesAnEncryptedDataThatDecryptsToTheBody() throws Exception {
    SoapMessage.initXPaths(3);
    try {
      SoapMessage msg = new SoapMessage((ENV + BODY + "</s:Body></s:Envelope>").getBytes("UTF-8"));
      TripleDesMethod des = new TripleDesMethod();
      des.generateKey();
      EncryptedData data = new EncryptedData();
      data.setType(EncryptedData.TYPE_CONTENT);
      data.setMethod(des);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The written envelope keeps the header and wraps the body's children in a single
      // EncryptedData; release frees the message once writing is done.
      msg.encryptBody(null, data, out);
      msg.release();
      String written = out.toString("UTF-8");
      assertTrue(written, written.startsWith(ENV + "<xenc:EncryptedData"));
      assertTrue(written, written.endsWith("</xenc:EncryptedData></s:Body></s:Envelope>"));

      final byte[] key = des.serializeKey();
      EncryptionContext ctx = new EncryptionContext();
      ctx.setKeySelector(new KeySelector() {
        // The selector ignores the KeyInfo and returns the session key bytes directly.
        public byte[] getKeyBytes(EncryptionContext c, KeyInfo ki) { return key; }
      });
      EncryptedData back = new EncryptedData();
      // The text between the envelope prefix and the closing body tag is the EncryptedData element
      // alone.
      back.read(new XmlSource(written.substring(ENV.length(), written.indexOf("</s:Body>")).getBytes("UTF-8")));
      assertEquals(BODY, new String(back.decrypt(ctx), "UTF-8"));

      // An empty body has nothing to encrypt, so the envelope must come out unchanged.
      String emptyBody = "<s:Envelope xmlns:s='urn:s'><s:Body/></s:Envelope>";
      msg = new SoapMessage(emptyBody.getBytes("UTF-8"));
      out.reset();
      msg.encryptBody(null, data, out);
      msg.release();
      assertEquals(emptyBody, out.toString("UTF-8"));

      try {
        // The constructor itself rejects an envelope without a body.
        new SoapMessage("<s:Envelope xmlns:s='urn:s'><s:Header/></s:Envelope>".getBytes("UTF-8"));
        fail();
      } catch (XmlConfigException e) {
        assertEquals("soap-body not found", e.getMessage());
      }
    } finally {
      SoapMessage.unloadXPaths();
    }
  }
}
