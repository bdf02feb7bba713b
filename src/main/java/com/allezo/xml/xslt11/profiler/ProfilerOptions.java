/*
 * Holds the profiler settings that ProfilerCommandLine fills from arguments and passes to the
 * Profiler constructor.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.XmlSource;

public class ProfilerOptions {
	public XmlSource xslSource;
	public XmlSource xmlSource;
	/**
	 * Stays as is unless the -d option supplies a directory.
	 */
	public String reportDir = "profiler";
	public boolean includeExpr;
	public boolean includeSort;
	// in nanoseconds
	public long threshold = 5 * 1000 * 1000;
	public boolean silent;
}
