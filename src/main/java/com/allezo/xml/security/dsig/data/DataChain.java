/*
 * Presents the result of running a DataProcessor over another Data as Data in its own right, so
 * processing steps can be stacked. Each writeTo forwards the wrapped data and the target to the
 * processor, which does the actual work. Its URI is the empty string.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.InputStream;
import java.io.OutputStream;

public class DataChain extends Data {
	private Data data_;
	private DataProcessor processor_;
	
	public DataChain(Data data, DataProcessor processor) {
		super("");
		data_ = data;
		processor_ = processor;
	}

	public InputStream getInputStream() {
		return null;
	}
	
	public XmlCursor getCursor() {
		return null;
	}
	
	public boolean getCursorWithComments() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Whether the Output overload may be used depends only on the processor.
	 */
	public boolean canWriteToOutput() {
		return processor_.canWriteToOutput();
	}
	
	public void writeTo(ProcessContext context, OutputStream out)
		throws Exception
	{
		processor_.process(context, data_, out);
	}
	
	public void writeTo(ProcessContext context, Output output)
		throws Exception
	{
		processor_.process(context, data_, output);
	}
}
