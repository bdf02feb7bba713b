package com.allezo.xml;

import com.allezo.io.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * XmlSource specifies an input to an XML service. It bundles
 * the information related to a XML document: its uri and a file, URL,
 * byte buffer, InputStream, Reader or SAX InputSource providing the content.
 * <pre> 
 * a) File handling: given a file, XmlSource will canonicalize the filename
 *    and create a URI whose protocol is 'file:'
 * b) URL handling: given a URL, XmlSource will use the URL as string
 *    and open the URL's stream when needed
 * c) Given an InputStream or Reader and an optional URI identifying the document
 * d) Given a byte buffer and an optional URI identifying the document</pre>
 * <p>The method getDocumentContent() stores the String representation of
 * the source XML document, which can then be accessed using getData().</p>
 */
public class XmlSource {
	/**
	 * Creates an XmlSource for an uri.
	 * @param uri the URI of the XML source content (must not be null)
	 */
	public XmlSource(String uri) {
		// An empty uri is allowed; the byte, stream and reader constructors rely on this.
		if (uri==null) {
			throw new IllegalArgumentException("uri is null");
		}
		uri_=uri;	
	}
	
	/**
	 * Creates an XmlSource for a file. The uri property is set to
	 * 'file:&lt;canonical path&gt;'
	 * @param file the file (must not be null)
	 * @throws IOException Could not access the canonical path
	 */
	public XmlSource(File file) throws IOException {
		if (file==null) {
			throw new IllegalArgumentException("file is null");
		}
		file_=file;
		// getCanonicalPath() can throw IOException. On Windows, for example, C:\docs\a.xml becomes
		// "file:C:/docs/a.xml" after the replace below.
		uri_="file:"+file.getCanonicalPath();
		
		// Backslashes are turned into forward slashes so the uri uses URI path separators.
		if (File.separatorChar=='\\') {
			uri_=uri_.replace('\\','/');
		}
	}
	
	/**
	 * Creates an XmlSource for a URL. 
	 * @param url the URL (must not be null)
	 */
	public XmlSource(URL url) {
		// url must not be null; toExternalForm() is called before the uri check.
		this(url.toExternalForm());
		url_=url;
	}
	
	/**
	 * Creates an XmlSource for a byte buffer. 
	 * The uri is set to an empty String. For other options use the 
	 * #XmlSource(String uri, byte[]) constructor.
	 * @param bytes the byte buffer (must not be null)
	 */
	public XmlSource(byte[] bytes) {
		this("", bytes);
	}
	
	/**
	 * Creates an XmlSource for a byte buffer.
	 * @param uri the URI of the XML source
	 * @param bytes the byte buffer (must not be null)
	 */
	public XmlSource(String uri, byte[] bytes) {
		this(uri);
		// The array is stored as given, not copied.
		bytes_=bytes;
	}
	
	/**
	 * Creates an XmlSource for a InputStream that will not be closed on call of 
	 * cleanup(). The uri is set to an empty String. For other options use the 
	 * #XmlSource(String uri, InputStream in, boolean closeInput) constructor.
	 * @param in the InputStream (must not be null)
	 */
	public XmlSource(InputStream in) {
		this("", in, false);
	}
	
	/**
	 * Creates an XmlSource for a InputStream with a user provided URI. Set <i>closeInput</i>
	 * to true if you want to enable the call to close() of the InputStream when calling
	 * the cleanup() method of XmlSource.
	 * @param uri the URI of the XML source from which the InputStream is generated
	 * @param in the InputStream (must not be null)
	 * @param closeInput true if the InputStream should be closed by cleanup()
	 */
	public XmlSource(String uri, InputStream in, boolean closeInput) {
		this(uri);
		if (in==null) {
			throw new IllegalArgumentException(
				"InputStream is null (uri='"+uri+"')");
		}
		inputStream_=in;
		closeInput_=closeInput;
	}
	
	/**
	 * Creates an XmlSource for a Reader with a user provided URI. Set <i>closeInput</i>
	 * to true if you want to enable the call to close() of the Reader when calling
	 * the cleanup() method of XmlSource.
	 * @param uri the URI of the XML source from which the Reader is generated
	 * @param reader the Reader (must not be null)
	 * @param closeInput true if the Reader should be closed by cleanup()
	 * @param encoding the optional encoding of the reader's content (may be null)
	 */
	public XmlSource(String uri, Reader reader, boolean closeInput, String encoding) {
		this(uri);
		if (reader==null) {
			throw new IllegalArgumentException("reader is null (uri='"+uri+"')");
		}
		reader_=reader;
		readerEncoding_=encoding;
		closeInput_=closeInput;
	}
	
