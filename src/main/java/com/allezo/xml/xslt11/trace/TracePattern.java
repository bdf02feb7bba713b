package com.allezo.xml.xslt11.trace;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.ProxyPattern;

/**
 * A proxy pattern for tracing.<br>
 * Delegates all interface calls to the given pattern.
 */
class TracePattern extends ProxyPattern {

	/**
	 * Constructor.
	 * @param tracer the tracer to notify for calls to this pattern 
	 * @param location the location of this pattern
	 * @param pattern the pattern to proxy
	 * @param source textual representation of this pattern
	 */
    public TracePattern(Tracer tracer, Location location, 
            Pattern pattern, String source) { 
		// The pattern_ used in match() comes from ProxyPattern.
		super(pattern);
		source_ = source;
		tracer_ = tracer;
		location_ = location;
	}
    
	/**
	 * Let the tracer know about this pattern and call the underlying
	 * pattern.
	 */
	public boolean match(XPathContext ctx) {
	    // Written before matching, so every attempt is logged, whether it matches or not.
	    tracer_.pattern(location_, pattern_, source_);
		return pattern_.match(ctx);
	}
	
	public Location getLocation() {
	    return location_;
	}




	private String source_;
	private Tracer tracer_;
	private Location location_;
}
