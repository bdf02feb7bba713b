package com.allezo.xml.schema;

import com.allezo.xml.XMLErrorCode;
import com.allezo.xml.XMLLibLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
 *
 * The <code>SchemaLoader</code> class is an interface for loading and unloading
 * schemas -- as well as listing currently loaded schemas.
 *
 */

public class SchemaLoader {
	private static native String[] jListSchemas();
	private static native void jUnloadSchema(String thePublicID);
	private static native void jUnloadAllSchemas();

	private static native int jLoadSchema(byte[] schemaBytes, int theLength, String thePublicID);
	private static native int jLoadSchema(Object[] schemaBytes, int theLastChunkIndex, int theLastChunkLength, String thePublicID);
	private static native int jLoadSchema(String theURL);
	private static native void jSetSchemaResolver();
	/**
	 * Each chunk read from a stream is 20 * 1024 = 20480 bytes.
	 */
	private static final int BUF_SIZE = 20 * 1024;
	/**
	 * Null until setSchemaResolver is called; resolveSchema then returns null.
	 */
	private static SchemaResolver resolver = null;

static { XMLLibLoader.load(); }

	/**
	 * Loads an XML Schema with the given URL. This could be a URL or file pathname.
	 * Note that the format of a pathname depends on the
	 * underlying OS. For example, C:\foo\bar.xml should be written as
	 * file://c:/foo/bar.xml.
	 * @param theURL A URL, such as http://location or a link to a local
	 *     file like file://c:/foo/bar.xml.
	 * @exception SchemaLoadingException A problem occurred related to loading
	 *     the XML Schema. See {@link SchemaLoadingException}.
	 *
	 */
	public static final void loadSchema(String theURL) throws SchemaLoadingException {
		// Any nonzero code from the native loader becomes a SchemaLoadingException; zero means the
		// schema loaded.
		int errorCode;
		if ((errorCode = jLoadSchema(theURL)) != 0)
			throw new SchemaLoadingException(errorCode);
	}



	/**
	 * Loads an XML Schema from an InputStream. The stream is read in
	 * chunks of <code>BUF_SIZE</code> bytes.
	 * @param theSchemaStream An InputStream containing the entire XML Schema in sequential form.
	 * @param thePublicID A String used to identify the Schema.
	 * @exception SchemaLoadingException A problem occurred related to loading
	 *     the XML Schema. See {@link SchemaLoadingException}.
	 */
	public static final void loadSchema(InputStream theSchemaStream, String thePublicID) throws SchemaLoadingException {
		// The stream is read into 20480-byte chunks. Each full chunk is queued and replaced by a
		// fresh one. Only the last chunk may be partly filled.
		int errorCode;
		ArrayList byteArrays = new ArrayList();
		byte[] aByteArray = new byte[BUF_SIZE];
		int itemsRead = 0;
		int totalItemsRead = 0;
		int maxItemsToRead = BUF_SIZE;

		// A null public ID is passed to the native side as an empty string.
		if (thePublicID == null) {
			thePublicID = "";
		}
		try {
			// Each read starts at totalItemsRead and asks for at most the space left, so it never
			// writes past the chunk. For example, reads of 8000 and then 12480 bytes fill a chunk
			// exactly, since 8000 + 12480 = 20480.
			while((itemsRead = theSchemaStream.read(aByteArray, totalItemsRead, maxItemsToRead)) != -1) {
				totalItemsRead += itemsRead;
				if (totalItemsRead < BUF_SIZE) {
					maxItemsToRead -= itemsRead;
				} else {
					byteArrays.add(aByteArray);
					aByteArray = new byte[BUF_SIZE];
					// The count restarts for the new chunk, so totalItemsRead is always the fill
					// level of the current chunk.
					totalItemsRead = 0;
					maxItemsToRead = BUF_SIZE;
				}
			}
		} catch (IOException ioe) {
			// error code for an I/O failure while reading the schema stream
			throw new SchemaLoadingException(XMLErrorCode.IO_ERROR);
		}
		// If the stream ends exactly on a chunk boundary, or is empty, no trailing empty chunk is
		// added.
		if (totalItemsRead > 0) {
			byteArrays.add(aByteArray);
		}

		// totalItemsRead holds the byte count of the final chunk, or 0 when the stream ended on a
		// chunk boundary.
		errorCode = jLoadSchema(byteArrays.toArray(), byteArrays.size() - 1, totalItemsRead,thePublicID);

		if (errorCode != 0)
			throw new SchemaLoadingException(errorCode);
	}




	/**
	 * Loads an XML Schema from a byte array containing the schema in
	 * sequential form.
	 * @param theSchemaBytes A byte array containing the entire XML Schema in sequential form.
	 * @param theLength The length of the byte array.
	 * @param thePublicID A String used to identify the Schema.
	 * @exception SchemaLoadingException A problem occurred related to loading
	 *     the XML Schema. See {@link SchemaLoadingException}.
	 */
	public static final void loadSchema(byte[] theSchemaBytes, int theLength, String thePublicID) throws SchemaLoadingException {
		int errorCode;

		if (thePublicID == null)
			thePublicID = "";
		errorCode = jLoadSchema(theSchemaBytes, theLength, thePublicID);

		if (errorCode != 0)
			throw new SchemaLoadingException(errorCode);
	}



	/**
	 * Lists all the schemas currently loaded.
	 * @return An array of the PublicIDs of all the schemas currently loaded.
	 */
	public static String[] listSchemas() {
		return jListSchemas();
	}



	/**
	 * Unloads the system resources associated with a particular schema.
	 * @param thePublicID The {@link #listSchemas listSchemas} method is one
	 *     way to obtain the PublicID of the schema that you want to unload.
	 *     Alternatively, you can obtain the PublicID from a user-defined
	 *     data structure such as a Map or other data structure in which
	 *     you stored the PublicID at time of loading.
	 */
	public static final void unloadSchema(String thePublicID) {
		jUnloadSchema(thePublicID);
	}



	/**
	 * Unloads all the currently loaded schemas.
	 */
	public static final void unloadAllSchemas() {
		jUnloadAllSchemas();
	}

    /**
     * Registers a SchemaResolver that is called to resolve schemas
     * on request of the native layer.
     * @param newResolver SchemaResolver instance
     */
    public static final void setSchemaResolver( SchemaResolver newResolver ) {
		// Passing null is accepted; resolveSchema then answers null.
		jSetSchemaResolver();
		resolver = newResolver;
    }

	/**
	 * Lookup that the javadoc says the native layer asks for. Returns null when no resolver is
	 * registered.
	 */
	static final byte[] resolveSchema( String publicId, String systemId, String nsURI ) {
		if (resolver != null) {
			return( resolver.resolveSchema( publicId, systemId, nsURI ) );
		} else {
			return( null );
		}
	}


}
