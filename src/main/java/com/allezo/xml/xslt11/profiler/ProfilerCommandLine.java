/*
 * Parses profiler arguments into a ProfilerOptions, then builds and runs a Profiler with them.
 * Options come first, then the XML input and the stylesheet, as in "-expr -d out in.xml
 * style.xsl"; both files are required.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.util.Arguments;
import com.allezo.util.BadArgException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.xslt11.CommandLine;

/**
 * Command line.
 */
public class ProfilerCommandLine extends CommandLine {
    private ProfilerOptions options_ = new ProfilerOptions();
    
    protected boolean parse(Arguments args) throws BadArgException {
        showErrorStack_ = true;
        boolean expectXmlfile = true;
        boolean expectXslfile = false;
        
        while (args.hasMore()) {
            String s = args.next();
            // A lone "-" is taken as a file name, not an option.
            if ((s.charAt(0) == '-') && (s.length() > 1)) {
                // options are only allowed before the xml file
                if (!expectXmlfile)
                    throw new BadArgException("option '" + s + "' unexpected at this position");
                else {
                    // parseOption never returns false; it throws on an unknown option.
                    if (!parseOption(s, args))
                        return false;
                }
            } else if (expectXmlfile) {
                // The first non-option argument is the XML input; each one after it is stored as
                // the stylesheet, so the last one wins.
                options_.xmlSource = new XmlSource(s);
                expectXmlfile = false;
                expectXslfile = true;
            } else if (expectXslfile) {
                options_.xslSource = new XmlSource(s);
            }
        }

        // make sure all necessary options have been given
        if (options_.xmlSource == null)
            throw new BadArgException("no input xml document specified");
        if (options_.xslSource == null)
            throw new BadArgException("no stylesheet specified");
        return true;
    }
    
    private boolean parseOption(String option, Arguments args) {
        
        if (option.equalsIgnoreCase("-d")) {
            // Consumes the next argument as the directory name.
            options_.reportDir = args.next("no report directory specified");
        } else if (option.equalsIgnoreCase("-expr")) {
            options_.includeExpr = true;
        } else if (option.equalsIgnoreCase("-sort")) {
            options_.includeSort = true;
        } else if (option.equalsIgnoreCase("-threshold")) {
            // Converts milliseconds to nanoseconds, the unit of profiler times: 5 becomes
            // 5,000,000; the long factors make the product a long, so it does not overflow int.
            options_.threshold = (args.nextInt("invalid threshold") * 1000L * 1000L);
        } else {
            throw new BadArgException("unknown option '" + option + "'");
        }
        
        return true;
    }

    protected void run() throws Exception {
        // The Profiler constructor parses the stylesheet; run then transforms the input and writes
        // the report.
        Profiler profiler = new Profiler(options_);
        profiler.run();
    }

    protected void printHelp() {
        System.out.println();
        System.out.print("Usage: ");
        System.out.print(Profiler.class.getName());
        System.out.println(" [options] <xml-file> <xsl-file>");
        printHelpLine("options:", null);
        printHelpLine("-d <directory>", "write the profiler report to this directory");
        printHelpLine(null, "(default is 'profiler')");
        printHelpLine("-sort", "profile sort instructions");
        printHelpLine("-expr", "profile xpath expressions");
        printHelpLine("-threshold <ms>", "do not show profiled items below this threshold");
        printHelpLine(null, "(default=5ms)");
        System.out.println();
    }
}
