package com.allezo.xml.util;

import com.allezo.io.Encoding;
import com.allezo.io.TabWriter;
import com.allezo.util.TextBuffer;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * An XmlWriter is an extension of TabWriter that can print proper XML output,
 * including escaping of special characters, when constructed with a valid
 * encoding. Where possible, these XmlWriter methods should be used in
 * preference to the ordinary print, write, etc since it can avoid creation of
 * needless intermediate strings.
 *
 */
public class XmlWriter extends TabWriter
{
    /**
     * Always "\n", whatever the platform's line separator, so the output is the same on every
     * system; init installs it on every constructor path.
     */
    private static final String LINE_SEPARATOR = String.valueOf('\n');

    /**
     * Constructs a new parameterized XmlWriter.
     *
     * @param out the underlying output stream
     * @param encoding the name of the character encoding in use
     * @param autoFlush <code>true</code> if the stream should be automatically
     * flushed after {@link #println() println}
     */
    public XmlWriter(OutputStream out, String encoding, boolean autoFlush)
        throws UnsupportedEncodingException
    {
        // Delegates to the Encoding overload once the name has been resolved through
        // Encoding.forName.
        this(out, Encoding.forName(encoding), autoFlush);
    }

    /**
     * Constructs a new parameterized XmlWriter.
     *
     * @param out the underlying output stream
     * @param encoding the character encoding to be used
     * @param autoFlush <code>true</code> if the stream should be automatically
     * flushed after {@link #println() println}
     */
    public XmlWriter(OutputStream out, Encoding encoding, boolean autoFlush)
        throws UnsupportedEncodingException
    {
        // The encoding both builds the underlying writer and is recorded by init, so the bytes
        // written and the printability checks in printText use the same encoding.
        super(encoding.createWriter(out), autoFlush);
        init(encoding);
    }

    /**
     * Constructs a new parameterized XmlWriter.
     *
     * @param out the underlying writer
     * @param encoding the name of the character encoding in use
     * @param autoFlush <code>true</code> if the stream should be automatically
     * flushed after {@link #println() println}
     */
    public XmlWriter(Writer out, String encoding, boolean autoFlush) {
        this(out, Encoding.forName(encoding), autoFlush);
    }

    /**
     * Constructs a new parameterized XmlWriter.
     *
     * @param out the underlying writer
     * @param encoding the character encoding to be used
     * @param autoFlush <code>true</code> if the stream should be automatically
     * flushed after {@link #println() println}
     */
    public XmlWriter(Writer out, Encoding encoding, boolean autoFlush) {
        // Here the writer already exists, and the encoding is only recorded; it drives printText
        // escaping but does not convert characters. The caller must supply a writer that actually
        // emits this encoding.
        super(out, autoFlush);
        init(encoding);
    }

    /**
     * Runs after the superclass constructor on every path, so setLineSeparator overrides whatever
     * separator TabWriter chose.
     */
    private void init(Encoding encoding) {
        encoding_ = encoding;
        setLineSeparator(LINE_SEPARATOR);
    }

    /**
     * Returns the Encoding used with this writer.
     */
    public Encoding getEncoding() { return encoding_; }

    /**
     * Prints an attribute <code>name="value"</code> with escaping of the value.
     */
    public void printAttribute(String name, String value) {
        // Writes a leading space, so consecutive calls can follow an element name directly. The
        // name is printed unescaped. For example, ("id", "a<b") writes  id="a&lt;b".
        write(' ');
        print(name);
        write('=', '\"');
        printAttributeValue(value);
        write('\"');
    }

    /**
     * Prints an XML attribute value with escaping of the following
     * characters:
     * <blockquote>&lt; &gt; &amp; &quot; \n</blockquote>
     * <p>The newline is escaped as a character reference so that it survives
     * attribute value normalization when the output is parsed again.</p>
     */
    public synchronized void printAttributeValue(String value) {
        // The characters are taken from the shared buffer_, so the method is synchronized: a
        // concurrent call would overwrite the array during the scan. A null value fails with an
        // exception.
        char[] chars = getChars(value);
        // The loop bound is the string length, not the array length, because the buffer array may
        // be longer than the content.
        final int length = value.length();
        int start = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            String escaped;
            switch (c) {
                case '&': { escaped = "&amp;"; break; }
                case '<': { escaped = "&lt;"; break; }
                case '>': { escaped = "&gt;"; break; }
                case '\"': { escaped = "&quot;"; break; }
                case '\n': { escaped = "&#xa;"; break; }
                default: {
                    if (encoding_.isPrintable(c)) { continue; }
                    escaped = "&#" + Integer.toString(Character.codePointAt(chars, i, length)) + ';';
                    break;
                }
            }
            // Flushes the run of plain characters before the escape. Two adjacent escapes make
            // this a zero-length write, so "<>" writes &lt;&gt;.
            write(chars, start, i - start);
            print(escaped);
            // A surrogate pair escaped as one reference is passed over whole.
            i += Character.charCount(Character.codePointAt(chars, i, length)) - 1;
            // The next plain run starts after the escaped character.
            start = i + 1;
        }

        // Writes the trailing plain run, which is the whole value when nothing needed escaping and
        // nothing for an empty string.
        write(chars, start, length - start);
    }
    
    /**
     * Prints text with escaping of the following characters:
     * <blockquote>&lt; &gt; &amp;</blockquote>
     * <p>Non-printable characters are also escaped as well using the '&#decimal;'
     * form.</p>
     */
    public synchronized void printText(String text) {
        // Same run-copying scheme as printAttributeValue and the same buffer_, so it is also
        // synchronized. Quotes are left as they are.
        char[] chars = getChars(text);
        final int length = text.length();
        int start = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            String escaped = null;
            // The printability check comes first. A character the encoding reports as
            // non-printable becomes a decimal reference, for example 'é' (233) becomes &#233;.
            if (!encoding_.isPrintable(c)) {
                escaped = "&#" + Integer.toString(Character.codePointAt(chars, i, length)) + ';';
            } else {
                switch (c) {
                    case '&': { escaped = "&amp;"; break; }
                    case '<': { escaped = "&lt;"; break; }
                    case '>': { escaped = "&gt;"; break; }
                }
            }

            // Only escaped characters break the run. Everything else is copied in bulk by the
            // writes around the loop.
            if (escaped != null) {
                write(chars, start, i - start);
                print(escaped);
                i += Character.charCount(Character.codePointAt(chars, i, length)) - 1;
                start = i + 1;
            }
        }

        write(chars, start, length - start);
    }
    
    public void printSpace() { write(' '); }
    public void printOpen() { write('<'); }
    public void printOpenSlash() { write('<', '/'); }
    public void printClose() { write('>'); }
    public void printCloseSlash() { write('/', '>'); }
    public void printEqualsQuote() { write('=', '\"'); }
    public void printQuote() { write('\"'); }

    /**
     * Copies the characters of the specified string into the internal buffer
     * and returns that buffer's character array.
     */
    private char[] getChars(String s) {
        // The buffer is reused and is not copied on each call. The returned array is valid only
        // until the next getChars call.
        buffer_.setLength(0);
        buffer_.append(s);
        return buffer_.getBuffer();
    }

    private Encoding  encoding_;
    
    private TextBuffer buffer_ = new TextBuffer();
}
