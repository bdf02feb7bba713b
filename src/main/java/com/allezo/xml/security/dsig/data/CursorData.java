/*
 * Wraps an XML cursor as signature data that can be handed out as a cursor or serialized. Byte
 * output always goes through canonical XML (c14n), with the comment flag fixed at construction,
 * and is built on top of the Output-based writer.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.XmlResult;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.C14nOutput;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.OutputStream;

public class CursorData extends Data {
	private XmlCursor cursor_;
	private boolean withComments_;

	public CursorData(String uri, XmlCursor cursor, boolean withComments) {
		super(uri);
		if(cursor == null) {
			throw new IllegalArgumentException("cursor is null");
		}
		
		// Stores what duplicate() returns instead of the argument itself; getCursor and writeTo
		// both use this stored cursor.
		cursor_ = cursor.duplicate();
		withComments_ = withComments;
	}

	public boolean canProvideCursor() {
		return true;
	}
	
	public XmlCursor getCursor() {
		return cursor_;
	}
	
	public boolean getCursorWithComments() {
		return withComments_;
	}
	
	public boolean canWriteToOutput() {
		return true;
	}
	
	public void writeTo(ProcessContext context, Output output)
		throws Exception
	{
		cursor_.writeTo(output);
	}
	
	public void writeTo(ProcessContext context, OutputStream out)
		throws Exception
	{
		XmlResult result = new XmlResult(out);
		OutputFormat format = new OutputFormat();
		format.setMethod("c14n");
		format.setC14nWithComments(withComments_);
		C14nOutput output = new C14nOutput(format, result);
		// cleanup is in finally so it runs even when writing or endDocument throws; endDocument is
		// reached only after the whole cursor has been written.
		try {
			writeTo(context, output);
			output.endDocument();
		} finally {
			output.cleanup();
		}
	}
}
