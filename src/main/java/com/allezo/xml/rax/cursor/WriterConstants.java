/*
 * Byte and character constants for writing XML: markup openers and closers, single punctuation and
 * whitespace bytes, and replacement text for characters that need escaping. The replacement text
 * is kept in both char[] and byte[] form.
 */
package com.allezo.xml.rax.cursor;

/**
 * Constants used for writing.
 */
public interface WriterConstants {
    /**
     * getBytes uses the platform default charset; these strings are all ASCII, so with an
     * ASCII-compatible default each character becomes one byte.
     */
    static final byte[] END_TAG_START = "</".getBytes();
    static final byte[] XMLNS = "xmlns".getBytes();
    static final byte[] XMLNS_PRE = "xmlns:".getBytes();
    static final byte[] COMMENT_START = "<!--".getBytes();
    static final byte[] COMMENT_END = "-->".getBytes();
    static final byte[] PI_START = "<?".getBytes();
    static final byte[] PI_END = "?>".getBytes();
    /**
     * Closes a start tag as an empty element, written as />.
     */
    static final byte[] TAG_END = {'/','>'};

    static final byte SPACE = ' ';
    static final byte CARRIAGE_RETURN = '\r';
    static final byte LINE_FEED = '\n';
    static final byte TAB = '\t';
    static final byte AMP = '&';
    static final byte LT = '<';
    static final byte GT = '>';
    static final byte QUOTATION = '"';
    static final byte APOS = '\'';
    static final byte COLON = ':';
    static final byte EQ = '=';

    /**
     * Hexadecimal character references standing for carriage return, line feed and tab.
     */
    static final byte[] CARRIAGE_RETURN_ESP = "&#xD;".getBytes();
    static final byte[] LINE_FEED_ESP = "&#xA;".getBytes();
    static final byte[] TAB_ESP = "&#x9;".getBytes();
    /**
     * The same entity texts appear here as char arrays and from AMP_ESP onward as byte arrays.
     */
    static final char[] AMP_ESP_STR = "&amp;".toCharArray();
    static final char[] LT_ESP_STR = "&lt;".toCharArray();
    static final char[] GT_ESP_STR = "&gt;".toCharArray();
    static final char[] QUOTATION_ESP_STR = "&quot;".toCharArray();
    static final char[] APOS_ESP_STR = "&apos;".toCharArray();
    static final byte[] AMP_ESP = "&amp;".getBytes();
    static final byte[] LT_ESP = "&lt;".getBytes();
    static final byte[] GT_ESP = "&gt;".getBytes();
    static final byte[] QUOTATION_ESP = "&quot;".getBytes();
    static final byte[] APOS_ESP = "&apos;".getBytes();
}
