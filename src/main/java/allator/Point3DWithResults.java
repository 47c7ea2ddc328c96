/*
 * Holds one output line's point and result components; setPoint and setResults refill an instance
 * so it can be reused.
 */
package allator;

/** The job's output value: "x y z r1 r2 ...". */
class Point3DWithResults extends Point3D {

  double[] _results = new double[0];

  Point3DWithResults() {
    this(0, 0, 0);
  }

  Point3DWithResults(double x, double y, double z) {
    super(x, y, z);
  }

  void setPoint(Point3D p) {
    _x = p._x;
    _y = p._y;
    _z = p._z;
  }

  /**
   * Keeps the array itself, not a copy.
   */
  void setResults(double[] results) {
    _results = results;
  }

  @Override
  public String toString() {
    // E.g. (1,2,3) with {5} gives "1.0 2.0 3.0 5.0".
    StringBuilder str = new StringBuilder(_x + " " + _y + " " + _z);
    for (double r : _results) {
      str.append(' ').append(r);
    }
    return str.toString();
  }

} // class Point3DWithResults
