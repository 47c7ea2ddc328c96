package allator;

/** Weighted coordinate sums x, y, z and the sum of the weights w. */
class Point4D {

  double _x;
  double _y;
  double _z;
  double _w;

} // class Point4D
