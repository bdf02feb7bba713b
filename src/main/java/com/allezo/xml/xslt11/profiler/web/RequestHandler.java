/*
 * Handles one request to the profiler web page and keeps its state in fields, so each instance
 * serves a single request. The request is either a poll, when the run parameter names a report
 * directory, or a form upload that starts a new run. A new run gets a fresh report directory,
 * stores the uploaded XML and stylesheet (unzipping a stylesheet archive) under its input folder,
 * starts a ProfilerThread stored in the session, and redirects the browser to poll with the
 * directory name. Only the first error message is shown. cleanup always ends the page and flushes
 * it.
 */
package com.allezo.xml.xslt11.profiler.web;

import com.allezo.io.FileUtil;
import com.allezo.io.TabWriter;
import com.allezo.xml.XmlSource;
import com.allezo.xml.xslt11.profiler.ProfilerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

/**
 * This stateful class handles an incoming HTTP request. Methods in this
 * class might either write directly to the response stream or call
 * methods of the ServletTemplate class which know how to
 * create HTML code.
 */
class RequestHandler {
    
    /*----------------------- PACKAGE API -----------------------*/
    
    /**
     * Invoked to handle a request. The code will check whether the
     * incoming request represents a request for starting profiler
     * or whether it contains uploaded data.
     * @param servlet The handling servlet.
     * @param req The incoming request.
     * @param resp The response to write to.
     */
    public void service(ProfilerServlet servlet, HttpServletRequest req, 
                        HttpServletResponse resp) 
    throws IOException {
        request_ = req;
        response_ = resp;
        servlet_ = servlet;
        // All page output goes through this writer; cleanup prints the page end and flushes it
        // even if handling fails.
        template_ = new ServletTemplate(new TabWriter(resp.getWriter()));
        
        try {
            if (servlet.debug) {
                System.err.println("------------------------------");
            }
            service();
        }
        finally {
            // Runs even when service() throws, so the page is always closed.
            cleanup();
        }
    }
    
    private void service() throws IOException {
        // A fresh empty form exists for every request, so printForm always has one to print,
        // including on polls.
        form_ = new UploadForm();
        boolean outputForm = true;
        
        // The presence of this parameter separates a poll for a running profile from a form
        // submission.
        String dir = request_.getParameter(RUNPARAM);
        if (dir != null) {
            outputForm = handleProfilerRun(dir);
        }
        else if (readFormFields()) {
            outputForm = startProfiler();
        }
        
        // Any error recorded by earlier steps is printed before the form.
        if (errorMessage_ != null) {
            template_.printError(errorMessage_, exception_, showException_, servlet_.debug);
        }
        
        if (outputForm) {
            // encodeURL adds the session id when cookies are not in use, so later polls find the
            // same session.
            template_.printForm(form_, response_.encodeURL(PAGE));
        }
    }
    
    private ProfilerThread getSessionProfilerThread() {
        // getSession() creates a session if none exists.
        return (ProfilerThread)request_.getSession().getAttribute(SESSION_ATTR);
    }
    
    /**
     * Checks the parameters of a request which asks the session to 
     * run the profiler. It covers the following restrictions:
     * <ul>
     *   <li>A ProfilerThread of the same name must have been created
     *   previously for this session.</li>
     *   <li>The current profiler run must not have been aborted yet.</li>
     *   <li>If the profiler has not yet finished, the current progress
     *   is shown to the client.</li>
     *   <li>If an exception occured, the exception is displayed to the
     *   client.</li>
     * </ul>
     */
    private boolean handleProfilerRun(String dirName) {
        ProfilerThread profilerThread = getSessionProfilerThread();
        boolean destroy = false;
        boolean outputForm = true;
        
        // A poll is only accepted for the session's own thread, for the same directory, and only
        // while the run is not aborted. Anything else gets the run-aborted message together with
        // the form.
        if (profilerThread != null && profilerThread.matchDirectory(dirName)
        && (! profilerThread.isAborted())) {
            if (! profilerThread.isFinished()) {
                // The counter counts polls, not time: the 301st poll of an unfinished run still
                // shows progress and then aborts the run.
                int counter = profilerThread.increaseCounter();
                template_.printProfilerProgress(counter);
                if (counter > 300) {
                    profilerThread.setAborted();
                }
                // While the run is going on, only the progress page is shown.
                outputForm = false;
            }
            else {
                if (profilerThread.getException() != null) {
                    Throwable t = profilerThread.getException();
                    error("The profiler encountered an exception: " 
                        + t.getMessage(), t, true);
                }
                else {
                    // This must happen before the attribute is removed below. Removal calls
                    // valueUnbound, which aborts the run and deletes its directory unless the
                    // result was marked as used.
                    profilerThread.setResultUsed();
                    template_.printProfilerReportLink(profilerThread.getDirectory());
                }
                // After an exception the result is not marked as used, so this removal also
                // deletes the failed run's directory.
                request_.getSession().removeAttribute(SESSION_ATTR);
            }
        }
        else {
            template_.printProfilerRunAborted();
        }
        
        return outputForm;
    }
    
