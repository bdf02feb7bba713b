package com.allezo.xml.xpath10.expr.function;

import com.allezo.util.TextBuffer;
import com.allezo.xml.xpath10.XPathContext;

/**
 * <code>translate(string, 'abc', 'ABC')</code>
 * (OPTIMIZED)
 * 
 * This class is a specialized optimization of the
 * the Translate function (when it's called
 * with two arguments with constants strings of
 * more than one character.
 */
public class Translate3 extends StringFunction
{
    
  
    /*translation algorithm 
     * Note * Strings of same size specified.
    //algorithm used 
    //allocate a sapreated array for strings 
    //loop through all charcaters in in string_old
    //find maximum ascci value of all chars in string_old
    //loop through all charcaters less than or equal to the max ascii character 
    //  get index of corresponding char in string_old
    //  if at ith position no character is found in string old then append it as it is
    //  else append from a new character specfied for the current index of string_old*/
    public Translate3 (String string_old, String string_new)
    {
        // string_new must be at least as long as string_old, or charAt throws below. Translate
        // only builds this class with equal lengths.
        int length = string_old.length();
        
        //get max ascii value character from old string
        for (int j = 0; j < length; ++j) {
        	char ch = string_old.charAt(j);
        	if (ch > maxAcsiiChar_) {
        	    maxAcsiiChar_ = ch;
        	}
        }
        // The table has one entry per char from 0 up to the highest old character. For example,
        // old "abc" gives 100 entries, since 'c' is 99.
        translated_ = new char[maxAcsiiChar_ + 1];

        //now we need to append chars from string_old to string_new escpaing the ones that are same.
        //loop through max ascii char speciifed
        for (char  ch = 0; ch <= maxAcsiiChar_; ++ch) {
        	// indexOf takes the first occurrence, matching Translate's rule for repeated old
        	// characters. Characters absent from the old string map to themselves.
        	int index = string_old.indexOf(ch); 
        	//if corresponding char at current ith position exists in string old then append correspondign char else append same char
        	translated_[ch] = ((index == -1) ?  ch :  (string_new.charAt(index)));
        }
    }

    public FunctionType getFunctionType()
    {
        return Translate.TYPE;
    }
    
    public String toStringValue(XPathContext context)
    {
        //create string-buffer for result and make
        //initial capacity in StringBuffer object equal
        //the length of arg1
    	String stringtotranslate = arguments_[0].toStringValue(context); 
        int strToTranslateLen = stringtotranslate.length();
        int maxChar = maxAcsiiChar_;
        TextBuffer result = new TextBuffer(strToTranslateLen);

        //translate string ..algorithm 
        //first get the char at current index of string arg1
        //if char is greater than maxAscii of string 2 then append it as it is to result
        //else get corresponding char at current index of string2
        //if no corresponding char es present at index then append it as it is to result
        //else append the corresponding char at index from string3
        for (int j = 0; j < strToTranslateLen; ++j) {
        	char ch = stringtotranslate.charAt(j);
            // A character above the table's range cannot be in the old string, so it passes
            // through unchanged. Every other character takes one array lookup.
            result.append((ch > maxChar ) ? ch : translated_[ch]);
        }           
        
        return result.toString();
    }
   
    
    private char[] translated_;
    private char maxAcsiiChar_ = 0;
}
