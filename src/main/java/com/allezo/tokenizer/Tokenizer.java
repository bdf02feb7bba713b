package com.allezo.tokenizer;

import com.allezo.xml.XMLLibLoader;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
The Tokenizer class tokenizes data from an input source,
returning the tokens contained in that data as a chain
of TokenBuffers.  The input data is held in a chain of
InputBuffer objects.

<P> To tokenize a document, a client:
	<OL TYPE="1"> <LI> Calls one of the tokenize methods,
	e.g. tokenize(String), tokenize(InputStream)
	<LI> Iterates over the tokens with hasMoreTokens() and
	nextToken(), or over the TokenBuffers with nextTokenBuffer()
	<LI> Calls release() or abort() to return the buffers
	to their pools
	</OL>

@see TokenBuffer
@see Token
@see TokenBufferPool
@see TokenBufferPool#setPoolSize(int)
@see TokenizerException
@see TokenException

*/
public abstract class Tokenizer
{
   /**
   Indicate whether an allocated buffer is a token buffer.
   */
   private static final int TOKEN_BUFFER = 1;

   /**
   Indicate whether an allocated buffer is an input buffer.
   */
   private static final int INPUT_BUFFER = 2;

   /**
    * Out-array filled by every native call. Each call overwrites it, so values are copied out
    * right after the call.
    */
   private int[] returnedInfo = new int[6];

   /**
    * While false, the iteration methods return null, 0 or false, and release() and abort() do
    * nothing.
    */
   private boolean jobActive = false;

   /**
   Tokenizer job ID assigned by the native library.
   */
   private int jobID;

   /**
   A chain of InputBuffers containing the next set of data
   to be tokenized.
   */
   private InputBuffer inputBuffer = null;

   /**
   Points to the InputBuffer that contains the next data to be
   fetched.  The nextInputBuffer() method returns currInputBuffer
   and advances the pointer.
   @see #nextInputBuffer
   */
   private InputBuffer currInputBuffer = null;

   /**
   Points to the last InputBuffer in the input chain.
   */
   private InputBuffer lastInputBuffer = null;

   /**
   A TokenBuffer containing the next set of tokens for the client
   to fetch.
   */
   private TokenBuffer tokenBuffer = null;


   /**
   Points to the TokenBuffer that contains the current
   token being fetched by the client.
   */
   private TokenBuffer currTokenBuffer = null;

   /**
   Indicates the last TokenBuffer has been fetched.
   */
   private boolean lastTokenBufRead = false;

   /**
   An array reference to input buffers passed into jTokenizeV().
   */
   private ByteBuffer[] inputBuffers = null;

   /**
   An array reference to the buffer maps for input buffers passed 
   into jTokenizeV().
   */
   private int[] inputBufMapHandles = null;

   /**
   The encoding for the input data.  This may differ from
   InputBufferEncoding if the data is encoded in some
   character set besides UTF-16
   @see #getInputEncoding
   */
   protected String inputEncoding;

   /**
   The encoding for the data held in the input buffer.
   @see #getInputBufferEncoding
   */
   protected String inputBufferEncoding;

   /**
   The character encoding for the input buffer
   @see #getInputBufferCharEncoding
   */
   protected int inputBufferCharEncoding;

   /**
   The number of BOM bytes present at the start of the
   input buffer.
   */
   protected int BOMSize;

   /**
    * Bytes of token data the native job still holds. Further blocks are requested only while this
    * is positive.
    */
   protected int tokenBytesUnread;
   /**
    * release() and abort() treat a non-zero value as native work still pending.
    */
   protected int utf16BytesUnread;

   /**
    * 0 disables the check. The value is compared with the byte count after conversion.
    */
   private int minInputSize = 0;

   /**
    * Byte count of the current input. It is recomputed from buffer limits during conversion and
    * reset to 0 by release().
    */
   private int totalInputSize;

   protected boolean cr_present = false;

   static
   {
      // The native library must be loaded before any native method runs. Class loading guarantees
      // this order.
      XMLLibLoader.load();
   }
   
   public Tokenizer()
   {
     super();
   }

   /**
    * Tokenizes a single input buffer. The caller passes numBufNeeded for the argument after
    * inputBom when the buffers must be rewritten, and 0 otherwise.
    */
   private native int jTokenize(Buffer inputBuf, 
    int inputMap,
    int inputLimit, 
    int inputBom,
    int nullBytePresent,
    Buffer nextInputBuf,
    int nextInputMap,
    int nextInputCap,
    Buffer tokenBuf,
    int tokenMap,
    int tokenCap,
    int encoding,
    int[] info);


   /**
    * Tokenizes a chain of input buffers. numInputBuf counts only the buffers holding data, while
    * the arrays may hold more.
    */
   private native int jTokenizeV(Buffer[] inputBuf, 
                                 int[] inputMap,
                                 int numInputBuf,
                                 int inputCap, 
                                 int inputLimit,
                                 int inputBom,
                                 int nullBytePresent,
                                 Buffer tokenBuf,
                                 int tokenMap,
                                 int tokenCap,
                                 int encoding,
                                 int[] info);

   /**
    * Fills tokenBuf with the next block. info[1] gets the bytes written and info[2] the bytes
    * still unread.
    */
   private native int jReadNextBlock(IntBuffer tokenBuf,
                                       int tokenMap,
                                       int tokenCap, 
                                       int jobID,
                                       int[] info);

   private native void jAbort(int jobID);

   /**
    * Returns the total byte count, or a negative value on failure. info[0] holds the limit of the
    * last buffer. Afterwards the chain headed by inputBuffer may hold several buffers, which the
    * caller walks.
    */
   private native int jReadFile(String filename,
     Buffer inputBuf, 
     int inputLimit,
     int[] info);

   protected abstract int openDriverHandle();

   protected abstract int getCharset(ByteBuffer xmlBuf) throws TokenizerException;
   protected abstract void throwTokenException(int errorCode,
                                      int line,
                                      int column,
                                      int tokenID)
      throws TokenException;

   /************************************************************************
   *
   * Tokenize the data pointed to by an URL, e.g. a File.  The encoding
   * of the data is detected from its content.
   *
   * @param url An URL containing either a file name or an URL
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(URL, String) 
   * @see #tokenize(Reader) 
   * @see #tokenize(InputStream) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   *
   ************************************************************************/
   public void tokenize(URL url)
      throws TokenizerException, TokenException
   {
      tokenize(url, null);
   }

