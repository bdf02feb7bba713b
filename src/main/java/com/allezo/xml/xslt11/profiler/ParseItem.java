/*
 * Profiler item for the XML input parse, described by the input document's file name only.
 */
package com.allezo.xml.xslt11.profiler;

/**
 * Profiler item for the XML parsing task.
 */
class ParseItem implements ProfilerItem {
	private String xmlFile_;

	public boolean isParentItem() {
		return true;
	}

	public String getType() {
		return "XML Parser";
	}

	public String getDescription() {
		return xmlFile_;
	}
	
	public void setXmlFile(String file) {
		// Takes the later of the last slash or backslash, so "docs/in\a.xml" becomes "a.xml"; with
		// neither present, the name is kept whole.
		int p = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		if (p != -1)
			file = file.substring(p+1);
		xmlFile_ = file;
	}

	public void finishSetup() {
	}
}
