/*
 * Finishes the simplification for each key. For a cell-ID key it merges all partial cell sums from
 * the mappers or combiner, normalizes the total, scales the point back from the bounding cube into
 * model coordinates and writes it with its results. For a tetrahedron key it writes the key once
 * with a zero point. Cell values use ID -1 as a not-yet-set marker: the first value is copied in
 * and later ones with the same ID are accumulated.
 */
package allator;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

class CalculateSimplifiedCoordsResultsReducer extends Reducer<MR_CombinedCellAndElementKeys, MR_CellInfoWithResult,
    MR_CombinedCellAndElementKeys, Point3DWithResults> {

  @Override
  public void reduce(MR_CombinedCellAndElementKeys key,
              Iterable<MR_CellInfoWithResult> lst_value, Context context)
      throws InterruptedException,  IOException {

    Configuration conf = context.getConfiguration();
    int resultNumberOfComponents = conf.getInt("ResultNumberOfComponents", 1);

    AllaTor.println("REDUCER:");
    AllaTor.printHeapInfo();

    if (key.isCellID()) {
      // Rebuilt from the same configuration string the mapper used, so scalePointBack reverses the
      // mapper's scaling.
      Box boundingCube = new Box();
      boundingCube.fromString(conf.get("boundingCube"));
      boundingCube.defineScaleData();

      double dummyResults[] = new double[resultNumberOfComponents];
      for ( int ir = 0; ir < dummyResults.length; ir++) {
        dummyResults[ir] = 0;
      }
      MR_CellInfoWithResult cell = new MR_CellInfoWithResult(-1, 0, 0, 0, 0, dummyResults);
      // addin the contribution of all the vertices within the cell ...
      for (final MR_CellInfoWithResult ci : lst_value) {
        if (cell._id == -1) {
          cell.set(ci);
        } else if (cell._id == ci._id) {
          cell.accumulateInfo(ci._accumulatedCoords, ci._resultValues);
        } else {
          AllaTor.println("ERROR: different ID in reducer !!!");
        }

      }

      // Normalization ...
      if (cell._accumulatedCoords._w != 1) {
        // A total weight of exactly 1 is written unchanged. A total of 0 means no weighted vertex
        // contributed; it is logged and the sums are written without normalizing.
        if (cell._accumulatedCoords._w == 0) {
          AllaTor.println("ERROR: 0 accumulated cell info ???");
        } else {
          cell.normalizeContents();
        }
      }

      // Writting in the reducers, scaled back from the bounding cube ...
      Point3DWithResults newCoords = new Point3DWithResults();
      newCoords.setPoint( boundingCube.scalePointBack(new Point3D(cell._accumulatedCoords)));
      newCoords.setResults(cell._resultValues);
      context.write(key, newCoords);

    } else if (key.isTetrahedron()) {
      // Number of values should be 1 ...
      int numElems = 0;
      // Several values arrive when equal tetrahedra come from more than one source; the count is
      // only logged and a single record is written.
      if (lst_value != null)
        for (final MR_CellInfoWithResult ci : lst_value) {
          numElems++;
        }
      AllaTor.println("Reducer: Number of element cells found =  " + numElems + ".");
      context.write(key, new Point3DWithResults(0,0,0));
    } else {
      AllaTor.println("Error key should be undefined !!!");
    }

  } // reduce


} // class CalculateSimplifiedCoordsResultsReducer