   /************************************************************************
   *
   * Tokenize the data pointed to by an URL, e.g. a File.
   *
   * @param url An URL containing either a file name or an URL
   * @param inputEncoding The encoding for the input data
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(URL) 
   * @see #tokenize(Reader, String) 
   * @see #tokenize(InputStream, String) 
   * @see #tokenize(String, String) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   * @see CharacterEncoding
   *
   ************************************************************************/
   public void tokenize(URL url, String inputEncoding)
      throws TokenizerException, TokenException
   {
      // File URLs are read natively by path. Other protocols are streamed from the connection.
      if(url.getProtocol().equals("file"))
      {
         // The native reader needs the decoded path. A URL that is not a valid URI keeps its
         // path as given.
         String path = url.getPath();
         try
         {
            String decodedPath = url.toURI().getPath();
            if(decodedPath != null)
               path = decodedPath;
         }
         catch(URISyntaxException use)
         {
         }
         tokenize(path, inputEncoding);
      }
      else
      {
         try
         {
            InputStream in = url.openConnection().getInputStream();
            try
            {
               tokenize(in, inputEncoding);
            }
            finally
            {
               try { in.close(); } catch(IOException ioe) { }
            }
         }
         catch(Exception e)
         {
            // Any exception from opening or tokenizing the stream is rethrown as a
            // TokenizerException with the original as cause.
            TokenizerException t = new TokenizerException(TokenizerException.ERROR_UNABLE_TO_READ_INPUT);
            t.initCause(e);
            throw t;
         }
      }
   }

   /************************************************************************
   *
   * Tokenize the data in a file
   *
   * @param filename The name of the file
   * @exception TokenizerException is thrown if an error occurs.
   *
   * @see #tokenize(URL) 
   * @see #tokenize(Reader) 
   * @see #tokenize(InputStream) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   *
   ************************************************************************/
   public void tokenize(String filename)
      throws TokenizerException, TokenException
   {
      // null lets the encoding be detected from the data.
      tokenize(filename, null);
   }

   /************************************************************************
   *
   * Tokenize the data in a file
   *
   * @param filename The name of the file
   * @param inputEncoding The encoding for the input data
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(URL, String) 
   * @see #tokenize(Reader, String) 
   * @see #tokenize(InputStream, String) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   * @see CharacterEncoding
   *
   ************************************************************************/
   public void tokenize(String filename, String inputEncoding)
      throws TokenizerException, TokenException
   {
      ByteBuffer inputBuf;

      // Any previous job is cancelled and its buffers pooled first. Otherwise newInputBuffer would
      // append to the old chain.
      abort();

      inputBuf = newInputBuffer();

      totalInputSize = jReadFile(filename,
                        inputBuf,
                        inputBuf.capacity(),
                        returnedInfo);

      // A negative count means the file read failed. The chain is released before throwing.
      if(totalInputSize < 0)
      {
         releaseInputBuffers(inputBuffer, true);
         lastInputBuffer = null;
         totalInputSize = 0;
         throw new TokenizerException(TokenizerException.ERROR_UNABLE_TO_READ_INPUT);
      }

      // Slot 0 is read here, before any later native call overwrites returnedInfo.
      int inputBufLimit = returnedInfo[0];

      InputBuffer thisInputBuffer = inputBuffer;
      InputBuffer prevInputBuffer = null;

      while(thisInputBuffer.nextBuffer != null)
      {
         prevInputBuffer = thisInputBuffer;
         thisInputBuffer = thisInputBuffer.nextBuffer;
      }

      if(prevInputBuffer == null)
      {
         inputBuffer.buffer.limit(totalInputSize);
      }
      else
      {
         // An inputBufLimit of 0 means the trailing buffer received no bytes. That buffer is
         // unlinked and pooled so the chain ends at the last buffer holding data.
         if(inputBufLimit > 0)
            thisInputBuffer.buffer.limit(inputBufLimit);
         else
         {
            InputBufferPool.releaseBuffer(thisInputBuffer);
            thisInputBuffer = prevInputBuffer;
            thisInputBuffer.nextBuffer = null;
         }
      }

      // newInputBuffer appends after lastInputBuffer, so it has to name the real tail before
      // tokenizeData adds buffers.
      lastInputBuffer = thisInputBuffer;

      tokenizeData(inputEncoding);

      return;
   }   

   /************************************************************************
   *
   * Tokenize the data in a java.io.Reader (UTF-16 encoded).
   *
   * @param reader A java Reader
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(Reader, String) 
   * @see #tokenize(URL) 
   * @see #tokenize(InputStream) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   *
   ************************************************************************/
   public void tokenize(Reader reader)
      throws TokenizerException, TokenException
   {
      tokenize(reader, null);
   }

