/*
 * Runs the whole tool against an HBase mini cluster. setUp stores the mesh and result rows of two
 * partitions in one table and writes a client configuration file that points at the cluster;
 * runJob passes every setting as a -D option, runs AllaTor through ToolRunner and parses the
 * output into a map from key text to numbers, which each test checks against hand-computed cell
 * averages and tetrahedra.
 */
package allator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bounding cube [0,4]^3 on a 2x2x2 grid: a coordinate below 2 is in the first cell of its axis.
 * Partition 0 is the tetrahedron A B C D split into four around the interior vertex E; partition 1
 * holds B C D F and G C D F. Cells: 1 holds A and E, 2 holds B (twice) and G, 3 holds C (twice),
 * 5 holds D (twice), 8 holds F, which has no result.
 */
public class AllaTorTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  static HBaseTestingUtility utility = new HBaseTestingUtility();
  static File siteFile;

  /**
   * Indexed by vertex ID, 1 to 7 for A to G; index 0 is unused.
   */
  static final double[][] COORDS = {{}, {0, 0, 0}, {4, 0, 0}, {0, 4, 0}, {0, 0, 4}, {1, 1, 1}, {3, 3, 3}, {3, 1, 0}};
  /**
   * One scalar result per vertex ID; F has 0 here and is never given a result column.
   */
  static final double[] RESULTS = {0, 1, 2, 3, 4, 5, 0, 7};

  /**
   * Qualifier text followed by the 8-byte ID, the form GetPartitionResultsFromHBase reads back
   * with Bytes.toLong after the prefix.
   */
  static byte[] concat(String prefix, long id) {
    return Bytes.add(Bytes.toBytes(prefix), Bytes.toBytes(id));
  }

  static void putPartition(Table table, int partition, long[][] tetrahedra, long... withResults) throws Exception {
    // Model ID plus the partition in 8 hex digits, so the job's ModelID prefix scan finds both
    // partition rows.
    Put mesh = new Put(Bytes.toBytes(String.format("model1%08x", partition)));
    // Same layout as the key doGetPartitionResultsFromHBase builds: model ID, analysis name, the
    // 8-byte double step value and the hex partition.
    Put results = new Put(Bytes.add(Bytes.toBytes("model1static"), Bytes.toBytes(1.0), Bytes.toBytes(String.format("%08x", partition))));
    for (int t = 0; t < tetrahedra.length; t++) {
      // Element IDs 100*partition+t stay distinct across partitions; the value is the four node
      // IDs as 32 bytes.
      mesh.addColumn(Bytes.toBytes("M"), concat("m_", 100 * partition + t), Bytes.add(Bytes.add(Bytes.toBytes(tetrahedra[t][0]),
          Bytes.toBytes(tetrahedra[t][1])), Bytes.toBytes(tetrahedra[t][2]), Bytes.toBytes(tetrahedra[t][3])));
      for (long v : tetrahedra[t]) {
        double[] c = COORDS[(int) v];
        mesh.addColumn(Bytes.toBytes("M"), concat("c_", v), Bytes.add(Bytes.toBytes(c[0]), Bytes.toBytes(c[1]), Bytes.toBytes(c[2])));
      }
    }
    for (long v : withResults) {
      results.addColumn(Bytes.toBytes("R"), concat("r000001vl_", v), Bytes.toBytes(RESULTS[(int) v]));
    }
    table.put(mesh);
    table.put(results);
  }

  @BeforeClass
  public static void setUp() throws Exception {
    utility.startMiniCluster();
    Table table = utility.createTable(TableName.valueOf("mesh"), new String[] {"M", "R"});
    // Each of the four replaces one corner of A B C D by E.
    putPartition(table, 0, new long[][] {{5, 2, 3, 4}, {1, 5, 3, 4}, {1, 2, 5, 4}, {1, 2, 3, 5}}, 1, 2, 3, 4, 5);
    putPartition(table, 1, new long[][] {{2, 3, 4, 6}, {7, 3, 4, 6}}, 2, 3, 4, 7);
    // An unknown qualifier and a too-short tetrahedron are logged and skipped.
    table.put(new Put(Bytes.toBytes("model100000001")).addColumn(Bytes.toBytes("M"), concat("x_", 1), Bytes.toBytes(1L))
        .addColumn(Bytes.toBytes("M"), concat("m_", 999), Bytes.toBytes(1L)));
    // Without default resources the file holds just the three ZooKeeper settings the job needs to
    // reach the mini cluster.
    Configuration client = new Configuration(false);
    for (String key : new String[] {"hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort", "zookeeper.znode.parent"}) {
      client.set(key, utility.getConfiguration().get(key));
    }
    siteFile = folder.newFile("hbase-site.xml");
    try (FileOutputStream out = new FileOutputStream(siteFile)) {
      client.writeXml(out);
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    utility.shutdownMiniCluster();
  }

  static Map<String, double[]> runJob(String simplificationParameters) throws Exception {
    // A separate directory per parameter string, e.g. out2_3.0, because FileOutputFormat refuses
    // an existing output directory.
    File output = new File(folder.getRoot(), "out" + simplificationParameters.replace(' ', '_'));
    String[] args = {"-D", "HBaseConfigurationFile=" + siteFile, "-D", "TableName=mesh", "-D", "ModelID=model1",
        "-D", "AnalysisName=static", "-D", "StepValue=1.0", "-D", "ResultNumber=1", "-D", "ResultType=Scalar",
        "-D", "ResultNumberOfComponents=1", "-D", "simplificationParameters=" + simplificationParameters,
        "-D", "boundingCube=0 0 0 4 4 4", output.getPath()};
    assertEquals(0, ToolRunner.run(new AllaTor(), args));
    Map<String, double[]> lines = new HashMap<String, double[]>();
    // With the default single reducer all lines are in this one file, each as key, tab, value.
    for (String line : Files.readAllLines(new File(output, "part-r-00000").toPath())) {
      String[] keyValue = line.split("\t");
      String[] values = keyValue[1].split(" ");
      double[] numbers = new double[values.length];
      for (int i = 0; i < values.length; i++) {
        numbers[i] = Double.parseDouble(values[i]);
      }
      assertNull(lines.put(keyValue[0], numbers));
    }
    return lines;
  }

  @Test
  public void simplifiesTheMeshOfAllPartitions() throws Exception {
    Map<String, double[]> lines = runJob("2 1.0");
    // Cell 1 averages A (0,0,0) and E (1,1,1) with weight 1 each: 0.5 per axis and result (1+5)/2
    // = 3.
    assertArrayEquals(new double[] {0.5, 0.5, 0.5, 3}, lines.get("1"), 1e-12);
    // B counted once per partition plus G (3,1,0): x (4+4+3)/3, y 1/3, result (2+2+7)/3.
    assertArrayEquals(new double[] {11.0 / 3, 1.0 / 3, 0, 11.0 / 3}, lines.get("2"), 1e-12);
    assertArrayEquals(new double[] {0, 4, 0, 3}, lines.get("3"), 1e-12);
    assertArrayEquals(new double[] {0, 0, 4, 4}, lines.get("5"), 1e-12);
    // Cell 8 holds only F, which has no result, but its tetrahedron still goes there.
    assertArrayEquals(new double[] {0, 0, 0}, lines.get("1 2 3 5"), 0);
    assertArrayEquals(new double[] {0, 0, 0}, lines.get("2 3 5 8"), 0);
    // Four cells and two tetrahedra are expected: A E C D maps to cells 1 1 3 5 and gives no line,
    // and both partition 1 tetrahedra map to 2 3 5 8.
    assertEquals(6, lines.size());
  }

  /**
   * Weights 3 and 1 give x (3*0+1*1)/4 = 0.25 and result (3*1+1*5)/4 = 2.
   */
  @Test
  public void weightsTheBoundaryVertices() throws Exception {
    // A is on the boundary of partition 0 and counts 3, the interior E counts 1.
    assertArrayEquals(new double[] {0.25, 0.25, 0.25, 2}, runJob("2 3.0").get("1"), 1e-12);
  }

} // class AllaTorTest
