/*
 * Reads and writes the DSAKeyValue content of a key description and turns it into a Java DSA
 * public key. readContent walks the child elements in a fixed order and keeps each value as a
 * CryptoBinary. It then builds the key from Y together with P, Q and G. writeContent emits the
 * stored values in the same order and skips the optional ones that are null.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DsaKeyValue extends KeyValue {
	public static final String VALUE_NAME = "DSAKeyValue";
	
	private CryptoBinary p_;
	private CryptoBinary g_;
	private CryptoBinary q_;
	private CryptoBinary y_;
	private CryptoBinary j_;
	private CryptoBinary seed_;
	private CryptoBinary pgenCounter_;
	/**
	 * Set at the end of readContent; null before that succeeds.
	 */
	private DSAPublicKey publicKey_;
	
	public String getValueElementName() {
		return VALUE_NAME;
	}
	
	public ReferentType getReferentType() {
		return ReferentType.DSA_KEYVALUE;
	}
	
	public PublicKey getPublicKey() {
		return publicKey_;
	}
	
	public CryptoBinary getP() {
		return p_;
	}
	
	public CryptoBinary getQ() {
		return q_;
	}
	
	public CryptoBinary getG() {
		return g_;
	}
	
	public CryptoBinary getY() {
		return y_;
	}
	
	public CryptoBinary getJ() {
		return j_;
	}
	
	public CryptoBinary getSeed() {
		return seed_;
	}
	
	public CryptoBinary getPgenCounter() {
		return pgenCounter_;
	}

    protected void readContent(ReadContext context)
            throws XmlParseException, XmlSignatureException
    {
        // Clears every field first so values from an earlier read never mix with this one.
        p_ = null;
        q_ = null;
        g_ = null;
        y_ = null;
        j_ = null;
        seed_ = null;
        pgenCounter_ = null;
        publicKey_ = null;
        context.toRequiredFirstChildElement();
        // P and Q appear only as a pair. Once P is seen, Q must be the next sibling, and a further
        // sibling (G or Y) is required after it.
        if(context.matchName("P")) {
            p_ = context.getCryptoBinaryValue();
            context.toRequiredNextSiblingElement("Q");
            q_ = context.getCryptoBinaryValue();
            context.toRequiredNextSiblingElement();
        }
        if(context.matchName("G")) {
            g_ = context.getCryptoBinaryValue();
            context.toRequiredNextSiblingElement();
        }
        // Y is mandatory; for example, children P, Q, Y parse with G left null.
        context.checkName("Y");
        y_ = context.getCryptoBinaryValue();
        // After Y every element is optional, so running out of siblings ends parsing rather than
        // failing.
        boolean hasMoreSiblings = context.toNextSiblingElement();
        if(hasMoreSiblings && context.matchName("J")) {
            j_ = context.getCryptoBinaryValue();
            hasMoreSiblings = context.toNextSiblingElement();
        }
        // Any element left after Y and the optional J must be Seed, followed by PgenCounter.
        if(hasMoreSiblings) {
            context.checkName("Seed");
            seed_ = context.getCryptoBinaryValue();
            context.toRequiredNextSiblingElement("PgenCounter");
            pgenCounter_ = context.getCryptoBinaryValue();
        }
        
        // P, Q and G go into the spec as null when their elements were absent.
        DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y_.getNumber(),
                p_ == null ? null : p_.getNumber(),
                q_ == null ? null : q_.getNumber(),
                g_ == null ? null : g_.getNumber());
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            publicKey_ = (DSAPublicKey)generatePublicKey(keyFactory, keySpec);
        } catch(NoSuchAlgorithmException e) {
            throw new XmlSignatureException(e);
        }
    }
	
	protected void writeContent(Output output) 
		throws IOException 
	{
		// Q is written whenever P is, mirroring the pair rule in readContent; Seed and PgenCounter
		// are handled the same way.
		if(p_ != null) {
			writeCryptoBinary(output, "P", p_);
			writeCryptoBinary(output, "Q", q_);
		}
		if(g_ != null) {
			writeCryptoBinary(output, "G", g_);
		}
		writeCryptoBinary(output, "Y", y_);
		if(j_ != null) {
			writeCryptoBinary(output, "J", j_);
		}
		if(seed_ != null) {
			writeCryptoBinary(output, "Seed", seed_);
			writeCryptoBinary(output, "PgenCounter", pgenCounter_);
		}
	}
}