   /************************************************************************
   *
   * Tokenize the data in a java.io.Reader.  The characters are
   * tokenized as UTF-16 in the platform's byte order; the
   * inputEncoding parameter is not used.
   *
   * @param reader A java Reader
   * @param inputEncoding The encoding for the input data
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(Reader, String) 
   * @see #tokenize(URL, String) 
   * @see #tokenize(InputStream, String) 
   * @see #tokenize(String, String) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   * @see CharacterEncoding
   *
   ************************************************************************/
   public void tokenize(Reader reader, String inputEncoding)
      throws TokenizerException, TokenException
   {
      abort();

      try
      {
         int bufRead = 0;
         ByteBuffer inputBuf;
         CharBuffer inputCB;
         int inputBufCapacity;
         InputBuffer prevInputBuffer = null;

         inputBuf = newInputBuffer();

         /* Reader.read() takes char[], so it will read characters
          * into the buffer, not bytes.  Buffers always contain and
          * address bytes, even when the underlying data is a
          * sequence of chars or ints.
          */

         inputCB = inputBuf.asCharBuffer();
         inputBufCapacity = inputCB.capacity();

         // readerRead fills the current char view until it is full or the reader ends. It returns
         // the chars added, or -1 when it added none.
         while((bufRead = readerRead(reader, inputCB)) != -1)
         {
            totalInputSize += bufRead;

            if(inputCB.position() == inputBufCapacity)
            {
               // Only the position is reset; the limit stays at capacity, so a full buffer keeps
               // its whole length.
               inputBuf.rewind();
               // The buffer before the newest is remembered so an empty trailing buffer can be
               // unlinked after the loop.
               prevInputBuffer = lastInputBuffer;
               inputBuf = newInputBuffer();
               inputCB = inputBuf.asCharBuffer();
            }
         }

         if(bufRead != -1)
            totalInputSize += bufRead;

         /* Convert # characters in input buffer to # bytes */
         totalInputSize *= 2;

         // The last buffer is empty when input ended exactly on a buffer boundary or there was no
         // input at all. It is unlinked and pooled. For empty input inputBuffer becomes null and
         // tokenizeData rejects it.
         if(inputCB.position() == 0)
         {
            if(prevInputBuffer == null)
               inputBuffer = null;
            else
               prevInputBuffer.nextBuffer = null;
               
            InputBufferPool.releaseBuffer(lastInputBuffer);
            lastInputBuffer = prevInputBuffer;
         }  
         else
         {
            // The char position is converted to bytes, so 3000 chars set a limit of 6000. Position
            // 0 makes consumers read from the start.
            inputBuf.limit(inputCB.position() * 2);
            inputBuf.position(0);
         }
      }
      catch(Exception e)
      {
         TokenizerException t = new TokenizerException(TokenizerException.ERROR_UNABLE_TO_READ_INPUT);
         t.initCause(e);
         throw t;
      }

      // The chars were written in native byte order, so the inputEncoding argument is not used and
      // the matching UTF-16 name is passed instead.
      tokenizeData(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ?
                   "UTF-16BE" : "UTF-16LE");
   }

   /************************************************************************
   *
   * Tokenize the data in a java.io.InputStream.  The encoding of the
   * data is detected from its content.
   *
   * @param stream A java InputStream
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(InputStream) 
   * @see #tokenize(URL) 
   * @see #tokenize(Reader) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   *
   ************************************************************************/
   public void tokenize(InputStream stream)
      throws TokenizerException, TokenException
   {
      tokenize(stream, null);
   }

   /************************************************************************
   *
   * Tokenize the data in a java.io.InputStream.  Parse the data
   * using the encoding specified by the inputEncoding parameter.
   *
   * @param stream A java InputStream
   * @param inputEncoding The encoding for the input data
   * @exception TokenizerException is thrown if an non-recoverable error occurs.
   *
   * @see #tokenize(InputStream, String) 
   * @see #tokenize(URL, String) 
   * @see #tokenize(Reader, String) 
   * @see #tokenize(String, String) 
   * @see #nextInputBuffer
   * @see #nextToken
   * @see #nextTokenBuffer
   * @see #hasMoreTokens
   * @see #release
   * @see CharacterEncoding
   *
   ************************************************************************/
   public void tokenize(InputStream stream, String inputEncoding)
      throws TokenizerException, TokenException
   {
      ByteBuffer inputBuf;
      ReadableByteChannel channel;
      int inputBufCapacity;
      InputBuffer prevInputBuffer = null;

      abort();

      try
      {
         int bytesRead = 0;
         newInputBuffer();
         inputBuf = inputBuffer.buffer;
         channel = Channels.newChannel(stream);
         inputBufCapacity = inputBuf.capacity();

         // channel.read may return fewer bytes than remain, so reading continues until -1. A full
         // buffer starts a new one.
         while((bytesRead = channel.read(inputBuf)) != -1)
         {
            totalInputSize += bytesRead;

            if(inputBuf.position() == inputBufCapacity)
            {
               inputBuf.rewind();
               prevInputBuffer = lastInputBuffer;
               newInputBuffer();
               inputBuf = lastInputBuffer.buffer;
            }
         }

         if(bytesRead != -1)
            totalInputSize += bytesRead;

         // An empty trailing buffer is dropped, as in the Reader path. For no input at all the
         // chain ends up null.
         if(inputBuf.position() == 0)
         {
            if(prevInputBuffer == null)
               inputBuffer = null;
            else
               prevInputBuffer.nextBuffer = null;
               
            InputBufferPool.releaseBuffer(lastInputBuffer);
            lastInputBuffer = prevInputBuffer;
         }  
         else
            inputBuf.flip();
      }
      catch(Exception e)
      {
         TokenizerException t = new TokenizerException(TokenizerException.ERROR_UNABLE_TO_READ_INPUT);
         t.initCause(e);
         throw t;
      }

      tokenizeData(inputEncoding);

      return;
   }

