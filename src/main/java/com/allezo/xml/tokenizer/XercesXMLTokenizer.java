package com.allezo.xml.tokenizer;

import com.allezo.tokenizer.TokenException;
import com.allezo.tokenizer.TokenizerException;
import com.allezo.xml.XMLFailover;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/*
 *
 * The <code>XercesXMLTokenizer</code> class tokenizes XML input given
 * as an InputStream, a Reader or a system id. When the accelerator
 * reports error 1 or 2, a failover event is posted and the error is
 * kept in <code>agentStatus</code>; further calls then fail at once.
 *
 */

public class XercesXMLTokenizer extends XMLTokenizer

{
	/**
	 * Static, so it is shared by all tokenizers. Once set to 1 or 2, nothing in this class resets
	 * it.
	 */
	public static int agentStatus = 0;


	public boolean execute(String name, String path, String baseuri,
				String encoding, Reader is,
				InputStream bis)
		throws TokenizerException,
			TokenException,
			MalformedURLException
	{
		// After a latched accelerator error, every call fails at once with that code.
		if (agentStatus != 0) {
			throw new TokenizerException(agentStatus);
		}

		try {
		URL thisUrl;
		String thisFile=null;

		// A byte stream takes precedence over a Reader, which takes precedence over resolving path
		// against baseuri.
		if (bis != null) {
			this.tokenize(bis, encoding);
		} else if (is != null) {
			this.tokenize(is, encoding);
		} else {
			thisFile = expandSystemId(path, baseuri);
			thisUrl=new URL(thisFile);
			this.tokenize(thisUrl, encoding);
		}

		} catch (TokenizerException tkx) {
			// Only codes 1 and 2 post a failover event and latch agentStatus.
			if (tkx.error == 1) {
				XMLFailover.postEvent(8, 1);
				agentStatus = tkx.error;
			} else if (tkx.error == 2) {
				XMLFailover.postEvent(8, 2);
				agentStatus = tkx.error;
			}
			throw tkx;

		}
		return true;
	}


    private String expandSystemId(String systemId, String baseId) {
        // if the systemId is not a completely expanded URI then expand it...
        if(systemId == null || systemId.length() == 0) {

            // if null or empty, then no way to expand it,
            // so just return the systemId as given
            return systemId;
        }
        URILocal uri = null;
        try {
            // If the identifier parses as an absolute URI, it is returned unchanged.
            uri = new URILocal(systemId);
            if(uri != null) {
                // already a valid absolute URI
                return systemId;
            }
        }
        catch(URILocal.MalformedURIException mue) {
            // not absolute, resolve it below
        }
        // Platform separators become '/' before resolving.
        String finalURI = fixURI(systemId);
        URILocal absURL = null;

        try {
            // The base is used only when it is non-empty and differs from systemId. Otherwise the
            // current directory is the base.
            if(baseId != null && baseId.length() != 0 && !baseId.equals(systemId)) {

                // give it a go, may throw an exception...
                try {
                    absURL = new URILocal(fixURI(baseId));
                }
                catch(URILocal.MalformedURIException murie) {
                    // assume the base is a file name
                    String curDir="";
                    try {
                        curDir = fixURI(System.getProperty("user.dir"));
                    }
                    catch(SecurityException see) {
                        curDir = "";
                    }

                    // A base containing ':' is taken as an absolute path, such as "/C:/dir",
                    // rather than being joined to the current directory.
                    if(baseId.indexOf(':') != -1) {
                        absURL = new URILocal("file", "", fixURI(baseId), null, null);
                    }
                    else {
                        // just a relative filename
                        if(!curDir.endsWith("/")) {
                            // finish end of simple case directory name so filename can follow
                            curDir += '/';
                        }
                        curDir += fixURI(baseId);
                        absURL = new URILocal("file", "", curDir, null, null);
                    }

                }
            }
            else {
                // no usable base: resolve against the current directory
                String base="";
                try {
                    base = fixURI(System.getProperty("user.dir"));
                }
                catch(SecurityException se) {
                    base = "";
                }

                if(!base.endsWith("/")) {
                    base += '/';
                }

                absURL = new URILocal("file", "", base, null, null);

            }
            // Any exception here leaves uri null, and the raw systemId is returned.
            uri = new URILocal(absURL, finalURI);
        }
        catch(Exception e) {
            // just leave uri null, so the raw systemId is returned
        }

        if(uri == null) {
            return systemId;
        }

        // else
        return( uri.toString() );
}

private String fixURI(String str ) {
        // handle platform dependent strings
        str = str.replace(File.separatorChar, '/');
        if(str.length() >= 2 ) {
            char ch1 = str.charAt(1);
            if(ch1 == ':') {
                // turn a c:\ ... into correct file:/// URL
                char ch0 = Character.toUpperCase(str.charAt(0));
                if(ch0 >= 'A' && ch0 <= 'Z') {
                    str = "/" + str;
                }
            }
            else {
                if(ch1 == '/' && str.charAt(0) == '/') {
                    // got '//' at beginning string == UNC to a server
                    str = "file:" + str;
                }
            }
        }

        // done
        return str;
    }

	public static boolean available()
	{
		// The device is checked only while no error is latched. Codes 1 and 2 latch and post
		// failover; other nonzero codes return false without latching, so the next call checks
		// again.
		if (agentStatus == 0) {
			int errcode = XMLTokenizer.checkAvailable();
			if (errcode != 0) {
				if (errcode == 1) {
					XMLFailover.postEvent(8, 1);
					agentStatus = 1;
				} else if (errcode == 2) {
					XMLFailover.postEvent(8, 2);
					agentStatus = 2;
				}
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
