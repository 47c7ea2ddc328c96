package allator;

import java.util.Arrays;

/** A face of a tetrahedron. Equal to the same three nodes in any order or orientation. */
class MR_BoundaryTriangle {

  long _n1_org;
  long _n2_org;
  long _n3_org;
  long[] _sortedNodes;

  MR_BoundaryTriangle(long n1, long n2, long n3) {
    _n1_org = n1;
    _n2_org = n2;
    _n3_org = n3;
    _sortedNodes = new long[] {n1, n2, n3};
    Arrays.sort(_sortedNodes);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MR_BoundaryTriangle && Arrays.equals(_sortedNodes, ((MR_BoundaryTriangle) other)._sortedNodes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(_sortedNodes);
  }

} // class MR_BoundaryTriangle
