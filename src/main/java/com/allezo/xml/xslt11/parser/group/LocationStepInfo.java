/*
 * Holds a location step's axis, node test and position filter, and derives how steps group.
 * hasEqualNodeFilter decides whether two steps share a NodeTrack, and useProximityWalker decides
 * whether AxisTrack may merge their axes.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.path.LocationStep;

public class LocationStepInfo {
  public LocationStepInfo(Axis axis, NodeTest nodeTest, int positionFilter) {
    this.axis = axis;
    this.nodeTest = nodeTest;
    this.positionFilter = positionFilter;
  }

  public LocationStepInfo(LocationStep locationStep, int positionFilter) {
    this(locationStep.getAxis(), locationStep.getNodeTest(), positionFilter);
  }

  public boolean hasEqualNodeFilter(LocationStepInfo other) {
    // The axis is not compared here, because AxisTrack handles axis compatibility separately; a
    // null argument gives false.
    return (other != null) && other.nodeTest.equals(nodeTest) &&
        (other.positionFilter == positionFilter);
  }

  public boolean hasPositionFilter() {
    return positionFilter != 0;
  }

  public boolean useProximityWalker() {
    // the proximity walker is used for reverse axes with a position filter
    return (!axis.isForwardAxis()) && hasPositionFilter();
  }

  public Axis axis;
  public NodeTest nodeTest;
  public int positionFilter; // 0 means no position filter
}