   /************************************************************************
   *
   * Tokenize the data in a buffer held in the buffer chain
   * headed by inputBuffer.
   *
   *************************************************************************/
   private void tokenizeData(String inputEncoding)
      throws TokenizerException, TokenException 
   {   
      IntBuffer tokenIB;
      int retstat;
      int inputBufLimit;
      int numInputBuf = 0;
      int numBufNeeded;
      boolean doByteSwap = false;

      // The job counts as active from here, so abort() and release() pool the chain and reset the
      // size if the input is rejected below. handleTokenizeError calls release() after a failing
      // native call, which would otherwise keep every input and token buffer.
      jobActive = true;

      // Empty input is rejected before convertInputBuffer, which dereferences the head of the
      // chain. The Reader and InputStream paths leave inputBuffer null for empty input.
      if(totalInputSize == 0)
         throwTokenException(156, 0, 1, 1);


      // This may replace the whole input chain with decoded buffers and resets totalInputSize to
      // the sum of their limits.
      numInputBuf = convertInputBuffer(inputEncoding);

      // totalInputSize has been recomputed from the converted buffers at this point, so the
      // minimum applies to the byte count after any decoding to UTF-16.
      if(totalInputSize < minInputSize)
         throw new TokenizerException(TokenizerException.ERROR_FILE_TOO_SMALL);

      /* For these encodings, provide enough input buffers to hold
       * twice the input size.
       */

      if(inputBufferCharEncoding == 2 ||
         inputBufferCharEncoding == 1 ||
         inputBufferCharEncoding == 5)
      {
         // The -1 keeps an exact multiple from gaining an extra buffer. With capacity 8192, an
         // input of 10000 bytes gives 19999 / 8192 + 1 = 3 buffers (24576 bytes). An input of 8192
         // bytes gives 16383 / 8192 + 1 = 2 buffers.
         inputBufLimit = totalInputSize * 2 - 1;

         numBufNeeded = (inputBufLimit / inputBuffer.buffer.capacity()) + 1;

         // Only the shortfall is appended. The numInputBuf buffers already holding data count
         // toward numBufNeeded.
         for(int i = numInputBuf; i < numBufNeeded; i++)
            newInputBuffer();
      }
      else
      {
         numBufNeeded = numInputBuf;
      }

      // This restarts nextInputBuffer at the head of the chain, which may have been replaced by
      // conversion.
      currInputBuffer = inputBuffer;

      /* Decide whether the native code has to rewrite the input
       * buffers; UTF-16 data already in the platform's byte order
       * is used as it is.
       */

      switch (inputBufferCharEncoding)
      {
         case CharacterEncoding.UTF_16BE :

            if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
               doByteSwap = true;
         break;

         case CharacterEncoding.UTF_16LE :

            if(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN)
               doByteSwap = true;
         break;

         // Every other encoding, UTF-8 included, is rewritten by the native code.
         default :

            doByteSwap = true;
         break;
      }

      // release() clears tokenBuffer, so a fresh job takes one from the pool.
      if(tokenBuffer == null)
         tokenBuffer = TokenBufferPool.getBuffer();

      // This binds the pooled buffer to this tokenizer before the native code fills it.
      tokenBuffer.init(this);

      tokenIB = tokenBuffer.getIntBuffer();


      // The native code gets a second buffer only when exactly two are needed. It receives null
      // otherwise.
      if(numInputBuf == 1)
      {
         ByteBuffer bb;
         bb = inputBuffer.buffer;

         retstat = jTokenize(bb, 
              inputBuffer.getBufferMap(),
              bb.limit(), 
              inputBuffer.BOMSize,
              doByteSwap ? numBufNeeded : 0,
              (numBufNeeded == 2) ? lastInputBuffer.buffer : null,
              lastInputBuffer.getBufferMap(),
              lastInputBuffer.buffer.capacity(),
              tokenIB,
              tokenBuffer.getBufferMap(),
              tokenIB.capacity() * 4,
              getInputBufferCharEncoding(),
              returnedInfo);
      }
      else
      {
         InputBuffer tempInputBuf;

         // The arrays grow only when too small and are reused across jobs. Entries past
         // numBufNeeded may still hold buffers from an earlier job.
         if((inputBuffers == null) ||
            (inputBuffers.length < numBufNeeded))
         {
            inputBuffers = new ByteBuffer[numBufNeeded];
            inputBufMapHandles = new int[numBufNeeded];
         }

         tempInputBuf = inputBuffer;
         int inputBufCapacity = inputBuffer.buffer.capacity();

         // After the allocation above, the chain holds at least numBufNeeded buffers.
         for(int i = 0; i < numBufNeeded; i++)
         {
            inputBuffers[i] = tempInputBuf.buffer;
            inputBufMapHandles[i] = tempInputBuf.getBufferMap();
            tempInputBuf = tempInputBuf.nextBuffer;
         }

         // numInputBuf counts only the buffers holding input, while the arrays may also carry the
         // extra buffers appended for conversion output.
         retstat = jTokenizeV(inputBuffers, 
           inputBufMapHandles,
           numInputBuf,
           inputBufCapacity, 
           totalInputSize,
           BOMSize,
           doByteSwap ? numBufNeeded : 0,
           tokenIB,
           tokenBuffer.getBufferMap(),
           tokenIB.capacity() * 4,
           getInputBufferCharEncoding(),
           returnedInfo);
      }

      // A non-zero status releases all buffers and always ends in an exception.
      if(retstat != 0)
         handleTokenizeError(retstat, tokenIB);

     
      /* Returned info:
       *    returnedInfo[0] = job ID
       *    returnedInfo[1] = # bytes of token info in token_buf
       *    returnedInfo[2] = # bytes of token info unread
       *    returnedInfo[3] = # bytes of input data in the input buffers
       *    returnedInfo[5] = 1 if CR's are present
       */
      jobID = returnedInfo[0];
      cr_present = returnedInfo[5] == 1 ? true : false; 

      // Token data is counted in bytes but held as ints, so 4096 bytes give 1024 entries.
      tokenBuffer.setSize(returnedInfo[1] / 4);

      // A non-zero value makes nextTokenBuffer fetch further blocks with jReadNextBlock.
      tokenBytesUnread = returnedInfo[2];

      int utf16BytesUnread = returnedInfo[3];

      int totalBytesParsed = 0;

      int inputBufCapacity;

      if(inputBuffer == null)
         inputBufCapacity = 0;
      else
         inputBufCapacity = inputBuffer.buffer.capacity();

      int procIBNum = 1;
      InputBuffer procBuf = inputBuffer;

      if(doByteSwap)
      {
         while(procBuf != null)
         {
            procBuf.BOMSize = 0;
            procBuf.setInputBufferEncoding("UTF-16LE");
    
            if(utf16BytesUnread > inputBufCapacity)
            {
               totalBytesParsed += inputBufCapacity;
               utf16BytesUnread -= inputBufCapacity;

               if(procIBNum == numInputBuf)
                  procBuf.buffer.clear();

               procBuf = procBuf.nextBuffer;
               procIBNum++;
               continue;
            }

            int newLimit;
            newLimit = totalBytesParsed + utf16BytesUnread;
    
            procBuf.buffer.limit(utf16BytesUnread);
    
            /* Drop the buffers following the last one holding data */
            if(procBuf.nextBuffer != null)
            {
               lastInputBuffer = procBuf;
               InputBuffer unusedBuf = procBuf.nextBuffer;
               lastInputBuffer.nextBuffer = null;
               // false keeps inputBuffer, which still heads the chain in use.
               releaseInputBuffers(unusedBuf, false);
            }
            break;
         }
      }

      inputBufferCharEncoding = 3;
      inputBufferEncoding = "UTF-16LE";
   }

   /************************************************************************
   *
   * Returns the next InputBuffer of the current job.  A return value
   * of null indicates that no more input buffers are available or that
   * no job is active.
   *
   * @return The next InputBuffer holding input data
   *
   *************************************************************************/
   public InputBuffer nextInputBuffer()
   {
      if(jobActive == false)
         return null;

      // Returns the current buffer and then advances. The result is null once the chain is
      // exhausted.
      InputBuffer tempBuffer = currInputBuffer;

      if(currInputBuffer != null)
         currInputBuffer = currInputBuffer.nextBuffer;

      return tempBuffer;
   }



