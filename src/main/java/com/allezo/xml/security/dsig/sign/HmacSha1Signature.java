/*
 * Implements HMAC-SHA1 as a java.security.Signature so it can run through the same sign and verify
 * paths as public-key signatures. The constructor hashes an over-long key, derives the inner and
 * outer padded keys and starts the inner digest with the inner pad. Updates extend that digest,
 * and engineSign finishes it, hashes the result again under the outer pad and then re-primes the
 * digest for the next message. The init methods ignore their keys, because the key is passed to
 * the constructor.
 */
package com.allezo.xml.security.dsig.sign;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * A SHA1 HMAC signature.
 * <p>This class needs a {@link java.security.Key} (or its raw bytes)
 * to produce the digest. The encoding of this Key is used as MAC key.
 *
 */
public class HmacSha1Signature extends Signature {
    protected HmacSha1Signature(Integer outputLength, Provider provider,
                                Key macKey)
    throws NoSuchAlgorithmException
    {
        this(outputLength, provider,
             macKey == null ? null : macKey.getEncoded());
    }

    protected HmacSha1Signature(Integer outputLength, Provider provider,
                                byte[] macKey)
    throws NoSuchAlgorithmException
    {
        super("HMAC");

        if (macKey == null) {
            throw new IllegalArgumentException("key is null");
        }

        digest_ = provider == null ? MessageDigest.getInstance("SHA1") :
                                     MessageDigest.getInstance("SHA1", provider);

        initOutputLength(outputLength);
        initKey(macKey);
    }

    /**
     * Stores the requested length in bits as a byte count, rounding down: 80 gives 10 bytes and
     * 100 gives 12, while null gives -1, which means the full 20-byte SHA-1 output.
     */
    private void initOutputLength(Integer outputLength)
    {
        if (outputLength == null) {
            byteLength_ = -1;
        } else {
            int n = outputLength.intValue();
            if (n < 8) {
                throw new IllegalArgumentException(
                        "output length must be greator or equals 8: " + outputLength);
            }
            byteLength_ = n / 8;
        }
    }

    private void initKey(byte[] macKey)
    {
        // A key longer than the 64-byte SHA-1 block is replaced by its 20-byte digest before
        // padding.
        if (macKey.length > SHA1_BLOCK) {
            digest_.reset();
            macKey = digest_.digest(macKey);
        }

        // create a MAC key of length SHA1_BLOCK
        byte[] k = new byte[SHA1_BLOCK];
        System.arraycopy(macKey, 0, k, 0, macKey.length);
        for (int i = macKey.length; i < SHA1_BLOCK; i++) {
            k[i] = 0;
        }

        ipad_ = new byte[SHA1_BLOCK];
        opad_ = new byte[SHA1_BLOCK];
        for (int i = 0; i < SHA1_BLOCK; i++) {
            ipad_[i] = (byte)(k[i] ^ 0x36);
            opad_[i] = (byte)(k[i] ^ 0x5C);
        }

        // calculate (K XOR ipad || message)
        digest_.reset();
        // The digest now holds the inner pad, so each later engineUpdate extends the inner hash;
        // initKey must run after digest_ is created.
        digest_.update(ipad_);
    }

    protected void engineInitVerify(PublicKey pubkey)
    throws InvalidKeyException
    {
        // no need initialization, we use a MessageDigest
    }

    protected void engineInitSign(PrivateKey privkey)
    throws InvalidKeyException
    {
        // no need for initialization, we use a MessageDigest
    }

    protected void engineUpdate(byte b)
    throws SignatureException
    {
        digest_.update(b);
    }

    protected void engineUpdate(byte b[], int off, int len)
    throws SignatureException
    {
        digest_.update(b, off, len);
    }

    protected byte[] engineSign()
    throws SignatureException
    {
        // calculate H( K XOR opad, H(K XOR ipad, text))
        byte[] d = digest_.digest();

        digest_.reset();
        digest_.update(opad_);
        digest_.update(d);

        byte[] result = digest_.digest();
        // Re-primes the digest with the inner pad so the same object can sign or verify another
        // message.
        digest_.update(ipad_);

        // Truncates to the leftmost byteLength_ bytes; with -1, or with a length of 20 or more,
        // the full digest is returned.
        if (byteLength_ > 0 && result.length > byteLength_) {
            byte[] newResult = new byte[byteLength_];
            System.arraycopy(result, 0, newResult, 0, byteLength_);
            result = newResult;
        }

        return result;
    }

    protected boolean engineVerify(byte[] sigBytes)
    throws SignatureException
    {
        // Consumes the pending data the way a sign call does, so the digest is ready for a new
        // message afterwards; the lengths must also match, so a truncated MAC is accepted only at
        // the configured length.
        return Arrays.equals(sigBytes, engineSign() );
    }

    protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    protected Object engineGetParameter(String param)
    throws InvalidParameterException
    {
        // we don't have parameters for our Signature implementation
        return null;
    }

    private MessageDigest digest_;
    private int byteLength_;
    private byte[] opad_;
    private byte[] ipad_;

    private static final int SHA1_BLOCK = 64;
}
