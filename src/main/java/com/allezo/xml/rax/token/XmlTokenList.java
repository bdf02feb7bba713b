/*
 * Reads a packed int array of tokens, two ints per token: the first holds the id in its low 8 bits
 * and the length in the upper 24, the second holds the offset. Public index methods convert token
 * indexes to buffer indexes with a range check, and private extract methods decode the fields.
 * Token text is cut out by the subclass's extractTokenValue, then CR is normalized and entity and
 * character references are resolved. Iterator walks the same buffer by buffer index.
 */
package com.allezo.xml.rax.token;

import com.allezo.util.StringUtil;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.NoSuchElementException;

public abstract class XmlTokenList {
	public XmlTokenList(int[] tokenBuffer) {
		tokenBuffer_ = tokenBuffer;
		// Two ints per token, so a 10-int buffer gives 5 tokens.
		size_ = tokenBuffer.length / XmlToken.INT_TOKEN_SIZE;
	}
	
	/**
     * 返回token的个数。
     */
	public int size() {
		return size_;
	}
	
	/**
	 * 返回true，如果该对象是一个CharTokenList对象
	 */
	public abstract boolean isCharTokenList();
	
	
	/**
	 * 直接返回tokens buffer.
	 */
	public final int[] getTokenBuffer() {
		return tokenBuffer_;
	}
	
	
	/**
	 * 返回给定索引的token的id.
	 */
	public short getTokenId(int tokenIndex) throws IllegalArgumentException {
		return extractTokenId(toBufferIndex(tokenIndex));
	}
	
	
	/**
	 * 返回给定索引的token在document中的偏移量
	 */
	public int getTokenOffset(int tokenIndex) throws IllegalArgumentException {
		return extractTokenOffset(toBufferIndex(tokenIndex));
	}
	

	/**
	 * 返回给定索引的token串的长度.
	 */
	public int getTokenLength(int tokenIndex) throws IllegalArgumentException {
		return extractTokenLength(toBufferIndex(tokenIndex));
	}
	


