/*
 * Drives a profiling run: the constructor parses the stylesheet with a listener that builds the
 * profiler entries, and run transforms the input while timed items call startNode and endNode to
 * build a tree of ProfilerNodes, then hands the result to ProfilerReport. inTransformation_ is set
 * only inside transform, so those calls are ignored at other times. currentNode_ is the innermost
 * open node, and nodeList_ keeps every node in start order for the report.
 */
package com.allezo.xml.xslt11.profiler;

import java.util.ArrayList;

/**
 * Profiles a stylesheet by transforming the given XML-document with the
 * stylesheet. The report is then written into a user-defined directory.
 */
public class Profiler {
	private boolean abort_;
	private ProfilerOptions options_;
	private java.util.ArrayList nodeList_;
	private ProfilerNode currentNode_;
	private ProfilerEntry[] entries_;
	private ProfilerEntry[] topLevelEntries_;
	private StylesheetFile[] stylesheetFiles_;
	private com.allezo.xml.xslt11.Stylesheet stylesheet_;
	private boolean inTransformation_;

	/**
	 * Constructor. The stylesheet is parsed during construction.
	 * @param options the parsed command-line options 
	 */
	public Profiler(ProfilerOptions options)
		throws com.allezo.xml.xslt11.parser.XsltParseException, java.io.IOException,
		com.allezo.xml.XmlConfigException {

		if (options.xslSource == null)
			throw new IllegalArgumentException("no stylesheet specified");
		if (options.xmlSource == null)
			throw new IllegalArgumentException("no input document specified");

		options_ = options;
		ProfilerParseListener listener = new ProfilerParseListener(this, options);
		com.allezo.xml.xslt11.parser.StylesheetParser parser;
		parser = new com.allezo.xml.xslt11.parser.StylesheetParser();
		parser.setParseListener(listener);
		parser.setCursorFactory(new com.allezo.xml.model.ModelCursorFactory());
		stylesheet_ = parser.parseStylesheet(options_.xslSource);
		entries_ = listener.getEntries();
		topLevelEntries_ = listener.getTopLevelEntries();
		stylesheetFiles_ = listener.getStylesheetFiles();
		// Each item finishes its setup only after parsing, when all entries exist, so links such
		// as a call-template's link to its template can be resolved.
		for (int i=0; i < entries_.length; i++)
			entries_[i].getItem().finishSetup();
	}

	/**
	 * runs the profiling visiting all nodes to give the complete report.
	 */
	public void run()
		throws com.allezo.xml.xslt11.XsltException, com.allezo.xml.XmlParseException,
		com.allezo.xml.xslt11.parser.XsltParseException, java.io.IOException {

		FileStreamFactory streamFactory = new FileStreamFactory(options_.reportDir);
		try {
			run(streamFactory);
		} finally {
			streamFactory.close();
		}
	}


	/**
	 * runs the profiling visiting all nodes to give the complete report.
	 * @param streamFactory to open output-streams with which the report
	 * is printed.
	 */
	public void run(StreamFactory streamFactory)
		throws com.allezo.xml.xslt11.XsltException, com.allezo.xml.XmlParseException,
		com.allezo.xml.xslt11.parser.XsltParseException, java.io.IOException {

		if (!options_.silent)
			System.out.println("profiling " + options_.xslSource.getUri());
		Result result = transform();
		ProfilerReport report = new ProfilerReport();
		report.write(this, options_, result, streamFactory);
	}

	public static class Result {
		public long time;
		public byte[] output;
		public String method;
	}
	
	private synchronized Result transform()
		throws com.allezo.xml.xslt11.parser.XsltParseException, com.allezo.xml.xslt11.XsltException,
		com.allezo.xml.XmlParseException, java.io.IOException {

		com.allezo.xml.XmlSource xmlSource = options_.xmlSource;
		abort_ = false;
		ProfilerOutput out = null;
		// Entries 0 and 1 are taken as the transformation and parse entries; index 1 must hold a
		// ParseItem.
		ProfilerEntry transformationEntry = entries_[0];

		ProfilerEntry parseEntry = entries_[1];
		((ParseItem)parseEntry.getItem()).setXmlFile(xmlSource.getUri());
		ProfilerNode parseNode, transformationNode;
		
		try {
			inTransformation_ = true;
			initNodes();
			startNode(transformationEntry);

			transformationNode = currentNode_;
			startNode(parseEntry);

			parseNode=currentNode_;
			// The parse node is left open and the current node reset to the transformation node,
			// so nodes started by the stylesheet become its children rather than the parse node's.
			currentNode_ = transformationNode;

			out = new ProfilerOutput(stylesheet_.getOutputFormat());
			
			com.allezo.xml.XmlResult result = new com.allezo.xml.XmlResult(out);
			stylesheet_.transform(xmlSource, result);

			// Closes the transformation node, which adds its elapsed time to its entry's
			// statistics.
			endNode();
			// parse time is the transformation time minus the time of its children
			parseNode.setTime(transformationNode.getInherentTime());
		} catch (AbortError ae) {
		} finally {
			// Reset even on abort or error, so later startNode and endNode calls are ignored.
			inTransformation_=false;
		}

		Result result = new Result();
		// Time is in nanoseconds, taken from System.nanoTime in ProfilerNode.
		result.time = transformationEntry.getTotalTime();
		result.output = out.getOutput();
		result.method = out.getOutputMethod();
		return result;
	}

	private static final ProfilerEntry[] NULL_ENTRIES = new ProfilerEntry[0];
	private void initNodes() {
		nodeList_ = new ArrayList(2048);
		currentNode_ = ProfilerNode.DUMMY_NODE;
	}
	
	void startNode(ProfilerEntry entry) {
		// abort() only sets a flag; the next profiled item to start throws AbortError, which
		// transform catches to stop the transformation.
		if (abort_)
			throw new AbortError();
		if (inTransformation_) {
			currentNode_ = new ProfilerNode(currentNode_, entry);
			nodeList_.add(currentNode_);
			currentNode_.startTiming();
		}
	}
	
	void endNode() {
		if (inTransformation_) {
			currentNode_.endTiming();
			currentNode_ = currentNode_.getParent();
		}
	}
	
	ProfilerEntry[] getTopLevelEntries() {
		return topLevelEntries_;
	}
	
	ProfilerEntry[] getEntries() {
		return entries_;
	}
	
	StylesheetFile[] getStylesheetFiles() {
		return stylesheetFiles_;
	}
	
	ProfilerNode[] getProfilerNodes() {
		return (ProfilerNode[])nodeList_.toArray(new ProfilerNode[nodeList_.size()]);
	}
	
	// private exception for aborting the transformation
	private class AbortError extends Error {}

	/**
	 * aborts the transformation.
	 */    
	public void abort() {
		abort_ = true;
	}
	
	/**
	 * Command-line entry point; parsing the arguments and running are left to ProfilerCommandLine.
	 */
	public static void main(String[] args) throws Exception {
		ProfilerCommandLine cmdline = new ProfilerCommandLine();
		cmdline.evaluateAndExit(args);
	}
}
