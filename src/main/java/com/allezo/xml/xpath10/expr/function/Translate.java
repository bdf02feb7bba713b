package com.allezo.xml.xpath10.expr.function;

import com.allezo.util.TextBuffer;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

/**
 * <code>translate(string, string, string)</code>
 */
public class Translate extends StringFunction
{
    /**
     * Exactly three arguments, each of type code 2.
     */
    public static final FunctionType TYPE = new FunctionType("translate", XObject.TYPE_STRING, 3);

    public FunctionType getFunctionType()
    {
        return TYPE;
    }
    
    public String toStringValue(XPathContext context)
    {
        //create string-buffer for result and make
        //initial capacity in StringBuffer object equal
        //the length of arg1
        String strToTranslate = arguments_[0].toStringValue(context);
        String strOld = arguments_[1].toStringValue(context);
        String strNew = arguments_[2].toStringValue(context);
        
        //store the length of new string
        int strNewSize = strNew.length();
        
        int strToTranslateLen = strToTranslate.length();
        // Capacity equals the input length, since the result can only be shorter, never longer.
        TextBuffer result = new TextBuffer(strToTranslateLen);
        
        //translate characters in arg1
        // processing algorithm
        //first get the char at the current index of arg1
        //look for corresponding character in literal1
        //get index of position in literal1 where matching char found
        //if its not there then append the char as it is 
        //if its there then check aganist the literal2 if size of string 
        //not less than the match index then append its corresponding char 
        for (int j = 0; j < strToTranslateLen; ++j) {
        	char ch = strToTranslate.charAt(j);
        	// Only the first occurrence in the old string counts, so translate('a', 'aa', 'xy')
        	// gives "x". A match whose index lies past the end of the new string is dropped, e.g.
        	// translate('abc', 'abc', 'AB') gives "AB".
        	int index = strOld.indexOf(ch);
        	if (index == -1) {
        	    //if no corresponding char is present at 
        	    //arg2 then just append current char  
        		result.append(ch);
        	}
        	else {
        	    //get corresponding char from new string
        		if (index < strNewSize) {
        			result.append(strNew.charAt(index));                	
        		}
        	}
        }

        return result.toString();
    }
    
    protected Expression optimizeImpl(int resultType)
    {
        //if the second and third arguments are constant, then:
        //  if it matches the specialized simple translate algorithm,
        //  then replace this expression with Translate2 or Translate3
        if (arguments_[1].isConstant() && arguments_[2].isConstant()) {
            // Constants are evaluated once here, without a context.
            String arg2 = arguments_[1].toStringValue(null);
            String arg3 = arguments_[2].toStringValue(null);
            
            int length = arg2.length();
            // Only equal-length old and new strings are specialized. Then no character can be
            // deleted, so a per-character replacement gives the same result. Unequal lengths keep
            // the general algorithm above.
            if (length == arg3.length() ) {
                // A single character uses String.replace, and longer strings use Translate3's
                // lookup table. Both keep all three arguments but evaluate only the first.
                if (length == 1) {
                    Translate2 trans2fn = new Translate2(arg2.charAt(0), arg3.charAt(0));
                    trans2fn.setArguments(arguments_);
                    return trans2fn;
                }
                else {
                    Translate3 trans3fn = new Translate3(arg2, arg3);
                    trans3fn.setArguments(arguments_);
                    return trans3fn;
                }
            }
        }
        
        return this;         
    }
}