	/**
	 * 返回给定索引的token.
     * 一个新的XmlToken实例被创建.
	 */
	public XmlToken getToken(int tokenIndex) {
		XmlToken token = new XmlToken();
		getToken(tokenIndex, token);
		return token;
	}
	
	  
	/**
	 * 返回给定索引的token.
     * 现存的token被用来储存指定的token.
	 */
	public void getToken(int tokenIndex, XmlToken token) {
		if (token == null) {
			throw new IllegalArgumentException("token is null");
		}
		extractToken(toBufferIndex(tokenIndex), token);
	}
	
	
	/**
	 * 返回给定索引的token对应的串.
	 */
	public String getTokenValue(int tokenIndex) {
		return extractTokenValue(toBufferIndex(tokenIndex));
	}
		
	
	/**
	 * 返回tokenIndex对应的bufferIndex
	 */
    public int toBufferIndex(int tokenIndex) {
    	// Out-of-range indexes throw IllegalStateException; token 3 maps to buffer index 6.
    	if (tokenIndex < 0 || tokenIndex >= size_) {
    		throw new IllegalStateException("invalid tokenIndex: " + tokenIndex);
    	}
    	return tokenIndex * XmlToken.INT_TOKEN_SIZE;
    }
    
    
    /**
     * 返回bufferIndex对应的tokenIndex
     */
    public int toTokenIndex(int bufferIndex) {
    	if (bufferIndex < 0 || bufferIndex >= tokenBuffer_.length) {
    		throw new IllegalStateException("invalid bufferIndex: " + bufferIndex);
    	}
    	// Buffer index 6 or 7 both map to token 3.
    	return bufferIndex / XmlToken.INT_TOKEN_SIZE;
    }
    
    
    /**
     * 返回bufferIndex对应的token的id.
     */
	private short extractTokenId(int bufferIndex) {
		// Masking keeps the low 8 bits; for a first int of 0x502 the id is 2 and the length is 5.
		return (short)(tokenBuffer_[bufferIndex] & 0xff);
	}

	
	/**
	 * 返回bufferIndex对应的token的串在document中的偏移量.
	 */
	private int extractTokenOffset(int bufferIndex) {
		return tokenBuffer_[bufferIndex + 1];
	}
	
	
	/**
	 * 返回bufferIndex对应的token的串的长度
	 */
	private int extractTokenLength(int bufferIndex) {
		// Unsigned shift, so the 24-bit length never turns negative.
		return tokenBuffer_[bufferIndex] >>> 8;
	}
	
	
	/**
	 * 将bufferIndex对应的token的信息拷贝给token
	 */
	private void extractToken(int bufferIndex, XmlToken token) {
		token.setValues(extractTokenId(bufferIndex),
						extractTokenOffset(bufferIndex),
						extractTokenLength(bufferIndex));
	}
	
	
	/**
	 * 返回bufferIndex对应的token的串.
	 * CR/LF being translated to LF
	 * all entity refs being resolved to their character values
	 * and all NCRs being resolved.
	 */
	private String extractTokenValue(int bufferIndex) {	
		int length = extractTokenLength(bufferIndex);
		
		// Zero length yields null rather than an empty string; the PI handling in RaxParseHandler
		// substitutes "" for it.
		if (length <= 0) {
			return null;
		}
		
		String value = extractTokenValue(extractTokenOffset(bufferIndex), length);
		
		switch (extractTokenId(bufferIndex)) {
		case XmlToken.CHARACTER_DATA_CR:
		case XmlToken.CHARACTER_DATA_WSCR:
			// Only the CR-flagged char data ids are normalized: CR LF becomes LF and a lone CR
			// becomes LF, so "a\r\nb\rc" becomes "a\nb\nc".
			int p = value.indexOf('\015');
			if (p != -1) {
				int len = value.length();
				StringBuffer s = new StringBuffer(len);
				for (int i = 0; i < len; i++) {
					char c = value.charAt(i);
					if (c != '\015') {
						s.append(c);
					} else {
						if (i == len - 1 || value.charAt(i + 1) != '\012') {
							s.append('\012');
						}
					}
				}
				value = s.toString();
			}
			
			break;
		case XmlToken.ENTITY_REFERENCE:
			String resolved = resolveEntity(value);
			// Only the five predefined entities resolve; any other name is returned as its
			// original &name; text.
			value = (resolved != null) ? resolved : '&' + value + ';';
			break;
			
		case XmlToken.CHAR_REFERENCE:
			try {
				// A leading x means hex, so "x3C" and "60" both give code point 60;
				// Character.toChars yields a surrogate pair above the BMP, and an unparsable
				// number or invalid code point leaves the text as &#...;.
				int c = value.startsWith("x") ? Integer.parseInt(value.substring(1), 16) : Integer.parseInt(value);
				value = new String(Character.toChars(c));
			} catch (Exception e) {
				value = "&#" + value + ';';
			}

			break;
		}
		
		return value;
	}
	
	
	/**
	 * 将从start开始的length个字符转化为String.
	 * 返回的串是一个新创建的对象.
	 */
	protected abstract String extractTokenValue(int start, int length);
	

	/**
	 * Prints one line per token: index padded to 4, id padded to 2, then [offset:length].
	 */
	public void dump(PrintStream out) {
		int n = 0;
		Iterator it = getIterator();
		while (it.next()) {
			out.print(StringUtil.fillupLeft(n, 4));
			out.print(": ");
			out.print(StringUtil.fillupLeft(it.getTokenId(), 2, ' '));
			out.print(" [");
			out.print(it.getTokenOffset());
			out.print(':');
			out.print(it.getTokenLength());
			out.println("]");
			n++;
		}
	}
	
	
	/** 
	 * 返回一个从第一个token开始的遍历器. 
	 */
	public Iterator getIterator() {
		// An empty list cannot go through getIterator(0), whose range check would throw, so the
		// iterator is built at buffer index 0 directly and its first next() returns false.
		return size() == 0 ? new Iterator(0) : getIterator(0);
	}
	
	
	/**
	 * 返回指定token的遍历器
	 * @param tokenIndex 令第一次调用next()方法后所在的token索引。
	 * @throws IllegalStateException if tokenIndex is invalid
	 */
	public Iterator getIterator(int tokenIndex) {
		return new Iterator(toBufferIndex(tokenIndex));
	}

	
	/**
	 * 一个遍历token的类。
	 */
	public class Iterator {
		/**
		 * Starts one token before the given position, so the first next() lands on it.
		 */
		private Iterator(int bufferIndex) {
			beforeBufferIndex(bufferIndex);
		}
		
