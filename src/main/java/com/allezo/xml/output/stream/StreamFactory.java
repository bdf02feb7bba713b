package com.allezo.xml.output.stream;

import com.allezo.io.Encoding;
import com.allezo.xml.XmlResult;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates the Stream for an XmlResult.
 */
public class StreamFactory {
  /**
   * Returns the result's target when it is a Stream; else a Utf8ByteStream for a byte stream in
   * UTF-8 (or no encoding), else a Stream over a Writer in the encoding.
   */
  public static Stream createStream(XmlResult result, Encoding encoding) throws IOException {
    if (result.getTarget() instanceof Stream)
      return (Stream) result.getTarget();
    OutputStream out = result.getOutputStream();
    if (out == null)
      return new Stream(result.getWriter(), null);
    if (encoding == null || encoding == Encoding.UTF8)
      return new Utf8ByteStream(out);
    return new Stream(encoding.createWriter(out), out);
  }
}
