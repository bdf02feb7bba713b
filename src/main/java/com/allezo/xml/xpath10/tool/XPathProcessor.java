/*
 * Evaluates one XPath 1.0 expression against an XML document from the command line and prints the
 * result. run first has parseArguments fill the instance fields. It then opens the document from a
 * file or from standard input, puts a cursor from CursorFactory into the context, evaluates the
 * parsed expression and passes the result to printResult. printResult reads the encoding and
 * verbose flag that were set during parsing.
 */
package com.allezo.xml.xpath10.tool;

import com.allezo.util.Arguments;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

public class XPathProcessor {

  public static void main(String[] args) throws IOException, XmlConfigException {
    XPathProcessor processor = new XPathProcessor();
    processor.run(args);
  }

  /**
   * Returns false after printing help or an error when arguments are missing or rejected, and true
   * once a result has been printed.
   */
  public boolean run(String[] args) throws IOException, XmlConfigException {
    
    Arguments a = new Arguments(args);
    if (!a.hasMore()) {
      printHelp();
      return false;
    }
    
    if (!parseArguments(a)) {
      return false;
    }
    
    XmlSource xmlSource;
    // A file argument of "-" reads the document from standard input instead of a file.
    if (file_.equals("-")) {
      xmlSource = new XmlSource(System.in);
    } else {
      xmlSource = new XmlSource(file_);
    }
    
    CursorFactory cfactory = CursorFactory.newInstance();
    XmlCursor cursor = cfactory.createCursor(xmlSource);
    
    // The cursor, still at the document start, is the context node, with position and size 1 as
    // for a single-node context.
    XPathContext xcontext = new XPathContext();
    xcontext.setNode(cursor);
    xcontext.setPosition(1);
    xcontext.setSize(1);
    XObject result = expression_.toXObject(xcontext);
    printResult(result);
    
    return true;
  }
  
  private static void printHelp() {
    System.out.println();
    System.out.println("Usage: java " + XPathProcessor.class.getName() + " [options] <expression> <xml-file>");
    System.out.println();
    System.out.println("Options:");
    System.out.println("-e <encoding>      define the output encoding");
    System.out.println("-n <prefix> <uri>  define a namespace");
    System.out.println("-v                 print expression and result info");
    System.out.println();
  }
  
  /**
   * Starts from verbose off and UTF-8, then consumes arguments while they begin with "-". After
   * the options, exactly an expression and a file must follow. Each error is written to standard
   * error and gives false.
   */
  private boolean parseArguments(Arguments a) throws XPathParseException {
    verbose_ = false;
    encoding_ = "UTF-8";
    ExpressionParser parser = new ExpressionParser();
    while (a.startsWith("-")) {
      String opt = a.next();

      if (opt.equals("-v")) {
        verbose_ = true;
        continue;
      }
      
      if (opt.equals("-n")) {
        if (!a.hasMore(2)) {
          error("no namespace prefix or uri provided");
          return false;
        }
        String prefix = a.next();
        String uri = a.next();
        parser.getParseContext().declareNamespace(prefix, uri);
        continue;
      }

      if (opt.equals("-e")) {
        if (!a.hasMore()) {
          error("no encoding provided");
          return false;
        }
        encoding_ = a.next();
        continue;
      }

      error("unknown option '" + opt + "'");
      return false;
    }

    String xpath = a.next("no expression specified");
    file_ = a.next("no file specified");
    if (a.hasMore()) {
      error("unexpected argument '" + a.next() + "'");
      return false;
    }
    
    // The expression is parsed only after all options, so every -n prefix is already declared on
    // the parse context; a syntax error surfaces as XPathParseException.
    expression_ = parser.parseExpression(xpath);
    return true;
  }
  
  public void printResult(XObject result) {
     // Charset.forName throws for an unknown or malformed encoding name given with -e.
     PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, Charset.forName(encoding_)), true);
     if (verbose_) {
       out.println("epxression  : " + expression_);
       out.println("result type : " + result.getTypeName());
       out.print  ("result value: ");
     }
     result.dump(out);
     out.flush();
  }

  private static int error(String msg) {
    System.err.println(msg);
    return 1;
  }
  
  private boolean verbose_;
  private String encoding_;
  private Expression expression_;
  private String file_;
  
}
