/*
 * Pairs a mesh vertex ID with its coordinates.
 */
package allator;

class MeshNode {

  long _id;
  Point3D _p;

  MeshNode(long id, Point3D p) {
    _id = id;
    _p = p;
  }

} // class MeshNode
