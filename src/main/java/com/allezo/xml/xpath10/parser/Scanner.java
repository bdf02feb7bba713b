/*
 * Turns an XPath expression string into typed tokens, one per nextToken call, which sets the
 * public fields token and value and advances a cursor over a char copy of the expression. A parser
 * first calls nextToken once, then peeks with matchToken and accepts with consumeToken or
 * consumeExpectedToken, each of which reads the following token on success. A mark recorded at the
 * start of each token lets the number and name branches cut their text out with getMarkedString.
 * Scan errors become XPathParseException carrying the cursor offset at the moment of failure.
 */
package com.allezo.xml.xpath10.parser;

import com.allezo.xml.util.XmlUtil;

/**
 * Splits an xpath expression into tokens.
 */
public class Scanner implements TokenConstants {
  
  /**
   * The characters are copied into chars_ so scanning indexes an array; token stays
   * END_OF_EXPRESSION until the first nextToken call.
   */
  public Scanner(String expression) {
    expression_ = expression;
    length_ = expression.length();
    chars_ = new char[length_];
    expression.getChars(0, length_, chars_, 0);
    position_ = 0;
    mark_ = 0;
  }
  
  /** 
   * Changes the behaviour to stop at characters that can't be part of an 
   * xpath expression as opposed to throw an exception.
   */  
  public void stopAtUnexpectedChar() {
    stopAtUnexpectedChar_ = true;
  }

  /**
   * Reads the next token from the expression. If an error occurs
   * (e.g., an invalid token was found), an exception is thrown.
   * @throws XPathParseException an invalid token was found
   * @return int the token type, see TokenConstants
   */
  public int nextToken() throws XPathParseException {
    // Resetting first means an empty or whitespace-only remainder yields END_OF_EXPRESSION with a
    // null value, and calls past the end keep returning it.
    token = END_OF_EXPRESSION;
    value = null;

    consumeWhiteSpace();

    if (!hasMore()) return token;

    markPosition();

    char c = nextCharacter();
    switch (c) {
      case '(': token = PARENTHESIS_OPEN; break;
      case ')': token = PARENTHESIS_CLOSE; break;
      case '[': token = BRACKET_OPEN; break;
      case ']': token = BRACKET_CLOSE; break;
      case ',': token = COMMA; break;
      case '=': token = EQUALS; break;
      case '!':
        // A lone '!' is not a token; the exception offset points just after the '!'.
        if (consume('=')) {
          token = NOT_EQUALS;
        }
        else {
          throw createParseException("expected '='");
        }
        break;
      // Whitespace is not skipped before the peek, so "<=" gives LESS_EQUALS while "< =" gives
      // LESS followed by EQUALS.
      case '<': token = consume('=') ? LESS_EQUALS : LESS; break;
      case '>': token = consume('=') ? GREATER_EQUALS : GREATER; break;
      case '|': token = UNION; break;
      case '@': token = AT; break;
      case '+': token = PLUS; break;
      case '-': token = MINUS; break;
      case '*': token = MULTIPLY; break;
      // "///" scans as SLASHSLASH then SLASH.
      case '/': token = consume('/') ? SLASHSLASH : SLASH; break;
      case '"':
      case '\'':
        token = LITERAL;
        // The literal ends at the next identical quote with no escaping, so 'a"b' yields value
        // a"b; an unterminated literal throws.
        value = consumeMatch(c);
        if (value==null) {
          throw createParseException("expected " + c);
        }
        break;
      case '.':
        // The mark sits before the '.', so ".5" yields NUMBER ".5"; otherwise ".." is DOTDOT and
        // "." is DOT.
        if (Character.isDigit(character())) {
          consumeDigits();
          value = getMarkedString();
          token = NUMBER;
        }
        else token = consume('.') ? DOTDOT : DOT;
        break;
      case '$':
        token = VARIABLE_REFERENCE;        
        scanVariableName();
        break;
      case '0': case '1': case '2': case '3': case '4':
      case '5': case '6': case '7': case '8': case '9':
        consumeDigits();
        // Digits after the point are optional, so "12." yields NUMBER "12." and "12.5" yields
        // "12.5".
        if (consume('.')) {
          consumeDigits();
        }
        value = getMarkedString();
        token = NUMBER;
        break;    
      default: // <-- here we scan NCNames, AxisNames and Functions.
        // Steps back so scanNCName reads the first character again as the start of the name.
        position_--;
        String name = scanNCName(stopAtUnexpectedChar_);
        if (name==null) {
          // <-- here we arrive when no name, probably an unexpected character
          // if stopAtUnexpectedChar_ is false, scanNCName may throw an exception
          // so that we never arrive here
          token = END_OF_EXPRESSION;
        }
        else {
          // Whitespace is allowed before "::" (for example "child :: x" gives AXISNAME "child"),
          // but not between the two colons; on no match the cursor returns to just after the name.
          if (consumeIgnoreWhiteSpace("::")) {
            token = AXISNAME;
            value = name;
          }
          else {
            if (consume(':')) {
              // "p:x" or "p:*" becomes a single NAME; after the colon a missing name throws even
              // in stop mode.
              String s = consume('*') ? "*" : scanNCName(false);
              name = name + ':' + s;
            }
            token = NAME;
            value = name;
          }
        }
        break;
    }
    return token;
  }

