package com.allezo.xml.xslt11.profiler.web;

import com.allezo.xml.xslt11.XsltSecurityManager;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a Servlet which provides a Web Interface for the
 * XSLT Profiler. The user is presented with a form that lets him
 * upload an XML and a XSL(T) file. When the profiler run has finished,
 * a link to the Stylesheet Profiler Report is presented.
 */
public class ProfilerServlet extends HttpServlet {
    
    /**
     * This boolean variable indicates whether the Servlet currently runs
     * in debug mode. Debug mode is turned on by setting the init parameter
     * <code>debug</code> to <code>true</code>.
     */
    public boolean debug;
    
    /*----------- OVERRIDDEN/INHERITED METHODS -----------*/
    
    /**
     * Initializes the profiler Servlet.
     */
    public void init() throws UnavailableException {
        // Installs a process-wide XSLT security manager before any request is served.
        XsltSecurityManager.setGlobalInstance(new ServletXsltSecurityManager());
        
        debug = "true".equals(getServletConfig().getInitParameter("debug"));
        // Reports are stored below the web application's root directory on disk.
        File rootDir = new File(getServletContext().getRealPath("/")).getAbsoluteFile();
        
        try {
            DirectoryBuilder dirBuilder = new DirectoryBuilder(rootDir);
            // A single builder is shared through the servlet context, so all requests go through
            // its synchronized create().
            getServletContext().setAttribute(
                DIRBUILDER_KEY, dirBuilder);
        }
        catch (IOException ex) {
            // If the reports directory cannot be created, the servlet is marked unavailable.
            throw new UnavailableException("cannot init report base dir");
        }
    }
    
    public DirectoryBuilder getDirectoryBuilder() {
        return (DirectoryBuilder)getServletContext().getAttribute(DIRBUILDER_KEY);
    }
    
    /**
     * Handles an incoming request by dispatching it to the RequestHandler class.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // A new handler is made for every request, because RequestHandler keeps per-request state
        // in fields.
        RequestHandler handler = new RequestHandler();
        handler.service(this, req, resp);
    }
    
    /*----------------------- PRIVATE/PRIVILEGED API -----------------------*/
    
    private static final String DIRBUILDER_KEY = "allezo.dirbuilder";
}

// end of ProfilerServlet.java
