/*
 * Tests template selection, sorting, numbering and stylesheet error rules by running small
 * stylesheets against one fixed three-book document. run wraps a body of top-level elements in a
 * text-output header, and Program.file writes the stylesheet to a file. runFile parses that file
 * with StylesheetParser, transforms the document and returns the output decoded as UTF-8. Tests
 * that need a different header or an import build the file themselves and call runFile directly.
 */
package com.allezo.xml.xslt11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.allezo.test.Program;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.ModelCursorFactory;
import com.allezo.xml.xslt11.parser.StylesheetParser;
import com.allezo.xml.xslt11.parser.XsltParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

/** The rules the XSLT command line rests on: template conflict resolution, sorting, numbering. */
public class XsltRulesTest {
  /**
   * The books differ in every field used. Prices 12.5, 7 and 100 order b2,b1,b3 as numbers but
   * b3,b1,b2 as text, and the authors Smith, Jones, Smith tie b1 with b3 so a second key decides.
   */
  private static final String XML = "<lib>"
      + "<book id='b1' lang='en'><t>Zeta</t><p>12.5</p><a>Smith</a></book>"
      + "<book id='b2' lang='de'><t>Alpha</t><p>7</p><a>Jones</a></book>"
      + "<book id='b3' lang='en'><t>Mid</t><p>100</p><a>Smith</a></book></lib>";

  /**
   * The body must be top-level elements only, because the closing stylesheet tag is appended right
   * after it.
   */
  private static String run(String body) throws Exception {
    return runFile(Program.file(".xsl", head() + body + "</xsl:stylesheet>"));
  }

  private static String head() {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/>";
  }

  /**
   * The model cursor factory is set on both the parser and the parsed stylesheet before
   * transforming. The input document is passed as its UTF-8 bytes rather than read from a file.
   */
  private static String runFile(String xslFile) throws Exception {
    StylesheetParser parser = new StylesheetParser();
    parser.setCursorFactory(new ModelCursorFactory());
    Stylesheet stylesheet = parser.parseStylesheet(new XmlSource(new File(xslFile)));
    stylesheet.setCursorFactory(new ModelCursorFactory());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    stylesheet.transform(new XmlSource("", XML.getBytes("UTF-8")), new XmlResult(out));
    return out.toString("UTF-8");
  }

  /**
   * Worked trace: b1 matches only book (0) and node() (-0.5), so it prints b. b2 also matches the
   * lang predicate (0.5), so it prints [de]. b3 matches its id rule at -1, which loses to book, so
   * it prints b. Each t matches book/t and lib/book/t at 0.5, and the later one wins, giving [lt].
   * Mode m prints each author's sibling title.
   */
  @Test
  public void templateConflictResolution() throws Exception {
    // explicit priority, the default priorities of name tests (0), predicates and paths (0.5) and
    // node() (-0.5), the last of equal rules, and modes
    assertEquals("b[de]b|[lt][lt][lt]|ZetaAlphaMid", run(
        "<xsl:template match='/'><xsl:apply-templates select='//book'/>|"
        + "<xsl:apply-templates select='//t'/>|<xsl:apply-templates select='//a' mode='m'/></xsl:template>"
        + "<xsl:template match='book'>b</xsl:template>"
        + "<xsl:template match='book[@lang=\"de\"]'>[de]</xsl:template>"
        + "<xsl:template match='book[@id=\"b3\"]' priority='-1'>low</xsl:template>"
        + "<xsl:template match='node()'>node</xsl:template>"
        + "<xsl:template match='book/t'>[t]</xsl:template>"
        + "<xsl:template match='lib/book/t'>[lt]</xsl:template>"
        + "<xsl:template match='t'>T</xsl:template>"
        + "<xsl:template match='a' mode='m'><xsl:value-of select='../t'/></xsl:template>"));
    // import precedence wins over priority; apply-imports reaches the imported rule
    String imported = Program.file(".xsl", head()
        + "<xsl:template match='book' priority='9'>i<xsl:value-of select='@id'/></xsl:template></xsl:stylesheet>");
    // The imported book rule has priority 9 but lower import precedence, so the local priority-0
    // rule brackets each book. Inside the brackets, apply-imports reaches the imported rule, which
    // prints i plus the id. The import is referenced by the file's URI.
    assertEquals("[ib1][ib2][ib3]", runFile(Program.file(".xsl", head().replace("<xsl:output",
        "<xsl:import href='" + new File(imported).toURI() + "'/><xsl:output")
        + "<xsl:template match='book'>[<xsl:apply-imports/>]</xsl:template></xsl:stylesheet>")));
    // a positional predicate on an attribute step counts the element's attributes
    assertEquals("1L1L1L", run("<xsl:template match='/'><xsl:apply-templates select='lib/book/@*'/></xsl:template>"
        + "<xsl:template match='@*[1]'>1</xsl:template><xsl:template match='@lang[1]'>L</xsl:template>"));
    // built-in rules copy text through when nothing matches
    assertEquals("Zeta12.5SmithAlpha7JonesMid100Smith", run(""));
  }

