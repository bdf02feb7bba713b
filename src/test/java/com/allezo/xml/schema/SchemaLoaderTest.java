/*
 * Tests com.allezo.xml.schema.SchemaLoader, which keeps each schema under the id the caller
 * passes. Schemas are loaded from bytes and from a stream, listed, rejected on bad syntax and
 * unloaded one at a time or all at once. A second test loads one large schema through a stream.
 */
package com.allezo.xml.schema;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

public class SchemaLoaderTest {
  @Test
  public void loadsListsAndUnloadsSchemas() throws Exception {
    byte[] xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>".getBytes("UTF-8");
    SchemaLoader.loadSchema(xsd, xsd.length, "urn:a");
    SchemaLoader.loadSchema(new ByteArrayInputStream(xsd), "urn:b");
    String[] ids = SchemaLoader.listSchemas();
    // The list order is not fixed, so it is sorted before comparison.
    Arrays.sort(ids);
    assertEquals("[urn:a, urn:b]", Arrays.toString(ids));
    try {
      // The length 10 covers the whole truncated "<xs:schema", and the failed load leaves no urn:c
      // entry behind.
      SchemaLoader.loadSchema("<xs:schema".getBytes("UTF-8"), 10, "urn:c");
      fail();
    } catch (SchemaLoadingException e) {
      assertEquals("Schema syntax error", e.getMessage());
    }
    SchemaLoader.unloadSchema("urn:a");
    assertEquals("[urn:b]", Arrays.toString(SchemaLoader.listSchemas()));
    SchemaLoader.unloadAllSchemas();
    assertEquals(0, SchemaLoader.listSchemas().length);
  }

  @Test
  public void loadsASchemaStreamOfSeveralChunks() throws Exception {
    // A 30000-character comment pads the schema far past the small one above, so the stream has to
    // be read in several chunks.
    char[] note = new char[30000];
    Arrays.fill(note, 'n');
    byte[] xsd = ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><!--" + new String(note)
        + "--></xs:schema>").getBytes("UTF-8");
    SchemaLoader.loadSchema(new ByteArrayInputStream(xsd), "urn:big");
    assertEquals("[urn:big]", Arrays.toString(SchemaLoader.listSchemas()));
    SchemaLoader.unloadAllSchemas();
  }
}