  /**
   * The name must follow '$' directly, and value excludes the '$', so "$p:v" gives "p:v"; any
   * malformed part throws.
   */
  private void scanVariableName() throws XPathParseException {
    String s = scanNCName(false);
    if (consume(':')) {
      String s2 = scanNCName(false);
      s = s + ':' + s2;
    }
    value = s;
  }
  
  /**
   * Scans an NCName. If stopAtUnexpectedChar=false, this method throws an exception
   * if an illegal name is found; otherwise it returns null.
   */
  private String scanNCName(boolean stopAtUnexpectedChar) throws XPathParseException {
    // The start is kept so stop mode can rewind, and the mark is reset so getMarkedString returns
    // only the name.
    int start = position_;
    markPosition();

    if (!hasMore()) {
      if (stopAtUnexpectedChar) {
        return null;
      }
      throw createParseException("unexpected end of input");
    }

    char c = nextCharacter();
    if (!XmlUtil.isNCNameStartChar(c)) {
      if (stopAtUnexpectedChar) {
        // start is a valid index here because hasMore was true when it was taken.
        gotoPosition(start);
        return null;
      }
      throw createParseException("illegal character '" + c + "'");
    }

    while (hasMore() && XmlUtil.isNCNameChar(character())) {
      position_++;
    }
    return getMarkedString();
  }

  public boolean matchToken(int token) {
    return this.token == token;
  }

  public boolean matchToken(int token, String value) {
    // Uses the null-safe equals, so a null value matches only a token whose value is null.
    return this.token == token && equals(this.value, value);
  }

  /**
   * Advances only on a match; the following nextToken may itself throw.
   */
  public boolean consumeToken(int token) throws XPathParseException {
    if (matchToken(token)) {
      nextToken();
      return true;
    }
    return false;
  }

  public boolean consumeToken(int token, String value) throws XPathParseException {
    if (matchToken(token, value)) {
      nextToken();
      return true;
    }
    return false;
  }

  public void consumeExpectedToken(int token) throws XPathParseException {
    if (!consumeToken(token)) {
      throw createExpectedException(token, null);
    }
  }

  public void consumeExpectedToken(int token, String value) throws XPathParseException {
    if (!consumeToken(token, value)) {
      throw createExpectedException(token, value);
    }
  }

  public XPathParseException createParseException(String message) {
    // The offset is the cursor, which inside nextToken usually lies after the characters already
    // read.
    return new XPathParseException(expression_, position_, message);
  }

  private XPathParseException createExpectedException(int token, String value) {
    String message = "expected token with type '" + getTokenName(token) + '\'';
    if (value != null) {
      message += " and value '" + value + '\'';
    }
    message += ", current token is " + getTokenString();
    return createParseException(message);
  }

  private static boolean equals(Object v1, Object v2) {
    return v1 == null ? v2 == null : v1.equals(v2);
  }

  public String getTokenString() {
    String s = "Token[" + getTokenName();
    if (value != null) s+= " value=\"" + value + '\"';
    return s + ']';
  }

  public String getTokenName() {
    return getTokenName(token);
  }

  public static String getTokenName(int token) {
    // Out-of-range ids fall back to UNDEFINED instead of indexing past the array.
    if (token < 0 || token > MAX) token = UNDEFINED;
    return tokenNames_[token];
  }

  public String getExpressionString() {
    return expression_;
  }

  public String getRestString() {
    // After nextToken the cursor is past the current token, so the rest excludes it.
    return expression_.substring(position_);
  }

  public int getPosition() {
    return position_;
  }

  /**
   * Only space, tab, LF and CR count as whitespace; returns whether any was skipped.
   */
  private boolean consumeWhiteSpace() {
    int start = position_;
    while (position_ < length_) {
      switch (chars_[position_]) {
        case ' ' :
        case '\t':
        case '\n':
        case '\r': position_++; break;
        default  : return start < position_;
      }
    }
    return start < position_;
  }