    private boolean readFormFields() {
        try {
            // Any exception while parsing the upload is reported and treated as no submission.
            return form_.readFields(request_);
        }
        catch (Exception ex) {
            error("An error occurred during the upload of your files.", ex, false);
            return false;
        }
    }
    
    private boolean startProfiler() {
        boolean success = false;
        File profilerDir = null;
        
        try {
            // If create throws, profilerDir stays null, and DirectoryBuilder.delete ignores null.
            profilerDir = servlet_.getDirectoryBuilder().create();
            
            if (initProfilerOptions(profilerDir)) {
                success = runProfiler(profilerDir);
            }
        }
        catch (Exception ex) {
            error("An internal error occurred.", ex, false);
        }
        
        // Any failure removes the partly built report directory.
        if (! success) {
            DirectoryBuilder.delete(profilerDir);
        }
        
        // The result means "show the form again": true on failure and false once a run has
        // started.
        return ! success;
    }
    
    private boolean initProfilerOptions(File profilerDir) throws Exception {
        // The uploaded files and info.txt go into an "input" folder inside the report directory.
        File inputDir = new File(profilerDir, "input");
        DirectoryBuilder.mkdir(inputDir);
        PrintWriter out =
            new PrintWriter(new FileWriter(new File(inputDir, "info.txt")));
        out.println("ip   = " + request_.getRemoteAddr());
        out.println("host = " + request_.getRemoteHost());
        out.close();
        
        options_.xmlSource = writeProfilerFile(inputDir, form_.xmlFile.getItem(), false);
        options_.xslSource = writeProfilerFile(inputDir, form_.xslFile.getItem(), true);
        
        // The threshold defaults to 5, negative values become 0, and the result is scaled by
        // 1,000,000. For example, 5 gives 5,000,000.
        options_.threshold = Math.max(0, form_.threshold.getIntValue(5)) * 1000L * 1000L;
        options_.includeExpr = form_.includeExpr.getBooleanValue();
        options_.includeSort = form_.includeSort.getBooleanValue();
        options_.silent = true;
        
        // A null source means writeProfilerFile has already recorded the error.
        return options_.xmlSource != null && options_.xslSource != null;
    }
    
    private XmlSource writeProfilerFile(File inputDir, FileItem item, boolean isXslItem)
    throws Exception {
        /* only the base name of the uploaded file is used */
        File file = new File(inputDir, new File(item.getName()).getName());
        item.write(file);
        
        if (isXslItem) {
            ZipFile zipFile = null;
            try {
                // If the stylesheet opens as a ZIP archive it is unpacked. Otherwise the
                // ZipException leaves zipFile null and the uploaded file is used as it is.
                zipFile = new ZipFile(file);
            }
            catch (ZipException ex) {
                /* the provided file is not a zip file */
            }
            
            if (zipFile != null) {
                String xslName = form_.xslMainName.getStringValue(null);
                if (xslName == null || xslName.length() == 0) {
                    // Status 1 marks a missing main stylesheet name; status 2 marks a name that is
                    // not found in the archive.
                    form_.xslMainName.status = 1;
                    error("Please provide the name of the main stylesheet.", null, false);
                    // The archive is closed here because unzipXsltFile, which closes it otherwise,
                    // is not reached.
                    zipFile.close();
                    return null;
                }
                
                unzipXsltFile(inputDir, zipFile);
                
                // The archive file is removed after extraction, and the main stylesheet is looked
                // up relative to the input folder.
                file.delete();
                file = new File(inputDir, xslName);
                // The trailing separator keeps a sibling such as ".../input2" from passing the
                // prefix test for ".../input". A name like "../a.xsl" resolves outside the folder
                // and is rejected.
                String inputPath = inputDir.getCanonicalPath() + File.separator;
                if (! file.getCanonicalPath().startsWith(inputPath) || ! file.exists()) {
                    form_.xslMainName.status = 2;
                    error("Main stylesheet '" + xslName + "' is not contained in the zip file.", null, false);
                    return null;
                }
            }
        }
        
        return new XmlSource(file);
    }
    
