package com.allezo.xml.model.build.normal;

/**
 * Indexed by line number. Each entry holds the serial number of the last element started on that
 * line. Lines with no element hold 0.
 */
class LineNumberMap {
  public void add(final int serialNumber, final int lineNumber) {
    if (lineNumber >= map_.length) {
      final int old[] = map_;
      // Grows to double the size, or to lineNumber+1 if that is larger.
      map_ = new int[Math.max(old.length*2, lineNumber+1)];
      System.arraycopy(old, 0, map_, 0, old.length);
    }
    map_[lineNumber] = serialNumber;
  }

  /**
   * Returns the line number for the given serial number of the node.
   * The lines start with 1.
   * @param serialNumber The serial number of the node.
   * @return The line number of the node.
   */
  public int getLineNumber(final int serialNumber) {
    int currentSerial;
    // Returns the first line whose last element is this node or follows it, or the last line
    // that holds an element.
    for (int lineNumber=1; lineNumber<map_.length; lineNumber++) {
      currentSerial = map_[lineNumber];
      if (serialNumber <= currentSerial) {
        return lineNumber;
      }
    }
    int lastLine = map_.length - 1;
    while (lastLine > 1 && map_[lastLine] == 0) {
      lastLine--;
    }
    return lastLine;
  }

  private int map_[] = new int[128];
}
