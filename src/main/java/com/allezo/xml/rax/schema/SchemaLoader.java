/*
 * Loads XML schemas into native memory, lists them and unloads them through static native calls. A
 * non-zero native status is turned into an XmlConfigException by RaxErrorCode. The native library
 * is loaded when the class initializes, before any of these calls can run. A SchemaResolver set
 * here is kept in a static field and consulted by resolveSchema; setting it also registers the
 * native hook.
 */
package com.allezo.xml.rax.schema;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.rax.RaxErrorCode;
import com.allezo.xml.rax.RaxLibLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 通过该类可以将XML schema载入内存，也可以列举或者卸载内存中的所有XML schema.
 */
public class SchemaLoader {
	static {
		// Must run before any native method below is bound or called.
		RaxLibLoader.load();
	}

	/**
	 * 将XML schema文件载入内存.
	 * @param fileName  XML schema文件的名称
	 */
	public static final void loadSchema(String fileName) throws XmlConfigException {
		int status = jLoadSchema(fileName);
		if (status != 0) {
			throw RaxErrorCode.createXmlConfigException(status);
		}
	}

	/**
	 * 将XML schema载入内存.
	 * @param inStream XML schema文件内容的字节流
	 * @param documentURI XML schema文件的URI
	 */
	public static final void loadSchema(InputStream inStream, String documentURI) throws IOException, XmlConfigException {
		int status;
		// The stream is read into fixed 20 KB chunks instead of one growing array; the native side
		// receives the chunk list, the chunk size and the byte count of the final chunk.
		ArrayList inBufs = new ArrayList();
		byte[] buf = new byte[BUF_SIZE];
		int numBytesInBuf = 0;
		int numBytesLeft = BUF_SIZE;
		if (documentURI == null) {
			documentURI = "";
		}
		int numBytes;
		// Each read fills the rest of the current chunk; a full chunk is stored and a new one
		// started. For 46080 bytes this gives two full 20480-byte chunks and a last chunk holding
		// 5120, so numBytesInBuf ends at 5120.
		while ((numBytes = inStream.read(buf, numBytesInBuf, numBytesLeft)) != -1) {
			numBytesInBuf += numBytes;
			if (numBytesInBuf < BUF_SIZE) {
				numBytesLeft -= numBytes;
				continue;
			} else {
				inBufs.add(buf);
				buf = new byte[BUF_SIZE];
				numBytesInBuf = 0;
				numBytesLeft = BUF_SIZE;	
			}
		}
		// A partly filled last chunk is added here; when the length is an exact multiple of 20480
		// no extra chunk is added and numBytesInBuf is 0, and an empty stream gives an empty
		// array.
		if (numBytesInBuf > 0) {
			inBufs.add(buf);
		}
		status = jLoadSchema(inBufs.toArray(), BUF_SIZE, numBytesInBuf, documentURI);
		if (status != 0) {
			throw RaxErrorCode.createXmlConfigException(status);
		}
	}

	/**
	 * 将XML schema载入内存.
	 * @param schema XML schema文件内容的字节形式
	 * @param length XML schema字节形式的长度
	 * @param documentURI XML schema文件的URI
	 */
	public static final void loadSchema(byte[] schema, int length, String documentURI) throws XmlConfigException {
		// A null URI is passed on as an empty string, as in the stream overload.
		if (documentURI == null) {
			documentURI = "";
		}
		int status = jLoadSchema(schema, length, documentURI);
		if (status != 0) {
			throw RaxErrorCode.createXmlConfigException(status);
		}
	}

	public static String[] listSchemas() {
		return jListSchemas();
	}

	//卸载内存中给定target namespace的XML schema.
	public static final void unloadSchema(String targetNamespace) {
		jUnloadSchema(targetNamespace);
	}

	//卸载内存中所有的XML schema.
	public static final void unloadAllSchemas() {
		jUnloadAllSchemas();
	}

	/**
	 * 设置一个自定义的SchemaResolver对象，类似于SAX中设置自定义的EntityResolver对象.
	 * @param schemaResolver SchemaResolver实现类的实例
	 * 参见{@link SchemaResolver}
	 */
	public static final void setSchemaResolver(SchemaResolver schemaResolver) {
		// Registers the native hook before storing the resolver; passing null clears the Java
		// side, after which resolveSchema returns null.
		jSetSchemaResolver();
		resolver = schemaResolver;
	}

	/**
	 * Delegates to the stored resolver; null means either no schema was found or no resolver is
	 * set.
	 */
	static final byte[] resolveSchema(String namespaceURI, String locationHint, String baseURI) {
		if (resolver != null) {
			return resolver.resolveSchema(namespaceURI, locationHint, baseURI);
		} else {
			return null;
		}
	}

	private static native int jLoadSchema(String fileName);
	private static native int jLoadSchema(Object[] buffers, int bufSize, int numBytes, String documentURI);
	private static native int jLoadSchema(byte[] schema, int length, String documentURI);
	private static native String[] jListSchemas();
	private static native void jUnloadSchema(String targetNamespace);
	private static native void jUnloadAllSchemas();
	private static native void jSetSchemaResolver();

	/**
	 * Chunk size used by the stream overload, 20480 bytes.
	 */
	private static final int BUF_SIZE = 20 * 1024; // 20k
	private static SchemaResolver resolver = null;
}
