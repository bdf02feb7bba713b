/*
 * Two shared comparison strategies, one for = and one for !=, each testing numbers, strings or
 * booleans and carrying the symbol that expression printing writes.
 */
package com.allezo.xml.xpath10.object;

public abstract class Equality {

  public static final Equality EQUAL = new Equal();
  public static final Equality NOT_EQUAL = new NotEqual();

  /**
   * Private, so the nested Equal and NotEqual are the only subclasses.
   */
  private Equality(String symbol) {
    symbol_ = symbol;
  }

  public String getSymbol() {
    return symbol_;
  }

  public abstract boolean compare(double n1, double n2);

  public abstract boolean compare(String s1, String s2);

  public abstract boolean compare(boolean b1, boolean b2);

  private static final class Equal extends Equality {
    public Equal() {
      super("=");
    }

    /**
     * Java double equality: NaN equals nothing, so with NaN this returns false and NotEqual
     * returns true.
     */
    public boolean compare(double n1, double n2) {
      return n1 == n2;
    }

    public boolean compare(boolean b1, boolean b2) {
      return b1 == b2;
    }

    /**
     * s1 must not be null, since equals is called on it.
     */
    public boolean compare(String s1, String s2) {
      return s1.equals(s2);
    }
  }

  private static final class NotEqual extends Equality {
    public NotEqual() {
      super("!=");
    }

    public boolean compare(double n1, double n2) {
      return n1 != n2;
    }

    public boolean compare(boolean b1, boolean b2) {
      return b1 != b2;
    }

    public boolean compare(String s1, String s2) {
      return !s1.equals(s2);
    }
  }

  private final String symbol_;
}
