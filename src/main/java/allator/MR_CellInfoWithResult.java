/*
 * Carries one grid cell's vertex data through the job: accumulateInfo adds weighted coordinates,
 * weights and results into the sums, set copies a value Hadoop will reuse, normalizeContents turns
 * the sums into averages once all are in, and write and readFields serialize the fields in one
 * fixed order.
 */
package allator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

/** A grid cell's weighted coordinate sums, the sum of the weights and the weighted result sums. */
class MR_CellInfoWithResult implements Writable {

  long _id;
  Point4D _accumulatedCoords = new Point4D();
  double[] _resultValues = new double[0];

  MR_CellInfoWithResult() {
  }

  /**
   * Keeps the given results array itself, so later accumulation writes into the caller's array.
   */
  MR_CellInfoWithResult(long id, double x, double y, double z, double w, double[] results) {
    _id = id;
    _accumulatedCoords._x = x;
    _accumulatedCoords._y = y;
    _accumulatedCoords._z = z;
    _accumulatedCoords._w = w;
    _resultValues = results;
  }

  // Copies the values: Hadoop reuses the object it reads into.
  void set(MR_CellInfoWithResult other) {
    _id = other._id;
    _accumulatedCoords._x = other._accumulatedCoords._x;
    _accumulatedCoords._y = other._accumulatedCoords._y;
    _accumulatedCoords._z = other._accumulatedCoords._z;
    _accumulatedCoords._w = other._accumulatedCoords._w;
    _resultValues = other._resultValues.clone();
  }

  /**
   * Loops over this object's own result count: with the default empty array the given results are
   * ignored, and a shorter results array throws.
   */
  void accumulateInfo(double x, double y, double z, double w, double[] results) {
    _accumulatedCoords._x += x;
    _accumulatedCoords._y += y;
    _accumulatedCoords._z += z;
    _accumulatedCoords._w += w;
    for (int i = 0; i < _resultValues.length; i++) {
      _resultValues[i] += results[i];
    }
  }

  void accumulateInfo(Point4D accumulatedCoords, double[] results) {
    accumulateInfo(accumulatedCoords._x, accumulatedCoords._y, accumulatedCoords._z, accumulatedCoords._w, results);
  }

  // Sums become averages, with weight 1.
  void normalizeContents() {
    // E.g. an x sum of 11 with weight 3 gives x 11/3; a weight of 0 gives NaN or infinity. A
    // second call divides by 1 and changes nothing.
    double w = _accumulatedCoords._w;
    _accumulatedCoords._x /= w;
    _accumulatedCoords._y /= w;
    _accumulatedCoords._z /= w;
    for (int i = 0; i < _resultValues.length; i++) {
      _resultValues[i] /= w;
    }
    _accumulatedCoords._w = 1;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeLong(_id);
    out.writeDouble(_accumulatedCoords._x);
    out.writeDouble(_accumulatedCoords._y);
    out.writeDouble(_accumulatedCoords._z);
    out.writeDouble(_accumulatedCoords._w);
    // The count goes first so readFields can size the array, so any number of components
    // round-trips.
    out.writeInt(_resultValues.length);
    for (double r : _resultValues) {
      out.writeDouble(r);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    _id = in.readLong();
    _accumulatedCoords._x = in.readDouble();
    _accumulatedCoords._y = in.readDouble();
    _accumulatedCoords._z = in.readDouble();
    _accumulatedCoords._w = in.readDouble();
    // A fresh array each read, so an array taken from an earlier read keeps its values.
    _resultValues = new double[in.readInt()];
    for (int i = 0; i < _resultValues.length; i++) {
      _resultValues[i] = in.readDouble();
    }
  }

  @Override
  public String toString() {
    return _id + " " + _accumulatedCoords._x + " " + _accumulatedCoords._y + " " + _accumulatedCoords._z + " "
        + _accumulatedCoords._w + " " + Arrays.toString(_resultValues);
  }

} // class MR_CellInfoWithResult
