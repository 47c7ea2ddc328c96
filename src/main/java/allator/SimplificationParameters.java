/*
 * Holds the grid size and boundary weight parsed from one whitespace-separated setting; fewer than
 * two fields throws.
 */
package allator;

class SimplificationParameters {

  int _gridSize;
  double _boundaryWeight;

  /** Reads "gridSize boundaryWeight", e.g. "64 1.0". */
  void fromString(String str) {
    String[] v = str.trim().split("\\s+");
    _gridSize = Integer.parseInt(v[0]);
    _boundaryWeight = Double.parseDouble(v[1]);
  }

} // class SimplificationParameters
