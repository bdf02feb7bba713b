/*
 * Writes the HTML profiler report through a StreamFactory. Fixed resources are copied from the
 * classpath first; then the transformation output, the stylesheet source pages, a statistics page
 * and a call-tree page are written. write keeps the options and the factory in fields that the
 * helper methods read, and it is synchronized so that concurrent reports cannot overwrite them.
 * The output file is written before the pages because its name is needed for their Output
 * navigation link.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.io.FileUtil;
import com.allezo.io.TabWriter;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.xslt11.XsltException;
import com.allezo.xml.xslt11.parser.XsltParseException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * Responsible for producing the HTML report.
 */
class ProfilerReport {

    public synchronized void write(Profiler profiler, ProfilerOptions options,
            Profiler.Result result, StreamFactory streamFactory)
        throws XsltException, XmlParseException, XsltParseException, IOException {

        options_ = options;
        streamFactory_ = streamFactory;

        // copy static files (javascript, css, images, html)
        printStaticFiles();

        // write the report files
        if (!options_.silent) {
            System.out.println("writing profiler report to directory '"
                    + options_.reportDir + "'");
        }

        String outputFile = printOutput(result);
        printStylesheetFiles(profiler.getStylesheetFiles());
        printStatistics(profiler.getEntries(), result, outputFile);
        printCallTree(profiler.getProfilerNodes(), result, outputFile);

        if (!options_.silent) {
            System.out.println("end");
        }
    }

    private void printStaticFiles()
        throws IOException {
        // The first argument selects the target directory in the factory. The report pages load
        // these files from img/ and link source pages under src/, matching directories 2 and 1,
        // with 0 as the report root.
        printStaticFile(2, "sorttable.js");
        printStaticFile(2, "profiler.css");
        printStaticFile(2, "allezo.gif");
        printStaticFile(0, "index.html");
        printStaticFile(0, "blank.html");
        printStaticFile(0, "help.html");
    }

    private void printStaticFile(int directory, String name)
        throws IOException {

        // The resource is looked up relative to this class's package. A missing resource fails
        // with an IOException before any file is created.
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("cannot read " + name);
        }
        OutputStream out = streamFactory_.createOutputStream(directory, name);
        try {
            FileUtil.copy(in, out);
        } finally {
            FileUtil.close(in);
            FileUtil.close(out);
        }
    }

    private void printStylesheetFiles(StylesheetFile[] files)
        throws IOException {

        for (int i = 0; i < files.length; ++i) {
            // Only modules whose print returns true get a source page.
            if (files[i].print()) {
                OutputStream out = createOutputStream(1, files[i].getReportFileName());
                files[i].printReportFile(out);
            }
        }
    }

    private void printStatistics(ProfilerEntry[] entries, Profiler.Result result,
        String outputFile)
        throws IOException {

        TabWriter w = createRootTabWriter("statistics.html");
        try {
            // Sorts the caller's array in place by TIME_COMPARATOR, so the statistics rows follow
            // that order.
            Arrays.sort(entries, ProfilerEntry.TIME_COMPARATOR);
            ReportTemplate.printStatistics(w, result, entries, outputFile, options_);
        } finally {
            FileUtil.close(w);
        }
    }

     private void printCallTree(ProfilerNode[] nodes, Profiler.Result result,
         String outputFile)
         throws IOException {

         TabWriter w = createRootTabWriter("calltree.html");
         try {
             ReportTemplate.printCallTree(w, result, nodes, outputFile,
                options_.threshold);
         } finally {
             FileUtil.close(w);
         }
    }

    private String printOutput(Profiler.Result result)
        throws IOException {

        String fileExt;
        // "html" gives output.html, "text" gives output.txt, and any other method, null included,
        // gives output.xml.
        if ("html".equals(result.method)) {
            fileExt = "html";
        } else if ("text".equals(result.method)) {
            fileExt = "txt";
        } else {
            fileExt = "xml";
        }
        String fileName = "output." + fileExt;
        OutputStream out = createOutputStream(0, fileName);
        try {
            out.write(result.output);
        } finally {
            FileUtil.close(out);
        }

        return fileName;
    }

    private TabWriter createRootTabWriter(String fileName)
        throws IOException {

        OutputStream out = createOutputStream(0, fileName);
        return new TabWriter(new BufferedWriter(new OutputStreamWriter(out)));
    }

    private OutputStream createOutputStream(int directory, String fileName)
        throws IOException {

        return streamFactory_.createOutputStream(directory, fileName);
    }

    private ProfilerOptions options_;
    private StreamFactory streamFactory_;
}
