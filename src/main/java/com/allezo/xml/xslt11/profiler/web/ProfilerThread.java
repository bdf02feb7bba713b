package com.allezo.xml.xslt11.profiler.web;

import com.allezo.xml.xslt11.profiler.FileStreamFactory;
import com.allezo.xml.xslt11.profiler.Profiler;
import com.allezo.xml.xslt11.profiler.ProfilerOptions;

import java.io.File;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A ProfilerThread represents a single XSLT Profiler run which is
 * executed after the user has uploaded his data. The run is
 * executed in a separate thread.
 */
public class ProfilerThread extends Thread implements HttpSessionBindingListener {
    
    /*----------------------- PUBLIC API -----------------------*/
    
    public ProfilerThread(File directory, ProfilerOptions options) {
        directory_ = directory;
        options_ = options;
    }
    
    public void run() {
        boolean success = false;
        try {
            profiler_= new Profiler(options_);
            profiler_.run(new FileStreamFactory(directory_));
            success = true;
        }
        catch (ThreadDeath ex) {
            // ThreadDeath is rethrown so that the thread still stops. Any other throwable is kept
            // for display.
            throw ex;
        }
        catch (Throwable t) {
            exception_ = t;
        }
        finally {
            // Cleared so that a later setAborted finishes directly instead of aborting a run that
            // has already ended.
            profiler_ = null;
            // The report directory is kept only if the run succeeded and was not aborted.
            // Otherwise it is deleted.
            setFinished(success && !aborted_);
        }
    }
    
    private void setFinished(boolean keepDirectory) {
        finished_ = true;
        if (! keepDirectory) {
            DirectoryBuilder.delete(directory_);
        }
    }
    
    public boolean isFinished() {
        return finished_;
    }
    
    public Throwable getException() {
        return exception_;
    }
    
    public boolean isAborted() {
        return aborted_;
    }
    
    public void setAborted() {
        aborted_ = true;
        // While the profiler runs, abort lets run() finish and delete the directory. Otherwise the
        // directory is deleted here.
        Profiler profiler = profiler_;
        if (profiler != null) {
            profiler.abort();
        }
        else {
            setFinished(false);
        }
    }
    
    public File getDirectory() {
        return directory_;
    }
    
    /**
     * Compares against the last name component only, which is the value sent as the run parameter.
     */
    public boolean matchDirectory(String dir) {
        return directory_.getName().equals(dir);
    }
    
    /**
     * Counts progress polls. RequestHandler aborts the run after more than 300 polls.
     */
    public int increaseCounter() {
        return ++counter_;
    }
    
    public void setResultUsed() {
        resultUsed_ = true;
    }
    
    /*----------------- INTERFACE HttpSessionBindingListener ---------------*/
    
    public void valueBound(HttpSessionBindingEvent event) {
        /* do nothing */
    }
    
    /**
     * Called when this thread is unbound from the session. If the
     * profiler result was already used, nothing is done. Otherwise,
     * the profiler is aborted.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        // Session expiry or attribute removal aborts unused runs and deletes their directories.
        if (! resultUsed_) {
            setAborted();
        }
    }
    
    /*----------------------- OVERRIDDEN/INHERITED API -----------------------*/
    
    public String toString() {
        return "ProfilerThread[" + directory_.getName() + "]";
    }
    
    /*----------------------- FIELDS -----------------------*/
    
    private File directory_;
    private ProfilerOptions options_;
    private volatile boolean finished_;
    private Throwable exception_;
    private volatile boolean aborted_;
    private volatile Profiler profiler_;
    private int counter_;
    private boolean resultUsed_;
}

// end of ProfilerThread.java
