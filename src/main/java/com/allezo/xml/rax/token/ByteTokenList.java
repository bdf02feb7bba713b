/*
 * Token list whose offsets and lengths are byte positions in a native RaxDocument; token text is
 * fetched through the document's handle by a native call, without line-break normalization when
 * extracted as a token value.
 */
package com.allezo.xml.rax.token;

import com.allezo.xml.rax.RaxDocument;

public class ByteTokenList extends XmlTokenList {
	public ByteTokenList(RaxDocument document, int[] tokenBuffer) {
		super(tokenBuffer);
		document_ = document;
	}
	
	public boolean isCharTokenList() {
		return false;
	}
	
	protected String extractTokenValue(int start, int length) {
		return getDocumentSubstring(start, length, false);
	}
	
	public final String getDocumentSubstring(int byteOffset, int byteLength, boolean normalizeLineBreaks) {
		// Negative offsets are rejected before reaching native code.
		if (byteOffset < 0) {
			throw new IllegalArgumentException("illegal offset: " + byteOffset);
		}
		return jGetDocumentSubstring(document_.getHandle(), byteOffset, byteLength, normalizeLineBreaks);
	}
	
	private native String jGetDocumentSubstring(long handle, int byteOffset, int byteLength, boolean normalizeLineBreaks);
	
	private RaxDocument document_;
}
