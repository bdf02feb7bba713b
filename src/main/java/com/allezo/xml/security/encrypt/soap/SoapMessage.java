/*
 * Splits a serialized SOAP envelope into byte ranges so the body's content can be encrypted while
 * the bytes around it are copied out unchanged. A static XPath group, set up by initXPaths and
 * shared by every instance, must be loaded before any SoapMessage is built. The constructor parses
 * the bytes and finds the single Body element. encryptBody then uses the inner Iterator to copy
 * everything through the body start tag, encrypt the content up to the body end tag, write the
 * encrypted element, and copy the rest.
 */
package com.allezo.xml.security.encrypt.soap;

import com.allezo.io.Encoding;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.fastxpath.XPathCompilerException;
import com.allezo.xml.rax.fastxpath.XPathLoader;
import com.allezo.xml.rax.fastxpath.XPathProcessor;
import com.allezo.xml.rax.fastxpath.XPathResult;
import com.allezo.xml.rax.token.XmlToken;
import com.allezo.xml.rax.token.XmlTokenList;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.SecurityElement;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.encrypt.EncryptedData;
import com.allezo.xml.security.encrypt.EncryptionContext;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class SoapMessage {

	/**
	 * Index of the body expression within the loaded group; the xpaths array in initXPaths holds
	 * only that one path.
	 */
	private static final int EXPR_SOAP_BODY = 1;
	/**
	 * Group id currently loaded, or -1 when none is loaded; constructors check this value.
	 */
	private static int xpathGroup_ = -1;

	public static void initXPaths(int xpathGroup)
		throws XPathCompilerException, XmlConfigException
	{
		if (xpathGroup < 0)
		{
			throw new IllegalArgumentException("invalid group id: " + xpathGroup);
		}

		// Calling again with the loaded group does nothing; a different group first unloads the
		// old one.
		if (xpathGroup == xpathGroup_) {
			return;
		}
		unloadXPaths();

		//	xpath expressions to load
		String[] xpaths = {
				// envelope/body
				"/*[local-name()='Envelope']/*[local-name()='Body']"
		};

		XPathLoader.load(xpaths, xpathGroup);
		xpathGroup_ = xpathGroup;
	}

	public static void unloadXPaths()
		throws XmlConfigException
	{
		if (xpathGroup_ != -1) {
			int gid = xpathGroup_;
			// The field is cleared before unloading, so it reads -1 even if XPathLoader.unload
			// throws.
			xpathGroup_ = -1;

			XPathLoader.unload(gid);
		}
	}


	private RaxDocument doc_;
   	private byte[] docBytes_;
   	private int bodyTokenIndex_ = -1;

	public SoapMessage(byte[] bytes)
		throws XmlParseException, XmlConfigException
	{
		if (xpathGroup_ == -1) {
			throw new IllegalStateException(
					"SoapMessage.initXPaths not called");
		}

		docBytes_ = bytes;

		//	create a document
		doc_ = new RaxDocument(bytes);
		XPathProcessor xpproc = new XPathProcessor(doc_);
		XPathResult result = xpproc.processXPaths();

		// Only exactly one Body match is accepted; zero or several matches leave bodyTokenIndex_
		// at -1.
		if (result.getCount(xpathGroup_, EXPR_SOAP_BODY) == 1) {
			int tokenIndex = result.getNodeSetTokenIndexArray(
							xpathGroup_, EXPR_SOAP_BODY)[0];
			bodyTokenIndex_ = doc_.getTokenList().toTokenIndex(tokenIndex);
		}
		if (bodyTokenIndex_ < 0)
		{
			// The parsed document is released before throwing, because the caller never gets an
			// instance to release.
			doc_.release();
			throw new XmlConfigException("soap-body not found");
		}
	}

	public void release()
	{
		// Safe to call more than once; the Iterator reads doc_, so encryptBody must run before
		// release.
		if (doc_ != null)
		{
			doc_.release();
			doc_ = null;
		}
	}

	public RaxDocument getDocument()
	{
		return doc_;
	}

   	public byte[] getDocumentBytes()
   	{
   		return docBytes_;
   	}

   	public int getBodyTokenIndex() {
   		return bodyTokenIndex_;
   	}

	public void encryptBody(EncryptionContext context, EncryptedData data,
								OutputStream out)
		throws IOException, GeneralSecurityException, XmlSecurityException
	{

		// Each write copies from the iterator's start to its mark and moves the start forward, so
		// the ranges are written in order with no gaps or overlap.
		Iterator it = new Iterator();

		// write envelope and body start tags
		boolean hasContent = it.markAfterStartTag(bodyTokenIndex_);
		it.write(out);

		// find body siblings
		if (hasContent)
		{
			// Moves the mark to the body's end tag, so the marked range is exactly the body's
			// content.
			it.markAfterLastSibling();
		}

		// encrypt and write body siblings
		if (hasContent && data != null)
		{
			// When data is null, nothing is written for the content, and the skip below drops it
			// from the output.
			data.encrypt(context, docBytes_,
				it.getStartBufferIndex(), it.getMarkedLength());
			write(data, out);
		}

		// skip siblings
		it.skip();

		// write envelop and body end tags
		it.markEnd();
		it.write(out);
	}

	private void write(SecurityElement ele, OutputStream out)
		throws IOException, XmlSecurityException
	{
		// Serializes the element as UTF-8 XML with no declaration or indentation, using the "ds"
		// and "xenc" prefixes; output is cleaned up even if write fails.
		XmlResult xresult = new XmlResult("", out, false);
		OutputFormat outf = new OutputFormat("xml");
		outf.setOmitXmlDeclaration(true);
		outf.setEncoding(Encoding.UTF8);
		outf.setIndent(false);

		Output output = OutputFactory.createOutput(outf, xresult);
		try
		{
			OutputContext context = new OutputContext(output, "ds", "xenc");
			ele.write(context);
		}
		finally
		{
			// Cleanup output
			output.cleanup();
		}
	}



	/*
	 * Iterator provides marker functionality so we can pass
	 *	sections of the original xml-byte-array to the encryption code,
	 * then write it back with no modification to the body bytes that we
	 *	don't have to.
	 */

	private class Iterator {

		public final static int BEFORE = 0;
		public final static int AFTER = 1;
		public final static int AFTER_STARTTAG = 2;
		public final static int AFTER_LAST_SIBLING = 3;

		/*
		*	returns the buffer index that should be the end of the
		* specified token, adjusted by token-id.
		*/
		private int adjustBufferIndex(int bufferIndex, short tokenId)
			{
				// Token types not listed throw, so a mark can't be placed on them.
				switch (tokenId)
				{
					case XmlToken.START_TAG_ELEMENT_PREFIX:
					case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
					case XmlToken.ENTITY_REFERENCE:
						bufferIndex--;
						break;

					case XmlToken.START_TAG_ATTR_PREFIX:
					case XmlToken.START_TAG_ATTR_LOCAL_PART:
					case XmlToken.CHARACTER_DATA_CR:
					case XmlToken.CHARACTER_DATA:
					case XmlToken.CHARACTER_DATA_WS:
					case XmlToken.CHARACTER_DATA_WSCR:
						break;

					case XmlToken.START_TAG_NS_DECL_LOCAL_PART:
						bufferIndex -= 6;
						break;

					case XmlToken.END_TAG:
						bufferIndex -= 2;
						break;

					case XmlToken.COMMENT:
						bufferIndex -= 4;
						break;

					case XmlToken.CDATA_SECTION:
						bufferIndex -= 9;
						break;

					case XmlToken.PI_TARGET:
					case XmlToken.CHAR_REFERENCE:
						bufferIndex -= 2;
						break;

					default:
						throw new IllegalStateException(
							"unhandled tokenID " + tokenId);
	   			}

	   			return bufferIndex;
		}


		private XmlToken getXmlToken(int tokenIndex)
		{
			return doc_.getTokenList().getToken(tokenIndex);
		}

		private XmlTokenList.Iterator getXmlTokenIterator(int tokenIndex)
		{
			return doc_.getTokenList().getIterator(tokenIndex);
		}

		private void mark(XmlTokenList.Iterator it)
		{
			mark(it.getTokenOffset(), it.getTokenIndex(),
					it.getTokenId());
		}

		private void mark(int bufferIndex, int tokenIndex,
				short tokenId)
		{
			// The adjusted index may not come before the current start, so marks never move
			// backwards.
			bufferIndex = adjustBufferIndex(bufferIndex, tokenId);
			if (bufferIndex < startBufferIndex_) {
				throw new IllegalArgumentException();
			}
			endBufferIndex_ = bufferIndex;
			endTokenIndex_ = tokenIndex;
		}

		public void markBefore(int tokenIndex) {
			XmlToken xt = getXmlToken(tokenIndex);
			mark(xt.getStartOffset(), tokenIndex, xt.getID());
		}

		public boolean markAfterStartTag(int tokenIndex) {
			short tid = doc_.getTokenList().getTokenId(tokenIndex);

			switch (tid)
			{
				case XmlToken.START_TAG_ELEMENT_PREFIX:
				case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
				{
					XmlTokenList.Iterator it =
						getXmlTokenIterator(tokenIndex);

					//  read tokens until a tag end or empty tag end is
					// found, and mark the token after it as 'end'
					while (it.next())
					{
						switch (it.getTokenId())
						{
							// found start tag end
							case XmlToken.START_TAG_END:

							// found empty tag end
							case XmlToken.EMPTY_ELEMENT_TAG_END:
								boolean notEmpty =
									it.getTokenId() == XmlToken.START_TAG_END;
								// The mark is placed on the token that follows the tag end, so the
								// copied range includes the whole start tag.
								it.next();
								mark(it);
								return notEmpty;
						}
					}

					throw new IllegalStateException(
						"element end not found");
				}
			}

			throw new IllegalArgumentException(
				"not an element token " +
					doc_.getTokenList().getTokenId(tokenIndex));
		}

		/**
		 * Marks the end of any siblings after the starttag
		 */
		public boolean markAfterLastSibling()
		{
			// count levels of elements. start with the level of the
			//	body as 1
			int depth = 1;

			// Scans from the start token, which write set just past the body start tag.
			XmlTokenList.Iterator it = doc_.getTokenList().getIterator(
						startTokenIndex_);

			while (it.next())
			{
				switch (it.getTokenId())
				{
					// Only START_TAG_END raises depth, because empty-element tags open and close
					// together; for a body holding a, x and /a, depth goes 1, 2, 1, 0 at the body
					// end tag.
					case XmlToken.START_TAG_END:
						depth++;
						break;

					case XmlToken.END_TAG:
						depth--;
						break;
				}

				if (depth == 0)
				{
					mark(it);
					return true;
				}
			}

			// must already be at the end
			markEnd();
			return false;
		}

		public void markEnd() {
			// Marks the end of the byte array, so a following write copies all remaining bytes.
			endBufferIndex_ = docBytes_.length;
		}

		public int getStartBufferIndex() {
			return startBufferIndex_;
		}

		public int getMarkedLength()
		{
			checkEndIndexValid();
			return endBufferIndex_ - startBufferIndex_;
		}

		private void checkEndIndexValid() {
			// An end of -1 means nothing has been marked yet.
			if (endBufferIndex_ < startBufferIndex_){
				throw new IllegalStateException(
					"end not marked");
			}
		}

		public void write(OutputStream out) throws IOException
		{
			checkEndIndexValid();
			out.write(docBytes_, startBufferIndex_, endBufferIndex_
					- startBufferIndex_);
			skip();
			out.flush();
		}

		public void skip() {
			checkEndIndexValid();
			// Moves the start past the marked range without writing it.
			startBufferIndex_ = endBufferIndex_;
			startTokenIndex_ = endTokenIndex_;
		}

		private int startTokenIndex_ = 0;
		private int startBufferIndex_ = 0;
		private int endTokenIndex_ = -1;
		/**
		 * Starts at -1, which means unmarked until a mark call sets it.
		 */
		private int endBufferIndex_ = -1;
	}
}
