/*
 * Presents a DOM node as signature data that can be written either as events to an Output or as
 * serialized XML bytes to a stream. The stream form builds an XML Output over the stream, indented
 * as chosen at construction, and then writes through the Output form.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.XmlResult;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.pipe.Dom2OutputPipe;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.OutputStream;

import org.w3c.dom.Node;

public class DomData extends Data {
	private Node node_;
	private boolean indent_;
	
	public DomData(String uri, Node node, boolean indent) {
		super(uri);
		if(node == null) {
			throw new IllegalArgumentException("node is null");
		}
		
		node_ = node;
		indent_ = indent;
	}

	public boolean canWriteToOutput() {
		return true;
	}
	
	public void writeTo(ProcessContext context, Output output)
		throws Exception
	{
		Dom2OutputPipe.write(node_, output);
	}

	public void writeTo(ProcessContext context, OutputStream out)
		throws Exception
	{
		OutputFormat format = new OutputFormat("xml");
		format.setIndent(indent_);
		Output output = OutputFactory.createOutput(format, new XmlResult(out));
		try {
			writeTo(context, output);
			// Closes the document before cleanup. The finally block cleans up the output even when
			// writing throws.
			output.endDocument();
		} finally {
			output.cleanup();
		}
	}
}
