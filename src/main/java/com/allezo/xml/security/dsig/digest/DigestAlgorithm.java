/*
 * Computes a message digest over a Data using the Java MessageDigest named at construction, paired
 * with its XML Signature algorithm URI. digest reads the data's input stream directly when one is
 * offered. Otherwise it lets the data write itself into a DigestOutputStream that feeds every byte
 * to the digest.
 */
package com.allezo.xml.security.dsig.digest;

import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestAlgorithm extends Algorithm {
	private String instanceName_;
	
	/**
	 * Shared by all callers; the instance keeps no digest state, since createDigest makes a new
	 * MessageDigest on every call.
	 */
	public static final DigestAlgorithm SHA1 = 
		new DigestAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1", "SHA1");
	
	protected DigestAlgorithm(String uri, String instanceName) {
		super(uri);
		instanceName_ = instanceName;
	}
	
	public byte[] digest(ProcessContext context, Data data) 
		throws Exception 
	{
		if(data.canProvideInputStream()) {
			return digestInputStream(data.getInputStream());
		} else {
			return digestOutputStream(context, data);
		}
	}
	
	protected MessageDigest createDigest() 
		throws NoSuchAlgorithmException 
	{
		return MessageDigest.getInstance(instanceName_);
	}
	
	protected byte[] digestInputStream(InputStream in)
		throws IOException, NoSuchAlgorithmException
	{
		MessageDigest md = createDigest();
		// Reads in 1024-byte chunks until read returns -1 and leaves the stream open; an empty
		// stream yields the digest of zero bytes.
		byte [] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1) {
			md.update(buffer, 0, read);
		}
		return md.digest();
	}
	
	protected byte[] digestOutputStream(ProcessContext context, Data data)
		throws Exception
	{
		MessageDigest md = createDigest();
		DigestOutputStream out = new DigestOutputStream(md);
		data.writeTo(context, out);
		return md.digest();
	}
}
