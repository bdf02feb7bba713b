/*
 * Loads the native library at most once: tries a fixed absolute path, then falls back to loading
 * by name from java.library.path.
 */
package com.allezo.xml;

public class XMLLibLoader {

    private static boolean loaded = false;

    public static synchronized void load() {
        if (!loaded) {
                try {
                    System.load("/usr/lib/libtararixcx.so");
                }
                catch (UnsatisfiedLinkError ulerr1) {
                    System.loadLibrary("tararixcx");
                }
                loaded = true;
        }
    }



}
