/*
 * Abstract source of bytes or XML to be digested or signed, identified by a URI that must not be
 * null. Each optional capability is a pair: a can... test that returns false here and an accessor
 * that throws UnsupportedOperationException. Subclasses override both together, and callers check
 * the flag first.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Data {
	private String uri_;
	
	public Data(String uri) {
		if(uri == null) {
			throw new IllegalArgumentException("uri is null");
		}
		uri_ = uri;
	}
	
	public final String getUri() {
		return uri_;
	}

	public boolean canProvideInputStream() {
		return false;
	}
	
	public InputStream getInputStream()
		throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	public boolean canProvideCursor() {
		return false;
	}
	
	public XmlCursor getCursor() {
		throw new UnsupportedOperationException();
	}
	
	public boolean getCursorWithComments() {
		throw new UnsupportedOperationException();
	}
	
	public boolean canWriteToOutput() {
		return false;
	}
	
	public void writeTo(ProcessContext context, Output output)
		throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The one operation every subclass must implement; DigestAlgorithm falls back to it when no
	 * input stream is offered.
	 */
	abstract public void writeTo(ProcessContext context, OutputStream out)
		throws Exception;
}
