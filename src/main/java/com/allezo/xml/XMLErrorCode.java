/*
 * Numeric status codes shared by the Java layer and the native driver, laid out in bands by area:
 * 0 to 101 for agent and driver status, 1001 to 1010 for tokenizing and documents, 2001 to 2999
 * for XPath and transform work, 3001 to 3990 for expression compiling, 4000 to 4005 for files and
 * 5001 to 5007 for schemas, so status / 1000 gives the band. XMLDocumentException keeps one of
 * these as its status, and its getMessage passes that number to getMessage here, which asks native
 * code for the text. XMLDocument throws with constants such as OUT_OF_MEMORY and IO_ERROR, and
 * also with a raw status the pool writes into bufferInfo[1], so a number keeps one meaning only
 * while native code and these constants agree on it.
 */
package com.allezo.xml;

/**
* Provides the error codes returned by the driver in addition to
* the getStatus() and getMessage() of XMLDocumentException that throw those errors.
*
*/



public class XMLErrorCode {

    /**
    * Error code when the operation is successfully done by the agent
    */
    public static final int SUCCESS = 0;
    
    /**
    * Error code when the agent is unavailable to do the operation
    */
    public static final int AGENT_UNAVAILABLE = 1;
    
    /**
    * Error code when the agent is faced with a driver unavailability issue during the operation
    */
    public static final int AGENT_DRIVER_UNAVAILABLE = 2;
    
    /**
    * Error code when the agent could not find the operation job during execution
    */
    public static final int JOB_NOT_FOUND = 3;
    
    /**
    * INVALID_AGENT_HANDLE
    */
    public static final int INVALID_AGENT_HANDLE = 4;
    
    /**
    * UNSUPPORTED_ENCODING
    */
    public static final int UNSUPPORTED_ENCODING = 5;
    
    /**
    * INVALID_PARAMETER
    */
    public static final int INVALID_PARAMETER = 6;
    
    /**
    * OUT_OF_MEMORY
    */
    public static final int OUT_OF_MEMORY = 7;
    
    /**
    * INTERNAL_AGENT_ERROR
    */
    public static final int INTERNAL_AGENT_ERROR = 8;
    
    /**
    * INVALID_CHAR
    */
    public static final int INVALID_CHAR = 9;
    
    /**
    * INTERNAL_SOFTWARE_ERROR
    */
    public static final int INTERNAL_SOFTWARE_ERROR = 10;
    
    /**
    * NO_SYSTEM_RESOURCE
    */
    public static final int NO_SYSTEM_RESOURCE = 11;
    
    /**
    * INTERNAL_DRIVER_ERROR
    */
    public static final int INTERNAL_DRIVER_ERROR = 12;
    
    /**
    * DOCUMENT_NOT_TOKENIZED
    */
    public static final int DOCUMENT_NOT_TOKENIZED = 13;
    
    /**
    * BUFFER_POOL_UNINITIALIZED
    */
    public static final int BUFFER_POOL_UNINITIALIZED = 14;
    
    /**
    * IO_ERROR
    */
    public static final int IO_ERROR                    = 15;
    
    /**
    * DECODER_FAILURE
    */
    public static final int DECODER_FAILURE             = 16;
    
    /**
    * UNMAPPABLE_CHAR
    */
    public static final int UNMAPPABLE_CHAR             = 17;
    
    /**
    * UNKNOWN_ENCODING
    */
    public static final int UNKNOWN_ENCODING            = 18;
    
    /**
    * File too small to process
    */
    public static final int FILE_TOO_SMALL              = 19;
    
    /**
    * OUT_OF_AGENT_MEMORY
    */
    public static final int OUT_OF_AGENT_MEMORY         = 20;
    
    /**
    * Checksum error
    */
    public static final int CHECK_SUM_ERROR             = 21;

    
// driver
    
    /**
    * INITIALIZE_ERROR
    */
    public static final int INITIALIZE_ERROR = 30;
    
    /**
    * MAP_BUFFER_ERROR
    */
    public static final int MAP_BUFFER_ERROR = 40;
    
    /**
    * UNMAP_BUFFER_ERROR
    */
    public static final int UNMAP_BUFFER_ERROR = 41;
    
    /**
    * JOB_QUEUE_CREATE_ERROR
    */
    public static final int JOB_QUEUE_CREATE_ERROR = 50;
    
    /**
    * UNABLE_TO_CREATE_CPP_CONN
    */
    public static final int UNABLE_TO_CREATE_CPP_CONN = 51;
    
    /**
    * SUBMIT_JOB_FAILURE
    */
    public static final int SUBMIT_JOB_FAILURE = 52;
    
    /**
    * READ_JOB_FAILURE
    */
    public static final int READ_JOB_FAILURE = 53;
    
    /**
    * BAD_JOB_STATUS
    */
    public static final int BAD_JOB_STATUS = 54;
    
    /**
    * RETRIEVE_JOB_FAILURE
    */
    public static final int RETRIEVE_JOB_FAILURE = 55;
    
    /**
    * AGENT_ERROR_BIT_SET
    */
    public static final int AGENT_ERROR_BIT_SET = 56;
    
