/*
 * Runs the XSLT command line and the stylesheet checker as separate programs and checks their
 * output and exit codes. xsl wraps a template body in a stylesheet element and writes it to a
 * temporary file. xmlWithPi writes a document and a sibling stylesheet that its xml-stylesheet
 * instruction names. The tests cover global parameters, chained and associated stylesheets, file
 * URIs and standard input, numbering, output properties, error exit codes and trace output. Most
 * runs pass -cf with the model cursor factory.
 */
package com.allezo.xml.xslt11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allezo.test.Program;
import com.allezo.xml.xslt11.parser.StylesheetParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 1 and 2: the XSLT command line and the stylesheet check, started as the README does. */
public class XsltProgramsTest {
  private static final String MAIN = Stylesheet.class.getName();
  private static final String CF = "com.allezo.xml.model.ModelCursorFactory";
  private static final String XSL_HEAD =
      "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

  private static String xsl(String body) throws Exception {
    return Program.file(".xsl", XSL_HEAD + body + "</xsl:stylesheet>");
  }

  /** A document whose xml-stylesheet PI names a sibling stylesheet file. */
  private static String xmlWithPi() throws Exception {
    File dir = Files.createTempDirectory("xslt").toFile();
    dir.deleteOnExit();
    File pi = new File(dir, "pi.xsl");
    // The stylesheet prints "pi:" followed by the number of b elements, so output shows which
    // stylesheet ran and how many b it saw.
    Files.write(pi.toPath(), (XSL_HEAD + "<xsl:output method='text'/>"
        + "<xsl:template match='/'>pi:<xsl:value-of select='count(//b)'/></xsl:template>"
        + "</xsl:stylesheet>").getBytes("UTF-8"));
    File xml = new File(dir, "in.xml");
    // The href is relative, so it has to be resolved against the document's own directory.
    Files.write(xml.toPath(), ("<?xml-stylesheet type='text/xsl' href='pi.xsl'?>"
        + "<a><b>1</b><b>2</b></a>").getBytes("UTF-8"));
    pi.deleteOnExit();
    xml.deleteOnExit();
    return xml.getPath();
  }

  @Test
  public void transformsWithGlobalParam() throws Exception {
    String xml = Program.file(".xml", "<a><b>x</b><b>y</b></a>");
    String style = xsl("<xsl:output method='text'/><xsl:param name='p' select='1'/>"
        + "<xsl:template match='/'><xsl:value-of select='$p'/>:"
        + "<xsl:for-each select='//b'><xsl:value-of select='.'/></xsl:for-each></xsl:template>");
    // A parameter value is an XPath expression, so the string v needs inner quotes; it overrides
    // the default select of 1.
    Program p = Program.run(MAIN, "-cf", CF, "-param", "p", "'v'", xml, style);
    assertEquals(p.err, 0, p.exitCode);
    assertEquals("v:xy", p.out);
  }

  @Test
  public void chainsAndAssociatedStylesheets() throws Exception {
    String xml = xmlWithPi();
    String first = xsl("<xsl:template match='/'><r><xsl:copy-of select='//b'/></r></xsl:template>");
    String second = xsl("<xsl:template match='/'><xsl:value-of select='name(*)'/>=<xsl:value-of select='sum(//b)'/>"
        + "</xsl:template>");
    // Stylesheets run in order: the first wraps copies of the b elements in r, and the second
    // prints the root name and the sum 1 + 2.
    assertEquals("r=3", Program.run(MAIN, "-cf", CF, "-out:method", "text", xml, first, second).out);
    // With no stylesheet argument, the document's own xml-stylesheet instruction picks pi.xsl.
    assertEquals("pi:2", Program.run(MAIN, "-cf", CF, xml).out);
    // the default cursor factory: no factory is handed on to the associated stylesheet
    Program p = Program.run(MAIN, xml, "urn:raxslt:xml-stylesheet");
    assertEquals(p.err, "pi:2", p.out);
    // The identity URN copies the input through unchanged.
    assertTrue(Program.run(MAIN, "-cf", CF, xml, "urn:raxxslt:identity").out.contains("<a><b>1</b>"));
  }

