package com.allezo.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Vector;

/**
 * This class contains static convenience functions
 * for working with <code>File</code>s, <code>InputStream</code>s,
 * and <code>Reader</code>s. 
 */
public abstract class FileUtil
{
    /**
     * Closes an input stream; ignoring nulls, ignoring IOException's.
     */
    public static void close(InputStream in) {
        // The exception is printed and not rethrown, so these close methods can run in finally
        // blocks without replacing an exception that is already propagating. A null argument is
        // skipped.
        try { if (in != null) in.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Closes an output stream; ignoring nulls, ignoring IOException's.
     */
    public static void close(OutputStream out) {
        try { if (out != null) out.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
    }
    
    /**
     * Closes a writer; ignoring nulls, ignoring IOException's.
     */
    public static void close(Writer writer) {
        try { if (writer != null) writer.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
    }
    
    /**
     * Closes a reader; ignoring nulls, ignoring IOException's.
     */
    public static void close(Reader reader) {
        try { if (reader != null) reader.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
    }
    
    /**
     * Copies data from a <code>reader</code> to a <code>writer</code>.
     * Does not close either stream.
     */        
    public static void copy(Reader src, Writer dest) throws IOException {
        // Reads up to 256 chars at a time. Only -1 ends the loop, and a short read is written with
        // its real count, so the output receives exactly the input.
        char[] buffer = new char[256];
        int count;        
        while ((count = src.read(buffer)) != -1) dest.write(buffer, 0, count);
    }    

    /**
     * Copies all of the data from one stream to
     * another.  Does not close either stream.
     */
    public static void copy(InputStream src, OutputStream dest) throws IOException {
        byte[] buffer = new byte[256];
        int count;
        while ((count = src.read(buffer)) != -1) dest.write(buffer, 0, count);
    }
        
    /**
     * Copy from one file to another. The source and
     * destination must not be the same file.
     *
     */
    public static void copy(File srcfile, File destfile) throws IOException {
        InputStream src = null;
        OutputStream dest = null;
        try {
            // Both streams are opened inside try so that whichever one was opened is closed in
            // finally. If opening fails, the reference stays null and close ignores it.
            src = new BufferedInputStream(new FileInputStream(srcfile));
            dest = new BufferedOutputStream(new FileOutputStream(destfile));
            copy(src, dest);
            dest.flush();
        } finally {
            close(src);
            // dest was flushed inside try, so a failed write of the buffered bytes propagates to
            // the caller instead of being dropped here.
            close(dest);
        }
    }
    
    /**
     * Copies data from a <code>reader</code> into a <code>StringBuffer</code>.
     * Does not close the reader.
     *
     */
    public static void copy(Reader src, StringBuffer s) throws IOException {
        char[] buffer = new char[256];
        int count;
        while ((count = src.read(buffer)) != -1) s.append(buffer, 0, count);
    }
    
    /**
     * Copies data from an input stream into a <code>StringBuffer</code>.
     * Does not close the stream.
     *
     */
    public static void copy(InputStream src, StringBuffer s) throws IOException {
        // InputStreamReader decodes with the platform default charset, so the same bytes can give
        // different text on different systems.
        copy(new InputStreamReader(src), s);
    }
    
    /**
     * Reads data from an input stream and returns
     * it as a string.
     *
     */        
    public static String read(InputStream src) throws IOException {
        StringBuffer s = new StringBuffer();
        copy(src, s);
        return s.toString();
    }    

    /**
     * Reads data from a <code>reader</code> and returns
     * it as a string.
     *
     */        
    public static String read(Reader src) throws IOException {
        StringBuffer s = new StringBuffer();
        copy(src, s);
        return s.toString();
    }
    
    /**
     * Returns the contents of a file as a string.
     *
     */        
    public static String read(File srcfile) throws IOException {
        Reader src = null;
        try {
            // FileReader also decodes with the platform default charset.
            src = new BufferedReader(new FileReader(srcfile));
            return read(src);                                
        } finally {
            close(src);
        }
    }  
    
    /**
     * Reads the lines from file as a string
     * array.
     * 
     * @param file Filepath string of file to read
     * @return String array of lines read
     * @throws IOException may be thrown from file read 
     */
    public static String[] readLines(String file) throws IOException {
    	// The stream is opened before try, so if the open fails there is nothing to close.
    	InputStream in = new FileInputStream(file);
    	try {
  	    	return readLines(in);
    	} finally { 
    		in.close();
    	}
    }    
        
    /**
     * Reads the lines from an input stream to a string
     * array.
     * 
     * @param in Input stream
     * @return String array of lines read
     * @throws IOException may be thrown from reading
     */
    public static String[] readLines(InputStream in) throws IOException {
    	return readLines(in, false);
    }
    
    /**
     * Reads the lines from an input stream to a string
     * array.
     * 
     * @param in Input stream
     * @param trim If true, lines are trimmed of whitespace and lines 
     * with no characters are excluded
     * @return String array of lines read
     * @throws IOException may be thrown from reading
     */
    public static String[] readLines(InputStream in, boolean trim) throws IOException {
    	Vector v = new Vector();
    	// Decodes with the platform default charset, and readLine drops the line terminator. The
    	// reader is not closed, because closing it would also close in.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    	String line = null;
    	
    	while ((line = reader.readLine()) != null) { 
    		if (trim) line = line.trim();
    		
    		// Equivalent to !trim || line.length() > 0. Lines " a ", "", "  " give {" a ", "", "
    		// "} without trim and {"a"} with trim.
    		if ((trim && line.length() > 0) || !trim) v.addElement(line);
    	}
    	
    	String[] lines = new String[v.size()];
    	
    	v.copyInto(lines);
    	
    	return lines;
    }
    
    /**
     * Returns the entire content of a stream
     * as a byte array
     *
     */    
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }
    
    /**
     * Returns the entire content of a file
     * as a byte array
     */    
    public static byte[] readBytes(File file) throws IOException {
        // The array is sized from the file length at the time of the call.
        int length = (int)file.length();
        byte[] bytes = new byte[length];
        FileInputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int read;                
            // read may return fewer bytes than requested, so the loop repeats until the array is
            // full. If the file ends early, the remaining elements stay zero.
            while (length > 0) {
              read = in.read(bytes, offset, length); 
              if (read == -1) break;
              length -= read;
              offset += read;                
            } 
            return bytes;
        } finally {
            in.close();
        }   
    }
    
    /**
     * Returns the file extension
     *
     */
    public static String getExtension(File file) {
        // getName returns only the last path element, so dots in directory names are not seen.
        return getExtension(file.getName());
    }
    
    /**
     * Returns the file extension
     *
     */
    public static String getExtension(String filename) {
        // Returns the text after the last dot: "archive.tar.gz" gives "gz", "name." gives "", and
        // "README" gives "".
        int p = filename.lastIndexOf('.');
        return p == -1 ? "" : filename.substring(p+1);
    }

    /**
     * Returns the file name without its extension.
     *
     */
    public static String getFileName(File file) {
        String filename = file.getName();
        int p = filename.lastIndexOf('.');
        // Cuts at the last dot: "archive.tar.gz" gives "archive.tar", and ".profile" gives "".
        return p == -1 ? filename : filename.substring(0, p);
    }
    
    /**
     * Deletes a directory tree.  Essentially an rm -rf
     *
     */
    public static void deleteDirectoryTree(File directory) throws IOException {
        // The content is removed first because File.delete fails on a non-empty directory.
        deleteDirectoryContent(directory, true);
        if (!directory.delete())
            throw new IOException("cannot delete '"
                                + directory.getAbsolutePath()
                                + "'");
    }

    /**
     * Deletes the directory content.
     *
     */
    public static void deleteDirectoryContent(File directory,
                                              boolean recursive)
                                        throws IOException {
        if (!directory.isDirectory())
            throw new IllegalArgumentException("not a directory: " + directory);
        String[] files = directory.list();
        for (int i=0; i<files.length; i++) {
            File f = new File(directory, files[i]);
            // With recursive false, subdirectories and their content are kept and only the other
            // entries are deleted. With true, each subdirectory is emptied here and then deleted
            // below.
            if (f.isDirectory() && recursive) {
                deleteDirectoryContent(f, true);
            }
            if (!f.isDirectory() || recursive)
                if (!f.delete())
                    throw new IOException("cannot delete '"
                                        + f.getAbsolutePath()
                                        + "'");
        }
    }
        
    /**
     * Serializes an object.
     *
     */
    public static byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);
        objectOut.writeObject(object);
        // close flushes the ObjectOutputStream's buffered data into byteOut. Reading the array
        // before this could return incomplete bytes.
        objectOut.close();
        return byteOut.toByteArray();    
    }
    
    /**
     * Deserializes an object.
     *
     */
    public static Object deserialize(byte[] array) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(array);
        // The constructor already reads the stream header, so an array that was not written by an
        // ObjectOutputStream fails here.
        ObjectInputStream objectIn = new ObjectInputStream(byteIn);
        return objectIn.readObject();
    }
    
    /**
     * Returns the line separator used on this platform
     */
    public static String getLineSeparator(){
        return System.getProperty("line.separator");
    }    
}
