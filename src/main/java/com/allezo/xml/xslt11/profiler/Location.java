/*
 * Records where a profiled item sits in a stylesheet file as start and end rows and columns. It
 * starts as a whole-line span that is narrowed once parser locator positions are given, and it
 * forwards links to its file keyed by the start row.
 */
package com.allezo.xml.xslt11.profiler;

import org.xml.sax.Locator;

/**
 * This holds the file and linenumber info for a <code>ProfilerEntry<code>.
 */
class Location {
	private int startRow_, startCol_;
	private int endRow_, endCol_;
	private StylesheetFile stylesheetFile_;

	/**
	 * Constructor.
	 */ 
	public Location(StylesheetFile file, int lineNumber) {
		stylesheetFile_ = file;
		
		// no start available yet
		endRow_ = lineNumber;
		// Until setStart and setEnd are called, the span is the given line from column 0 to 80.
		startRow_ = lineNumber;
		startCol_ = 0;
		endCol_ = 80;
		
		// Registers the initial row with the file; a later setStart does not update this
		// reference.
		file.addRowRef(startRow_);
	}
	
	/**
	 * Sets the start location.
	 */
	public void setStart(Locator locator) {
		startRow_ = locator.getLineNumber();
		startCol_ = locator.getColumnNumber();
	}
	
	/**
	 * Sets the end location.
	 */
	public void setEnd(Locator locator) {
		endRow_ = locator.getLineNumber();
		endCol_ = locator.getColumnNumber();
	}

	public StylesheetFile getStylesheetFile() {
		return stylesheetFile_;
	}

	public int getStartRow() {
		return startRow_;
	}
	
	public int getEndRow() {
		return endRow_;
	}

	public int getStartColumn() {
		return startCol_;
	}
	
	public int getEndColumn() {
		return endCol_;
	}

	public void addLink(Location location) {
		// Links are keyed by the current start row, so a call made after setStart uses the refined
		// row.
		stylesheetFile_.addLink(startRow_, location);
	}
	
	public String toString() {
		return stylesheetFile_.getName() + ':' + startRow_;
	}
}
