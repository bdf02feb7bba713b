/*
 * Callback that SchemaLoader.setSchemaResolver registers, so native schema requests get their
 * bytes from Java code.
 */
package com.allezo.xml.schema;

public interface SchemaResolver {
	/**
	 * A null return reaches SchemaLoader's caller unchanged, just as when no resolver is set.
	 */
	byte[] resolveSchema( String publicId, String systemId, String nsURI );
}
