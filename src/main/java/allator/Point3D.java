package allator;

class Point3D {

  double _x;
  double _y;
  double _z;

  Point3D(double x, double y, double z) {
    _x = x;
    _y = y;
    _z = z;
  }

  // Takes the sums as they are, so they must be normalized first; the weight is left out.
  Point3D(Point4D p) {
    this(p._x, p._y, p._z);
  }

} // class Point3D
