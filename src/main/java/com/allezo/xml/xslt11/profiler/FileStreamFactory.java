/*
 * Creates report output files under a root directory and its "src" and "img" subdirectories,
 * creating each directory if it is absent. The constructor prepares all three before any stream is
 * opened, and createOutputStream picks a directory by slot number and opens a new file in it.
 */
package com.allezo.xml.xslt11.profiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream-factory which creates streams relative to the given directory.
 */
public class FileStreamFactory extends StreamFactory {
    private File[] directories_ = new File[3];
    
	/**
	 * Constructor
	 * @param rootDirName the target directory
	 */
    public FileStreamFactory(String rootDirName) throws IOException {
        this(new File(rootDirName));
    }
    
    /**
     * Constructor
     * @param rootDir the target directory
     */
    public FileStreamFactory(File rootDir) throws IOException {
        // directory slots: 0 = root, 1 = "src", 2 = "img"
        initDirectory(rootDir, 0);
        initDirectory(new File(rootDir, "img"), 2);
        initDirectory(new File(rootDir, "src"), 1);
    }
    
    /**
     * Uses mkdir, so only the last path level is created; the root must exist before its
     * subdirectories, which is why it is set up first. A path that exists as a plain file fails
     * with an IOException.
     */
    private File initDirectory(File dir, int savedIndex) throws IOException {
        if (!dir.exists()) {
            if (!dir.mkdir())
                throw new IOException("could not create directory " + dir);
        } else if (!dir.isDirectory())
            throw new IOException(dir + " is not a directory");
        directories_[savedIndex] = dir;
        return dir;
    }
    
	public OutputStream createOutputStream(int directory, String fileName) throws IOException {
		// A slot outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		File file = new File(directories_[directory], fileName);
		return new FileOutputStream(file);
	}

	/**
	 * No resources are held here, so this does nothing; each stream returned must be closed by its
	 * caller.
	 */
	public void close() throws IOException {
	}
}
