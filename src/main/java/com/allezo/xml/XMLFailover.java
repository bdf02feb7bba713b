/*
 * Forwards a failover event to the one registered listener at most once: postEvent returns 0
 * without a listener, otherwise it locks on the XMLFailover class object, sets a static flag, logs
 * the event through native code and returns the listener's answer, while later calls return 0.
 */
package com.allezo.xml;

public class XMLFailover {
    public static final int AGENT_UNAVAILABLE   = 1;
    public static final int DRIVER_UNAVAILABLE  = 2;
    private static boolean posted               = false;
    private static XMLFailoverListener listener;
    static Class xmlFailoverClass;
    
    private native static void jLogFailover(int context, int id);
    
    
    public static void registerFailoverListener(XMLFailoverListener l) {
        listener = l;
    }
    
    public static int postEvent(int context, int id) {
        // without a listener nothing is posted or logged
        if (listener == null)
            return 0;    
        
        Class c;
        if (xmlFailoverClass == null) {
            c = loadClass("com.allezo.xml.XMLFailover");
            xmlFailoverClass = c;
        }
        else c = xmlFailoverClass;
        
        // only the first event is posted
        synchronized (c) {
            // posted is never reset, so any second event returns 0 without logging.
            if (posted)
                return 0;
            else
                posted = true;
            jLogFailover(context, id);
            return listener.failovered(context, id);
        }
    }
    
    static Class loadClass(String cl) {
   		try {
   			return Class.forName(cl);
   		}
   		catch (ClassNotFoundException cnfe) {
   			throw new NoClassDefFoundError(cnfe.getMessage());
   		}
    }
    
}
