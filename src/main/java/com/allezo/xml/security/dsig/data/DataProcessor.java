/*
 * A transformation step applied to a Data that writes its result either as raw bytes or to a
 * structured Output. The Output form is meant for when canWriteToOutput is true.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.OutputStream;

public interface DataProcessor {
	public boolean canWriteToOutput();
	public void process(ProcessContext context, Data data, OutputStream out)
		throws Exception;
	public void process(ProcessContext context, Data data, Output output)
		throws Exception;
}