    private void unzipXsltFile(File inputDir, ZipFile zipFile) throws Exception {
        try {
            // Each entry gets the same canonical prefix test as the main stylesheet name.
            String inputPath = inputDir.getCanonicalPath() + File.separator;
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                File outFile = new File(inputDir, zipEntry.getName());
                /* entries must not be written outside of the input directory */
                if (! outFile.getCanonicalPath().startsWith(inputPath)) {
                    // Extraction stops at the first bad entry. Files already written stay until
                    // startProfiler deletes the whole report directory.
                    throw new IOException("invalid zip entry: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may list files without separate
                // directory entries.
                outFile.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(zipEntry);
                OutputStream out = new FileOutputStream(outFile);
                try {
                    FileUtil.copy(in, out);
                }
                finally {
                    FileUtil.close(in);
                    FileUtil.close(out);
                }
            }
        }
        finally {
            // The archive is closed on both success and failure.
            zipFile.close();
        }
    }
    
    private boolean runProfiler(File profilerDir) throws IOException {
        ProfilerThread profilerThread = getSessionProfilerThread();
        if (profilerThread != null) {
            // A session runs only one profile at a time. The previous run is aborted, which either
            // stops its profiler or, if none is running, marks it finished and deletes its
            // directory.
            profilerThread.setAborted();
        }
        
        profilerThread = new ProfilerThread(profilerDir, options_);
        profilerThread.start();
        
        HttpSession httpSession = request_.getSession();
        // After 300 seconds without requests the session expires. Unbinding then aborts the run if
        // its result was never used.
        httpSession.setMaxInactiveInterval(300);
        httpSession.setAttribute(SESSION_ATTR, profilerThread);
        // With form_ null, cleanup does not call cleanup() on the form of a run that has started.
        form_ = null;
        
        // The browser is sent to poll, for example "index.html?run=" followed by the 12-character
        // directory name.
        String url = response_.encodeRedirectURL(PAGE + '?' + RUNPARAM + '=' + profilerDir.getName());
        response_.sendRedirect(url);
        return true;
    }
    
    private void error(String message, Throwable t, boolean prettyException) {
        // Only the first message and throwable are kept for display. Every throwable is still
        // logged to the servlet context.
        if (errorMessage_ == null) {
            errorMessage_ = message;
            exception_ = t;
            // The exception is shown only when there is one and the caller asked for it to be
            // shown.
            showException_ = t != null && prettyException;
        }
        
        if (t != null) {
            servlet_.getServletContext().log(message, t);
            if (servlet_.debug) {
                t.printStackTrace();
            }
        }
    }
    
    private void cleanup() throws IOException {
        if (form_ != null) {
            form_.cleanup();
        }
        if (template_ != null) {
            template_.printPageEnd();
            template_.out.flush();
        }
    }

    /*----------------------- FIELDS -----------------------*/
    
    private static final String SESSION_ATTR = "thread";
    private static final String RUNPARAM = "run";
    private static final String PAGE = "index.html";
    
    private ServletTemplate template_;
    private OutputStream responseStream_;
    private ProfilerServlet servlet_;
    private HttpServletRequest request_;
    private HttpServletResponse response_;
    private String errorMessage_;
    private Throwable exception_;
    private boolean showException_;
    /**
     * Filled by initProfilerOptions and handed to the new ProfilerThread.
     */
    private ProfilerOptions options_ = new ProfilerOptions();
    private UploadForm form_;
}

// end of RequestHandler.java
