package com.allezo.xml.xpath10.parser;

/**
 * This interface defines the constants to be used by the xpath parsing classes
 * to help parsing composite objects, like operators, functions, name tests etc.
 */
public interface TokenConstants {
  /**
   * These values index the token name table in Scanner, so they must stay within 0..MAX. The value
   * 17 is unassigned.
   */
  int UNDEFINED          =  0;
  int PARENTHESIS_OPEN   =  1;
  int PARENTHESIS_CLOSE  =  2;
  int BRACKET_OPEN       =  3;
  int BRACKET_CLOSE      =  4;
  int LESS               =  5;
  int LESS_EQUALS        =  6;
  int GREATER            =  7;
  int GREATER_EQUALS     =  8;
  int SLASH              =  9;
  int SLASHSLASH         = 10;
  int EQUALS             = 11;
  int NOT_EQUALS         = 12;
  int UNION              = 13;
  int PLUS               = 14;
  int MINUS              = 15;
  int MULTIPLY           = 16;
  int AT                 = 18;
  int DOT                = 19;
  int DOTDOT             = 20;
  int AXISNAME           = 21;
  int NAME               = 22;
  int VARIABLE_REFERENCE = 23;
  int LITERAL            = 24;
  int NUMBER             = 25;
  int COMMA              = 26;
  int END_OF_EXPRESSION  = 27;
  
  /**
   * getTokenName treats anything above MAX as UNDEFINED, so MAX must remain the highest value.
   */
  int MAX = END_OF_EXPRESSION;
}