  /**
   * Trace: numeric ascending is 7, 12.5, 100, giving b2,b1,b3, and descending reverses it. With no
   * data-type the comparison is textual, giving b3,b1,b2. By author, Jones (b2) comes first, then
   * the two Smiths are ordered by title, Mid (b3) before Zeta (b1).
   */
  @Test
  public void sorting() throws Exception {
    // numbers, numbers descending, text ("100" < "12.5" < "7"), two keys
    assertEquals("b2,b1,b3,|b3,b1,b2,|b3,b1,b2,|b2,b3,b1,", run(
        "<xsl:template match='/'>"
        + "<xsl:for-each select='//book'><xsl:sort select='p' data-type='number'/><xsl:value-of select='@id'/>,</xsl:for-each>|"
        + "<xsl:for-each select='//book'><xsl:sort select='p' data-type='number' order='descending'/><xsl:value-of select='@id'/>,</xsl:for-each>|"
        + "<xsl:apply-templates select='//book'><xsl:sort select='p'/></xsl:apply-templates>|"
        + "<xsl:for-each select='//book'><xsl:sort select='a'/><xsl:sort select='t'/><xsl:value-of select='@id'/>,</xsl:for-each>"
        + "</xsl:template><xsl:template match='book'><xsl:value-of select='@id'/>,</xsl:template>"));
  }

  @Test
  public void numbering() throws Exception {
    // Each book's sibling position n appears in the formats 1., a., i. and 01. Counting lib|book
    // at multiple levels gives 1.n, since lib is the only counted ancestor. Counting t|p at any
    // level from each p counts every t and p up to and including it, which gives 2, 4 and 6.
    assertEquals("1.a.i.01,1.1,2|2.b.ii.02,1.2,4|3.c.iii.03,1.3,6|", run(
        "<xsl:template match='/'><xsl:for-each select='//book'>"
        + "<xsl:number format='1.'/><xsl:number format='a.'/><xsl:number format='i.'/><xsl:number format='01'/>,"
        + "<xsl:number level='multiple' count='lib|book'/>,<xsl:for-each select='p'><xsl:number level='any' count='t|p'/></xsl:for-each>|"
        + "</xsl:for-each></xsl:template>"));
    // Trace: 1000000 grouped by 3 gives 1,000,000. 12 in format i gives xii, and 2.6 is rounded to
    // 3. 26 in format A is Z, 27 by default is 27, and 27 in format A rolls over to AA.
    assertEquals("1,000,000|xii|3|Z|27|AA", run(
        "<xsl:template match='/'><xsl:number value='1000000' grouping-size='3' grouping-separator=','/>|"
        + "<xsl:number value='12' format='i'/>|<xsl:number value='2.6'/>|<xsl:number value='26' format='A'/>|"
        + "<xsl:number value='27'/>|<xsl:number value='27' format='A'/></xsl:template>"));
  }

  /**
   * Each bad body must raise XsltParseException, and fail(body) names the body that was accepted.
   * The last check swaps method='text' for omit-xml-declaration='yes', so the result is written as
   * markup with no declaration.
   */
  @Test
  public void stylesheetRules() throws Exception {
    // an unclosed predicate, an undeclared prefix and an unknown attribute after an extension
    // element's xsl:version are stylesheet errors
    for (String body : new String[] {"<xsl:template match='book[1'/>", "<xsl:variable name='q:v' select='1'/>",
        "<xsl:template match='x'><x:e xmlns:x='urn:x' xsl:extension-element-prefixes='x' xsl:version='2.0'/>"
        + "<xsl:value-of select='1' bogus='1'/></xsl:template>"}) {
      // Any exception other than XsltParseException propagates out of the loop and fails the test.
      try {
        run(body);
        fail(body);
      } catch (XsltParseException expected) {
      }
    }
    // an empty attribute set list is none; a variable keeps the disabled escaping of its value-of
    assertEquals("<e/><br/>", runFile(Program.file(".xsl", head().replace("method='text'", "omit-xml-declaration='yes'")
        + "<xsl:template match='/'><xsl:element name='e' use-attribute-sets=''/><xsl:variable name='v'>"
        + "<xsl:value-of select='\"&lt;br/&gt;\"' disable-output-escaping='yes'/></xsl:variable>"
        + "<xsl:copy-of select='$v'/></xsl:template></xsl:stylesheet>")));
  }
}
