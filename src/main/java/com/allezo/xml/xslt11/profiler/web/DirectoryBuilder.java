package com.allezo.xml.xslt11.profiler.web;

import com.allezo.io.FileUtil;
import com.allezo.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Creates new report directories in the overall base directory which
 * is passed into the constructor. Newly created directories are grouped into
 * sub directories by date. Inside of each date sub directory, new
 * directories are created (this is referred to as counter sub directories) 
 * until the number of directories inside a sub directory exceeds a maximum
 * threshold value.
 */
public class DirectoryBuilder implements Serializable {
    
    /** Name of the reports base directory. */
    public static final String REPORTS_DIR = "reports";
    
    /*----------------------- PUBLIC API -----------------------*/
	
    public DirectoryBuilder(File rootDir) throws IOException {
        // The reports directory is created at once. The constructor throws IOException if that
        // fails.
        baseDir_ = new File(rootDir, REPORTS_DIR);
        mkdir(baseDir_);
    }
    
    /**
     * Creates a new directory for the profiler report.
     * @return The created directory.
     */
    public synchronized File create() throws IOException {
        String date = getDate();
        // The date directory is set up on the first call and again whenever the day changes.
        if (! date.equals(date_)) {
            initDateDirectory(date); /* causes counter dir to be set */
        }
        
        // A counter directory holds at most 256 entries. The loop repeats because the next counter
        // directory may already exist and be full.
        while (counterDirSize_ >= 256) {
            initCounterDirectory(counter_ + 1);
        }
        
        // Names are 12 random characters from a 36-symbol alphabet. A name is drawn again while it
        // already exists.
        Random rand = new SecureRandom();
        File dir;
        do {
            dir = new File(counterDirectory_, getReportDirName(rand));
        } while (dir.exists());
        
        dir.mkdir();
        ++counterDirSize_;
        return dir;
    }
    
    /**
     * Deletes the given report directory.
     * @param profilerDir The directory to delete.
     */
    public static void delete(File profilerDir) {
        // A null or missing directory is ignored, and deletion errors are swallowed.
        try {
            if (profilerDir != null && profilerDir.exists()) {
                FileUtil.deleteDirectoryTree(profilerDir);
            }
        }
        catch (IOException ex) {
            /* do nothing */
        }
    }
    
    /*------------------ PRIVATE/PRIVILEGED METHODS ------------------*/
    
	private String getDate() {
	    GregorianCalendar now = new GregorianCalendar();
	    // Year, month and day are padded on the left to 4, 2 and 2 characters. Calendar.MONTH is
	    // zero-based, hence the + 1.
	    return StringUtil.fillupLeft(now.get(Calendar.YEAR), 4)
	        + StringUtil.fillupLeft(now.get(Calendar.MONTH) + 1, 2)
			+ StringUtil.fillupLeft(now.get(Calendar.DAY_OF_MONTH), 2);
	}
	
	private String getReportDirName(Random rand) {
	    char[] chars = new char[12];
	    for (int i = 0; i < chars.length; i++) {
	        chars[i] = ALPHABET.charAt(rand.nextInt(ALPHABET.length()));
	    }
	    return new String(chars);
	}
	
	private void initDateDirectory(String date) throws IOException {
	    date_ = date;
	    dateDirectory_ = new File(baseDir_, date);
	    mkdir(dateDirectory_);
	    String[] list = dateDirectory_.list();
	    // Only numeric names are counter directories. Other names are skipped.
	    Arrays.sort(list);
	    for (int i = list.length - 1; i >= 0; i--) {
	        try {
	            int size = Integer.parseInt(list[i]);
	            initCounterDirectory(size);
	        }
	        catch (NumberFormatException ex) {
	            continue;
	        }
	    }
	    // Counting ends at counter 0. create() then advances past any counter directories that are
	    // full.
	    initCounterDirectory(0);
	}
	
	private void initCounterDirectory(int dirCounter) throws IOException {
	    counter_ = dirCounter;
	    counterDirectory_ = new File(dateDirectory_, 
	        StringUtil.fillupLeft(counter_, 5));
	    mkdir(counterDirectory_);
	    // The size counts every entry present, including entries this builder did not create.
	    counterDirSize_ = counterDirectory_.list().length;
	}
	
	/**
	 * Creates the directory by calling <code>java.io.File.mkdir()</code>.
	 * @param dir The directory to create
	 * @throws IOException If the directory could not be created.
	 */
	public static void mkdir(File dir) throws IOException {
	    // An existing directory is accepted as is. mkdir does not create missing parents, so the
	    // parent must exist.
	    if (! dir.exists()) {
	        if (! dir.mkdir()) {
	            throw new IOException("could not create report directory");
	        }
	    }
	}
	
    /*----------------------- FIELDS -----------------------*/
	
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
	
    private File baseDir_;
    private File dateDirectory_;
    private String date_;
    private File counterDirectory_;
    private int counterDirSize_;
    private int counter_;
}

// end of DirectoryBuilder.java