    /**
    * CREATE_CHAIN_LINK_ERROR
    */
    public static final int CREATE_CHAIN_LINK_ERROR = 57;
    
    /**
    * BUILD_CHAIN_LINK_ERROR
    */
    public static final int BUILD_CHAIN_LINK_ERROR = 58;
    
    /**
    * JOB_ID_MISMATCH
    */
    public static final int JOB_ID_MISMATCH = 59;
    
    /**
    * UNEXPECTED_TOKEN_OVERFLOW
    */
    public static final int UNEXPECTED_TOKEN_OVERFLOW = 60;
    
    /**
    * INPUT_LOST_TOKEN_OVERFLOW
    */
    public static final int INPUT_LOST_TOKEN_OVERFLOW = 61;
    
    /**
    * TOKEN_BUFFER_OVERFLOW
    */
    public static final int TOKEN_BUFFER_OVERFLOW = 62;
    
    /**
    * GET_MAPPED_BUFFER_FAILED
    */
    public static final int GET_MAPPED_BUFFER_FAILED = 63;
    
    /**
    * FREE_BUFFER_ERROR
    */
    public static final int FREE_BUFFER_ERROR = 64;
    
    /**
    * INVALID_BUFFER
    */
    public static final int INVALID_BUFFER = 65;

    /**
    * SYSTEM_STATS_UNAVAILABLE
    */
    public static final int SYSTEM_STATS_UNAVAILABLE = 70; 
    
    /**
    * MAX_THREADS_REACHED
    */
    public static final int MAX_THREADS_REACHED = 100;
    
    /**
    * MAX_THREAD_CONCURRENT_JOB
    */
    public static final int MAX_THREAD_CONCURRENT_JOB = 101;
    /**
    * CANNOT_TOKENIZE
    */
    public static final int CANNOT_TOKENIZE = 1001;

    /**
    * PREV_RESULT_NOT_READ
    */
    public static final int PREV_RESULT_NOT_READ = 1002;

    /**
    * INVALID_FRAGMENT_ORDER
    */
    public static final int INVALID_FRAGMENT_ORDER = 1003;

    /**
    * INVALID_OUTPUT_DIRECTIVE
    */
    public static final int INVALID_OUTPUT_DIRECTIVE = 1004;

    /**
    * AGENT_NO_RESOURCE
    */
    public static final int AGENT_NO_RESOURCE = 1005;
    
    /**
    * INTERNAL_TOKENIZER_ERROR
    */
    public static final int INTERNAL_TOKENIZER_ERROR = 1006;
    
    /**
    * DOCUMENT_TOO_LARGE
    */
    public static final int DOCUMENT_TOO_LARGE = 1007;
    
    /**
     * INVALID_XML DOCUMENT
     */
    public static final int INVALID_XML_DOCUMENT = 1008;
    
    /**
     * UNSUPPORTED FEATURE
     */
    public static final int UNSUPPORTED_FEATURE = 1009;
    
    /**
     * Validation requested but not enabled for this operation
     */
    public static final int VALIDATION_NOT_ENABLED = 1010;
    
//
// xpath/xslt errors
//
    
    /**
    * XPATH_INSUFFICIENT_RESOURCES
    */
    public static final int XPATH_INSUFFICIENT_RESOURCES = 2001;    
    
    /**
    * XPATH_GET_DOC_STATS_FAILED
    */
    public static final int XPATH_GET_DOC_STATS_FAILED = 2002;
    
    /**
    * XPATH_EXCEEDED_MAX_DEPTH
    */
    public static final int XPATH_EXCEEDED_MAX_DEPTH = 2003; 
    
    /**
     * These constants are compile-time values, so Java copies them into every class that reads
     * them; changing a number here leaves already compiled callers using the old value until they
     * are rebuilt, and the native side would still report and describe the old number.
     */
    public static final int XPATH_UNDECLARED_PREFIX                     = 2031;
    public static final int PREFIX_NOT_FOUND                            = 2032;
    public static final int NAMESPACE_NOT_FOUND                         = 2033;
    public static final int TRANSFORM_ALREADY_INITIALIZED               = 2034;
    public static final int TRANSFORM_UNINITIALIZED                     = 2035;
    public static final int MAX_TRANSFORM_EXCEEDED                      = 2036;
    /**
     * ELEMENT_ALREADY_MODIFIED, NODE_NOT_ELEMENT and CANT_PRINT_MODIFIED_ELEMENT have their own
     * numbers, 2037, 2038 and 2040, and every constant in this class is distinct, so a switch on
     * getStatus() can tell them apart without reading message text.
     */
    public static final int ELEMENT_ALREADY_MODIFIED                    = 2037;
    public static final int NODE_NOT_ELEMENT                            = 2038;
    public static final int CANT_PRINT_MODIFIED_ELEMENT                 = 2040;

    /**
     * XPATHS_EMPTY_RESULT_SET is a status value like the rest, so an exception carrying 2050 still
     * gets its text from native code through getMessage.
     */
    public static final int XPATHS_EMPTY_RESULT_SET                     = 2050;

