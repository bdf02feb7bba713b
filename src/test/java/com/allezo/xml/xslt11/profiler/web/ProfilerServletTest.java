/*
 * Drives the profiler web UI over HTTP. main runs the webapp in a child JVM, and the test reads
 * its port from the child's stdout. The test checks the upload form, the error for empty uploads,
 * and then a real upload. After the upload it polls the result page until a report link appears
 * and checks the linked statistics.
 */
package com.allezo.xml.xslt11.profiler.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The profiler web UI in an embedded Jetty. The servlet installs a global XSLT security
 * manager that can't be replaced, so Jetty runs in a JVM of its own (main below).
 */
public class ProfilerServletTest {
  /**
   * The same boundary separates every part, appears in the Content-Type header, and closes the
   * body in post.
   */
  static final String B = "b0undary";
  /**
   * The cookie manager keeps any cookies the server sets across the upload and the polling
   * requests. Redirects are followed, so the response URI is the final page.
   */
  final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  /** Runs the web application in folder args[0] on 127.0.0.1 and prints the port. */
  public static void main(String[] args) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    server.setHandler(new WebAppContext(args[0], "/"));
    server.start();
    System.out.println(((ServerConnector)server.getConnectors()[0]).getLocalPort());
    // join blocks until the server stops, so the child JVM lives until the test destroys it.
    server.join();
  }

  @Test
  public void uploadRunsTheProfilerAndLinksTheReport() throws Exception {
    // Files.walk lists each directory before its contents, so copying a directory creates it
    // before its files are copied into it.
    Path src = Paths.get("src/main/webapp"), webapp = Files.createTempDirectory("webapp");
    try (Stream<Path> files = Files.walk(src)) {
      for (Path f : (Iterable<Path>)files::iterator)
        if (!f.equals(src))
          Files.copy(f, webapp.resolve(src.relativize(f).toString()));
    }
    // The child uses the same java binary, class path and library path. Its stderr is discarded,
    // and only its stdout is read.
    Process jetty = new ProcessBuilder(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), getClass().getName(), webapp.toString()))
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try {
      // readLine blocks until the child prints its port, which happens only after the server has
      // started.
      String port = new BufferedReader(new InputStreamReader(jetty.getInputStream())).readLine();
      URI page = URI.create("http://127.0.0.1:" + port + "/index.html");
      assertTrue(get(page).body().contains("enctype=\"multipart/form-data\""));

      // Two file parts with empty names and content must produce the red error message about the
      // XML document.
      String noFiles = post(page, part("xmlfile", "", "") + part("xslfile", "", "")).body();
      assertTrue(noFiles, noFiles.contains("<font color=\"red\">XML document"));

      // threshold is passed with a null file name, so it is sent as a plain form field rather than
      // a file.
      HttpResponse<String> r = post(page, part("xmlfile", "a.xml", "<a><b/><b/></a>")
          + part("xslfile", "a.xsl", "<xsl:stylesheet version='1.0' "
              + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='b'>"
              + "<c/></xsl:template></xsl:stylesheet>") + part("threshold", null, "0"));
      Matcher link = Pattern.compile("href=\"(reports/[^\"]*index.html)\"").matcher("");
      // Polls up to 100 times at 200 ms, reloading the latest page's URI, and each page without
      // the link must say the profiler is running. If the link never appears, group(1) below
      // throws and the test fails.
      for (int i = 0; i < 100 && !link.reset(r.body()).find(); i++) {
        assertTrue(r.body(), r.body().contains("The profiler is running"));
        Thread.sleep(200);
        r = get(r.uri());
      }
      URI report = page.resolve(link.group(1));
      assertEquals(200, get(report).statusCode());
      String stats = get(report.resolve("statistics.html")).body();
      // The input has two b elements, so the b rule at a.xsl:1 is counted twice.
      assertTrue(stats, stats.contains("match=\"b\"</a></td>\n\t<td>a.xsl:1</td>\n\t<td align=\"right\">2<"));
    } finally {
      // The child JVM is killed even when an assertion fails.
      jetty.destroy();
    }
  }

  /**
   * A null file leaves out the filename attribute, which makes the part a plain field.
   */
  static String part(String name, String file, String content) {
    return "--" + B + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
        + (file == null ? "" : "; filename=\"" + file + "\"") + "\r\n\r\n" + content + "\r\n";
  }

  /**
   * The closing boundary is appended to the parts, so callers pass only parts.
   */
  HttpResponse<String> post(URI uri, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(uri).header("Content-Type", "multipart/form-data; boundary=" + B)
        .POST(HttpRequest.BodyPublishers.ofString(body + "--" + B + "--\r\n")).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  HttpResponse<String> get(URI uri) throws Exception {
    return http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
  }
}
