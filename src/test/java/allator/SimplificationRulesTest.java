/*
 * Checks grid cell numbering, tetrahedron key serialization and ordering, and box scaling without
 * a cluster.
 */
package allator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

public class SimplificationRulesTest {

  @Test
  public void gridIDsStartAtOneAndTheMaxCornerIsInTheLastCell() {
    DecimationGrid grid = new DecimationGrid();
    // Extents 1, 0.5 and 0.25 over 4, 3 and 2 cells give cells 0.25, 1/6 and 0.125 wide.
    grid.set(new Box(new Point3D(0, 0, 0), new Point3D(1, 0.5, 0.25)), 4, 3, 2);
    assertEquals(1, grid.get_cluster_id(new Point3D(0, 0, 0)));
    // The max corner maps to 4, 3, 2, clamped to 3, 2, 1, so 1+3+4*(2+3*1) = 24; the next point
    // gives 2, 1.5 and 0.8, floored to 2, 1, 0.
    assertEquals(4 * 3 * 2, grid.get_cluster_id(new Point3D(1, 0.5, 0.25)));
    // i = 2, j = 1, k = 0
    assertEquals(1 + 2 + 4 * 1, grid.get_cluster_id(new Point3D(0.5, 0.25, 0.1)));
  }

  @Test
  public void tetrahedronKeysMatchWhateverTheNodeOrder() throws Exception {
    MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys(new MR_SimplifiedTetrahedron(new long[] {4, 1, 3, 2}));
    DataOutputBuffer out = new DataOutputBuffer();
    key.write(out);
    DataInputBuffer in = new DataInputBuffer();
    in.reset(out.getData(), out.getLength());
    MR_CombinedCellAndElementKeys read = new MR_CombinedCellAndElementKeys();
    read.readFields(in);
    MR_CombinedCellAndElementKeys other = new MR_CombinedCellAndElementKeys(new MR_SimplifiedTetrahedron(new long[] {1, 2, 3, 4}));
    // The read key prints the nodes in the written order yet equals the key built from sorted
    // nodes.
    assertEquals("4 1 3 2", read.toString());
    assertEquals(0, read.compareTo(other));
    assertEquals(other, read);
    assertEquals(other.hashCode(), read.hashCode());
    MR_CombinedCellAndElementKeys larger = new MR_CombinedCellAndElementKeys(new MR_SimplifiedTetrahedron(new long[] {5, 1, 2, 3}));
    // Sorted {1,2,3,4} against {1,2,3,5} differs only in the last place.
    assertTrue(key.compareTo(larger) < 0);
    // A cell key sorts before any tetrahedron key by its kind byte.
    assertTrue(new MR_CombinedCellAndElementKeys(9).compareTo(key) < 0);
    assertNotEquals(new MR_CombinedCellAndElementKeys(9), new MR_CombinedCellAndElementKeys(8));
  }

  @Test
  public void boxScalingKeepsProportionsAndGoesBack() {
    Box box = new Box();
    box.fromString("-2 0 1 2 1 2");
    box.defineScaleData();
    // Sides 4, 1 and 1 give scale 4, so (0,1,2) becomes (2/4, 1/4, 1/4); y is 0.25, not 1, since
    // all axes share the factor.
    Point3D scaled = box.scalePoint(new Point3D(0, 1, 2));
    assertEquals(0.5, scaled._x, 1e-12);
    assertEquals(0.25, scaled._y, 1e-12);
    assertEquals(0.25, scaled._z, 1e-12);
    Point3D back = box.scalePointBack(scaled);
    assertEquals(0, back._x, 1e-12);
    assertEquals(1, back._y, 1e-12);
    assertEquals(2, back._z, 1e-12);
  }

} // class SimplificationRulesTest
