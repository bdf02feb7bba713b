package com.allezo.xml.tokenizer;

import com.allezo.xml.XMLDocument;

import java.nio.IntBuffer;

/** 
 *
 * The <code>XMLTokens</code> class provides easy access to tokens stored 
 * in {@link com.allezo.xml.tokenizer.XMLToken XMLToken} objects. 
 * Each token has a location and is associated with an element
 * or attribute in the result document. You can access tokens using
 * fixed indexes, or with an iterator context.
 *
 * <p>
 *
 * A <code>XMLTokens</code> uses the XMLDocument object it was created
 * for to fetch the document's
 * {@link com.allezo.xml.XMLDocument#getNextTokenBuffer token buffers}
 * as needed, and returns XMLToken objects. This class takes care of
 * managing the token buffers for the application.
 *
 * <p>
 *
 * <b>See Also</b>
 * <ul>
 * <li>{@link com.allezo.xml.XMLDocument} Reference Pages for 
 *     reference information on how to access document token buffers 
 *     and tokens.
 * <li>{@link com.allezo.xml.tokenizer.XMLToken} Reference Pages 
 *     for reference information on how to access token data in 
 *     a buffer.
 * </ul>
 *
 */

public class XMLTokens
{
	/**
	 * Negative sentinels returned by getBufferIndex, so any index >= 0 is a real buffer.
	 */
	private static final int BUFFER_INDEX_NOT_SET = -1;
	private static final int END_OF_TOKENS = -2;
	private static final int INVALID_TOKEN_INDEX = -3;

	/**
	 * Reference to the document associated with this object.
	 */
	XMLDocument document;
	
	/**
	 * Array of token buffers received so far.
	 */
	IntBuffer[] tokenBuffers;

	/**
	 * Array of maximum token indexes of each buffer.
	 */
	int[] bufLastTokenIndex;

	/**
	 * Array of data lengths available in each buffer.
	 */
	int[] bufDataLength;

	/**
	 * Number of buffers received from driver so far.
	 */
	int numBuffers = BUFFER_INDEX_NOT_SET;

	/**
	 * Current limit of buffer and supporting arrays.
	 */
	int maxBuffers;

	/**
	 * Instance of XMLToken returned by getToken and getNextToken methods.
	 */
	XMLToken token;

	/**
	 * Flag that indicates that all buffers have been received from driver.
	 */
	boolean allBufsRetrieved = false;

	/**
	 * Array to used in getting nex token from buffer.
	 */
	int[] values=new int[2];

	/**
	 * Number of tokens in all fragments.
	 */
	int numTokens=-1;

	/**
	 * Index of previously retrieved token.
	 */
	private int prevTokenIndex = -1;

	/**
	 * Index of buffer from which previous token was read from.
	 */
	private int prevTokenBufferIndex = -1;

	/**
	 * Token index of first token in this buffer.
	 */
	private int prevTokenBufferStart = Integer.MAX_VALUE;

	/**
	 * Token index of last token in this buffer.
	 */
	private int prevTokenBufferEnd = -1;

	private short prevTokenID;
	private int prevTokenStartOffset;
	private int prevTokenEndOffset;

	/**
	 * Asks the native layer for the count using the document's handle.
	 */
	private native static int jGetNumTokens(long documentHandle);

	

	public XMLTokens(XMLDocument doc)
	{
		document = doc;
	}


	/** Gets the number of XMLTokens in the document.
	 *
	 * @return The number of XMLTokens in the document.
	 */
	public int getNumTokens()
	{
		if (numTokens != -1)
			return numTokens;

		return jGetNumTokens(document.getDocumentHandle());
	}


	/** Returns the size of a single token. All token indexes, with respect
	 * to tokens in the <code>XMLTokens</code> are to be incremented by this
	 * amount.
	 *
	 * @return The token increment for the XMLTokens.
	 */
	public final static int getTokenIndexIncrement()
	{
		// Each token is two ints, matching XMLToken.INT_TOKEN_SIZE, so valid indexes are 0, 2, 4
		// and so on.
		return(2);
	}


	/** Gets the ID code for the given token index
	 *
	 * @param tokenIndex The index of the token to get the ID code for.
	 * @return The ID code for the token at the specified index.
	 */
	public int getTokenID(int tokenIndex)
		throws IllegalArgumentException
	{
		// A negative index always throws IllegalArgumentException. Either this branch throws it or
		// getBufferIndex rejects the index.
		if (prevTokenIndex != tokenIndex)
		{
			getIndexedToken(tokenIndex);
		}
		else if (tokenIndex < 0)
		{
			throw (new IllegalArgumentException());
		}

		return(prevTokenID);
	}


