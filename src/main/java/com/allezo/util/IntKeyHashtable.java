package com.allezo.util;

import java.util.HashMap;

/**
 * A hashtable whose keys are int numbers.
 */
public class IntKeyHashtable
{
  public IntKeyHashtable() {
    this(16);
  }

  public IntKeyHashtable(int initialCapacity) {
    map_ = new HashMap(initialCapacity);
  }

  /** Returns the value stored under key, or null. */
  public Object get(int key) {
    return map_.get(Integer.valueOf(key));
  }

  /** Stores value under key and returns the value stored there before, or null. */
  public Object put(int key, Object value) {
    return map_.put(Integer.valueOf(key), value);
  }

  private final HashMap map_;
}
