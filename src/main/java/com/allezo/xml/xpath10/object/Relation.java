/*
 * Four shared ordering strategies for <, <=, > and >=, each comparing two doubles and linked to
 * its reverse, the relation that holds when the operands are swapped.
 */
package com.allezo.xml.xpath10.object;

public abstract class Relation {

  public static final Relation LESS = new Less();
  public static final Relation LESS_EQUALS = new LessEquals();
  public static final Relation GREATER = new Greater();
  public static final Relation GREATER_EQUALS = new GreaterEquals();

  static {
    // Runs after all four constants exist, since each needs another as its reverse; a < b holds
    // exactly when b > a, so LESS and GREATER reverse each other.
    LESS.init("<", GREATER);
    GREATER.init(">", LESS);
    LESS_EQUALS.init("<=", GREATER_EQUALS);
    GREATER_EQUALS.init(">=", LESS_EQUALS);
  }

  private Relation() {
  }

  private void init(String symbol, Relation reverse) {
    symbol_ = symbol;
    reverse_ = reverse;
  }

  public Relation getReverse() {
    return reverse_;
  }

  public String getSymbol() {
    return symbol_;
  }

  /**
   * Java comparisons with NaN are false, so every subclass returns false when either operand is
   * NaN.
   */
  public abstract boolean compare(double n1, double n2);

  private static final class Less extends Relation {
    private Less() {
    }

    public boolean compare(double n1, double n2) {
      return n1 < n2;
    }
  }

  private static final class LessEquals extends Relation {
    private LessEquals() {
    }

    public boolean compare(double n1, double n2) {
      return n1 <= n2;
    }
  }

  private static final class Greater extends Relation {
    private Greater() {
    }

    public boolean compare(double n1, double n2) {
      return n1 > n2;
    }
  }

  private static final class GreaterEquals extends Relation {
    private GreaterEquals() {
    }

    public boolean compare(double n1, double n2) {
      return n1 >= n2;
    }
  }

  /**
   * Both fields stay null until the static block runs.
   */
  private Relation reverse_;
  private String symbol_;
}
