/*
 * Writer that fails flush and write(char[], int, int) with an IOException while close does
 * nothing, shared as one INSTANCE because the constructor is private.
 */
package com.allezo.io;

import java.io.IOException;
import java.io.Writer;

public class ClosedWriter extends Writer
{
	private ClosedWriter()
	{
	}

	// Closing does nothing
	public void close()
	{
	}

	public void flush() throws IOException
	{
		throwClosedException();
	}

	public void write(char[] c, int off, int len) throws IOException
	{
		throwClosedException();
	}

	private void throwClosedException() throws IOException
	{
		throw new IOException("Writer is closed");
	}

	public static final ClosedWriter INSTANCE = new ClosedWriter();
}