   /************************************************************************
   *
   * Returns the encoding for the data in the input buffers.
   *
   * @return The name of the character encoding set used to represent the
   *         data in the input buffers, e.g. "UTF-16LE"
   *
   *
   ************************************************************************/
   public String getInputBufferEncoding()
   {
      return this.inputBufferEncoding;
   }

   /************************************************************************
   *
   * Returns the encoding of the input document.  This may differ from
   * the encoding of the data held in the input buffers.
   *
   * @return The name of the character encoding set of the input document
   *
   *
   ************************************************************************/
   public String getInputEncoding()
   {
      return inputEncoding;
   }

   /************************************************************************
   *
   * Returns the next TokenBuffer in the Tokenizer or null
   * if no more TokenBuffers are available.  When the buffers already
   * held are used up, further token data is read from the native
   * library.
   *
   * @return An buffer of tokens
   * @exception TokenizerException is thrown when an error occurs
   *       reading the next block of tokens.
   *
   * @see #nextToken
   * @see #nextInputBuffer 
   * @see #hasMoreTokens
   * @see #setInputBufferSize
   * @see #setTokenBufferSize
   *
   ************************************************************************/
   public TokenBuffer nextTokenBuffer()
      throws TokenizerException
   {
      if(jobActive == false)
      {
         currTokenBuffer = null;
         return null;
      }

      // Once the chain and the native data are both exhausted, every later call returns null
      // without calling the native code. release() clears this flag.
      if(lastTokenBufRead)
      {
         currTokenBuffer = null;
         return null;
      }

      // The old tail is kept so a newly read block can be linked after it.
      TokenBuffer tempBuffer = currTokenBuffer;

      if(currTokenBuffer == null)
         currTokenBuffer = tokenBuffer;
      else
         currTokenBuffer = currTokenBuffer.nextBuffer;

      if(currTokenBuffer == null)
      {
         // The native code is asked only while it reported unread token bytes. A failure throws
         // from readTokenBuffer.
         if(tokenBytesUnread > 0)
            currTokenBuffer = readTokenBuffer(tempBuffer);

         if(currTokenBuffer == null)
            lastTokenBufRead = true;
      }

      return currTokenBuffer;
   }

   /*******************************************************************
   * Returns the next token in the data stream.  An object of type
   * Token is returned, which can then be examined using various output
   * methods.
   *
   * @return The next Token, or null if there are no more tokens
   * @exception TokenizerException
   *
   * @see #hasMoreTokens
   * @see #nextTokenBuffer
   * @see TokenizerException
   *******************************************************************/
   public Token nextToken()
      throws TokenizerException
   {
      if(jobActive == false)
         return null;

      if(currTokenBuffer == null)
      {
         nextTokenBuffer();

         if(currTokenBuffer == null)
            return null;
      }

      Token nextToken = currTokenBuffer.nextToken();

      if(nextToken != null)
         return nextToken;

      // This advances at most one buffer per call.
      if(nextTokenBuffer() == null)
         return null;

      return currTokenBuffer.nextToken();
   }


   /*******************************************************************
   * Returns the integer representation of the next token
   * without removing it.
   *
   * @return The integer representation of the next token
   *         or 0 if there are no more tokens.
   * @exception TokenizerException
   *
   * @see #hasMoreTokens
   * @see #nextTokenBuffer
   * @see #nextToken
   * @see TokenizerException
   *******************************************************************/
   public int peekTokenID()
      throws TokenizerException
   {
      if(jobActive == false)
         return 0;

      if(currTokenBuffer == null)
      {
         nextTokenBuffer();

         if(currTokenBuffer == null)
            return 0;
      }

      int peekTokenID;

      peekTokenID = currTokenBuffer.peekTokenID();

      // 0 means the current buffer has no more tokens, so 0 is never returned as a real token ID.
      if(peekTokenID != 0)
         return peekTokenID;

      if(nextTokenBuffer() == null)
         return 0;

      return currTokenBuffer.peekTokenID();
   }

   /*******************************************************************
   * Returns boolean indicating the end of the tokenized buffer has not
   * been reached.  This method, along with nextToken() can be used
   * to sequentially examine all the tokens in the Tokenizer's buffer.
   *
   * @return This flag has the value of TRUE if there are more tokens
   *         in the Tokenizer's TokenBuffer, FALSE otherwise.
   *
   * @exception TokenizerException
   *
   * @see #nextToken
   *
   *******************************************************************/
   public boolean hasMoreTokens()
      throws TokenizerException
   {
      if(jobActive == false)
         return false;

      if(currTokenBuffer == null)
      {
         nextTokenBuffer();

         if(currTokenBuffer == null)
            return false;
      }


      if(currTokenBuffer.hasMoreTokens())
         return true;


      if(nextTokenBuffer() == null)
         return false;

      return currTokenBuffer.hasMoreTokens();
   }

   /************************************************************************
   *
   * Releases a Tokenizer's resources for reuse.  The input and token
   * buffers are returned to their pools.  If token data is still
   * unread, the job is aborted instead.
   *
   * @see #abort
   *
   ************************************************************************/
   public void release()
   {
      if(jobActive == false)
         return;

      // With native data still pending, the job is cancelled instead. abort() zeroes both counters
      // before calling back into release(), so the second pass reaches the buffer cleanup and the
      // mutual call ends.
      if((tokenBytesUnread > 0) || (utf16BytesUnread > 0))
      {
         abort();
         return;
      }

      releaseInputBuffers(inputBuffer, true);

      TokenBuffer tempTokenBuf;

      while((tempTokenBuf = tokenBuffer) != null)
      {
         tokenBuffer = tokenBuffer.nextBuffer;
         TokenBufferPool.releaseBuffer(tempTokenBuf);
      }

      // Every chain pointer is cleared, so the next tokenize starts a new chain instead of
      // appending to pooled buffers.
      jobActive = false;
      tokenBuffer = null;
      inputBuffer = null;
      currInputBuffer = null;
      currTokenBuffer = null;
      lastInputBuffer = null;
      totalInputSize = 0;
      lastTokenBufRead = false;
      tokenBytesUnread = 0;
      utf16BytesUnread = 0;

      return;
   }

