/*
 * Runs ModelBuilderFactory's main in a new JVM, so each -D option applies to that run alone. It
 * checks which factory is reported by default and when named through the system property, and that
 * an unknown class name fails.
 */
package com.allezo.xml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allezo.test.Program;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.model.build.normal.NormalModelBuilderFactory;

import org.junit.Test;

public class ModelBuilderFactoryTest {
  /** A factory class that the system property can name. */
  public static class OtherFactory extends NormalModelBuilderFactory { }

  private static final String MAIN = ModelBuilderFactory.class.getName();

  @Test
  public void printsTheFactoryInUse() throws Exception {
    Program p = Program.run(MAIN);
    assertEquals(0, p.exitCode);
    // Without the property, the normal factory is the one in use.
    assertEquals("ModelBuilderFactory is:\n" + NormalModelBuilderFactory.class.getName() + "\n", p.out);
  }

  @Test
  public void systemPropertySelectsTheFactory() throws Exception {
    Program p = Program.run(new String[] {"-D" + ModelBuilderFactory.PROPERTY_NAME + "=" + OtherFactory.class.getName()}, MAIN);
    assertTrue(p.out, p.out.endsWith(OtherFactory.class.getName() + "\n"));
  }

  @Test
  public void wrongClassNameGivesConfigError() throws Exception {
    Program p = Program.run(new String[] {"-D" + ModelBuilderFactory.PROPERTY_NAME + "=no.Such"}, MAIN);
    // A class that cannot be found ends the run with a nonzero exit code and the exception text on
    // stderr.
    assertTrue(p.exitCode != 0);
    assertTrue(p.err, p.err.contains("XmlConfigException: invalid ModelBuilderFactory 'no.Such'"));
  }
}
