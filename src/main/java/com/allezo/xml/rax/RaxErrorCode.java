package com.allezo.xml.rax;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlException;
import com.allezo.xml.XmlParseException;

/**
 * Integer error codes plus factories that wrap a code and its native message in an exception.
 * Codes are grouped in numeric blocks: general below 1000, tokenizer from 1001, XPath from 2001,
 * XPath load 2990 to 2999, XPath compile 3001 to 4000, file from 4001, and schema validation from
 * 5001.
 */
public class RaxErrorCode {

  /**
   * Implemented in native code; calling it before the native library is loaded throws
   * UnsatisfiedLinkError.
   */
  public native static String getMessage(int errCode);

  /**
   * Message text comes from getMessage, so all three factories need the native library. The code
   * is also stored on the exception, so callers can branch on it instead of parsing the message.
   */
  public static XmlException createXmlException(int errCode)
  {
    XmlException e = new XmlException(getMessage(errCode));
    e.setErrorCode(errCode);

    return e;
  }

  public static XmlParseException createXmlParseException(int errCode)
  {
    XmlParseException e = new XmlParseException(getMessage(errCode));
    e.setErrorCode(errCode);

    return e;
  }

  public static XmlConfigException createXmlConfigException(int errCode)
  {
    XmlConfigException e = new XmlConfigException(getMessage(errCode));
    e.setErrorCode(errCode);

    return e;
  }
	
	//
	// General codes
	//

  /** Action successful. */
  public static final int SUCCESS                 =               0;
  /** An agent is not available. */
  public static final int AGENT_UNAVAILABLE                       = 1;
  /** The agent is not available to the requestor. Agents may be dedicated to a certain requestor. */
  public static final int AGENT_DRIVER_UNAVAILABLE                = 2;
  /** The requested job is not found in the current session. */
  public static final int JOB_NOT_FOUND                           = 3;
  /** An invalid or inactive Agent Handle was passed. */
  public static final int INVALID_AGENT_HANDLE                    = 4;

  /**
   * Codes pass through getMessage unchanged, so changing a value changes which message that code
   * gets; existing values have to stay fixed.
   */
  public static final int UNSUPPORTED_ENCODING                    = 5;
  public static final int INVALID_PARAMETER                       = 6;

  /** Internal error. Try Again. If problem persists, an internal error may have occurred. */
  public static final int OUT_OF_MEMORY                           = 7;

  public static final int INTERNAL_AGENT_ERROR                    = 8;
  public static final int INVALID_CHAR                            = 9;
  public static final int INTERNAL_SOFTWARE_ERROR                 =10;

  /** The server resources (attached, unused) is insufficient for the requested action. */
  public static final int NO_SYSTEM_RESOURCE                      =11;
  public static final int INTERNAL_DRIVER_ERROR                   =12;
  /** Attempt to load unchecked buffer. */
  public static final int DOCUMENT_NOT_TOKENIZED                  =13;
  public static final int BUFFER_POOL_UNINITIALIZED               =14;
  public static final int IO_ERROR                                =15;
  public static final int DECODER_FAILURE                         =16;
  public static final int UNMAPPABLE_CHAR                         =17;
  public static final int UNKNOWN_ENCODING                        =18;
  public static final int FILE_TOO_SMALL                          =19;
  public static final int OUT_OF_AGENT_MEMORY                     =20;
  public static final int CHECK_SUM_ERROR                         =21;

  /**
   * The general block is sparse; 22 to 29 and 31 to 39, among others, are unassigned.
   */
  public static final int INITIALIZE_ERROR                        =30;
  public static final int MAP_BUFFER_ERROR                        =40;
  public static final int UNMAP_BUFFER_ERROR                      =41;
  public static final int JOB_QUEUE_CREATE_ERROR                  =50;
  public static final int UNABLE_TO_CREATE_CPP_CONN               =51;
  public static final int SUBMIT_JOB_FAILURE                      =52;
  public static final int READ_JOB_FAILURE                        =53;
  public static final int BAD_JOB_STATUS                          =54;
  public static final int RETRIEVE_JOB_FAILURE                    =55;
  public static final int AGENT_ERROR_BIT_SET                     =56;
  public static final int CREATE_CHAIN_LINK_ERROR                 =57;
  public static final int BUILD_CHAIN_LINK_ERROR                  =58;
  public static final int JOB_ID_MISMATCH                         =59;
  public static final int UNEXPECTED_TOKEN_OVERFLOW               =60;
  public static final int INPUT_LOST_TOKEN_OVERFLOW               =61;
  public static final int TOKEN_BUFFER_OVERFLOW                   =62;
  public static final int GET_MAPPED_BUFFER_FAILED                =63;
  public static final int FREE_BUFFER_ERROR                       =64;
  public static final int INVALID_BUFFER                          =65;

  public static final int SYSTEM_STATS_UNAVAILABLE                =70;
  /**
   * Thread limits sit at 100 and 101, still inside the general block below the tokenizer codes.
   */
  public static final int MAX_THREADS_REACHED                     =100;
  public static final int MAX_THREAD_CONCURRENT_JOB               =101;

  //
  // Tokenizer codes
  //