   public void abort()
   {
      if(jobActive == false)
         return;

      // The native job is cancelled only while it still holds data. The counters are zeroed so
      // release() then proceeds to cleanup.
      if((tokenBytesUnread > 0) || (utf16BytesUnread > 0))
      {
         jAbort(jobID);
         tokenBytesUnread = 0;
         utf16BytesUnread = 0;
      }

      release();

      return;
   }

   /************************************************************************
   *
   * Returns the character set encoding code corresponding to the current
   * input buffer's character set encoding.  These codes are defined in
   * the CharacterEncoding class. Note that the input buffer's 
   * encoding may be distinct from the input document's character set.
   *
   * @return A code indicating the character set of the current inputbuffer
   *
   * @see CharacterEncoding
   * @see #getInputBufferEncoding
   *
   ************************************************************************/
   public int getInputBufferCharEncoding()
   {
      // 0 means not yet derived. The code is computed from the name once and cached.
      if(inputBufferCharEncoding == 0)
         inputBufferCharEncoding =
          CharacterEncoding.getEncoding(inputBufferEncoding);
      return inputBufferCharEncoding;
   }

   /************************************************************************
   *
   * Specifies the minimum input size.  Tokenizing smaller input
   * throws a TokenizerException.
   *
   ************************************************************************/
   public void setMinInputSize(int minSize)
   {
      minInputSize = minSize;
      return;
   }


   /************************************************************************
   *
   * Specify the input buffer size to be used by the input buffer pool.
   *
   * @see #nextInputBuffer
   *
   ************************************************************************/
   public static void setInputBufferSize(int size)
   {
      // The pool is static, so this applies to every Tokenizer.
      InputBufferPool.setBufferSize(size);
   }

   /************************************************************************
   *
   * Specify the token buffer size to be used by the token buffer pool.
   *
   * @see #nextTokenBuffer
   *
   ************************************************************************/
   public static void setTokenBufferSize(int size)
   {
      TokenBufferPool.setBufferSize(size);
   }


   /************************************************************************
   *
   * Specify the size of the pool of InputBuffer objects.
   *
   ************************************************************************/
   public static void setInputBufferPoolSize(int size)
   {
      InputBufferPool.setPoolSize(size);
   }


   /************************************************************************
   *
   * Specify the size of the pool of TokenBuffer objects.
   *
   ************************************************************************/
   public static void setTokenBufferPoolSize(int size)
   {
      TokenBufferPool.setPoolSize(size);
   }

   public int getJobID()
   { return jobID; }

   /*******************************************************************
   * Indicates whether the native library is accessible; always
   * returns true.
   *******************************************************************/
   public static boolean available()
   {
      return true;
   }

   /*************************************************************************
   * Releases InputBuffer objects.
   ************************************************************************/
   private void releaseInputBuffers(InputBuffer inputBufChain, 
     boolean setInputToNull)
   {
      InputBuffer tempBuffer;

      while((tempBuffer = inputBufChain) != null)
      {
         // The next link is read before the buffer goes back to the pool, where it may be handed
         // out again.
         inputBufChain = inputBufChain.nextBuffer;
         InputBufferPool.releaseBuffer(tempBuffer);
      }

      // Pass false when inputBuffer still heads a chain in use.
      if(setInputToNull)
         inputBuffer = null;

      return;
   }

   /************************************************************************
   * Appends a pooled InputBuffer to the input chain and returns its
   * byte buffer.
   *************************************************************************/
   protected ByteBuffer newInputBuffer()
      throws TokenizerException
   {
      InputBuffer newBuffer = InputBufferPool.getBuffer();

      // On an empty chain the new buffer becomes the head.
      if(lastInputBuffer != null)
         lastInputBuffer.nextBuffer = newBuffer;
      else
         inputBuffer = newBuffer;

      lastInputBuffer = newBuffer;

      // Pooled buffers may keep an order set by an earlier job (convertInputBuffer sets
      // little-endian), so the order is reset to native on every hand-out. The Reader path depends
      // on this, because its asCharBuffer views write chars in the byte buffer's order, and that
      // must match the UTF-16BE/LE name chosen there.
      newBuffer.buffer.order(ByteOrder.nativeOrder());

      return newBuffer.buffer;
   }

   /************************************************************************
   * Reads the next block of tokens from the native library into a new
   * TokenBuffer chained after tempBuffer.
   *************************************************************************/
   private TokenBuffer readTokenBuffer(TokenBuffer tempBuffer)
      throws TokenizerException
   {
      TokenBuffer tb;
      IntBuffer tokenIB;
      int retstat;
      int tBufSize;

      tb = TokenBufferPool.getBuffer();
      tb.init(this);

      tokenIB = tb.getIntBuffer();

      // The limit is counted in ints and converted to bytes for the native code.
      tBufSize = tokenIB.limit() * 4;

      retstat = jReadNextBlock(tokenIB, 
                               tb.getBufferMap(),
                               tBufSize,
                               jobID, 
                               returnedInfo);

      // On failure the buffer goes back to the pool and the unread count is zeroed, so no further
      // block is requested.
      if(retstat != 0)
      {
         TokenBufferPool.releaseBuffer(tb);
         tokenBytesUnread = 0;
         throw new TokenizerException(retstat);
      }

      tokenBytesUnread = returnedInfo[2];
      // The new block is linked after the old tail and sized in ints.
      tempBuffer.nextBuffer = tb;
      tb.init(tempBuffer, returnedInfo[1] / 4);

      return tb;
   }

