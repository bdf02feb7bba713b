/*
 * Node-set subclass that always permits adding and whose revert does nothing.
 */
package com.allezo.xml.xpath10.object;

class XRevConvertibleNodeSet extends XConvertibleNodeSet {
	protected boolean canAdd() {
		return true;
	}
	
	public void revert() {
		;
	}
}
