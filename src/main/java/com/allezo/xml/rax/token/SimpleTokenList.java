package com.allezo.xml.rax.token;

import java.util.NoSuchElementException;

/**
 * Base class for {@link XmlTokenList}s that use aligned fixed length buffers
 * for token data. {@linkplain #getTokenBufferSize The buffer size} is therefore
 * always an integer multiple of {@link XmlToken#INT_TOKEN_SIZE}.<p/>
 * 
 * The class provides the {@link XmlTokenList} methods, except those that need
 * to extract a {@linkplain #extractTokenValue token's value} and
 * {@link #isCharTokenList}.
 */
public abstract class SimpleTokenList extends XmlTokenList
{
	/**
	 * To extract the ID from the mega-buffer entry.
	 */
	public static final int TOKEN_TYPE_MASK = (1 << 7) - 1;
	/**
	 * To extract the is-boundary flag from the mega-buffer entry.
	 */
	public static final int TOKEN_BOUNDARY_MASK = 1 << 7;
	
	
	private int size_;
	private int[] tokenBuffer_;
	
	
	/**
	 * Constructor.
	 * 
	 * @param tokenBuffer the token buffer.
	 */
	public SimpleTokenList(int[] tokenBuffer)
	{
		tokenBuffer_ = tokenBuffer;
		// Two ints per token, so a buffer of 10 ints holds 5 tokens and an odd trailing int is not
		// counted. The array is kept as passed, not copied.
		size_ = tokenBuffer.length / 2;
	}

	
	/**
	 * @return the number of tokens int this list.
	 */
	public int size()
	{
		return size_;
	}
	
	/**
	 * @return the token buffer. This should only be needed in
	 * 		extremely performance critical cases.
	 */
	public final int[] getTokenBuffer()
	{
		// This is the constructor's array. Writes to it change what every accessor and iterator of
		// this list returns.
		return tokenBuffer_;
	}
	
	/**
	 * @param tokenIndex an index in the range of [0...{@link #size()}).
	 * 
	 * @return the ID of the token (see {@link XmlToken}).
	 * 
	 * @throws IllegalStateException if {@code tokenIndex} is invalid.
	 */
	public short getTokenId(int tokenIndex) throws IllegalArgumentException
	{
		// An index outside [0, size()) throws IllegalStateException from toBufferIndex.
		return extractTokenId(toBufferIndex(tokenIndex));
	}
	
	/**
	 * @param tokenIndex an index in the range of [0...{@link #size()}).
	 * 
	 * @return {@code true} iff the boundary flag of the specified token is set.
	 * 
	 * @throws IllegalStateException if {@code tokenIndex} is invalid.
	 */
	public boolean isTokenBoundary(int tokenIndex)
	{
		return extractTokenBoundary(toBufferIndex(tokenIndex));
	}
	
	/**
	 * @param tokenIndex an index in the range of [0...{@link #size()}).
	 * 
	 * @return the offset of the token.
	 * 
	 * @throws IllegalStateException if {@code tokenIndex} is invalid.
	 */
	public int getTokenOffset(int tokenIndex) throws IllegalArgumentException
	{
		return extractTokenOffset(toBufferIndex(tokenIndex));
	}
	
	/**
	 * @param tokenIndex an index in the range of [0...{@link #size()}).
	 * 
	 * @return the length of the token.
	 * 
	 * @throws IllegalStateException if {@code tokenIndex} is invalid.
	 */
	public int getTokenLength(int tokenIndex) throws IllegalArgumentException
	{
		return extractTokenLength(toBufferIndex(tokenIndex));
	}
	
	/**
	 * @param tokenIndex an index in the range of [0...{@link #size()}).
	 * @param to stores all token data.
	 * 
	 * @throws IllegalArgumentException if {@code to} is {@code null}.
	 * @throws IllegalStateException if {@code tokenIndex} is invalid.
	 */
	public void getToken(int tokenIndex, XmlToken to)
	{
		// This is checked before the index, so a null holder is reported even when tokenIndex is
		// also out of range.
		if (to == null)
		{
			throw new IllegalArgumentException("token is null");
		}
		extractToken(toBufferIndex(tokenIndex), to);
	}
    
	/**
	 * @param tokenIndex an index in the range of [0...{@link #size()}).
	 * 
	 * @return the value of the token, or {@code null} iff the token has
	 * 		no content.
	 * 
	 * @throws IllegalStateException if {@code tokenIndex} is invalid.
	 */
	public String getTokenValue(int tokenIndex)
	{
		return extractTokenValue(toBufferIndex(tokenIndex));
	}
	
	/**
	 * @return the size of {@link #getTokenBuffer()}.
	 */
	protected int getTokenBufferSize()
	{
		return tokenBuffer_.length;
	}
	
	/**
	 * The token ID of the token at the specified buffer index.
	 * 
	 * @param bufferIndex a buffer index.
	 * 
	 * @return see {@link XmlToken#getID()}.
	 */
	private short extractTokenId(int bufferIndex)
	{
		return (short) (tokenBuffer_[bufferIndex] & TOKEN_TYPE_MASK);
	}
	
	/**
	 * The token boundary flag of the token at the specified buffer index.
	 * 
	 * @param bufferIndex a buffer index.
	 * 
	 * @return {@code true} iff there's a boundary before the token identified
	 * 		by {@code bufferIndex}.
	 */
	private boolean extractTokenBoundary(int bufferIndex)
	{
		return (tokenBuffer_[bufferIndex] & TOKEN_BOUNDARY_MASK) > 0;
	}
	
