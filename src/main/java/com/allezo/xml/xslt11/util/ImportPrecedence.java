package com.allezo.xml.xslt11.util;

/**
 * An XSLT import precedence value.
 */
public class ImportPrecedence implements Comparable {
    /**
     * -1 is below every chain value, since chain values start at 0 and only grow. next() refuses
     * to extend DEFAULT.
     */
    public static final ImportPrecedence DEFAULT = new ImportPrecedence(-1);

    private int value_;
    private ImportPrecedence prev_;

    public ImportPrecedence() {
        this(0);
    }

    private ImportPrecedence(int value) {
        value_ = value;
    }

    public int getValue() {
        return value_;
    }

    /**
     * Returns a new ImportPrecedence object below this one in the chain.
     * The new object takes the current value, while this object and all
     * previous objects along the chain are increased by one, so they
     * end up with a higher precedence than the new object.
     * The initial precedence is zero.
     */
    public ImportPrecedence next() {
        if (this == DEFAULT) {
            throw new IllegalStateException("cannot add to default precedence");
        }
        // Example: top is 0. top.next() gives a child at 0 and top becomes 1. child.next() gives a
        // grandchild at 0, the child becomes 1 and top becomes 2.
        ImportPrecedence next = new ImportPrecedence(value_);
        next.prev_ = this;
        ImportPrecedence p = this;
        do {
            ++p.value_;
            p = p.prev_;
        }
        while (p != null);
        return next;
    }

    /**
     * Returns the precedence level this one was created from.
     */
    public ImportPrecedence prev() {
        return prev_;
    }

    public boolean isTopLevel() {
        return (prev_ == null);
    }

    public int compareTo(Object object) {
        // Plain subtraction, so a higher value sorts later.
        return (value_ - ((ImportPrecedence) object).value_);
    }

    public boolean isLess(int value) {
        return (value_ < value);
    }

    /**
     * Strictly less. An equal precedence is not less.
     */
    public boolean isLess(ImportPrecedence upperBound) {
        return isLess(upperBound.value_);
    }

    public String toString() {
        return "ImportPrecedence[" + value_ + ']';
    }
}
