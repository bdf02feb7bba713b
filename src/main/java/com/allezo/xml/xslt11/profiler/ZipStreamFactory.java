package com.allezo.xml.xslt11.profiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A StreamFactory implementation which creates ZIP output streams.
 * Uses the java.util.zip implementation.
 */
public class ZipStreamFactory extends StreamFactory {
    
    /*----------------------- PUBLIC API -----------------------*/
    
    /**
     * Constructs a ZipStreamFactory, creating an output ZIP file
     * at the given location.
     * @param path The location of the output file to create.
     * @throws IOException If an I/O error occurred.
     */
    public ZipStreamFactory(String path) throws IOException {
        // FileOutputStream creates the file, or truncates it if it already exists.
        this(new FileOutputStream(path));
    }
    
    /**
     * Constructs a ZipStreamFactory, creating an output ZIP file
     * at the given location.
     * @param outputFile The location of the output file to create.
     * @throws IOException If an I/O Exception occurred.
     */
    public ZipStreamFactory(File outputFile) throws IOException {
        this(new FileOutputStream(outputFile));
    }
    
    /**
     * Constructs a ZipStreamFactory, directing the output to the
     * given OutputStream.
     */
    public ZipStreamFactory(OutputStream out) {
        out_ = new ZipOutputStream(out);
    }
    
    /*----------------------- IMPLEMENTED API -----------------------*/
    
    /**
     * Creates an output stream and adds a ZIP component to the
     * output file.
     */
    public OutputStream createOutputStream(int dir, String name) throws IOException {
        ZipEntry entry = new ZipEntry(getZipEntryName(dir, name));
        // putNextEntry closes any entry that is still open, so only one stream from this factory
        // can be written at a time.
        out_.putNextEntry(entry);
        // The returned stream writes into the current entry. Closing it ends that entry but leaves
        // the ZIP file open.
        return new EntryOutputStream();
    }
    
    private String getZipEntryName(int dir, String name) {
        String prefixDir = null;
        
        switch (dir) {
        case ROOT_DIR:
            return name;
        case SOURCE_DIR:
            prefixDir = SOURCE_DIR_NAME;
            break;
        case IMAGE_DIR:
            prefixDir = IMAGE_DIR_NAME;
            break;
        default:
            break;
        }
        
        // ZIP entry names always use '/' as separator, whatever the platform, e.g.
        // "src/main.xsl.html".
        return prefixDir + '/' + name;
    }
    
    /**
     * Closes the ZipOutputStream
     * @throws IOException If an I/O Exception occurred.
     */
    public void close() throws IOException {
        // Closing writes the ZIP central directory. Without this call the archive cannot be read.
        out_.close();
    }
    
    /*------------------ PRIVATE HELPER CLASSES ------------------*/
    
    private class EntryOutputStream extends FilterOutputStream {
        public EntryOutputStream() {
            super(out_);
        }
        
        /**
         * Overrides FilterOutputStream.close so that the shared ZipOutputStream stays open for
         * later entries.
         */
        public void close() throws IOException {
            flush();
            out_.closeEntry();
        }
    }
    
    /*----------------------- FIELDS -----------------------*/
    
    private ZipOutputStream out_;
}

// end of ZipStreamFactory.java
