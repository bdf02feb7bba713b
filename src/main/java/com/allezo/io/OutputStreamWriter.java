/*
 * Encodes chars into an 8192-byte buffer through the converter and writes that buffer to the
 * wrapped stream when it fills and on flush and close. Every public method holds the Writer lock
 * while it uses the shared buffer and byteCount_.
 */
package com.allezo.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import sun.io.CharToByteConverter;

/**
 * A Writer that encodes chars with a CharToByteConverter into a byte buffer, which is written to
 * the stream when full, on flush and on close.
 */
public class OutputStreamWriter extends Writer
{
	public OutputStreamWriter(OutputStream out, CharToByteConverter converter)
	{
		out_ = out;
		converter_ = converter;
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (lock)
		{
			int end = off + len;
			while (off < end)
			{
				try
				{
					// If the buffer fills, the converter reports how far it got. The bytes so far
					// are written out, and the loop resumes from the first unconverted char.
					byteCount_ += converter_.convert(cbuf, off, end, buffer_, byteCount_, buffer_.length);
					off = end;
				}
				catch (ConversionBufferFullException e)
				{
					off = converter_.nextCharIndex();
					byteCount_ = converter_.nextByteIndex();
					flushBuffer();
				}
			}
		}
	}

	public void flush() throws IOException
	{
		synchronized (lock)
		{
			flushBuffer();
			out_.flush();
		}
	}

	public void close() throws IOException
	{
		synchronized (lock)
		{
			// Any bytes the converter still holds go into the buffer before the final flush.
			byteCount_ += converter_.flush(buffer_, byteCount_, buffer_.length);
			flush();
			out_.close();
		}
	}

	private void flushBuffer() throws IOException
	{
		out_.write(buffer_, 0, byteCount_);
		byteCount_ = 0;
	}

	private final OutputStream out_;
	private final CharToByteConverter converter_;
	private final byte[] buffer_ = new byte[8192];
	private int byteCount_;
}
