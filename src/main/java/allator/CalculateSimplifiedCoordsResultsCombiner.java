package allator;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/*
 * COMBINER:
 * input: ID, cellinfo values
 * output differ between cells and tetrahedra ...
 * For cells information:
 *  key: ID
 *  values: accumulated coordinates and results
 *
 *  For tetrahedrons' information:
 *  key: simplified tetrahedron
 *  values: -
 */

class CalculateSimplifiedCoordsResultsCombiner extends Reducer<MR_CombinedCellAndElementKeys, MR_CellInfoWithResult,
    MR_CombinedCellAndElementKeys, MR_CellInfoWithResult> {

  /**
   * Merges partial sums per cell without normalizing, since the reducer may still get several
   * values for one cell. Input and output types must match the mapper's.
   */
  @Override
  public void reduce(MR_CombinedCellAndElementKeys key,
              Iterable<MR_CellInfoWithResult> lst_value, Context context)
      throws InterruptedException,  IOException {

    Configuration conf = context.getConfiguration();
    int resultNumberOfComponents = conf.getInt("ResultNumberOfComponents", 1);

    double dummyResults[] = new double[resultNumberOfComponents];
    for ( int ir = 0; ir < dummyResults.length; ir++) {
      dummyResults[ir] = 0;
    }
    MR_CellInfoWithResult cell = new MR_CellInfoWithResult(-1, 0, 0, 0, 0, dummyResults);

    AllaTor.println("COMBINER:");
    AllaTor.printHeapInfo();

    if (key.isCellID()) {
      // addin the contribution of all the vertices within the cell ...
      for (final MR_CellInfoWithResult ci : lst_value) {
        // ID -1 marks the empty accumulator, so the first value is copied and later ones are
        // added. Cluster IDs must never be -1.
        if (cell._id == -1) {
          cell.set(ci);
        } else if (cell._id == ci._id) {
          cell.accumulateInfo(ci._accumulatedCoords, ci._resultValues);
        } else {
          // A value with another ID is logged and left out of the sum.
          AllaTor.println("ERROR: different ID in reducer !!!");
        }

      }

      context.write(key, cell);
    } else if (key.isTetrahedron()) {
      // Number of values should be 1 !
      int numElems = 0;
      if (lst_value != null)
        for (final MR_CellInfoWithResult ci : lst_value) {
          numElems++;
        }
      // One placeholder value is written per tetrahedron key, however many arrived.
      context.write(key, cell);
    } else {
      AllaTor.println("Error key should be undefined !!!");
    }


  } // reduce


} // class CalculateSimplifiedCoordsResultsCombiner