   /************************************************************************
   * Determines the input encoding, converts the input buffers to UTF-16
   * where needed and returns the number of input buffers.
   *************************************************************************/
   private int convertInputBuffer(String encoding)
      throws TokenizerException,
             TokenException 
   {
      int findInputEncoding;
      InputBuffer newInputChain = null,
                  prevInputBuffer = null,
                  tempInputBuffer = null;
      CharsetDecoder decoder;
      Charset charset;
      int numBuf = 0;

      /* If the input is in an encoding the native code does not read
       * directly, decode the entire set of input buffers into UTF-16
       * in the platform's byte order.
       */ 

      BOMSize = -1;
      findInputEncoding = findInputEncoding(encoding);
      // Codes 1 to 5 are read by the native code as they are. Any other code is decoded in Java
      // into UTF-16 in platform byte order.
      switch(findInputEncoding)
      {
         case CharacterEncoding.ASCII :
         case CharacterEncoding.UTF_8 :
         case CharacterEncoding.UTF_16LE :
         case CharacterEncoding.UTF_16BE :
         case CharacterEncoding.ISO_8859_1 :

            inputBufferEncoding = inputEncoding;
            inputBufferCharEncoding = findInputEncoding;
         break;

         default :

            if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
            {
               inputBufferEncoding = "UTF-16BE";
               inputBufferCharEncoding = 4;
            }
            else
            {
               inputBufferEncoding = "UTF-16LE";
               inputBufferCharEncoding = 3;
            }

            if(inputEncoding == "UTF-8")
               decoder = new UTF8Decoder();
            else
            {
               try
               {
                  // Both a malformed and an unknown charset name map to ERROR_UNSUPPORTED_ENCODING,
                  // with the original as cause.
                  charset = Charset.forName(inputEncoding);
               }
               catch(IllegalCharsetNameException icne)
               {
                  TokenizerException t = new TokenizerException(TokenizerException.ERROR_UNSUPPORTED_ENCODING);
                  t.initCause(icne);
                  throw t;
               }
               catch(UnsupportedCharsetException uce)
               {
                  TokenizerException t = new TokenizerException(TokenizerException.ERROR_UNSUPPORTED_ENCODING);
                  t.initCause(uce);
                  throw t;
               }

               decoder = charset.newDecoder();
            }

            /* Convert each input buffer, append the converted buffers
             * to the new chain and release the original buffer.
             */

            {
               InputBuffer nextInputBuffer;

               while(inputBuffer != null)
               {
                  try
                  {
                     // convert receives the tail of the converted chain so its output can follow
                     // it, and a flag that is true only for the last source buffer. It may return
                     // several buffers.
                     nextInputBuffer = inputBuffer.convert(decoder, prevInputBuffer,
                       inputBuffer.nextBuffer == null);
                  }
                  catch(TokenizerException te)
                  {
                     // The partly built chain is pooled before rethrowing. inputBuffer still heads
                     // the unconverted remainder.
                     InputBuffer.releaseBuffers(newInputChain, true);
                     throw te;
                  }

                  if(newInputChain == null)
                     newInputChain = nextInputBuffer;

                  // Advance to the tail of what convert returned so the next conversion links
                  // after it.
                  while(nextInputBuffer.nextBuffer != null)
                     nextInputBuffer = nextInputBuffer.nextBuffer;

                  prevInputBuffer = nextInputBuffer;

                  InputBuffer oldInputBuffer = inputBuffer;

                  // The successor is saved before the original buffer goes back to the pool.
                  inputBuffer = inputBuffer.nextBuffer;

                  InputBufferPool.releaseBuffer(oldInputBuffer);
               }

               inputBuffer = newInputChain;
               lastInputBuffer = prevInputBuffer;
            }

            if(findInputEncoding == 2)
               setBOMSize();
         break;
      } 

      /* Count # of input buffers, and store the encoding for
       * the input data into each InputBuffer.
       */

      tempInputBuffer = inputBuffer;

      // The size is recomputed from buffer limits, so after decoding it counts converted bytes.
      totalInputSize = 0;
      numBuf = 0;

      while(tempInputBuffer != null)
      {
         totalInputSize += tempInputBuffer.buffer.limit();
         tempInputBuffer.setInputEncoding(inputEncoding);
         tempInputBuffer.setInputBufferEncoding(inputBufferEncoding);

         switch(this.inputBufferCharEncoding)
         {

            case CharacterEncoding.UTF_16BE :
               tempInputBuffer.buffer.order(ByteOrder.LITTLE_ENDIAN);
               break;
            case CharacterEncoding.UTF_16LE :
               tempInputBuffer.buffer.order(ByteOrder.LITTLE_ENDIAN);
               break;
         }

         numBuf++;
         tempInputBuffer = tempInputBuffer.nextBuffer;
      }

      // A BOM probe that found nothing has already advanced the position. The rewind makes
      // tokenizing start at byte 0.
      if(BOMSize == 0)
         inputBuffer.buffer.rewind();

      // Only the head of the chain carries the BOM size; jTokenize receives it from there.
      inputBuffer.BOMSize = BOMSize;

      return numBuf;
   }

   /**
    * The probed bytes are consumed with relative get(). convertInputBuffer rewinds when no BOM is
    * found.
    */
   private void setBOMSize()
   { 
      ByteBuffer bb = inputBuffer.buffer;

      switch(inputBufferCharEncoding)
      {
         case CharacterEncoding.UTF_8:
         {
            byte UTF8bom1 = bb.get();
            byte UTF8bom2 = bb.get();
            byte UTF8bom3 = bb.get();
            if(UTF8bom1 == (byte)0xEF &&
              UTF8bom2 == (byte)0xBB &&
              UTF8bom3 == (byte)0xBF)
               BOMSize = 3;
            else
               BOMSize = 0;

        }
        break;


      case CharacterEncoding.UTF_16LE :
         byte UTF16LE_1 = bb.get();
         byte UTF16LE_2 = bb.get();
         if(UTF16LE_1 == (byte)0xFF &&
            UTF16LE_2 == (byte)0xFE)
            BOMSize = 2;
         else
            BOMSize = 0;
         break;

      case CharacterEncoding.UTF_16BE :
         byte UTF16BE_1 = bb.get();
         byte UTF16BE_2 = bb.get();
         if(UTF16BE_1 == (byte)0xFE &&
            UTF16BE_2 == (byte)0xFF)
            BOMSize = 2;
         else
            BOMSize = 0;
         break;
      default :
         break;
      }
   }

