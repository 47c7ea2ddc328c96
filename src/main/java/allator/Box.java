package allator;

class Box {

  Point3D _min;
  Point3D _max;
  // Length of the longest side: one factor for all three axes keeps the proportions.
  double _scale = 1.0;

  Box() {
  }

  Box(Point3D min, Point3D max) {
    _min = min;
    _max = max;
  }

  /** Reads "minX minY minZ maxX maxY maxZ". */
  void fromString(String str) {
    String[] v = str.trim().split("\\s+");
    _min = new Point3D(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
    _max = new Point3D(Double.parseDouble(v[3]), Double.parseDouble(v[4]), Double.parseDouble(v[5]));
  }

  void defineScaleData() {
    _scale = Math.max(_max._x - _min._x, Math.max(_max._y - _min._y, _max._z - _min._z));
  }

  // The min corner goes to the origin and the longest side to 1.
  Point3D scalePoint(Point3D p) {
    return new Point3D((p._x - _min._x) / _scale, (p._y - _min._y) / _scale, (p._z - _min._z) / _scale);
  }

  Point3D scalePointBack(Point3D p) {
    return new Point3D(p._x * _scale + _min._x, p._y * _scale + _min._y, p._z * _scale + _min._z);
  }

} // class Box