  @Test
  public void readsFileUrisAndStandardInput() throws Exception {
    String xml = xmlWithPi();
    Program p = Program.run(MAIN, "-cf", CF, new File(xml).toURI().toString());
    assertEquals(p.err, "pi:2", p.out);
    // Standard input has no base directory, so this document names pi.xsl by its full path.
    String stdin = Program.file(".xml", "<?xml-stylesheet type='text/xsl' href='"
        + new File(new File(xml).getParentFile(), "pi.xsl").getPath() + "'?><a><b/></a>");
    // The child JVM inherits the test's class path and library path, and "-" makes it read the
    // document from the redirected standard input.
    Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), MAIN, "-cf", CF, "-")
        .redirectInput(new File(stdin)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    assertEquals("pi:1", new String(proc.getInputStream().readAllBytes(), "UTF-8"));
    assertEquals(0, proc.waitFor());
  }

  @Test
  public void numbersParamsAndCommentsFollowXslt() throws Exception {
    String xml = Program.file(".xml", "<d><a/><b/><b/><a/></d>");
    String style = xsl("<xsl:output method='xml' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/'><xsl:comment>a---b</xsl:comment>"
        + "<xsl:number value='123456' grouping-size='3' grouping-separator=','/>|<xsl:apply-templates/></xsl:template>"
        + "<xsl:template match='d'><xsl:apply-templates><xsl:with-param name='p' select='name()'/></xsl:apply-templates>"
        + "</xsl:template><xsl:template match='a|b'><xsl:param name='p'/>"
        + "<xsl:value-of select='name()'/><xsl:number level='any'/><xsl:value-of select='$p'/>,</xsl:template>");
    Program p = Program.run(MAIN, "-cf", CF, xml, style);
    // A double hyphen is not allowed inside a comment, so spaces are put between the hyphens;
    // 123456 is grouped in threes as 123,456; level any numbers a and b separately in document
    // order, giving a1, b1, b2, a2, each followed by the parent name d passed in through
    // with-param.
    assertEquals(p.err, "<!--a- - -b-->123,456|a1d,b1d,b2d,a2d,", p.out);
  }

  @Test
  public void outputPropertiesReachTheResult() throws Exception {
    String xml = Program.file(".xml", "<a/>");
    String style = xsl("<xsl:output method='xml' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/'><html><br/></html></xsl:template>");
    assertEquals("<html><br/></html>", Program.run(MAIN, "-cf", CF, xml, style).out);
    // The html method writes br without closing it and ends with a newline.
    assertEquals("<html><br></html>\n",
        Program.run(MAIN, "-cf", CF, "-out:method", "html", "-out:indent", "no", xml, style).out);
    File out = File.createTempFile("out", ".txt");
    out.deleteOnExit();
    // -out sends the result to the named file and leaves standard output empty.
    Program p = Program.run(MAIN, "-cf", CF, "-out", out.getPath(), xml, style);
    assertEquals("", p.out);
    assertEquals("<html><br/></html>", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
  }

  @Test
  public void errorsGiveTheirExitCodes() throws Exception {
    String xml = Program.file(".xml", "<a/>");
    // Each kind of failure has its own exit code: a bad stylesheet, a malformed input document, a
    // missing stylesheet file, and an unknown decimal format found at run time.
    Program p = Program.run(MAIN, "-cf", CF, xml, xsl("<xsl:template match='/'><xsl:value-of/></xsl:template>"));
    assertEquals(CommandLine.EXIT_STYLESHEET_ERROR, p.exitCode);
    assertTrue(p.err, p.err.contains("XSLT Parser error: element has no 'select' attribute"));
    p = Program.run(MAIN, "-cf", CF, Program.file(".xml", "<a><b></a>"), xsl(""));
    assertEquals(CommandLine.EXIT_PARSE_ERROR, p.exitCode);
    p = Program.run(MAIN, "-cf", CF, xml, "no-such.xsl");
    assertEquals(CommandLine.EXIT_INCORRECT_USAGE, p.exitCode);
    assertTrue(p.err, p.err.contains("file 'no-such.xsl' not found"));
    p = Program.run(MAIN, "-cf", CF, xml, xsl("<xsl:template match='/'>"
        + "<xsl:value-of select=\"format-number(1, '0', 'nope')\"/></xsl:template>"));
    assertEquals(CommandLine.EXIT_RUNTIME_ERROR, p.exitCode);
    assertTrue(p.err, p.err.contains("no decimal format for name 'nope' defined"));
  }

  @Test
  public void traceAndResultBothReachStandardOutput() throws Exception {
    String xml = Program.file(".xml", "<a/>");
    String style = xsl("<xsl:output method='text'/><xsl:template match='/'>res<xsl:value-of select='1+1'/></xsl:template>");
    // -trace writes the trace XML to standard output ahead of the result, so the output ends with
    // the closing trace tag and then res2.
    Program p = Program.run(MAIN, "-cf", CF, "-trace", xml, style);
    assertEquals(p.err, 0, p.exitCode);
    assertTrue(p.out, p.out.contains("name=\"xsl:value-of\">"));
    assertTrue(p.out, p.out.endsWith("</trace>\nres2"));
    p = Program.run(MAIN, "-cf", CF, "-trace", xml,
        xsl("<xsl:template match='/'><xsl:value-of select=\"'\u20ac\ud83d\ude00'\"/></xsl:template>"));
    // Non-ASCII characters in the trace become decimal character references, and the emoji is
    // written as one reference to its code point.
    assertTrue(p.out, p.out.contains("'&#8364;&#128512;'</expr>"));
  }

  @Test
  public void checksStylesheets() throws Exception {
    // The checker prints ok after a valid stylesheet, and exits non-zero when a value-of has no
    // select attribute.
    Program p = Program.run(StylesheetParser.class.getName(), xsl("<xsl:template match='/'/>"));
    assertEquals(p.err, 0, p.exitCode);
    assertTrue(p.out, p.out.endsWith("\nok\n"));
    p = Program.run(StylesheetParser.class.getName(), xsl("<xsl:template match='/'><xsl:value-of/></xsl:template>"));
    assertTrue(p.exitCode != 0);
    assertTrue(p.err, p.err.contains("XsltParseException: element has no 'select' attribute"));
  }
}
