/*
 * Data backed by a caller-supplied InputStream that must not be null, offered both directly and by
 * copying it to an output stream.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.io.FileUtil;
import com.allezo.xml.security.dsig.ProcessContext;

import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamData extends Data {
	private InputStream in_;
	
	public InputStreamData(String uri, InputStream in) {
		super(uri);
		if(in == null) {
			throw new IllegalArgumentException("InputStream is null");
		}
		in_ = in;
	}
	
    public boolean canProvideInputStream() {
    	return true;
    }
    
    public InputStream getInputStream()
    	throws Exception
    {
    	// Hands out the same stream that writeTo copies from, so both share one read position.
    	return in_;
    }
    
    public void writeTo(ProcessContext context, OutputStream out) 
    	throws Exception 
    {
    	FileUtil.copy(in_, out);
    }
}
