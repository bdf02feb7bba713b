/*
 * Writes the HTML pages of the profiler web front end to one shared TabWriter, using increaseTab
 * and decreaseTab to indent nested markup. Each public print method first calls printPageStart,
 * which writes the head and banner only once per instance, so several print calls fill the same
 * page. printPageEnd then closes the page, but only if a page was started. printForm renders the
 * UploadForm fields in a fixed order, one table row per field. User values, messages and exception
 * text pass through escapeAttribute before output.
 */
package com.allezo.xml.xslt11.profiler.web;

import com.allezo.io.TabWriter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Servlet template.
 */

public class ServletTemplate
{


  /**
   * Constructor.
   */
  public ServletTemplate (TabWriter out)
  {
    // The writer is owned by the caller: no method here flushes or closes it.
    this.out   = out;
  }




  /**
   * Prints the page start.
   */

  private void printPageStart (boolean refresh)
  {
    // Because the flag is set once and never reset, each instance produces one page; a later call
    // such as printError after printForm just adds content below.
    if (!pageStarted_)
    {
      pageStarted_  = true;


      out.println  ("<html>");
      out.println  ("<head>");
      out.increaseTab ();
      out.println  ("<title>RAXJ XSLT-Profiler</title>");
      out.println  ("<style type=text/css>");
      out.increaseTab ();
      out.println  ("body, td { font-family:Arial,Helvetica,Geneva,Swiss,SunSans-Regular; font-size:10pt }");
      out.decreaseTab ();
      out.println  ("</style>");
      // Only the call that starts the page decides the refresh. For example, printError followed
      // by printProfilerProgress gives a page without the refresh tag.
      if (refresh)
      {
        // Reloads the page every 2 seconds, which matches the text printed by
        // printProfilerProgress.
        out.println  ("<meta http-equiv=\"Refresh\" content=\"2\">");
      }

      out.decreaseTab ();
      out.println  ("</head>");
      out.println  ("<font size=\"2\" face=\"Arial,Helvetica,Geneva,Swiss,SunSans-Regular\"");
      out.println  ("<body>");
      out.println  ("<img src=\"acceleration.jpg\" width=\"800\" height=\"150\">");

      out.println  ("<h2>RAXJ XSLT Profiler</h2>");
    }
  }




  /**
   * Prints the form.
   */

  public void printForm   (UploadForm form, String actionUrl)
  {
    printPageStart (false);

    out.println  ("Please enter the location of the XML document and the stylesheet");
    out.println  ("and press 'OK' to run the profiler.<br>");
    out.println  ("If your stylesheet does not include or import other stylesheets, just");
    out.println  ("upload the stylesheet file - you don't need to specify the main stylesheet name.<br>");
    out.println  ("Else put the stylesheets into a zip-archive, upload the archive and specify the");
    out.println  ("name of the main stylesheet.<br>");
    out.println  ("The options 'profile expressions' and 'profile sort' control if XPath");
    out.println  ("expressions and sort instructions should be profiled too.<br>");
    out.println  ("The threshold value determines that only timings above the threshold");
    out.println  ("are included in the profiler report. The default threshold value is 5ms.");
    out.println  ("<p>");

    out.print    ("<form action=\"");
    out.print    (actionUrl);
    // The multipart encoding is needed for the file inputs to send file content along with the
    // other fields.
    out.println  ("\" method=\"post\" name=\"upload\" enctype=\"multipart/form-data\">");

    out.println  ("<table cellspacing=\"2\" cellpadding=\"0\">");



    // Rows appear in this order no matter in which order UploadForm registered its fields.
    printFieldRow (form.xmlFile);
    printFieldRow (form.xslFile);
    printFieldRow (form.xslMainName);
    printFieldRow (form.includeExpr);
    printFieldRow (form.includeSort);
    printFieldRow (form.threshold);
    printFieldRow (form.ok);

    out.println  ("</table>");
    out.println  ("</form>");
  }




  /**
   * Prints a form row.
   */

  private void printFieldRow (UploadField field)
  {
    out.println  ("<tr>");
    out.increaseTab  ();
    printFieldCells     (field);
    out.decreaseTab  ();
    out.println  ("</tr>");
  }




  /**
   * Prints cells for a field.
   */

  private void printFieldCells  (UploadField field)
  {
    out.print    ("<td align=\"right\">");
    // The left cell gets no label for checkboxes, whose label follows the box in the right cell,
    // and none for a null label such as the submit button's. A status other than STATUS_OK, that
    // is missing or invalid input, shows the label in red.
    if ((field.label != null)&& (field.type != UploadField.TYPE_CHECKBOX)) {
      if (field.status != UploadField.STATUS_OK) {
        out.print  ("<font color=\"red\">");
      }
      out.print (field.label);
      if (field.status != UploadField.STATUS_OK) {
        out.println  ("</font>");
      }
    }
    out.println  ("</td>");
    out.print    ("<td>");

    switch (field.type) {

      case UploadField.TYPE_TEXT:
        out.print    ("<input type=\"text\" name=\"");
        out.print    (field.name);
        out.print    ("\" value=\"");
        // Re-shows the last entered value, or an empty string if none, escaped so a quote in it
        // cannot end the attribute.
        out.print    (escapeAttribute (field.getStringValue("")));
        out.println  ("\">");
        break;

      case UploadField.TYPE_FILE:
        // File inputs get no value, so files chosen earlier are not shown again.
        out.print    ("<input type=\"file\" name=\"");
        out.print    (field.name);
        out.println  ("\">");
        break;

      case UploadField.TYPE_SUBMIT:
        out.print    ("<input type=\"submit\" name=\"");
        out.print    (field.name);
        out.println  ("\" value=\"OK\">");
        break;

      case UploadField.TYPE_CHECKBOX:
        out.print    ("<input type=\"checkbox\" name=\"");
        out.print    (field.name);
        out.print    ("\"");
        // Checked whenever the field holds any non-null value.
        if (field.getBooleanValue()) {
          out.print    (" checked");
        }
        out.print    (">");
        out.print    (field.label);
        out.println  ();
        break;

      default:
        // Reached for any type other than the four UploadField type constants.
        throw new IllegalStateException  ("unknown field type");
    }
    out.println  ("</td>");
  }