	/** Gets the startOffset for the given token index
	 *
	 * @param tokenIndex The index of the startOffset to get.
	 * @return The startOffset for the token at the specified index.
	 */
	public int getTokenStartByte(int tokenIndex)
		throws IllegalArgumentException
	{
		if (prevTokenIndex != tokenIndex)
		{
			getIndexedToken(tokenIndex);
		}
		else if (tokenIndex < 0)
		{
			throw (new IllegalArgumentException());
		}

		return(prevTokenStartOffset);
	}

	
	/** Gets the byte length for the given token index
	 *
	 * @param tokenIndex The index of the startOffset to get.
	 * @return The length in bytes for the token at the specified index.
	 */
	public int getTokenByteLength(int tokenIndex)
		throws IllegalArgumentException
	{
		if (prevTokenIndex != tokenIndex)
		{
			getIndexedToken(tokenIndex);
		}
		else if (tokenIndex < 0)
		{
			throw (new IllegalArgumentException());
		}

		return(prevTokenEndOffset - prevTokenStartOffset);
	}


	private void getIndexedToken(int tokenIndex)
		throws IllegalArgumentException
	{
		int offset;
		int bufIndex=0;

		if ((bufIndex=this.getBufferIndex(tokenIndex)) < 0) {
			throw (new IllegalArgumentException());
		}

		// bufLastTokenIndex is the global index of the buffer's last int. For example, with a
		// 10-int first buffer (last = 9), token 4 gives offset 6 and position 10 - 6 = 4.
		offset = bufLastTokenIndex[bufIndex]-tokenIndex+1;
		IntBuffer thisBuf = tokenBuffers[bufIndex];
		thisBuf.position(bufDataLength[bufIndex]-offset);
		thisBuf.get(values);
		// This uses the same layout as XMLToken.setValue: ID in the low byte, length in the upper
		// 24 bits.
		prevTokenID = (short)(values[0] & 0x000000ff );
		prevTokenStartOffset = values[1];
		prevTokenEndOffset = prevTokenStartOffset + (values[0] >>> 8);
	}
	


	/** Gets the token at the given index.
	 *
	 * @return The reference to the XMLToken object, or null if there is
	 *  no such token.
	 */
	public XMLToken getToken(int tokenIndex)
	{
		int offset;
		int bufIndex=0;

		if ((bufIndex=this.getBufferIndex(tokenIndex)) < 0) {
			return null;
		}

		offset = bufLastTokenIndex[bufIndex]-tokenIndex+1;

		IntBuffer thisBuf = tokenBuffers[bufIndex];
		thisBuf.position(bufDataLength[bufIndex]-offset);

		// One XMLToken instance is reused by getToken and getNextToken. Each call overwrites the
		// fields, so callers must copy them before the next call.
		if (token == null)
		{
			token = new XMLToken();
		}

		thisBuf.get(values);

		token.setValue(values);
		return(token);
	}


	/** Gets the next token using an iterator context.
	 *
	 * @param context An array containing an iterator context for the token
	 *  position. This array is two ints long: a token index; and a buffer index.
	 *
	 * @return The reference to the XMLToken object.
	 */
	public XMLToken getNextToken(int[] context)
	{
		int bufIndex=context[1];
		int tokenIndex=context[0];

		// On the first call, the token at context[0] is returned without advancing.
		if (bufIndex == BUFFER_INDEX_NOT_SET) {
			// First time called:

			// This call may fire getNextTokenBuffer from our Document
			// instance:
			if ((bufIndex=this.getBufferIndex(tokenIndex)) < 0) {
				// An invalid index leaves context[1] unset, so the next call retries the same
				// index.
				if (bufIndex == END_OF_TOKENS) {
					context[1] = END_OF_TOKENS;
				}
				return null;
			}

			context[1]=bufIndex;
		} else if (bufIndex < 0) {
			// Previous call signaled End of Buffers:
			return null;
		} else {
			// Not first time, and previous call didn't signal
			// End, so bufIndex should be <= current buffer's
			// last token index:
			tokenIndex += getTokenIndexIncrement();
			context[0] = tokenIndex;

			if (tokenIndex > bufLastTokenIndex[bufIndex]) {
				// Crossing boundary
				if (++bufIndex >= numBuffers) {
					// Signal End:
					if (allBufsRetrieved) {
						context[1] = END_OF_TOKENS;
						return null;
					}

					// This thread may get the next buffer from the Document:
					if ((bufIndex=this.getBufferIndex(tokenIndex)) < 0) {
						if (bufIndex == END_OF_TOKENS) {
							context[1] = END_OF_TOKENS;
						}
						return null;
					}
				}
				context[1]=bufIndex;
			}
		}

		IntBuffer thisBuf = tokenBuffers[bufIndex];
		// This uses the same position formula as getToken.
		thisBuf.position( bufDataLength[bufIndex]-(bufLastTokenIndex[bufIndex]-tokenIndex+1) );

		if (token == null)
		{
			token = new XMLToken();
		}

		thisBuf.get(values);

		token.setValue(values);
		return(token);
	}

