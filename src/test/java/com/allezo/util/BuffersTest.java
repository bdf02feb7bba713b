package com.allezo.util;

import static org.junit.Assert.*;

import com.allezo.util.buffer.MappedBuffer;
import com.allezo.util.objpool.BufferByte;
import com.allezo.util.objpool.BufferChar;
import com.allezo.util.objpool.StackObjectPoolByte;
import com.allezo.util.objpool.StackObjectPoolChar;
import com.allezo.xml.XMLBufferPool;
import java.nio.ByteBuffer;
import org.junit.Test;

public class BuffersTest {
  @Test
  public void objectPoolsHandBackReturnedBuffers() throws Exception {
    StackObjectPoolByte bytes = StackObjectPoolByte.singlton(1, 4, 100);
    BufferByte b = (BufferByte) bytes.borrowObject();
    assertEquals(100, b.getBuffer().length);
    bytes.returnObject(b);
    assertSame(b, bytes.borrowObject());
    assertSame(bytes, StackObjectPoolByte.singlton());
    BufferChar c = (BufferChar) StackObjectPoolChar.singlton().borrowObject();
    assertEquals(8192, c.getSize());
  }

  @Test
  public void nativeBuffersAndReferenceCounts() {
    long[] info = new long[2];
    ByteBuffer b = XMLBufferPool.getBuffer(32, info);
    assertEquals(32, b.capacity());
    assertTrue(b.isDirect());
    XMLBufferPool.releaseBuffer(info[0]);
    long[] ref = new long[1];
    ByteBuffer m = MappedBuffer.getBuffer(16, ref);
    assertEquals(16, m.capacity());
    MappedBuffer.incrementRefCount(ref[0]);
    assertEquals(2, MappedBuffer.getRefCount(ref[0]));
    MappedBuffer.decrementRefCount(ref[0]);
    assertEquals(1, MappedBuffer.getRefCount(ref[0]));
    MappedBuffer.releaseBuffer(ref[0], m);
    assertEquals(0, MappedBuffer.getRefCount(ref[0]));
  }

  @Test
  public void timeGivesMicroseconds() throws Exception {
    long t1 = Time.getTime();
    Thread.sleep(20);
    long us = Time.diffTime(t1, Time.getTime());
    assertTrue(us >= 20000 && us < 2000000);
  }
}
