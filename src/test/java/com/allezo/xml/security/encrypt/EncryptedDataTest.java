/*
 * Round-trips content through a 3DES EncryptedData whose session key travels inside an
 * RSA-encrypted EncryptedKey, then checks the key-transport rules around it. The static RSA pairs
 * are made once; encryptWithCarriedKey builds and serializes the document, read parses it back,
 * and selecting supplies a context whose key selector resolves the name "rsa". Decryption follows
 * the KeyName "session" to the carried key, decrypts it with the selected private key, then
 * decrypts the data with the recovered 3DES key.
 */
package com.allezo.xml.security.encrypt;

import static org.junit.Assert.*;

import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.key.KeyInfo;
import com.allezo.xml.security.dsig.key.KeyName;
import com.allezo.xml.security.encrypt.method.Rsa15Method;
import com.allezo.xml.security.encrypt.method.TripleDesMethod;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptedDataTest {
  /**
   * Two independent RSA pairs: rsa encrypts the carried key, and other's private key is the wrong
   * key that must fail to unwrap it.
   */
  static KeyPair rsa, other;

  @BeforeClass
  public static void keys() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    rsa = g.generateKeyPair();
    other = g.generateKeyPair();
  }

  static KeyName name(String text) {
    KeyName n = new KeyName();
    n.setText(text);
    return n;
  }

  /**
   * The selector answers only the name "rsa" with the given key and hands every other name to the
   * inherited lookup, so a missing mapping surfaces as that lookup's behaviour.
   */
  static EncryptionContext selecting(final Key key) {
    EncryptionContext ctx = new EncryptionContext();
    ctx.setKeySelector(new KeySelector() {
      public Key getKeyForName(String name) throws XmlSecurityException {
        return "rsa".equals(name) ? key : super.getKeyForName(name);
      }
    });
    return ctx;
  }

  /** A 3DES EncryptedData whose key is carried in an EncryptedKey under the RSA public key. */
  static byte[] encryptWithCarriedKey(byte[] plain, boolean prefixed) throws Exception {
    // A fresh 3DES session key encrypts the plain bytes as element content before any key
    // transport is set up.
    TripleDesMethod des = new TripleDesMethod();
    des.generateKey();
    EncryptedData data = new EncryptedData();
    data.setType(EncryptedData.TYPE_CONTENT);
    data.setMethod(des);
    data.encrypt(plain);

    Rsa15Method rsa15 = new Rsa15Method();
    rsa15.setKey(rsa.getPublic());
    EncryptedKey key = new EncryptedKey();
    key.setMethod(rsa15);
    key.setCarriedKeyName("session");
    key.getKeyInfo().addItem(name("rsa"));
    // The serialized 3DES key is RSA-encrypted under the public key and stored as the
    // EncryptedKey's cipher value; its KeyInfo names "rsa" so the decrypting selector can find the
    // matching private key.
    key.getCipherData().getValue().setBytes(rsa15.encrypt(new EncryptionContext(), des.serializeKey()));
    // The KeyName "session" equals the carried key name set above, which is how the data is tied
    // to this EncryptedKey when it is read back.
    data.getKeyInfo().addItem(name("session"));
    data.getKeyInfo().addItem(key.asKeyItem());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Both write overloads are exercised: the one-argument form here and the three-argument form
    // with nulls in keyTransportRules.
    if (prefixed) {
      data.write(new XmlResult(out));
    } else {
      data.write(new XmlResult(out), null, null);
    }
    return out.toByteArray();
  }

  static EncryptedData read(byte[] xml) throws Exception {
    EncryptedData data = new EncryptedData();
    data.read(new XmlSource(xml));
    return data;
  }

  @Test
  public void encryptWriteReadDecrypt() throws Exception {
    byte[] doc = "<order id='1'><item>\u00e9t\u00e9</item></order>".getBytes("UTF-8");
    byte[] xml = encryptWithCarriedKey(doc, true);
    EncryptedData data = read(xml);
    assertEquals(EncryptedData.TYPE_CONTENT, data.getType());
    assertTrue(data.getMethod() instanceof TripleDesMethod);
    assertArrayEquals(doc, data.decrypt(selecting(rsa.getPrivate())));
    // read through the pure Java cursor factory as well
    XmlSource source = new XmlSource(xml);
    // The same bytes are parsed a second time through a cursor from the model cursor factory, and
    // must decrypt identically.
    source.setData(CursorFactory.newInstance("com.allezo.xml.model.ModelCursorFactory").createCursor(source));
    data = new EncryptedData();
    data.read(source);
    assertArrayEquals(doc, data.decrypt(selecting(rsa.getPrivate())));
    try {
      // Unwrapping the carried key with the other pair's private key fails inside RSA padding and
      // must raise GeneralSecurityException.
      read(xml).decrypt(selecting(other.getPrivate()));
      fail("wrong key");
    } catch (GeneralSecurityException e) {
      // RSA padding of the carried key does not check out
    }
  }

  @Test
  public void tripleDesPadding() throws Exception {
    TripleDesMethod des = new TripleDesMethod();
    des.generateKey();
    byte[] bytes = "0123456789abcdef".getBytes();
    // Slices of 0 to 9 bytes from offset 3 cross a block boundary: len 7 gives 8 + 8 = 16 bytes,
    // and len 8 gives 8 + 16 = 24 because a full block still gets a whole block of padding.
    for (int len = 0; len <= 9; len++) {
      EncryptedData data = new EncryptedData();
      data.setMethod(des);
      data.encrypt(null, bytes, 3, len);
      byte[] cipher = data.getCipherData().getValue().getBytes();
      // an 8 byte IV, then the data padded to whole blocks with at least one byte
      assertEquals(8 + (len / 8 + 1) * 8, cipher.length);
      byte[] plain = des.decrypt(new EncryptionContext(), cipher);
      assertEquals(new String(bytes, 3, len), new String(plain));
    }
    // the serialized key decrypts the same cipher text
    EncryptedData data = new EncryptedData();
    data.setMethod(des);
    data.encrypt(bytes);
    TripleDesMethod copy = new TripleDesMethod();
    // A second method loaded from the serialized key must read cipher text made with the first.
    copy.setKey(des.serializeKey());
    assertArrayEquals(bytes, copy.decrypt(new EncryptionContext(), data.getCipherData().getValue().getBytes()));
  }

  @Test
  public void keyTransportRules() throws Exception {
    byte[] xml = encryptWithCarriedKey("x".getBytes(), false);
    KeyInfo info = read(xml).getKeyInfo();
    // A lookup by carried name finds the key, a null name takes the only one present, and an
    // unknown name yields null.
    EncryptedKey key = EncryptedKey.extractEncryptedKey(info, "session");
    assertNotNull(key);
    assertSame(key, EncryptedKey.extractEncryptedKey(info, null));
    assertNull(EncryptedKey.extractEncryptedKey(info, "other"));
    // 24 bytes is a full three-key 3DES key.
    assertEquals(24, key.getDecryptedKeyBytes(selecting(rsa.getPrivate())).length);
    try {
      // no selector for the RSA key's name
      read(xml).decrypt();
      fail("no key");
    } catch (XmlSecurityException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("rsa"));
    }
    try {
      new TripleDesMethod().setKey(rsa.getPublic());
      fail("RSA key for 3DES");
    } catch (XmlSecurityException e) {
      // the key's algorithm must match the cipher
    }
    // Sixteen zero bytes of cipher text with an empty KeyInfo: decryption has no KeyName to follow
    // and must stop before touching the cipher.
    EncryptedData bare = new EncryptedData();
    bare.setMethod(new TripleDesMethod());
    bare.getCipherData().getValue().setBytes(new byte[16]);
    try {
      bare.decrypt();
      fail("no KeyName");
    } catch (XmlSecurityException e) {
      // nothing names a carried key
    }
  }
}