		/**
		 * 移动到下一个token。
		 * 如果存在下一个token，则返回true.
		 */
		public boolean next() {
			// valid_ keeps the result so the getters can refuse reads past the end.
			bufferIndex_ += XmlToken.INT_TOKEN_SIZE;
			return valid_ = (bufferIndex_ < size_ * XmlToken.INT_TOKEN_SIZE);
		}
		
		/**
		 * 如果最近一次调用next()返回true，则返回true。
		 */
		public boolean valid() {
			return valid_;
		}
		
		/**
		 * 设置当前位置在给定索引的token之前，此后valid()返回false。
		 * @param tokenIndex 令下一次调用next()方法后所在的token索引。
		 */
		public void beforeTokenIndex(int tokenIndex) {
			beforeBufferIndex(toBufferIndex(tokenIndex));
		}

        public void beforeBufferIndex(int bufferIndex) {
            // For buffer index 0 this sets -2, and next() then moves to 0.
            bufferIndex_ = bufferIndex - XmlToken.INT_TOKEN_SIZE;
            valid_ = false;
        }

		/**
		 * 如果当前位置不在有效的token上则抛出异常。用于getXXX方法中。
		 */
		private void checkValid() {
			if (!valid_) {
				throw new NoSuchElementException();
			}
		}
		
		/**
		 * 返回一个代表当前token的XmlToken对象。
		 */
		public XmlToken getToken() throws NoSuchElementException {
			XmlToken token = new XmlToken();
			getToken(token);
			return token;
		}
		

		/**
		 * 将当前token的信息拷贝给token参数。
		 */
		public void getToken(XmlToken token) throws NoSuchElementException {
			checkValid();
			extractToken(bufferIndex_, token);
		}
		
		
		/**
		 * 返回当前token的id.
		 */
		public short getTokenId() throws NoSuchElementException {
			checkValid();
			return extractTokenId(bufferIndex_);
		}
		
		
		/**
		 * 返回当前token的Index.
		 */
		public int getTokenIndex() throws NoSuchElementException {
			checkValid();
			return toTokenIndex(bufferIndex_);
		}
		

		/**
		 * 返回当前token在document中字符偏移量.
		 */
		public int getTokenOffset() throws NoSuchElementException {
			checkValid();
			return extractTokenOffset(bufferIndex_);
		}
		

		/**
		 * 返回当前token串的字符长度.
		 */
		public int getTokenLength() throws NoSuchElementException {
			checkValid();
			return extractTokenLength(bufferIndex_);
		}
		
		
		/**
		 * 返回当前token串的内容.
		 */
		public String getTokenValue() throws NoSuchElementException {
			checkValid();
			return extractTokenValue(bufferIndex_);
		}
		
		
		/**
		 * 返回当前token在tokens buffer中的偏移量.
		 */
		public int getBufferIndex() throws NoSuchElementException {
			checkValid();
			return bufferIndex_;
		}
		
		/**
		 * the offset in the tokens buffer of the current token
		 */
		private int bufferIndex_;
		private boolean valid_;
	}
	
	/**
	 * Returns null for anything other than amp, lt, gt, quot and apos.
	 */
	public static String resolveEntity(String entity) {
		return (String)BUILDTIN_ENTITY_MAP.get(entity);
	}

	private int[] tokenBuffer_;
	private int size_;

	//builtin entity map
	private static final HashMap BUILDTIN_ENTITY_MAP = new HashMap();
	static {
		BUILDTIN_ENTITY_MAP.put("amp", "&");
		BUILDTIN_ENTITY_MAP.put("lt", "<");
		BUILDTIN_ENTITY_MAP.put("gt", ">");
		BUILDTIN_ENTITY_MAP.put("quot", "\"");
		BUILDTIN_ENTITY_MAP.put("apos", "'");
	}
}
