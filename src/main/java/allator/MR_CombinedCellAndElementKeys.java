/*
 * Serves as the one map output key type for both grid cells and simplified tetrahedra, told apart
 * by the kind byte that write puts first and compareTo checks first. A cell key sorts and hashes
 * by its ID, a tetrahedron key by its sorted node IDs, while toString shows the nodes in their
 * given order.
 */
package allator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableComparable;

/** Either a cell ID or a simplified tetrahedron. Cells sort before tetrahedra. */
class MR_CombinedCellAndElementKeys implements WritableComparable<MR_CombinedCellAndElementKeys> {

  static final byte CELL = 1;
  static final byte TETRAHEDRON = 2;

  byte _kind; // 0 until set or read
  long _cellID;
  /**
   * Null in a cell key; only the tetrahedron constructor and readFields set it.
   */
  MR_SimplifiedTetrahedron _tetrahedron;

  MR_CombinedCellAndElementKeys() {
  }

  MR_CombinedCellAndElementKeys(long cellID) {
    _kind = CELL;
    _cellID = cellID;
  }

  MR_CombinedCellAndElementKeys(MR_SimplifiedTetrahedron tetrahedron) {
    _kind = TETRAHEDRON;
    _tetrahedron = tetrahedron;
  }

  boolean isCellID() {
    return _kind == CELL;
  }

  boolean isTetrahedron() {
    return _kind == TETRAHEDRON;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // A key of kind 0 writes only this byte.
    out.writeByte(_kind);
    if (isCellID()) {
      out.writeLong(_cellID);
    } else if (isTetrahedron()) {
      for (long node : _tetrahedron._nodes) {
        out.writeLong(node);
      }
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    _kind = in.readByte();
    if (isCellID()) {
      _cellID = in.readLong();
    } else if (isTetrahedron()) {
      long[] nodes = new long[4];
      for (int i = 0; i < nodes.length; i++) {
        nodes[i] = in.readLong();
      }
      // The constructor sorts the nodes again, so comparison still ignores their order.
      _tetrahedron = new MR_SimplifiedTetrahedron(nodes);
    }
  }

  @Override
  public int compareTo(MR_CombinedCellAndElementKeys other) {
    if (_kind != other._kind) {
      return Byte.compare(_kind, other._kind);
    }
    if (isTetrahedron()) {
      // Lexicographic on the sorted IDs: {1,2,3,4} is less than {1,2,3,5}.
      return Arrays.compare(_tetrahedron._sortedNodes, other._tetrahedron._sortedNodes);
    }
    return Long.compare(_cellID, other._cellID);
  }

  @Override
  public boolean equals(Object other) {
    // Defined by compareTo, so two kind-0 keys are equal when their cell IDs are.
    return other instanceof MR_CombinedCellAndElementKeys && compareTo((MR_CombinedCellAndElementKeys) other) == 0;
  }

  // The partitioner sends keys to reducers by it, so equal keys must hash alike.
  @Override
  public int hashCode() {
    return isTetrahedron() ? Arrays.hashCode(_tetrahedron._sortedNodes) : Long.hashCode(_cellID);
  }

  @Override
  public String toString() {
    if (isTetrahedron()) {
      long[] n = _tetrahedron._nodes;
      return n[0] + " " + n[1] + " " + n[2] + " " + n[3];
    }
    return Long.toString(_cellID);
  }

} // class MR_CombinedCellAndElementKeys
