/*
 * Static helpers that write the HTML of the profiler report to a TabWriter. A stylesheet source
 * page is built by one printStylesheetStart call, one printStylesheetLine per source line and a
 * closing printStylesheetEnd. The statistics and call-tree pages are each written in a single call
 * that wraps a table between printReportStart and printReportEnd. Times arrive as longs and are
 * divided by 1,000,000 for display as milliseconds. Entries link to their stylesheet line through
 * anchors named after line numbers.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.io.TabWriter;
import com.allezo.util.StringUtil;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * This class is used to create the report pages.
 */
class ReportTemplate {

    /**
     * Starts the stylesheet page.
     *
     * @param w a <code>TabWriter</code> to write to
     * @param stylesheetFileName the file name of the stylesheet
     */
    public static void printStylesheetStart(TabWriter w, String stylesheetFileName) {

        w.println("<html>");
        w.println("<head>");
        w.increaseTab();
        w.print("<title>");
        w.print(stylesheetFileName);
        w.println("</title>");
        w.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../img/profiler.css\">");
        w.decreaseTab();
        w.println("</head>");
        w.println("<body>");
        // Anchor 0 lets a link to row 0 land at the top of the page.
        w.println("<a name=\"0\"></a>");
        w.print("<b>");
        w.print(stylesheetFileName);
        w.println("</b>");
        w.println("<font size=\"+1\"><code><pre>");
    }

    /**
     * Writes a stylesheet line.
     *
     * @param w a <code>TabWriter</code> to write to
     * @param lineText the text of the line
     * @param lineNumber the line number
     * @param isStartLine if <code>true</code>, an HTML anchor tag will be written
     * @param propertyLocation a <code>Location</code> to link to
     */
    public static void printStylesheetLine(TabWriter w, String lineText, int lineNumber,
        boolean isStartLine, Location propertyLocation) {

        // The anchor is named after the line number, so the "#row" links written by
        // printSourceLink scroll to this line.
        if (isStartLine) {
            w.print("<a name=\"");
            w.print(lineNumber);
            w.print("\"></a>");
        }
        // The ampersand is replaced first; replacing it later would turn the entities added by the
        // other replacements into text such as "&amp;lt;".
        lineText = StringUtil.replace(lineText, "&", "&amp;");
        lineText = StringUtil.replace(lineText, "<", "&lt;");
        lineText = StringUtil.replace(lineText, ">", "&gt;");
        lineText = StringUtil.replace(lineText, "\"", "&quot;");
        lineText = StringUtil.replace(lineText, "'", "&apos;");
        w.print(StringUtil.fillupLeft(lineNumber, 4));
        w.print(": ");
        // With a location, the whole line becomes a link at full length and without the src/
        // prefix, since the target page sits in the same directory as this one.
        if (propertyLocation != null) {
            printSourceLink(w, propertyLocation, lineText, false, false);
            w.println();
        } else {
            w.print(lineText);
            w.println();
        }
    }

    /**
     * Ends the stylesheet page.
     *
     * @param w a <code>TabWriter</code> to write to
     */
    public static void printStylesheetEnd(TabWriter w) {
        w.println();
        w.println("</pre></code></font>");
        w.println("</body>");
        w.println("</html>");
    }

    /**
     * Writes the statistics page.
     *
     * @param w a <code>TabWriter</code> to write to
     * @param result the transformation result
     * @param entries the list of profiler entries
     * @param outputFile the name of the output file
     * @param options the options used for the transformation
     */
    public static void printStatistics(TabWriter w, Profiler.Result result,
            ProfilerEntry[] entries, String outputFile, ProfilerOptions options) {

        // The header marks Statistics as the current page and links the output file under the name
        // given.
        printReportStart(w, result, PAGE_STATISTICS, outputFile);

        w.println("<div style=\"padding-left:2pt\">");
        w.print("Options: Threshold = ");
        // The threshold is printed with the same conversion as the times, so it is in the same
        // unit as the node times it is compared with on the call tree.
        printTime(w, options.threshold);
        w.print(" ms, profile expressions = ");
        w.print(options.includeExpr);
        w.print(", profile sort = ");
        w.print(options.includeSort);
        w.println();
        w.println("</div>");
        w.println("<p>");

        // The sortable class and the id hook this table to the sorttable.js script loaded in the
        // page header.
        w.println("<table cellpadding=\"2\" cellspacing=\"0\" border=\"1\" class=\"sortable\" id=\"results\" width=\"100%\">");
        w.println("<tr bgcolor=\"lightgrey\">");
        w.increaseTab();
        w.println("<td width=\"10%\">Item</td>");
        w.println("<td width=\"40%\">Description</td>");
        w.println("<td width=\"20%\">Stylesheet</td>");
        w.println("<td width=\"15%\" nowrap align=\"right\">Invocations (#)</td>");
        w.println("<td width=\"15%\" nowrap align=\"right\">Total time (ms)</td>");
        w.decreaseTab();
        w.println("</tr>");
        for (int i = 0; i < entries.length; ++i) {
            ProfilerEntry entry = entries[i];
            // Entries that were never invoked are left out, so there can be fewer rows than
            // entries.
            if (entry.getInvocations() > 0) {
                w.println("<tr>");
                w.increaseTab();
                w.print("<td>");
                w.print(entry.getItem().getType());
                w.println("</td>");
                w.print("<td>");
                printSourceLink(w, entry);
                w.println("</td>");
                printLocationCell(w, entry);
                w.print("<td align=\"right\">");
                w.print(entry.getInvocations());
                w.println("</td>");
                printTimeCell(w, entry.getTotalTime());
                w.decreaseTab();
                w.println("</tr>");
            }
        }
        w.println("</table>");

        printReportEnd(w);
    }

    /**
     * Writes the Call Tree page.
     *
     * @param w a <code>TabWriter</code> to write to
     * @param result the transformation result
     * @param nodes a list of profiler nodes
     * @param outputFile the name of the output file
     * @param threshold the minimum execution time to be visible
     */
    public static void printCallTree(TabWriter w, Profiler.Result result,
            ProfilerNode[] nodes, String outputFile, long threshold) {

        printReportStart(w, result, PAGE_CALLTREE, outputFile);

        w.println("<div style=\"padding-left:2pt\">");
        w.increaseTab();
        if (threshold > 0) {
            w.print("Only entries with a cumulated time &ge; ");
            printTime(w, threshold);
            w.println(" ms are shown.");
        } else {
            w.println("All entries are shown.");
        }
        w.decreaseTab();
        w.println("</div>");
        w.println("<p>");

        w.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" width=\"100%\">");
        w.println("<tr bgcolor=\"lightgrey\">");
        w.increaseTab();
        w.println("<td>Level</td>");
        w.println("<td>Item</td>");
        w.println("<td>Description</td>");
        w.println("<td>Stylesheet</td>");
        w.println("<td colspan=\"2\">Cumulated Time</td>");
        w.println("<td colspan=\"2\">Inherent Time</td>");
        w.println("<td colspan=\"3\">Total Item Time</td>");
        w.decreaseTab();
        w.println("</tr>");
        w.println("<tr>");
        w.increaseTab();
        w.println("<td>&nbsp;</td>");
        w.println("<td>&nbsp;</td>");
        w.println("<td>&nbsp;</td>");
        w.println("<td>&nbsp;</td>");
        w.println("<td align=\"right\">ms</td>");
        w.println("<td align=\"right\">%</td>");
        w.println("<td align=\"right\">ms</td>");
        w.println("<td align=\"right\">%</td>");
        w.println("<td align=\"right\">ms</td>");
        w.println("<td align=\"right\">%</td>");
        w.println("<td align=\"right\">#</td>");
        w.decreaseTab();
        w.println("</tr>");

        // The first node's total time is the 100 % reference for every percentage column on the
        // page.
        if (nodes.length > 0) {
            long totalTime = nodes[0].getTotalTime();
            for (int i = 0; i < nodes.length; ++i) {
                ProfilerNode node = nodes[i];
                ProfilerEntry entry = node.getEntry();
                long t = node.getTotalTime();
                // Rows are filtered on cumulated time only. A threshold of 0 keeps every node with
                // a non-negative time, which matches the "All entries are shown" note.
                if (t >= threshold) {
                    w.println("<tr>");
                    w.increaseTab();
                    w.print("<td>");
                    w.print(node.getLevel());
                    w.println("</td>");
                    w.print("<td>");
                    // Each level adds two non-breaking spaces before the item type; level 3, for
                    // example, gives six.
                    for (int l = node.getLevel(); l > 0; --l) {
                        w.print("&nbsp;&nbsp;");
                    }
                    w.print(entry.getItem().getType());
                    w.println("</td>");
                    w.print("<td>");
                    printSourceLink(w, entry);
                    w.println("</td>");
                    printLocationCell(w, entry);
                    // The last argument picks the highlighted colour channel: 2 is blue for
                    // cumulated time, 0 is red for inherent time and 1 is green for the entry's
                    // total.
                    printTimeCells(w, totalTime, t, 2);
                    printTimeCells(w, totalTime, node.getInherentTime(), 0);
                    // The entry's total is used rather than the node's, so an entry that appears
                    // at several tree positions shows the same value at each.
                    printTimeCells(w, totalTime, entry.getTotalTime(), 1);
                    w.print("<td align=\"right\">");
                    w.print(entry.getInvocations());
                    w.println("</td>");
                    w.decreaseTab();
                    w.println("</tr>");
                }
            }
        }
        w.println("</table>");

        printReportEnd(w);
    }

    /**
     * Writes a millisecond cell, then a percentage cell for time as a share of totalTime, tinted
     * so that larger shares are more saturated. Example: time 25 of 100 gives p 0.25 and 25 %,
     * with colour round(0.75 * 255) = 191 = "bf", so pos 0 prints "#FFbfbf". A time equal to the
     * total gives "00", which prints "#FF0000".
     */
    private static void printTimeCells(TabWriter w, long totalTime, long time, int pos) {
        // A non-positive total yields p 0, which prints 0 % on a white cell instead of dividing by
        // zero.
        double p = totalTime > 0 ? ((double)time / (double)totalTime) : 0;
        int percent = (int)Math.round(p * 100);
        int color = (int)Math.round((1 - p) * 255);
        String c = Integer.toHexString(color);
        // toHexString drops leading zeros, so values below 16 are padded to keep six hex digits in
        // the colour.
        if (c.length() < 2) {
            c = "0" + c;
        }
        printTimeCell(w, time);
        w.print("<td align=\"right\" bgcolor=\"#");
        if (pos == 0) {
            w.print("FF"); w.print(c); w.print(c);
        } else if (pos == 1) {
            w.print(c); w.print("FF"); w.print(c);
        } else {
            w.print(c); w.print(c); w.print("FF");
        }
        w.print("\">");
        w.print(percent);
        w.println(" %</td>");
    }

    private static void printSourceLink(TabWriter w, ProfilerEntry entry) {
        printSourceLink(w, entry.getLocation(), entry.getItem().getDescription(), true, true);
    }

    /**
     * forReport adds src/ because report pages sit one level above the source pages. cutLength
     * shortens text longer than 50 characters to its first 50 plus "...". A negative start row
     * links without an anchor, and a null location prints plain text.
     */
    private static void printSourceLink(TabWriter w, Location location, String linkText,
        boolean cutLength, boolean forReport) {

        if (location != null) {
            w.print("<a target=\"source\" href=\"");
            if (forReport) {
                w.print("src/");
            }
            w.print(location.getStylesheetFile().getReportFileName());
            if (location.getStartRow() >= 0) {
                w.print("#");
                w.print(location.getStartRow());
            }
            w.print("\">");
            if (cutLength && linkText.length() > 50) {
                w.print(linkText.substring(0, 50));
                w.print("...");
            } else {
                w.print(linkText);
            }
            w.print("</a>");
        } else {
            w.print(linkText);
        }
    }

    /**
     * Writes the page head with the sort script and stylesheet, a banner row with the logo, and a
     * bar holding the navigation cells and the generation time. page selects which navigation
     * entry is shown as current.
     */
    private static void printReportStart(TabWriter w, Profiler.Result result, int page,
        String outputFile) {

        w.println("<html>");
        w.println("<head>");
        w.increaseTab();
        w.println("<script src=\"img/sorttable.js\"></script>");
        w.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"img/profiler.css\">");
        w.decreaseTab();
        w.println("</head>");
        w.println("<body>");
        w.println();
        w.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        w.println("<tr bgcolor=\"black\" valign=\"center\">");
        w.increaseTab();
        w.println("<td><a href=\"http://www.vendor.example/\"><img src=\"img/allezo.gif\" border=\"0\" width=\"152\" height=\"31\"></a></td>");
        w.println("<td align=\"right\" width=\"100%\" class=\"header\">RAXJ&nbsp;XSLT&nbsp;Profiler&nbsp;</td>");
        w.decreaseTab();
        w.println("</tr>");
        w.println("</table>");
        w.println();
        w.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
        w.println("<tr>");
        w.increaseTab();
        w.println("<td>");
        w.increaseTab();
        w.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");
        w.println("<tr bgcolor=\"lightgrey\">");
        w.increaseTab();
        // The current page's own entry is written bold and unlinked, while Help and Output open in
        // the named windows "help" and "output".
        printNavigation(w, "Statistics", "statistics.html", page != PAGE_STATISTICS, null);
        printNavigation(w, "Call&nbsp;Tree", "calltree.html", page != PAGE_CALLTREE, null);
        printNavigation(w, "Help", "help.html", true, "help");
        printNavigation(w, "Output", outputFile, true, "output");
        w.decreaseTab();
        w.println("</tr>");
        w.println("</table>");
        w.decreaseTab();
        w.println("</td>");
        w.println("<td align=\"right\" style=\"padding:2px\">");
        w.increaseTab();
        // Stamps the generation time in Date's default string form.
        w.print(new Date());
        w.println();
        w.decreaseTab();
        w.println("</td>");
        w.decreaseTab();
        w.println("</tr>");
        w.println("</table>");
        w.println("<p>");
    }

    /**
     * With withLink false, the text is written in bold instead of as a link. A null target leaves
     * out the target attribute, so the link opens in the same window.
     */
    private static void printNavigation(TabWriter w, String text, String link,
        boolean withLink, String target) {

        w.print("<td width=\"100\" align=\"center\" class=\"navigation\" nobr>");
        w.increaseTab();
        if (withLink) {
            w.print("<a ");
            if (target != null) {
                w.print("target=\"");
                w.print(target);
                w.print("\" ");
            }
            w.print("href=\"");
            w.print(link);
            w.print("\">");
            w.print(text);
            w.print("</a>");
        } else {
            w.print("<b>");
            w.print(text);
            w.print("</b>");
        }
        w.decreaseTab();
        w.println("</td>");
    }

    private static void printReportEnd(TabWriter w) {
        w.println("</body>");
        w.println("</html>");
    }

    private static void printLocationCell(TabWriter w, ProfilerEntry entry) {
        Location location = entry.getLocation();
        if (location != null) {
            w.print("<td>");
            // Shows the module name and the start row, for example "main.xsl:12". Entries without
            // a location get an empty cell.
            w.print(entry.getLocation().getStylesheetFile().getName());
            w.print(":");
            w.print(entry.getLocation().getStartRow());
            w.println("</td>");
        } else {
            w.println("<td>&nbsp;</td>");
        }
    }

    private static final void printTimeCell(TabWriter w, long t) {
        w.print("<td align=\"right\">");
        printTime(w, t);
        w.println("</td>");
    }

    private static final void printTime(TabWriter w, long t) {
        // Example: 2,345,678 becomes 2.345678 and prints as "2.35". The pattern keeps at least one
        // integer digit and exactly two decimals.
        double d = ((double)t) / 1000000;
        w.print(format_.format(d));
    }

    private static final DecimalFormat format_ = new DecimalFormat("##############0.00");

    private static final int PAGE_STATISTICS = 0;
    private static final int PAGE_CALLTREE = 1;
    private static final int PAGE_HELP = 2;
}