	/**
	 * Creates an XmlSource for a InputSource with a user provided systemId as uri.
	 * @param inputSource the InputSource (must not be null) and must have a systmeId
	 */
	public XmlSource(InputSource inputSource) {
		if (inputSource==null) {
			throw new IllegalArgumentException("InputSource is null");
		}
		
		// The systemId is required because it becomes uri_, which every other code path assumes is
		// non-null.
		if (inputSource.getSystemId()==null) {
			throw new IllegalArgumentException("InputSource has no systemId");
		}
		
		uri_=inputSource.getSystemId();
		reader_=inputSource.getCharacterStream();
		readerEncoding_=inputSource.getEncoding();
		inputStream_=inputSource.getByteStream();
		// inputSource_ must be set before populateInputSource(), which writes the opened stream
		// into it.
		inputSource_=inputSource;
		
		// If the InputSource has neither stream, a stream is opened from the systemId. If opening
		// fails, the parser is left to resolve the systemId itself.
		if (reader_==null && inputStream_==null) {
			populateInputSource();
		}
	}
	
	/** Gets the URI for this XML source. */
	public String getUri() {
		return uri_;
	}
	
	/** Gets File object if used to constructed this instance or null. */
	public File getFile() {
		return file_;
	}
	
	/** Gets URL object if used to constructed this instance or null. */
	public URL getUrl() {
		return url_;
	}
	
	/** Gets byte array this instance or null. */
	public byte[] getBytes() {
		return bytes_;
	}
	
	/**
	 * Gets a SAX InputSource for the XmlSource. Its systemId is set to getUri().
	 */
	public InputSource getInputSource() throws IOException {
		// The InputSource is built once and cached until cleanup() clears it.
		if (inputSource_==null) {
			inputSource_=new InputSource(uri_);
			if (reader_!=null) {
				inputSource_.setCharacterStream(reader_);
				inputSource_.setEncoding(readerEncoding_);
			} else {
				if (inputStream_!=null) {
					inputSource_.setByteStream(inputStream_);
				} else {
					// inputSource_ is already assigned above, which populateInputSource() needs.
					populateInputSource();
				}
			}
		}
		return inputSource_;
	}
	
	/**
	 * Gets the InputStream if provided or opened, otherwise null.
	 */
	public InputStream getInputStream() {
		return inputStream_;
	}
	
	/**
	 * Gets the Reader if provided
	 */
	public Reader getReader() {
		return reader_;
	}
	
	/**
	 * Gets the encoding property of the Reader if provided. Both reader and encoding may be NULL. 
	 */
	public String getReaderEncoding() {
		return readerEncoding_;
	}
	
	/**
	 * Gets the data of the XmlSource, e.g. implementation-specific objects.
	 */
	public Object getData() {
		return data_;
	}
	
	/**
	 * Sets the data of the XmlSource, e.g. implementation-specific objects.
	 */
	public void setData(Object data) {
		data_=data;
	}
	
	/**
	 * Gets the document content as String and stores the contents
	 * in the data field. Closes the input after reading - same as cleanup().
	 * The return value is the same as getData() but should be prefered for clarity reasons.
	 * @throws IOException The underlying input threw an IOException
	 */
	public String getDocumentContent() throws IOException {
		// A String stored earlier is returned without reading again. Any other data type raises
		// IllegalStateException.
		if (data_!=null) {
			if (!(data_ instanceof String)) {
				throw new IllegalStateException("document is not a string: "+data_);	
			}
		} else if (reader_!=null) {
		        data_ = FileUtil.read(reader_);
		        // cleanup() closes only inputs this object owns, but it always drops the reader
		        // and stream. Afterwards the content is available only through data_.
		        cleanup();
		} else {
		        // With no stream yet, one is opened from the file, URL, bytes or uri; that stream
		        // is then owned and gets closed.
		        if (inputStream_==null) {
		                openInputStream();
		        }
		        data_ = FileUtil.read(inputStream_);
		        cleanup();
		}
		
		return (String)data_;
	}

	/**
	 * Opens an InputStream for this XML source. This method
	 * will resolve references to files, URLs and bytes, creates the InputStream and returns it.
	 * @return InputStream of this XmlSource
	 */
	public InputStream openInputStream() throws IOException {
		// Any stream opened here is owned, so cleanup() will close it.
		closeInput_=true;
		// Sources are tried in this order: file, URL, byte array, then uri.
		if (file_!=null) {
			inputStream_=new BufferedInputStream(new FileInputStream(file_));
		} else if (url_!=null) {
			inputStream_=url_.openStream();
		} else if (bytes_!=null) {
			inputStream_=new ByteArrayInputStream(bytes_);
		} else {
			inputStream_=openInputStream(uri_);
		}
		return inputStream_;
	}

