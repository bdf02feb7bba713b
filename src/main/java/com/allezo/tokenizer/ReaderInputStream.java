package com.allezo.tokenizer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * I/O channels convert java.io streams to java.nio streams but not Readers to something that can be used
 * to work channels.  Here is an implementation of that to convert a Reader to an InputStream. 
 * This class takes a reader and allows it to returns bytes (rather than characters).  Characters are broken
 * into bytes with the least significant byte returned first.
 * </p>
 * Be careful when using this class that the bytes read can actually be decoded by the specified encoding!  
 * Even when using UTF-8, if the encoding of the original file is not actually UTF-8, then you 
 * may end up with invalid byte sequences.
 * </p>
 * See main for an example of usage.
 * </p>
 * Properties of the characters are losts (line numbers, character offsets, points of insertions etc)
 */
class ReaderInputStream extends InputStream
{
  /**
   * When true, savedByte holds the high byte of the last char, which is still owed to the caller.
   */
  private boolean alreadyRead = false;
  private char[] buffer;
  private Reader reader;
  private byte savedByte;

  public ReaderInputStream(Reader reader)
  {
    buffer = new char[1024];
    this.reader = reader;
  }

  public int read() throws IOException
  {
    System.out.println("read one byte");
    if( alreadyRead )
    {
      alreadyRead = false;
      return savedByte & 0xFF; 
    }
    else
    {
      int ch = reader.read();
      if( ch != -1 )
      {
        alreadyRead = true;
        // Chars are split low byte first. For example, 'A' (0x0041) yields 0x41, then 0x00.
        savedByte = (byte)((ch & 0xFF00) >>> 8);  
        return ch & 0xFF;
      }
      else
        return -1;
    }
  }

  public int read( byte[] buf ) throws IOException
  {
    return read( buf, 0, buf.length );
  }
  
  public int read( byte[] buf, int offset, int len ) throws IOException
  {
    int read = 0;
    int n = 0;
    // A high byte owed from the previous call is delivered first.
    if( len > 0 && alreadyRead )
    {
      buf[offset++] = savedByte;
      --len;
      alreadyRead = false;
      ++read;
      if( len == 0 )
        return read;
    }
    // Chars needed to fill len bytes, rounded up. For example, len 7 and len 8 both need 4.
    int chars = ((len - 1) / 2) + 1;
    // Reads go in chunks of buffer.length chars. For example, 2500 chars take 3 reads, the last of
    // 452 chars.
    int iterations = ((chars - 1) / buffer.length) + 1;
    int lastCharsCount = ((chars - 1) % buffer.length) + 1;
    // An odd len has room for only the low byte of the final char, so its high byte is kept for
    // the next read.
    boolean hasExtra = len%2==1;
    for( int i = 1; i <= iterations; ++i )
    {
      if( i == iterations )
        n = reader.read( buffer, 0, lastCharsCount );
      else
        n = reader.read( buffer );
      // At end of input, returns the bytes gathered so far, or -1 if there are none.
      if( n == -1 )
        return read == 0 ? -1 : read;
      else
      {
        // Counts both bytes of every char. The held-back high byte is subtracted below.
        read += 2 * n;
        if( i == iterations && hasExtra )
          --n;
        for( int j = 0; j < n; ++j )
        {
          char ch = buffer[j];
          buf[offset++] = (byte)ch;
          buf[offset++] = (byte)((ch & 0xFF00) >>> 8);
        }
      }
    }
    if( hasExtra )
    {
      // After the decrement above, n indexes the final char read.
      char ch = buffer[n];
      buf[offset] = (byte)ch;
      alreadyRead = true;
      savedByte = (byte)((ch & 0xFF00) >>> 8);
      --read;
    }
    return read;
  }

  public void close() throws IOException
  {
    reader.close();
  }

  /**
   * The mark limit, like skip below, counts Reader chars, not bytes of this stream.
   */
  public void mark( int val )
  {
    try{
      reader.mark( val );
    }catch( IOException ioe )
    {
      // if we got this, then it's not supported
    }
  }

  public boolean markSupported()
  {
    return reader.markSupported();
  }

  public void reset() throws IOException
  {
    reader.reset();
  }

  public long skip( long val ) throws IOException
  {
    return reader.skip( val );
  }

  /**
   * Demo that reads test.xml through a channel as native-order chars, then reads 7 raw bytes.
   */
  public static void main( String[] args )
  {
    try {
      Reader rd = new FileReader( "test.xml" );
      ReadableByteChannel ch = Channels.newChannel( new ReaderInputStream( rd ));
      ByteBuffer bb = ByteBuffer.allocateDirect( 10000 );
      bb.order( java.nio.ByteOrder.nativeOrder() );
      int n = ch.read( bb );
      bb.rewind();
      System.out.println( "num: " + n );
      CharBuffer cb = bb.asCharBuffer();
      for( int i = 0; i < n/2; ++i )
        System.out.println( "char: " + cb.get() );
      rd.close();

      InputStream rinput = new ReaderInputStream( new FileReader( "test.xml" ) );
      byte[] bbuf = new byte[100];
      int nr = rinput.read( bbuf, 0, 7 );
      for( int i = 0; i < nr; ++i )
      {
        System.out.println( "byte: " + Integer.toHexString( bbuf[i] ));
      }
    }catch( Exception e )
    {
      System.err.println( e.toString() );
    }
  }
}