  private boolean hasMore() {
    return position_ < length_;
  }

  private char character()   {
    // Returns '\0' past the end so callers can peek without bounds checks; for a trailing '.',
    // Character.isDigit('\0') is false.
    return position_ < length_ ? chars_[position_] : '\0';
  }

  private char nextCharacter() {
    return position_ < length_ ? chars_[position_++] : '\0';
  }

  private boolean consume(char c) {
    if (position_ < length_ && chars_[position_] == c) {
      position_++;
      return true;
    }
    return false;
  }

  private String consumeMatch(char c) {
    int start = position_;
    int p = expression_.indexOf(c, position_);
    if (p < 0) return null;
    position_ = p + 1;
    return expression_.substring(start, p);
  }

  private boolean consumeDigits() {
    int start = position_;
    while (position_ < length_ && Character.isDigit(chars_[position_])) {
      position_++;
    }
    return start < position_;
  }

  /**
   * All-or-nothing: the cursor moves only when the whole string matches.
   */
  private boolean consume(String s) {
    int i = position_;
    int len = s.length();
    for (int j=0; j<len; j++) {
      if (i >= length_ || chars_[i] != s.charAt(j)) {
        return false;
      }
      i++;
    }
    position_ = i;
    return true;
  }

  private boolean consumeIgnoreWhiteSpace(String s) {
    int current = position_;
    consumeWhiteSpace();
    if (consume(s)) {
      return true;
    }
    else {
      // Rewinding also restores the skipped whitespace, which is then consumed before the next
      // token.
      position_ = current;
      return false;
    }
  }
  
  private void markPosition() {
    mark_ = position_;
  }
  
  private String getMarkedString() {
    return expression_.substring(mark_, position_);
  }
    
  private void gotoPosition(int index) {
    if (index < 0 || index >= length_) {
      throw new IllegalArgumentException("invalid index " + index);
    }
    position_ = index;
  }
  
  /**
   * Current token state, read directly by the parser and the match methods.
   */
  public int token = END_OF_EXPRESSION;
  public String value;

  private String expression_;
  private char[] chars_;
  private int length_;
  private int position_;
  private int mark_;
  private boolean stopAtUnexpectedChar_;

  /**
   * Sized MAX + 1 so that every id from 0 to END_OF_EXPRESSION has a slot.
   */
  private static String[] tokenNames_ = new String[28];

  public static void print(String expr) throws XPathParseException {
    // Prints every token, including the final EndOfExpression, because the loop test comes after
    // printing.
    System.out.println();
    System.out.println("tokens of expression '" + expr + "':");
    Scanner scanner = new Scanner(expr);
    do {
      scanner.nextToken();
      System.out.print("- ");
      System.out.println(scanner.getTokenString());
    } while (!scanner.matchToken(END_OF_EXPRESSION));
  }

  static {
    // Fills the display names indexed by token id, used by getTokenName and error messages.
    tokenNames_[PARENTHESIS_OPEN] = "'('";
    tokenNames_[PARENTHESIS_CLOSE] = "')'";
    tokenNames_[BRACKET_OPEN] = "'['";
    tokenNames_[BRACKET_CLOSE] = "']'";
    tokenNames_[LESS] = "'<'";
    tokenNames_[LESS_EQUALS] = "'<='";
    tokenNames_[GREATER] = "'>'";
    tokenNames_[GREATER_EQUALS] = "'>='";
    tokenNames_[SLASH] = "'/'";
    tokenNames_[SLASHSLASH] = "'//'";
    tokenNames_[EQUALS] = "'='";
    tokenNames_[NOT_EQUALS] = "'!='";
    tokenNames_[COMMA] = "','";
    tokenNames_[UNION] = "'|'";
    tokenNames_[PLUS] = "'+'";
    tokenNames_[MINUS] = "'-'";
    tokenNames_[MULTIPLY] = "'*'";
    tokenNames_[AT] = "'@'";
    tokenNames_[DOT] = "'.'";
    tokenNames_[DOTDOT] = "'..'";
    tokenNames_[AXISNAME] = "AxisName";
    tokenNames_[NAME] = "Name";
    tokenNames_[VARIABLE_REFERENCE] = "VariableReference";
    tokenNames_[LITERAL] = "Literal";
    tokenNames_[NUMBER] = "Number";
    tokenNames_[END_OF_EXPRESSION] = "EndOfExpression";
    tokenNames_[UNDEFINED] = "undefined";
  }
}