	/**
	 * Opens an InputStream using an URI.
	 * <ul>
	 * <li> Strips a 'file:' prefix and opens the file if it exists or the uri contains no ':'
	 * <li> Otherwise opens a URL connection and returns its InputStream
	 * </ul>
	 * @param uri URI
	 * @return InputStream of this XmlSource
	 */
	public static InputStream openInputStream(String uri) throws IOException {
		// A "file:" prefix is removed, e.g. "file:/tmp/a.xml" becomes /tmp/a.xml. Relative names
		// are resolved against the working directory.
		File file=new File(uri.startsWith("file:") ? uri.substring(5) : uri);
		file=file.getAbsoluteFile();
		// A name without ':' is always treated as a file, even if it is missing, so the error is
		// FileNotFoundException rather than MalformedURLException. A Windows path such as C:\a.xml
		// contains ':' and is opened as a file only if it exists.
		if (file.exists() || uri.indexOf(':')==-1) {
			return new BufferedInputStream(new FileInputStream(file));
		}

		URL url=new URL(uri);
		return url.openStream();
	}
	
	/**
	 * Opens the input stream and sets it as byte stream of the InputSource.
	 */
	private void populateInputSource() {
		// An IOException is swallowed. The InputSource then keeps only its systemId.
		try {
			openInputStream();
			inputSource_.setByteStream(inputStream_);
		} catch (IOException exc) {
			// cannot create inputStream from XmlSource, SAX parser may do it with uri
		}
	}
	
	/**
	 * May be used by an XmlSource consumer to remember the
	 * parser that consumed this source.
	 * @param parser the parser.
	 */
	public void setParser(Object parser) {
		parser_=parser;
	}
	
	/**
	 * Gets the parser set previously by setParser.
	 */
	public Object getParser() {
		return parser_;
	}

	/**
	 * Calls cleanup();
	 */
	protected void finalize() throws Throwable {
		// At garbage collection this releases only streams that this object owns.
		cleanup();
	}

	/* 
	 * Closes input stream and/or reader if they are to be closed and
	 * releases them. May be called several times.
	 */
	public void cleanup() {
		if (closeInput_) {
			FileUtil.close(inputStream_);
			FileUtil.close(reader_);
		}
		// References are dropped regardless of ownership. A later read reopens from the file, URL,
		// bytes or uri; a caller-supplied stream or reader is not used again.
		inputSource_=null;
		inputStream_=null;
		reader_=null;
	}

	/**
	 * Calls cleanup() and then openInputStream().
	 */
	public void reset() throws IOException {
		// cleanup() must run first so that an owned stream is closed before it is replaced.
		cleanup();
		openInputStream();		
	}	
	
	/** Gets a debug/error reporting information
	 *  @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer s=new StringBuffer();
		s.append("XmlSource[uri:\"");
		s.append(uri_);
		s.append('"');
		
		append(s, "inputStream", inputStream_);
		append(s, "reader", reader_);
		append(s, "data", data_);
		append(s, "bytes", bytes_);
		s.append(']');
		
		return s.toString();
	}
	
	/** Provides debug info */
	private void append(StringBuffer s, String what, Object object) {
		// Only the class name is printed, never the content, so the output stays short for large
		// inputs.
		if (object!=null) {
			s.append(", ");
			s.append(what);
			s.append(":");
			s.append(object.getClass().getName());
		}
	}
	
	
	private String uri_;  // e.g., absolute file name or URL.
	private File file_; // reference to the file if XmlSource was constructed with file name 
	private URL url_;	// reference to url if XmlSource was constructed with url name
	private InputStream inputStream_; // input stream holding the byte codes
	private Reader reader_; // reader supplying the data
	private String readerEncoding_; //  specifies the encoding of the reader_ content
	
	/** 
	 * False if inputStream_ and reader_ have been provided by caller
	 * and are not to be closed. Enables cleanup() to do nothing for these streams
	 */
	private boolean closeInput_; 
	private Object parser_; // parser (factory) instance set by a consumer
	private Object data_; // document data, e.g. the document content as String
	private byte[] bytes_; // array of byte codes
	private InputSource inputSource_; // SAX input source
}