	/**
	 * The offset of the token at the specified buffer index.
	 * 
	 * @param bufferIndex a buffer index.
	 * 
	 * @return see {@link XmlToken#getStartOffset()}.
	 */
	private int extractTokenOffset(int bufferIndex)
	{
		// Each token takes two ints: the packed ID, flag and length word at bufferIndex, and the
		// start offset at bufferIndex + 1.
		return tokenBuffer_[bufferIndex + 1];
	}
	
	/**
	 * @param bufferIndex a buffer index.
	 * 
	 * @return see {@link XmlToken#getLength()}.
	 */
	private int extractTokenLength(int bufferIndex)
	{
		// Length fills bits 8 to 31 of the first int, and the unsigned shift keeps it in 0..2^24 -
		// 1. Example: entry 0xA85 gives ID 5 (the low seven bits), boundary set (bit 7) and length
		// 10.
		return tokenBuffer_[bufferIndex] >>> 8;
	}
	
	/**
	 * @param bufferIndex a buffer index.
	 * @param token stores the token data.
	 */
	private void extractToken(int bufferIndex, XmlToken token)
	{
		token.setValues(
			extractTokenId(bufferIndex),
			extractTokenOffset(bufferIndex),
			extractTokenLength(bufferIndex));
	}
	
	/**
	 * @param bufferIndex a buffer index.
	 * 
	 * @return the value of the token.
	 */
	private String extractTokenValue(int bufferIndex)
	{
		int length = extractTokenLength(bufferIndex);
		// After the unsigned shift a length is never negative, so only zero-length tokens give
		// null, and extractTokenValue(offset, length) is never called for them.
		if (length <= 0)
		{
			return null;
		}
		String value = extractTokenValue(extractTokenOffset(bufferIndex), length);
		// The raw text is post-processed by ID: references are resolved and CR line breaks become
		// LF.
		return extractTokenValue(value, extractTokenId(bufferIndex));
	}
	
	/**
	 * @param offset the offset.
	 * @param length the length.
	 * 
	 * @return the string.
	 */
	protected abstract String extractTokenValue(int offset, int length);
	
	
	/**
	 * @inheritDoc
	 */
	public Iterator getIterator(int tokenIndex)
	{
		// toBufferIndex rejects tokenIndex == size(), so an iterator must start on an existing
		// token. On an empty list this throws IllegalStateException.
		return new SimpleIterator(toBufferIndex(tokenIndex));
	}
	
	
	private class SimpleIterator extends Iterator
	{
		private boolean valid_;
		private int bufferIndex_;
		
		
		private SimpleIterator(int bufferIndex)
		{
			beforeBufferIndex(bufferIndex);
		}
		
		/**
		 * @inheritDoc
		 */
		public boolean next()
		{
			// Steps over one two-int entry. Once past the end, valid_ stays false and each further
			// call still advances bufferIndex_.
			bufferIndex_ += 2;
			return (valid_ = bufferIndex_ + 1 < tokenBuffer_.length);
		}
		
		/**
		 * @inheritDoc
		 */
		public boolean valid()
		{
			return valid_;
		}
		
		/**
		 * @inheritDoc
		 */
		public void beforeTokenIndex(int tokenIndex)
		{
			beforeBufferIndex(toBufferIndex(tokenIndex));
		}
		
		/**
		 * @inheritDoc
		 */
		public void beforeBufferIndex(int bufferIndex)
		{
			// One entry before the target, so the first next() lands on bufferIndex itself. No
			// range check happens here; only next() compares the index with the buffer length.
			bufferIndex_ = bufferIndex - 2;
			valid_ = false;
		}
		
		
	    private void checkValid()
	    {
	        if (! valid_)
	        {
	            throw new java.util.NoSuchElementException();
	        }
	    }
		
		/**
		 * @inheritDoc
		 */
		public void getToken(XmlToken to) throws NoSuchElementException
		{
	        checkValid();
	        extractToken(bufferIndex_, to);
		}
		
		/**
		 * @inheritDoc
		 */
		public short getTokenId() throws NoSuchElementException
		{
	        checkValid();
	        return extractTokenId(bufferIndex_);
		}
		
		/**
		 * @inheritDoc
		 */
		public boolean isTokenBoundary() throws NoSuchElementException
		{
	        checkValid();
	        return extractTokenBoundary(bufferIndex_);
		}
		
		/**
		 * @inheritDoc
		 */
		public int getTokenIndex() throws NoSuchElementException
		{
	        checkValid();
	        // Maps back by integer division, e.g. buffer index 6 gives token 3.
	        return toTokenIndex(bufferIndex_);
		}
		
		/**
		 * @inheritDoc
		 */
		public int getTokenOffset() throws NoSuchElementException
		{
	        checkValid();
	        return extractTokenOffset(bufferIndex_);
		}
		
		/**
		 * @inheritDoc
		 */
		public int getTokenLength() throws NoSuchElementException
		{
	        checkValid();
	        return extractTokenLength(bufferIndex_);
		}
		
		/**
		 * @inheritDoc
		 */
		public String getTokenValue() throws NoSuchElementException
		{
	        checkValid();
	        return extractTokenValue(bufferIndex_);
		}
		
		/**
		 * @inheritDoc
		 */
		public int getBufferIndex() throws NoSuchElementException
		{
	        checkValid();
	        return bufferIndex_;
		}
	}
}