  /** Cannot process file attempting to tokenize non-well formed XML document. */
  public static final int CANNOT_TOKENIZE                         =1001;
  /** Results of the prior Tokenize Job has not been Read. */
  public static final int PREV_RESULT_NOT_READ                    =1002;
  /** Fragment order should increase otherwise, these token offset values may be incorrect. */
  public static final int INVALID_FRAGMENT_ORDER                  =1003;
  /** Multiple requests issued for the same dataset (X). Only single type of output is permitted. */
  public static final int INVALID_OUTPUT_DIRECTIVE                =1004;
  /** Out of system resources. Try again. */
  public static final int AGENT_NO_RESOURCE                       =1005;
  public static final int INTERNAL_TOKENIZER_ERROR                =1006;
  /** Exceeding Maximum Resource Limit */
  public static final int DOCUMENT_TOO_LARGE                      =1007;
  public static final int INVALID_XML_DOCUMENT                    =1008;
  public static final int UNSUPPORTED_FEATURE                     =1009;

  public static final int VALIDATION_NOT_ENABLED                  =1010;

  //
  // XPath codes
  //

  /** Out of system resources. Try again */
  public static final int XPATH_INSUFFICIENT_RESOURCES            =2001;
  public static final int XPATH_GET_DOC_STATS_FAILED              =2002;
  /** XML exceeds the maximum depth level supported by Agent in XPath computation. */
  public static final int XPATH_EXCEEDED_MAX_DEPTH                =2003;
  /**
   * Numbering jumps from 2003 to 2031; 2039 and 2041 to 2049 are unassigned.
   */
  public static final int XPATH_UNDECLARED_PREFIX                 =2031;
  public static final int PREFIX_NOT_FOUND                        =2032;
  public static final int NAMESPACE_NOT_FOUND                     =2033;
  public static final int TRANSFORM_ALREADY_INITIALIZED           =2034;
  public static final int TRANSFORM_UNINITIALIZED                 =2035;
  public static final int MAX_TRANSFORM_EXCEEDED                  =2036;
  public static final int ELEMENT_ALREADY_MODIFIED                =2037;
  public static final int NODE_NOT_ELEMENT                        =2038;
  public static final int CANT_PRINT_MODIFIED_ELEMENT             =2040;
  public static final int XPATHS_EMPTY_RESULT_SET                 =2050;

  //
  // XPath Load codes
  //

  public static final int XPATHS_NOT_INITIALIZED                  =2990;
  public static final int GROUP_INFO_UNINITIALIZED                =2991;
  /**
   * MIXED_MODE_XPATH_LOAD (2992) and MIXED_MODE_XPATH_COMPILE (3990) are separate codes, each near
   * the top of its own block.
   */
  public static final int MIXED_MODE_XPATH_LOAD                   =2992;
  /** Invalid expression identifier. */
  public static final int XPATH_INVALID_EXPR_ID                   =2998;
  /** XPaths have not been loaded (processed) since last XPathClear() */
  public static final int XPATHS_NOT_PROCESSED                    =2999;
  /**
   * Although listed under the load heading, 3001 starts the compile range that runs up to
   * COMPILE_RESERVED.
   */
  public static final int COMPILE_ERROR                           =3001;

  //
  // XPath Compile codes
  //

  /** Invalid number of expression to group together. */
  public static final int COMPILE_INVALID_GROUP_SIZE              =3010;
  public static final int COMPILE_BAD_NUM_EXPRESSIONS             =3011;
  public static final int COMPILE_NULL_INPUT_BUFFER               =3012;
  public static final int COMPILE_INVALID_BUFFER_SIZE             =3013;
  public static final int COMPILE_BAD_PARSE                       =3020;
  public static final int COMPILE_MEM_ALLOC_ERROR                 =3030;
  public static final int COMPILE_NOT_ABSOLUTE_PATH               =3040;
  public static final int COMPILE_TOO_MANY_STEPS                  =3041;
  public static final int COMPILE_BAD_NODE_INDEX                  =3042;
  public static final int COMPILE_COLON_MISSING                   =3050;
  public static final int COMPILE_BAD_TABLE_TYPE                  =3051;
  public static final int COMPILE_UNMATCHED_CHAR                  =3052;
  public static final int MIXED_MODE_XPATH_COMPILE                =3990;
  /**
   * 4000 is the last compile value and file codes begin at 4001, so new compile codes have to stay
   * below it.
   */
  public static final int COMPILE_RESERVED                        =4000;

  //
  // File codes
  //

  public static final int CANNOT_OPEN_FILE                        =4001;
  public static final int NO_DATA                                 =4002;
  public static final int FILE_WRITE_ERROR                        =4003;
  public static final int FILE_READ_ERROR                         =4004;
  public static final int INCOMPATIBLE_DATA_FORMAT                =4005;

  //
  // Schema validation codes
  //

  public static final int SCHEMA_LOADING_ERROR                    =5001;
  public static final int SCHEMA_SOURCE_OPEN_FAILED               =5002;
  public static final int SCHEMA_SYNTAX_ERROR                     =5003;
  public static final int INVALID_SCHEMA                          =5004;
  public static final int SCHEMA_NOT_LOADED                       =5005;
  public static final int VALIDATION_PROCESSING_ERROR             =5006;
  public static final int VALIDATOR_UNINITIALIZED                 =5007;
  public static final int SCHEMA_ALREADY_LOADED                   =5008;
}