  /**
   * Escapes a value for use in HTML text or inside a quoted HTML attribute.
   */

  private static String escapeAttribute (String value)
  {
    // The ampersand must be replaced first. Otherwise the entities added by the later replacements
    // would be escaped again, e.g. a quote would become &amp;quot;.
    return  value.replace ("&", "&amp;").replace ("\"", "&quot;").replace ("<", "&lt;").replace (">", "&gt;");
  }





  /**
   * Prints a form row.
   */

  private void printFormFileRow (String label, String param)
  {
    out.println  ("<tr>");
    out.increaseTab  ();
    // nowrap keeps a long label on one line.
    out.print    ("<td align=\"right\" nowrap>");
    out.print    (label);
    out.println  ("</td>");
    out.print    ("<td><input type=\"file\" name=\"");
    out.print    (param);
    out.println  ("\"></td>");
    out.decreaseTab  ();
    out.println  ("</tr>");
  }




  /**
   * Prints an error message.
   */

  public void printError (String message, Throwable exception, boolean showException, boolean showStackTrace)
  {
    printPageStart(false);
    out.println  ("<p>");
    out.print    ("<font color=\"red\">");
    // String.valueOf turns a null message into the text "null" instead of failing.
    out.print    (escapeAttribute (String.valueOf (message)));
    out.println  ("</font><br>");

    if (exception != null)
    {
      if (showException)
      {
        Throwable t;

        t       = exception;
        out.println  ("<ul>");
        // Walks the cause chain until getCause returns null. For an exception wrapping one cause,
        // this gives two items, the second prefixed "caused by: ".
        for (int i = 0; t != null; i++)
        {
          out.print ("<li>");
          if (i > 0)
          {
            out.print    ("caused by: ");
          }

          out.print    (escapeAttribute (String.valueOf (t)));
          out.println  ("<br>");
          t       = t.getCause ();
        }
        out.println  ("</ul>");
      }

      if (showStackTrace)
      {
        out.println  ("<code><pre>");
        // The trace is collected into a string first so it can be escaped before it is written.
        StringWriter trace = new StringWriter ();
        PrintWriter  traceWriter = new PrintWriter (trace);
        exception.printStackTrace (traceWriter);
        // Makes sure all trace text has reached the StringWriter before it is read.
        traceWriter.flush ();
        out.print    (escapeAttribute (trace.toString ()));
        out.println  ("</pre></code>");
      }
    }

    out.println  ("<p>");
  }




  /**
   * Generates a link to the profiler report.
   */

  public void printProfilerReportLink (File dir)
  {
    // The link is relative: for dir /tmp/a/b/c it becomes reports/a/b/c/index.html, that is, the
    // last three path parts. target _blank opens the report in a new window.
    printPageStart (false);

    out.println  ("The profiler run has successfully ended. The rreport can be viewed");
    out.print    ("<B><a target=\"_blank\" href=\"");
    out.print    ("reports");
    out.print    ("/");
        printProfilerReportPath (dir, 2);
    out.println  ("index.html\">here</a></b>.");
    out.println  ("<p>");
  }




  /**
   * Prints name path.
   */

  private void printProfilerReportPath (File dir, int parents)
  {
    // Recursion prints the ancestors first, so parents=2 on c gives a/ (parents 0), then b/, then
    // c/.
    if (parents > 0)
    {
      printProfilerReportPath (dir.getParentFile(), parents - 1);
    }

    out.print    (dir.getName());
    out.print    ("/");
  }




  /**
   * Indicates that profiler run has been aborted by the user.
   */

  public void printProfilerRunAborted  ()
  {
    printPageStart  (false);
    out.println  ("The profiler run has been <b>aborted</b>.");
    out.println  ("Please fill in the form and run the profiler again.<p>");
  }




  /**
   * Prints a progress indicator.
   */

  public void printProfilerProgress (int counter)
  {
    // The only caller that asks for the auto-refresh header.
    printPageStart  (true);
    out.println    ("The profiler is running. This page will refresh in 2 seconds.<p>");
    out.println    ("<table cellspacing=\"2\" cellpadding=\"0\" border=\"0\">");
    out.println    ("<tr>");
    out.increaseTab  ();

    // Draws counter % 10 cells, so the bar grows from 0 to 9 cells and starts over. For example,
    // counter 13 gives 3 cells.
    for (int i = 0; i < (counter % 10); i++)
    {
      out.println    ("<td bgcolor=\"green\" width=\"50\">&nbsp;</td>");
    }
    out.decreaseTab  ();
    out.println    ("</tr>");
    out.println    ("</table>");
  }




  /**
   * Prints the page end.
   */

  public void printPageEnd ()
  {
    // Writes nothing if no page was started, so no stray closing tags appear.
    if (pageStarted_)
    {
      out.println  ();
      out.println  ("</body>");
      out.println  ("</html>");
    }
  }

  public final TabWriter out;
  private String fieldError_;
  private boolean pageStarted_;


}
