package com.allezo.tokenizer;

/**
 * This class defines a token. Allezo Tokenizer tokenizes XML/HTML char data into a token stream
 * which can be efficiently navigated.
 *
 * @see		com.allezo.tokenizer.Tokenizer
 */
public class Token {
	public int id;
	/**
	 * Can be longer than length; only the first length chars belong to the token.
	 */
	public char[] value;
	public int length;
	public int row;
	public int column;
	
	/** Creates a token */
	public Token() {
		id = 0;
		value = null;
		length = 0;
		row = 0;
		column = 0;
	}
	
	public Token(int id, int length, int row, int column) {
		this.id = id;
		this.length = length;
		this.row = row;
		this.column = column;
	}
	
	public String toString() {
		return new StringBuffer()
			.append("id: ")
			.append(id)
			.append(", value: ")
			.append((value == null || length < 0 || length > value.length) 
												? "null" : String.valueOf(value, 0, length))
			.append(", length: ")
			.append(length)
			.append(", row: ")
			.append(row)
			.append(", column: ")
			.append(column)
			.toString();
	}
}
