package com.allezo.xml;

import com.allezo.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Describes the target of an XML output: a file, an OutputStream, a Writer or a user provided target.
 */
public class XmlResult {
	/**
	 * Creates an XmlResult for a file name.
	 * @param path the file name (must not be null)
	 * @throws IOException could not create the missing directories or open the file
	 */
	public XmlResult(String path) throws IOException {
		this(new File(path));
	}
	
	/**
	 * Creates an XmlResult for a file. 
	 * @param file the file (must not be null)
	 * @throws IOException could not create the missing directories or open the file
	 */
	public XmlResult(File file) throws IOException {
		// getParent() returns null for a bare name such as "out.xml". In that case no directory is
		// checked or created.
		String name=file.getParent();
		if (name!=null) {
			File dir=new File(name);
			if (dir.exists()) {
				if (!dir.isDirectory()) {
					throw new IOException("cannot create directory '"+dir+
						"' because a file with this name already exists"); 
				}
			} else {
				// mkdirs() creates every missing ancestor. A false result means the directory
				// still could not be made.
				if (!dir.mkdirs()) {
					throw new IOException("cannot create directory '"+dir+"' for output file '"+file+"'"); 
				}
			}
		}
		uri_=file.getAbsolutePath();
		file_=file;
		// The stream is opened here and truncates any existing file. Call cleanup() to close it.
		out_=new FileOutputStream(file);
		// File output is opened by this object, so cleanup() always closes it.
		closeOutput_=true;
	}
	
	/**
	 * Creates an XmlResult for a OutputStream that will not be closed on call of 
	 * cleanup(). The uri is set to an empty String. For other options use the 
	 * #XmlResult(String uri, OutputStream out, boolean closeOutput) constructor.
	 * @param out the OutputStream (must not be null)
	 */
	public XmlResult(OutputStream out) {
		this("", out, false);
	}
	
	/**
	 * Creates an XmlResult for a OutputStream with a user provided URI. Set <i>closeOutput</i>
	 * to true if you want to enabled the call to close() of the OutputStream when calling
	 * the cleanup() method of XmlResult. 
	 * @param uri the surrogate of the original URI of the XML source from which this ouput is generated
	 * @param out the OutputStream (must not be null)
	 * @param closeOutput true if the OutputStream should be closed by cleanup()
	 */
	public XmlResult(String uri, OutputStream out, boolean closeOutput) {
		if (uri==null) {
			throw new IllegalArgumentException("uri is null");
		}
		if (out==null) {
			throw new IllegalArgumentException("OutputStream is null");
		}
		uri_=uri;
		out_=out;
		closeOutput_=closeOutput;
	}
	
	/**
	 * Creates an XmlResult for a Writer that will not be closed on call of 
	 * cleanup(). The uri is set to an empty String. For other options use the 
	 * #XmlResult(String uri, Writer writer, boolean closeWriter) constructor.
	 * @param writer the Writer (must not be null)
	 */
	public XmlResult(Writer writer) {
		this("", writer, false);
	}
	
	/**
	 * Creates an XmlResult for a Writer with a user provided URI. Set <i>closeWriter</i>
	 * to true if you want to enabled the call to close() of the Writer when calling
	 * the cleanup() method of XmlResult. 
	 * @param uri the surrogate of the original URI of the XML source from which this ouput is generated
	 * @param writer the Writer (must not be null)
	 * @param closeWriter true if the Writer should be closed by cleanup()
	 */
	public XmlResult(String uri, Writer writer, boolean closeWriter) {
		if (uri==null) {
			throw new IllegalArgumentException("uri is null");
		}
		if (writer==null) {
			throw new IllegalArgumentException("writer is null");
		}
		uri_=uri;
		writer_=writer;
		closeOutput_=closeWriter;
	}
	
	/**
	 * Creates an XmlResult for a user provided target.
	 * @param target the arbitrary XML output target captured by this instance.
	 */
	public XmlResult(Object target) {
		// With a user target, uri, writer and stream all stay null, and cleanup() does nothing.
		target_=target;
	}
	
	/**
	 * Gets the uri identifying the result.
	 */
	public String getUri() {
		return uri_;
	}
	
	/**
	 * Gets the Writer
	 */
	public Writer getWriter() {
		return writer_;
	}
	
	/**
	 * Gets the OutputStream
	 */
	public OutputStream getOutputStream() {
		return out_;
	}
	
	/**
	 * Gets a user provided output target.
	 */
	public Object getTarget() {
		return target_;
	}	
	
	/**
	 * Reset the underlying OutputStream. If the Result is constructed from a file,
	 * a new FileOutputStream is opened. If the Result is constructed
	 * from a OutputStream which is an ByteArrayOutputStream, the ByteArrayOutputStream is reset.
	 * @return true if the output could be reset
	 * @throws IOException could not recreate FileOutputStream from file
	 */
	public boolean reset() throws IOException {
		if (file_!=null) {
	        	// A new FileOutputStream truncates the file, so output written earlier is
	        	// discarded.
	        	FileUtil.close(out_);
	        	out_ = new FileOutputStream(file_);
		        return true;
		}
		// Other stream types cannot be rewound, so the method reports false.
		if (out_ instanceof ByteArrayOutputStream) {
		        ((ByteArrayOutputStream)out_).reset();
		        return true;
		}
		return false;
	}

	/**
	 * If the output is to be closed, closes existing OutputStream
	 * and/or Writer. May be called multiple times.
	 */
	public void cleanup() {
		// Streams are closed only if this object owns them. The references are kept, so the
		// getters still return them afterwards.
		if (closeOutput_) {
			if (writer_!=null) {
				FileUtil.close(writer_);
			}
			if (out_!=null) {
				FileUtil.close(out_);
			}
		}
	}


	private String uri_;
	private File file_;
	private Writer writer_;
	private OutputStream out_;
	private boolean closeOutput_;
	private Object target_;
}