	/**
	 * Returns buffer index that contains token with given index.
	 * If such buffer isn't found - tries to get buffers from driver.
	 * If end of buffer(s) is reached - returns negative index.
	 *
	 */
	private int getBufferIndex(int tokenIndex)
	{
		// Odd indexes would land in the middle of a two-int token.
		if( (tokenIndex < 0) || ((tokenIndex & 1) == 1) ) {
			// Negative or odd, won't equal a real token.
			return(INVALID_TOKEN_INDEX);
		}

		int i;

		int startBufIndex=0;

		// Fast path: the index lies within the range cached from the last lookup.
		if (prevTokenBufferEnd >= tokenIndex) {
			if (prevTokenBufferStart <= tokenIndex) {
				return prevTokenBufferIndex;
			} else {
				// It is before current buffer, search starting from 0
			}
		} else {
			// Look next in sequence:
			startBufIndex = prevTokenBufferIndex+1;
		}

		// Linear search over the buffers already fetched. A buffer covers every index below its
		// last index.
		for (i=startBufIndex; i<numBuffers; i++) {
			if (bufLastTokenIndex[i] > tokenIndex) {
				prevTokenBufferIndex = i;
				if (i == 0) {
					prevTokenBufferStart = 0;
				} else {
					prevTokenBufferStart = bufLastTokenIndex[i-1]+2;
				}
				prevTokenBufferEnd = bufLastTokenIndex[i];
				return i;
			}
		}


		if (allBufsRetrieved) {
			// We have all of the buffers already:
			return END_OF_TOKENS;
		} else {
			// Get buffers from the Document:
			IntBuffer nextBuf;

			do {
				if (numBuffers == 1)
					return END_OF_TOKENS;

				if ((nextBuf = document.getNextTokenBuffer()) == null) {
					allBufsRetrieved = true;
					return END_OF_TOKENS;
				}

				// The arrays start with room for 5 buffers.
				if (numBuffers == BUFFER_INDEX_NOT_SET) {
					// First time, allocate initial arrays:
					maxBuffers=5;
					tokenBuffers = new IntBuffer[maxBuffers];
					bufLastTokenIndex = new int[maxBuffers];
					bufDataLength = new int[maxBuffers];
					numBuffers = 0;
				} else if (numBuffers == maxBuffers) {
					// increase allocation:
					maxBuffers+=5;
					IntBuffer[] newBufs = new IntBuffer[maxBuffers];
					int[] newLastTokIndexes = new int[maxBuffers];
					int[] bufDataLens = new int[maxBuffers];

					System.arraycopy(tokenBuffers, 0, newBufs, 0, numBuffers);
					System.arraycopy(bufLastTokenIndex, 0, newLastTokIndexes, 0, numBuffers);
					System.arraycopy(bufDataLength, 0, bufDataLens, 0, numBuffers);
					tokenBuffers = newBufs;
					bufLastTokenIndex = newLastTokIndexes;
					bufDataLength = bufDataLens;
				}

				tokenBuffers[numBuffers]=nextBuf;
				int thisBufLen = nextBuf.limit();

				if (numBuffers == 0) {
					// For later buffers, the last index accumulates. For example, limits of 10 and
					// 8 give 9, then 17, so token 10 sits at position 8 - (17 - 10 + 1) = 0 of the
					// second buffer.
					bufLastTokenIndex[numBuffers] = thisBufLen-1;
				} else {
					bufLastTokenIndex[numBuffers] = bufLastTokenIndex[numBuffers-1]+thisBufLen;
				}
				bufDataLength[numBuffers] = thisBufLen;

				numBuffers++;

			} while( tokenIndex > bufLastTokenIndex[numBuffers-1] );

			prevTokenBufferIndex = numBuffers-1;
			if (prevTokenBufferIndex == 0) {
				prevTokenBufferStart = 0;
			} else {
				prevTokenBufferStart = bufLastTokenIndex[prevTokenBufferIndex-1]+2;
			}
			prevTokenBufferEnd = bufLastTokenIndex[prevTokenBufferIndex];
			return prevTokenBufferIndex;
		}
	}

	/** Gets a reference to the Document for to which this XMLTokens belongs.
	 *
	 * @return The Document instance.
	 */
	public XMLDocument getDocument()
	{
		return document;
	}

	/** Sets up an iterator context for this XMLTokens, starting at
	 * <code>fromTokenIndex</code>.
	 *
	 * @return The iterator context.
	 */
	public int[] getIteratorContext(int fromTokenIndex)
	{
		// With BUFFER_INDEX_NOT_SET in context[1], the first getNextToken returns the token at
		// fromTokenIndex itself.
		int[] context=new int[2];
		context[0] = fromTokenIndex;
		context[1] = BUFFER_INDEX_NOT_SET;
		return context;
	}

}
