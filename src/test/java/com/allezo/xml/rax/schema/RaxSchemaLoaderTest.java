/*
 * Tests the rax SchemaLoader, which lists schemas by their target namespace. Schemas are loaded
 * from a file path, a byte array and a stream, then listed and unloaded. The tests also check the
 * error codes for a missing file and for an import nobody can supply, and that imports are fetched
 * through a static resolver callback. After each test every schema is unloaded so the shared
 * registry starts empty.
 */
package com.allezo.xml.rax.schema;

import static org.junit.Assert.*;

import com.allezo.xml.XmlConfigException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RaxSchemaLoaderTest {
  static String schema(String ns, String body) {
    return "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + ns + "'>" + body + "</xs:schema>";
  }

  @After
  public void unload() {
    SchemaLoader.unloadAllSchemas();
  }

  @Test
  public void loadsListsAndUnloadsSchemas() throws Exception {
    File f = File.createTempFile("order", ".xsd");
    f.deleteOnExit();
    Files.write(f.toPath(), schema("urn:order", "<xs:element name='order'/>").getBytes("UTF-8"));
    SchemaLoader.loadSchema(f.getPath());
    byte[] b = schema("urn:item", "").getBytes("UTF-8");
    // Loaded from bytes with no location, the schema still lists under its targetNamespace.
    SchemaLoader.loadSchema(b, b.length, null);
    String[] list = SchemaLoader.listSchemas();
    // The listing order is not fixed, so it is sorted before comparison.
    Arrays.sort(list);
    assertEquals(Arrays.asList("urn:item", "urn:order"), Arrays.asList(list));
    SchemaLoader.unloadSchema("urn:order");
    assertEquals(Arrays.asList("urn:item"), Arrays.asList(SchemaLoader.listSchemas()));
  }

  @Test
  public void missingFileGivesItsError() {
    try {
      SchemaLoader.loadSchema("no/such.xsd");
      fail();
    } catch (XmlConfigException e) {
      assertEquals(5002, e.getErrorCode());
      // The message ends with the path that failed.
      assertTrue(e.getMessage(), e.getMessage().endsWith("no/such.xsd"));
    }
  }

  @Test
  public void importsAreFetchedThroughTheResolver() throws Exception {
    String[] asked = new String[3];
    // The resolver receives the imported namespace, the schemaLocation hint and the importing
    // schema's location, and returns schema bytes, or null when it has none.
    SchemaLoader.setSchemaResolver((ns, hint, base) -> {
      asked[0] = ns; asked[1] = hint; asked[2] = base;
      return ns.equals("urn:b") ? schema("urn:b", "").getBytes() : null;
    });
    try {
      String a = schema("urn:a", "<xs:import namespace='urn:b' schemaLocation='b.xsd'/>");
      SchemaLoader.loadSchema(new java.io.ByteArrayInputStream(a.getBytes()), "a.xsd");
      assertEquals(Arrays.asList("urn:b", "b.xsd", "a.xsd"), Arrays.asList(asked));
      // The imported urn:b schema is registered alongside urn:a, giving two entries.
      assertEquals(2, SchemaLoader.listSchemas().length);
      String c = schema("urn:c", "<xs:import namespace='urn:x'/>");
      try {
        SchemaLoader.loadSchema(c.getBytes(), c.length(), "c.xsd");
        fail();
      } catch (XmlConfigException e) {
        // The resolver returns null for urn:x, and the load fails with this code.
        assertEquals(5001, e.getErrorCode());
      }
      // The failed load leaves the registry as it was: urn:c is not added.
      assertEquals(2, SchemaLoader.listSchemas().length);
    } finally {
      // The resolver is static, so it is cleared in finally to keep it out of other tests.
      SchemaLoader.setSchemaResolver(null);
    }
  }
}
