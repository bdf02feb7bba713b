/*
 * Checks that the byte and char buffer pools hand back returned buffers, and that Time measures
 * elapsed time in microseconds.
 */
package com.allezo.util;

import static org.junit.Assert.*;

import com.allezo.util.objpool.BufferByte;
import com.allezo.util.objpool.BufferChar;
import com.allezo.util.objpool.StackObjectPoolByte;
import com.allezo.util.objpool.StackObjectPoolChar;
import org.junit.Test;

public class BuffersTest {
  @Test
  public void objectPoolsHandBackReturnedBuffers() throws Exception {
    StackObjectPoolByte bytes = StackObjectPoolByte.singlton(1, 4, 100);
    BufferByte b = (BufferByte) bytes.borrowObject();
    assertEquals(100, b.getBuffer().length);
    bytes.returnObject(b);
    // The buffer just returned is handed out again, and the no-argument singlton gives back the
    // pool made above.
    assertSame(b, bytes.borrowObject());
    assertSame(bytes, StackObjectPoolByte.singlton());
    BufferChar c = (BufferChar) StackObjectPoolChar.singlton().borrowObject();
    assertEquals(8192, c.getSize());
  }

  @Test
  public void timeGivesMicroseconds() throws Exception {
    long t1 = Time.getTime();
    Thread.sleep(20);
    long us = Time.diffTime(t1, Time.getTime());
    // A 20 ms sleep is at least 20000 µs; the 2 s ceiling leaves room for scheduling delay.
    assertTrue(us >= 20000 && us < 2000000);
  }
}
