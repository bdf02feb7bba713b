package com.allezo.xml.rax;

public class RaxLibLoader {
  private static boolean loaded = false;

  public static synchronized void load() {
    if (!loaded) {
      try {
        /* Try the fixed location under /usr/lib first and fall back
           to the normal system library path if it is not there.
        */
        System.load("/usr/lib/libtarariraxj.so");
      } catch (UnsatisfiedLinkError e) {
        System.loadLibrary("tarariraxj");
      }
      // Set only after a load succeeds; if both attempts throw, the next call tries again.
      loaded = true;
    }
  }
}
