package allator;

import java.util.Arrays;

class MR_SimplifiedTetrahedron {

  // The four cluster IDs as given, and sorted: the same tetrahedron whatever the node order.
  long[] _nodes;
  long[] _sortedNodes;

  MR_SimplifiedTetrahedron(long[] nodes) {
    _nodes = nodes.clone();
    _sortedNodes = nodes.clone();
    Arrays.sort(_sortedNodes);
  }

} // class MR_SimplifiedTetrahedron