    /**
     * Codes 2990 to 2999 stay below 3000, so status / 1000 still sorts each of them with the other
     * XPath codes; for example 2998 / 1000 is 2, while the compile codes from 3001 upward give 3.
     */
    public static final int XPATHS_NOT_INITIALIZED                      = 2990;
    public static final int GROUP_INFO_UNINITIALIZED                    = 2991;
    public static final int MIXED_MODE_XPATH_LOAD                       = 2992;
    public static final int XPATH_INVALID_EXPR_ID                       = 2998;
    public static final int XPATHS_NOT_PROCESSED                        = 2999;
    
//
// compile errors xpath/xslt
//
    
    /**
    * COMPILE_ERROR
    */
    public static final int COMPILE_ERROR                               = 3001;
    
    /**
    * COMPILE_INVALID_GROUP_SIZE
    */
    public static final int COMPILE_INVALID_GROUP_SIZE                  = 3010;
    
    /**
    * COMPILE_BAD_NUM_EXPRESSIONS
    */
    public static final int COMPILE_BAD_NUM_EXPRESSIONS                 = 3011;
    
    /**
    * COMPILE_NULL_INPUT_BUFFER
    */
    public static final int COMPILE_NULL_INPUT_BUFFER                   = 3012;
    
    /**
    * COMPILE_INVALID_BUFFER_SIZE
    */
    public static final int COMPILE_INVALID_BUFFER_SIZE                 = 3013;
    
    /**
    * COMPILE_BAD_PARSE
    */
    public static final int COMPILE_BAD_PARSE                           = 3020;

    
    /**
    * COMPILE_MEM_ALLOC_ERROR
    */
    public static final int COMPILE_MEM_ALLOC_ERROR                     = 3030;
    
    /**
    * COMPILE_NOT_ABSOLUTE_PATH
    */
    public static final int COMPILE_NOT_ABSOLUTE_PATH                   = 3040;
    
    /**
    * COMPILE_TOO_MANY_STEPS
    */
    public static final int COMPILE_TOO_MANY_STEPS                      = 3041;
    
    /**
    * COMPILE_BAD_NODE_INDEX
    */
    public static final int COMPILE_BAD_NODE_INDEX                      = 3042;
    
    /**
    * COMPILE_COLON_MISSING
    */
    public static final int COMPILE_COLON_MISSING                       = 3050;
    
    /**
    * COMPILE_BAD_TABLE_TYPE
    */
    public static final int COMPILE_BAD_TABLE_TYPE                      = 3051;
    
    /**
    * COMPILE_UNMATCHED_CHAR
    */
    public static final int COMPILE_UNMATCHED_CHAR                      = 3052;

    /**
     * MIXED_MODE_XPATH_COMPILE is 3990, well above the 3001 to 3052 compile codes yet still under
     * 4000, so 3990 / 1000 gives 3 and it falls in the compile band.
     */
    public static final int MIXED_MODE_XPATH_COMPILE                    = 3990;
    
//
// xpath file errors
//
    
    /**
    * COMPILE_RESERVED
    */
    public static final int COMPILE_RESERVED                            = 4000;
    
    /**
    * CANNOT_OPEN_FILE
    */
    public static final int CANNOT_OPEN_FILE                            = 4001;
    
    /**
    * NO_DATA
    */
    public static final int NO_DATA                                     = 4002;
    
    /**
    * FILE_WRITE_ERROR
    */
    public static final int FILE_WRITE_ERROR                            = 4003;
    
    /**
    * FILE_READ_ERROR
    */
    public static final int FILE_READ_ERROR                             = 4004;
    
    /**
    * INCOMPATIBLE_DATA_FORMAT
    */
    public static final int INCOMPATIBLE_DATA_FORMAT                    = 4005;




// schema errors
    
    public static final int SCHEMA_LOADING_ERROR                        = 5001;
    
    /**
     * Schema codes run without a break from 5001 to 5007, each one greater than the previous, and
     * all give 5 under status / 1000.
     */
    public static final int SCHEMA_SOURCE_OPEN_FAILED                   = 5002;
    
    public static final int SCHEMA_SYNTAX_ERROR                         = 5003;
    
    public static final int INVALID_SCHEMA                              = 5004;
    
    public static final int SCHEMA_NOT_LOADED                           = 5005;
    
    public static final int VALIDATION_PROCESSING_ERROR                 = 5006;
    
    public static final int VALIDATOR_UNINITIALIZED                     = 5007;
    

    
    /**
     * Bound through JNI; this class has no static initializer of its own, so the library must
     * already be loaded by XMLLibLoader.load(), which XMLDocument and XMLBufferPool call when they
     * initialize, before getMessage runs, or the call ends in UnsatisfiedLinkError.
     */
    private final static native String jGetMessage(int errno);


    /**
    * Get  messages
    *
    * @return returns the error message from the driver
    */

    public static String getMessage(int errno) {
        // Plain delegation with no caching, so each call crosses into native code; for example new
        // XMLDocumentException(XMLErrorCode.IO_ERROR).getMessage() ends here with errno 15.
        return jGetMessage(errno);
    }


}
