package allator;

class DecimationGrid {

  Box _box;
  int _nx;
  int _ny;
  int _nz;

  void set(Box box, int nx, int ny, int nz) {
    _box = box;
    _nx = nx;
    _ny = ny;
    _nz = nz;
  }

  // Cell index along one axis; a point on the max face belongs to the last cell.
  static long cellIndex(double p, double min, double max, int n) {
    long idx = (long) Math.floor((p - min) / (max - min) * n);
    return Math.max(0, Math.min(n - 1, idx));
  }

  // IDs start at 1: 0 is never a cell, and -1 marks the empty accumulator.
  long get_cluster_id(Point3D p) {
    long i = cellIndex(p._x, _box._min._x, _box._max._x, _nx);
    long j = cellIndex(p._y, _box._min._y, _box._max._y, _ny);
    long k = cellIndex(p._z, _box._min._z, _box._max._z, _nz);
    return 1 + i + _nx * (j + _ny * k);
  }

} // class DecimationGrid
