/*
 * Text buffer that also tracks whether every character appended through appendTested is XML
 * whitespace, which flushTextNode uses to decide whether to strip the text.
 */
package com.allezo.xml.model.parse;

import com.allezo.util.TextBuffer;
import com.allezo.xml.util.XmlUtil;

public class ParseTextBuffer extends TextBuffer
{

    /**
     * Scans only while the buffer still counts as whitespace, walking the new characters backwards
     * and clearing the flag at the first non-whitespace one; once the flag is false, no more
     * scanning happens until flushTextNode resets it.
     */
    public void appendTested(char[] _chars,int offset,int length)
    {
        append(_chars,offset,length);
        if (isWhitespace)
        {
            for (int i=offset + length - 1; i>=offset; i--)
            {
                if (!XmlUtil.isWhitespace(_chars[i]))
                {
                    isWhitespace = false;
                    return;
                }
            }
        }
    }

    public void appendTested(String chars)
    {
        append(chars);
        if (isWhitespace)
        {
            for (int idx=chars.length()-1; idx>=0; idx--)
            {
                if (!XmlUtil.isWhitespace(chars.charAt(idx)))
                {
                    isWhitespace = false;
                    return;
                }
            }
        }
    }

    /**
     * Plain append calls leave this flag unchanged; only the appendTested methods can clear it.
     */
    public boolean isWhitespace;

}
