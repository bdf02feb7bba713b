package com.allezo.tokenizer;

import com.allezo.xml.XMLErrorCode;

/**
 * This exception is thrown to indicate that a fatal error occured during
 * decoding, scanning or parsing XML.
 */
public class TokenizerException extends Exception {
    
    
    /**
     * Constructs an exception object.
     *
     * @param error One of the following public constant fields:
     * <UL>
     * <br>ERROR_AGENT_UNAVAILABLE
     * <li>ERROR_AGENT_DRIVER_UNAVAILABLE
     * <li>ERROR_JOB_NOT_FOUND
     * <li>ERROR_INVALID_AGENT_HANDLE
     * <li>ERROR_UNSUPPORTED_ENCODING
     * <li>ERROR_INTERNAL_AGENT_ERROR
     * <li>ERROR_INVALID_CHAR
     * <li>ERROR_INTERNAL_SOFTWARE_ERROR
     * <li>ERROR_NO_SYSTEM_RESOURCE
     * <li>ERROR_INTERNAL_DRIVER_ERROR
     * <br>===============================
     * <li>ERROR_UNABLE_TO_READ_INPUT
     * <li>ERROR_DECODER_FAILURE
     * <li>ERROR_UNMAPPABLE_CHAR
     * <li>ERROR_UNKNOWN_ENCODING
     * </UL>
    */
    public TokenizerException (int error) {
        // The code is stored as given; no check ties it to the constants below.
        this.error = error;
        fillInStackTrace();
    }

    @Override
    public String getMessage() {
        // Message text is looked up by the numeric code alone, so every constant here needs a
        // distinct value.
        return XMLErrorCode.getMessage(error);
    }

    /**
     * Zero means no error; every error constant below is positive.
     */
    public static final int SUCCESS = 0;

    /**
     * Codes fall in two ranges, small values up to 19 and values from 1001 upward; keep new values
     * unique across both ranges.
     */
    protected static final int ERROR_CANNOT_TOKENIZE = 1001;
    
    /**
      *  The agent associated with the tokenizer session could not be found.
      */
    public static final int ERROR_AGENT_UNAVAILABLE = 1;
    
    /**
      *  Unable to open the agent driver.
      */
    public static final int ERROR_AGENT_DRIVER_UNAVAILABLE = 2;
    
    /**
      *  A new session was refused because the previous result has not
      *  been read.
      */
    public static final int ERROR_PREV_RESULT_NOT_READ = 1002;
      
    /**
      * The specified job configuration does not exist.
      */
    public static final int ERROR_JOB_NOT_FOUND = 3;
    
    /**
      *  The agent handle is invalid.
      */
    public static final int ERROR_INVALID_AGENT_HANDLE = 4;
    
    /**
      * The input encoding is not supported.
      */
    public static final int ERROR_UNSUPPORTED_ENCODING = 5;
      
    /**
      * Fragments were received in an invalid order.
    */
    public static final int ERROR_INVALID_FRAGMENT_ORDER = 1003;
  
    /**
      * The output directive is invalid.
    */
    public static final int ERROR_INVALID_OUTPUT_DIRECTIVE = 1004;
      
    /**
      * The agent does not have enough memory to perform the request.
      */
    public static final int ERROR_AGENT_NO_RESOURCE = 1005;
    
    /**
      * The agent has an internal error.
      */
    public static final int ERROR_INTERNAL_AGENT_ERROR = 8;
      
    /**
      * The input contains an invalid byte sequence.
      */
    public static final int ERROR_INVALID_CHAR = 9;
      
    /**
      * There is an internal software error in the tokenizer agent 
      * or the driver.
      */  
    public static final int ERROR_INTERNAL_SOFTWARE_ERROR = 10;
      
    /**
      * There are insufficient system resources.
      */
    public static final int ERROR_NO_SYSTEM_RESOURCE = 11;
      
    /**
      * There is an internal error in the driver.
      */
    public static final int ERROR_INTERNAL_DRIVER_ERROR = 12;
      
    /**
      * Error while reading from the entity input.
     */
    public static final int ERROR_UNABLE_TO_READ_INPUT = 15;
    /**
     * These three codes and ERROR_UNABLE_TO_READ_INPUT are grouped apart in the constructor's
     * list, below its separator line.
     */
    public static final int ERROR_DECODER_FAILURE = 16;
    public static final int ERROR_UNMAPPABLE_CHAR = 17;
    public static final int ERROR_UNKNOWN_ENCODING = 18;
    /**
     * Sits in the 1001 range with ERROR_CANNOT_TOKENIZE, not among the small numbered codes.
     */
    public static final int ERROR_INTERNAL_TOKENIZER_ERROR = 1006;
    public static final int ERROR_FILE_TOO_SMALL = 19;

    /**
     * The error code for this exception object.
     */
    public int error;
    
}
