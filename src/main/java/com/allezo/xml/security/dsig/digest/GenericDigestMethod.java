/*
 * Computes a digest of signature data in one of two ways: by reading the data's input stream, or
 * by having the data write itself into a digesting output stream. Each call creates a new
 * MessageDigest under the subclass's algorithm name, using the context's provider or the default
 * one when none is set. When the context has a debug reference stream, the hashed bytes are also
 * copied to it.
 */
package com.allezo.xml.security.dsig.digest;

import com.allezo.io.FileUtil;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.data.Data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public abstract class GenericDigestMethod extends DigestMethod {

	public GenericDigestMethod() {
		super();
	}

	public byte[] digest(ProcessContext context, Data data) throws Exception {
		if (data.canProvideInputStream()) {
			return digestInputStream(context, data.getInputStream());
		} else {
			return digestOutputStream(context, data);
		}
	}

	public abstract String getDigestName();

	protected MessageDigest createDigest(Provider securityProvider)	throws NoSuchAlgorithmException {
		if (securityProvider == null) {
			return MessageDigest.getInstance(getDigestName());
		} else {
			return MessageDigest.getInstance(getDigestName(), securityProvider);
		}
	}

	protected byte[] digestInputStream(ProcessContext context, InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = createDigest(context.getSecurityProvider());
		OutputStream resultOut = context.getDebugReferenceOutputStream();
		if (resultOut == null) {
			// Only the count returned by read is hashed, so a 2500-byte stream gives updates of
			// 1024, 1024 and 452.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
		} else {
			DigestInputStream digestIn = new DigestInputStream(in, md);
			FileUtil.copy(digestIn, resultOut);
		}
		return md.digest();
	}

	protected byte[] digestOutputStream(ProcessContext context, Data data) throws Exception {
		MessageDigest md = createDigest(context.getSecurityProvider());
		OutputStream out;
		OutputStream debugOut = context.getDebugReferenceOutputStream();
		if (debugOut == null) {
			out = new DigestOutputStream(md);
		} else {
			// Qualified because the unqualified DigestOutputStream here names this package's own
			// class.
			out = new java.security.DigestOutputStream(debugOut, md);
		}
		data.write(context, out);
		return md.digest();
	}
}
