/*
 * Runs the Profiler command line as a separate program and inspects the HTML report it writes into
 * a new temp directory. The first test checks the transformation output, the fixed support files,
 * per-source pages, and that statistics counts match call-tree rows. The other tests check the
 * formatted threshold header and that a missing stylesheet gives a nonzero exit and a message
 * naming it.
 */
package com.allezo.xml.xslt11.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allezo.test.Program;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The profiler command line writes its HTML report. */
public class ProfilerTest {
  static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

  @Test
  public void reportCountsTheCallsOfIncludedTemplates() throws Exception {
    String inc = Program.file(".xsl", XSL + "\n<xsl:template match='item'><xsl:call-template name='show'/>"
        + "</xsl:template>\n<xsl:template name='show'><i><xsl:value-of select='string(.)'/></i></xsl:template>"
        + "</xsl:stylesheet>");
    // The include names the other file by bare name, so it is found relative to the main
    // stylesheet.
    String xsl = Program.file(".xsl", XSL + "<xsl:include href='" + new File(inc).getName() + "'/>\n"
        + "<xsl:template match='/'><out><xsl:apply-templates select='list/item'>"
        + "<xsl:sort select='.' order='descending'/></xsl:apply-templates></out></xsl:template>"
        + "</xsl:stylesheet>");
    String xml = Program.file(".xml", "<list><item>a</item><item>c</item><item>b</item></list>");
    File dir = Files.createTempDirectory("report").toFile();
    Program p = Program.run(Profiler.class.getName(),
        "-d", dir.getPath(), "-expr", "-sort", "-threshold", "0", xml, xsl);
    assertEquals(p.err, 0, p.exitCode);

    // The descending text sort turns a, c, b into c, b, a. Any XML declaration is stripped before
    // comparing.
    assertEquals("<out><i>c</i><i>b</i><i>a</i></out>", read(dir, "output.xml").replaceAll("<\\?.*\\?>\\s*", "").trim());
    for (String f : new String[] {"index.html", "blank.html", "help.html", "img/sorttable.js",
        "img/profiler.css", "img/allezo.gif", "src/" + new File(xsl).getName() + ".html"})
      assertTrue(f, new File(dir, f).isFile());
    assertTrue(read(dir, "src/" + new File(inc).getName() + ".html").contains("<a name=\"2\">"));

    // each row of the call tree is one invocation: the rows of an item add up to its count
    String stats = read(dir, "statistics.html"), tree = read(dir, "calltree.html");
    for (String item : new String[] {"match=\"item\"<", "name=\"show\"<", ">string(.)<"}) {
      // This captures the call count from the statistics row whose link text ends with the item,
      // followed by a location cell and a right-aligned number.
      Matcher m = Pattern.compile(Pattern.quote(item) + "/a></td>\\s*<td>[^<]*</td>\\s*"
          + "<td align=\"right\">(\\d+)</td>").matcher(stats);
      assertTrue(item, m.find());
      // A split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
      // number of occurrences.
      int rows = tree.split(Pattern.quote(item) + "/a>", -1).length - 1;
      assertEquals(item, Integer.parseInt(m.group(1)), rows);
    }
    assertTrue(stats.contains("<td>Sort</td>"));
    assertTrue(stats.contains("match=\"item\"</a></td>\n\t<td>" + new File(inc).getName() + ":2</td>\n\t<td align=\"right\">3<"));
  }

  @Test
  public void reportHeaderShowsAThresholdOfSeconds() throws Exception {
    String xsl = Program.file(".xsl", XSL + "<xsl:template match='/'><out/></xsl:template></xsl:stylesheet>");
    File dir = Files.createTempDirectory("report").toFile();
    Program p = Program.run(Profiler.class.getName(), "-d", dir.getPath(), "-threshold", "3000",
        Program.file(".xml", "<a/>"), xsl);
    assertEquals(p.err, 0, p.exitCode);
    String stats = read(dir, "statistics.html");
    // A threshold of 3000 is printed as 3000.00 ms.
    assertTrue(stats.contains("Threshold = 3000.00 ms"));
    // This checks that every td opened in the statistics table is also closed.
    assertEquals(stats.split("<td", -1).length, stats.split("</td>", -1).length);
  }

  @Test
  public void missingStylesheetIsReported() throws Exception {
    String xml = Program.file(".xml", "<a/>");
    // The stylesheet path does not exist, so the run must fail and its stderr must name that path.
    Program p = Program.run(Profiler.class.getName(), xml, "missing.xsl");
    assertTrue(p.exitCode != 0);
    assertTrue(p.err, p.err.contains("missing.xsl"));
  }

  static String read(File dir, String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
  }
}
