package com.allezo.xml.xpath;

/**
 * This class is used to preload the library.
 * On Linux it attempts to load the tararixpath library by first calling
 * System.load with a fixed path.
 * Failure to find the library in this location causes the library to be 
 * loaded via a call to System.loadLibrary.  System.loadLibrary will search
 * for the library using a variety of path locations.
 */
public class XPathLibLoader {
	
	private static boolean loaded=false;
	
	/**
	 * Attempts to load the library.  This method is "sticky" in that it only
	 * needs to be called once.
	 */
	public static synchronized void load() {
        // loaded is set only after a load returns. If both attempts throw, the error propagates
        // and the next call tries again. synchronized keeps two threads from loading at once.
        if(!loaded) {
            // load the native lib
            if(System.getProperty("os.name").startsWith("Linux")) {
                try {
                    // On Linux the fixed path is tried first. An UnsatisfiedLinkError falls back
                    // to the normal library path search.
                    System.load("/usr/lib/libtararixpath.so");
                }
                catch (UnsatisfiedLinkError e) {
                    System.loadLibrary("tararixpath");
                }
            }
            else {
                System.loadLibrary("tararixpath");
            }
            loaded=true;
        }
	}
	
}