   /*******************************************************************
   *
   * Determines the character encoding of the input data, reading past
   * a byte order mark if one is present.  Without an explicit encoding
   * the encoding is detected from the data.
   *
   * @param charEncoding The name of the input encoding, or null
   * @return The code of the input encoding
   * @exception TokenizerException
   * @exception TokenException
   *******************************************************************/
   private int findInputEncoding(String charEncoding)
      throws TokenizerException,
             TokenException
   {
      // The relative get() calls below advance the position. When a BOM matches, the position
      // stays past it. Input shorter than the probed length makes get() throw
      // BufferUnderflowException.
      ByteBuffer bb = inputBuffer.buffer;
      byte UTF16LE_1;
      byte UTF16LE_2;
      byte UTF16BE_1;
      byte UTF16BE_2;

      if(charEncoding != null)
      {
         BOMSize = 0;

         // When a BOM is found this branch does not return. The code then comes from getCharset,
         // which sees the buffer positioned after the BOM, and line 1553 overwrites the
         // inputEncoding set here. Only UTF-16 without a BOM returns directly.
         if(charEncoding.equalsIgnoreCase("UTF-16"))
         {
            UTF16BE_1 = bb.get();
            UTF16BE_2 = bb.get();

            if(UTF16BE_1 == (byte)0xFE &&
               UTF16BE_2 == (byte)0xFF)
            {
               this.inputEncoding = "UTF-16BE";
               BOMSize = 2;
            }
            else
               if(UTF16BE_1 == (byte)0xFF &&
                  UTF16BE_2 == (byte)0xFE)
               {
                  this.inputEncoding = "UTF-16LE";
                  BOMSize = 2;
               } else {
                  // The probed bytes belong to the data, so they are put back and BOMSize stays 0.
                  bb.rewind();
                  // Without a BOM the byte order is guessed from the first byte. Text starting
                  // with an ASCII character has a 0 first byte in big-endian order (00 3C) and a
                  // non-zero one in little-endian order (3C 00).
                  if(UTF16BE_1 == 0) {
                     this.inputEncoding = "UTF-16BE";
                     return 4;
                  }
                  this.inputEncoding = "UTF-16LE";
                  return 3;
               }
         }
         else
         if(charEncoding.equalsIgnoreCase("UTF-16BE"))
         {
            UTF16BE_1 = bb.get();
            UTF16BE_2 = bb.get();

            if(UTF16BE_1 == (byte)0xFE &&
               UTF16BE_2 == (byte)0xFF)
               BOMSize = 2;
            else
               bb.rewind();
            this.inputEncoding = charEncoding;
            return 4;
         }
         else
            if(charEncoding.equalsIgnoreCase("UTF-16LE"))
            {
               UTF16LE_1 = bb.get();
               UTF16LE_2 = bb.get();

               if(UTF16LE_1 == (byte)0xFF &&
                  UTF16LE_2 == (byte)0xFE)
                  BOMSize = 2;
               else
                  bb.rewind();
               this.inputEncoding = charEncoding;
               return 3;
            }
            else
            if(charEncoding.equalsIgnoreCase("UTF-8"))
            {
               byte UTF8bom1 = bb.get();
               byte UTF8bom2 = bb.get();
               byte UTF8bom3 = bb.get();
               if(UTF8bom1 == (byte)0xEF &&
                 UTF8bom2 == (byte)0xBB &&
                 UTF8bom3 == (byte)0xBF)
                  BOMSize = 3;
               else
                  bb.rewind();
               this.inputEncoding = charEncoding;
               return 2;
            } else {
               // Any other name is mapped to its code. A code outside 1 to 5 makes
               // convertInputBuffer decode the data in Java.
               this.inputEncoding = charEncoding;
               return CharacterEncoding.getEncoding(inputEncoding);
            }
      }

      int charset;
      // Without an explicit encoding the encoding is detected from the data by the subclass.
      charset = getCharset(bb);
      this.inputEncoding = CharacterEncoding.getEncodingStr(charset);
      return charset;
   }


private void handleTokenizeError(int retstat, IntBuffer tokenIB)
   throws TokenizerException, TokenException 
{
   switch(retstat)
   {
      // Status 1001 means the token buffer starts with an error record of two ints.
      case TokenizerException.ERROR_CANNOT_TOKENIZE:

         {
            int errorID;
            int line;

            // The error record is read before release(), because release() returns the token
            // buffer behind tokenIB to its pool. For example, a first int of 0x00000A2B gives
            // errorID 0x2B, and a second int of 0x10000005 gives line 5.
            errorID = tokenIB.get();
            errorID &= 0x000000FF;
            line = tokenIB.get() & 0x0FFFFFFF;
            release();
            throwTokenException(errorID, line, 0, 0);
            return;
         }

      default :

         // Any other status becomes a TokenizerException carrying the native status, after the
         // buffers are released.
         release();
         throw new TokenizerException(retstat);
   }
}

private char[] cbuf = null;

private int readerRead(Reader reader, CharBuffer inputCB)
      throws IOException
{
   if(cbuf == null)
   {
     // The scratch array is allocated once and reused by every later call.
     cbuf = new char[4096];
   }
   
   int read = 0;

   int remain = inputCB.remaining();

   int count = remain;

   int toread;

   while(remain > 0)
   {
      // Each read is capped at the scratch array length and at the space left in the char view.
      toread = remain > cbuf.length ? cbuf.length : remain;

      if((read = reader.read(cbuf, 0, toread)) == -1)
      {
         // At end of input the method returns the chars added in this call, or -1 if there were
         // none.
         int bytes = count - inputCB.remaining();

         if(bytes == 0)
            return -1;

         return bytes;
      }

      inputCB.put(cbuf, 0 ,read);

      remain -= read;
   }

   return count - inputCB.remaining();
}

private void printInputBuffers()
{
   InputBuffer ib = this.inputBuffer;
   int ibNum = 1;
   int offset = 0;
   int charsToPrint;
   final int BUFSIZE = 16;
   char[] charBuf = new char[BUFSIZE];

   try {

   BufferedWriter bw = new BufferedWriter(new FileWriter("tak"));

   while(ib != null)
   {
      CharBuffer inputCB = ib.buffer.asCharBuffer();
      bw.write("Buffer: " + ibNum);
      bw.newLine();
      charsToPrint = 0;

      for(int i = 0; i <= inputCB.limit(); i++)
      {
         if(charsToPrint == BUFSIZE || i == inputCB.limit())
         {
            bw.write(Integer.toHexString(offset) + ": ");

            for(int j = 0; j < charsToPrint; j++)
            {
               bw.write(Integer.toHexString((int)charBuf[j]) + " ");
            }

            bw.write("   ");

            for(int j = 0; j < charsToPrint; j++)
            {
               bw.write(charBuf[j]);
            }

            charsToPrint = 0;
            offset += 16;
            bw.newLine();
         }

         if(i != inputCB.limit())
            charBuf[charsToPrint++] = inputCB.get();
      }
      ib = ib.nextBuffer;
      ibNum++;
   }

   bw.close();

   } catch(Exception e) {}
}

}
