package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.rax.RaxErrorCode;

/**
 * The Exception thrown when an error occurs
 * loading an XPath expression.
 */
public class XPathCompilerException extends XmlConfigException
{
    private int errorLine_;

    /**
     * Constructs an <code>XPathCompilerException</code> with the given
     * XPath error code.
     *
     * @param errorCode XML Accelerator error code
     * @param errorLine line number where error occurred
     */
    public XPathCompilerException(int errorCode, int errorLine)
    {
        // The message comes from RaxErrorCode for this code. The line is kept separately.
        super(RaxErrorCode.getMessage(errorCode));
        setErrorCode(errorCode);
        // This is 0 when the failing call reported only a status and no line.
        errorLine_ = errorLine;
    }

    /*
     * Gets the line where the error occurred
     *
     * @return line where the error occurred
     */
    public int getErrorLine()
    {
        return errorLine_;
    }
}
