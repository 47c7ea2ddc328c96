/*
 * Turns one HBase row, holding a mesh partition's vertex coordinates and tetrahedra, into output
 * for a vertex-clustering simplification. map reads the row's cells into vertex and tetrahedron
 * lists and, when boundary weighting is on, finds the partition's boundary nodes. It fetches the
 * partition's result values through GetPartitionResultsFromHBase and drops each vertex into a cell
 * of a uniform grid over the rescaled bounding cube. Weighted coordinates and results are summed
 * per cell in _cells, and each old vertex ID is mapped to its cell ID in _oldNewVertexIDsMap. It
 * then writes one record per occupied cell and one per tetrahedron whose four nodes land in four
 * different cells, keyed by the remapped tetrahedron.
 */
package allator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;

class CalculateSimplifiedCoordsResultsMapper extends TableMapper<MR_CombinedCellAndElementKeys, MR_CellInfoWithResult> {

  /**
   * Maps a cluster ID to the running weighted sums of coordinates, results and weight for every
   * vertex falling in that grid cell; it is written out and released at the end of map.
   */
  HashMap<Long, MR_CellInfoWithResult> _cells;
  /**
   * Holds the first cluster ID each vertex receives; later calls for the same vertex keep that
   * first entry.
   */
  HashMap<Long, Long> _oldNewVertexIDsMap;  // Old ID, New ID
  ArrayList<long[]> _tetrahedra;
  ArrayList<MeshNode> _vertices;
  /**
   * Node IDs lying on faces met only once among this partition's tetrahedra; non-null only while
   * boundary weighting is on during map.
   */
  HashSet<Long> _listBoundaryNodes;
  static boolean _use_hashmap = true;
  /**
   * Reset on each map call: weighting applies only when the configured boundary weight exceeds
   * 1.0, so a weight of exactly 1.0 turns it off.
   */
  static boolean _use_boundary_weight = false;

  SimplificationParameters _simplificationParameters = new SimplificationParameters();
  Box _boundingCube = new Box();
  DecimationGrid _grid = new DecimationGrid();

  /**
   * Reads the vertex ID as the 8-byte long right after the first '_' in the qualifier. It returns
   * -1 when no '_' exists, because idx then reaches end, or when fewer than 8 bytes follow it;
   * bytes beyond those 8 are ignored.
   */
  long getVertexIDfromQualifier(byte[] qual, int offset, int length) {

    int idx = offset;
    int end = offset + length;

    // skip the prefix up to and including '_'
    for (idx = offset; idx < end; idx++) {
      if (qual[idx] == '_') {
        idx++;
        break;
      }
    }
    // read long long ID
    long vertexID = -1;
    if ( (end - idx) >= 8) {
      vertexID = Bytes.toLong(qual, idx);
    }
    return vertexID;
  } // getVertexIDfromQualifier

  // Clustering Code must be on bounding cube representation ---> rescaled vertex coordinates !
  void accumulateVertexAndResultToDecimationGridAndStoreNewID(Point3D vertex, long oldID, double[] result) {
    // Clustering works on rescaled coordinates, so both the grid cell and the stored sums are in
    // bounding-cube space; the reducer scales the final point back.
    Point3D scaledVertex = _boundingCube.scalePoint(vertex);
    long clusterID = _grid.get_cluster_id(scaledVertex);
    // Cloned so that weighting does not change the caller's array held in the fetched results map.
    double resultWeighted[] = result.clone();
    // A vertex counts once, or with _boundaryWeight when it is a boundary node; coordinates and
    // results are multiplied by the weight and the weight is summed too, so dividing by the summed
    // weight gives a weighted mean. Example: weight 2 on x = 0.5 adds 1.0 to the x sum and 2 to
    // the weight sum.
    double weight = 1.0;
    if (_use_boundary_weight && _listBoundaryNodes.contains(oldID))
      weight = _simplificationParameters._boundaryWeight;

    MR_CellInfoWithResult contents = _cells.get(clusterID);

    for (int idx = 0; idx < resultWeighted.length; idx++) {
      resultWeighted[idx] *= weight;
    }

    // The first vertex in a cell creates its entry from the weighted values; later vertices are
    // added through accumulateInfo.
    if ( contents == null) {
      contents = new MR_CellInfoWithResult(clusterID, scaledVertex._x * weight, scaledVertex._y * weight, scaledVertex._z * weight, weight, resultWeighted);
      _cells.put(clusterID, contents);
    } else {
      contents.accumulateInfo(scaledVertex._x * weight, scaledVertex._y * weight, scaledVertex._z * weight, weight, resultWeighted);
    }

    Long newID = _oldNewVertexIDsMap.get(oldID);

    if (newID == null) {
      _oldNewVertexIDsMap.put(oldID, clusterID);
    }
  }


  /**
   * Records the cell of a vertex that has no result values, so tetrahedra using it can still be
   * remapped, without adding the vertex to any cell sums.
   */
  void storeNewID(Point3D vertex, long oldID) {

    Point3D scaledVertex = _boundingCube.scalePoint(vertex);
    long clusterID = _grid.get_cluster_id(scaledVertex);
    Long newID = _oldNewVertexIDsMap.get(oldID);

    if (newID == null) {
      _oldNewVertexIDsMap.put(oldID, clusterID);
    }

  }

  /**
   * Reads x, y and z as three 8-byte doubles (24 bytes). A shorter value gives null, so map drops
   * the vertex; a longer one only warns and uses the first three. The logged byte count is that of
   * the whole backing array, not length.
   */
  Point3D getCoordinatesFromValue(byte[] data, int offset, int length) {

    int sizeDouble = Double.SIZE / 8;
    int num_doubles = length / sizeDouble;

    if (num_doubles < 3) {
      AllaTor.println("ERROR: number of coords in data = " + num_doubles + " from " + data.length + " bytes, and not 3 !!!");
      return null;
    }

    if (num_doubles > 3) {
      AllaTor.println("WARNING: number of coords in data = " + num_doubles + " from " + data.length + " bytes, and not 3 !!!");
    }

    Point3D coords = new Point3D(-1., -1., -1.);

    coords._x = Bytes.toDouble(data, offset + 0);
    coords._y = Bytes.toDouble(data, offset + 1 * sizeDouble);
    coords._z = Bytes.toDouble(data, offset + 2 * sizeDouble);

    return coords;
  }

  /**
   * Reads the first four 8-byte node IDs. Fewer than 32 bytes gives null, so map skips the
   * element; extra bytes are ignored without notice.
   */
  long[] getConnectivityFromValue(byte[] data, int offset, int length) {

    int sizeLong = Long.SIZE / 8;
    int numNodesInTetrahedron = 4;
    int num_longs = length / sizeLong;

    if (num_longs < numNodesInTetrahedron) {
      AllaTor.println("ERROR: number of nodes per element in data = " + num_longs + " from " + data.length + " bytes, and not 4 (tetrahedron) !!!");
      return null;
    }

    long nodes[] = new long[numNodesInTetrahedron];

    for (int i = 0; i < numNodesInTetrahedron; i++) {
      long nodeID = Bytes.toLong(data, offset + i * sizeLong);
      nodes[i] = nodeID;
    }

    return nodes;
  }

  // Adds the four faces of the tetrahedron; a face already present (shared with another tetrahedron) is removed.
  void addTetrahedronFacesToHash(HashMap<MR_BoundaryTriangle, Integer> trianglesMap, long[] tetrahedronNodes) {

    // put returns the earlier mapping, so a face met a second time is taken out again, and a face
    // stays only when met an odd number of times. Whether two triples with the same nodes in a
    // different order match depends on MR_BoundaryTriangle's equality.
    MR_BoundaryTriangle tri = new MR_BoundaryTriangle(tetrahedronNodes[0], tetrahedronNodes[1], tetrahedronNodes[2]);

    Integer prev = trianglesMap.put(tri, 1);
    if (prev != null) {
      trianglesMap.remove(tri);
    }

    tri = new MR_BoundaryTriangle(tetrahedronNodes[1], tetrahedronNodes[0], tetrahedronNodes[3]);
    prev = trianglesMap.put(tri, 1);
    if (prev != null) {
      trianglesMap.remove(tri);
    }

    tri = new MR_BoundaryTriangle(tetrahedronNodes[2], tetrahedronNodes[1], tetrahedronNodes[3]);
    prev = trianglesMap.put(tri, 1);
    if (prev != null) {
      trianglesMap.remove(tri);
    }

    tri = new MR_BoundaryTriangle(tetrahedronNodes[3], tetrahedronNodes[0], tetrahedronNodes[2]);
    prev = trianglesMap.put(tri, 1);
    if (prev != null) {
      trianglesMap.remove(tri);
    }

  }

// Local contains the faces of the tetrahedrons in the partition, not the faces of the object ...
  HashSet<Long> calculatePartialBoundary() {
    // At a 0.9 load factor, rehashing starts only after about 943,000 entries (1048576 × 0.9).
    HashSet<Long> ret = new HashSet<Long>(1048576, 0.9f); // 1024 * 1024
    HashMap<MR_BoundaryTriangle, Integer> trianglesMap = new HashMap<MR_BoundaryTriangle,  Integer>(1048576, 0.9f);

    for (long[] tetrahedron : _tetrahedra) {
      addTetrahedronFacesToHash(trianglesMap, tetrahedron);

    }

// Iterating over the hash
// Getting the nodes that are aparied once ...
    for (Map.Entry<MR_BoundaryTriangle, Integer> pair : trianglesMap.entrySet()) {
      // put always stores 1, so every surviving entry passes this test; the set removes nodes
      // shared between boundary faces.
      Integer val = pair.getValue();
      if (val.equals(1))  {
        MR_BoundaryTriangle tri = pair.getKey();
        ret.add(tri._n1_org);
        ret.add(tri._n2_org);
        ret.add(tri._n3_org);
      }
    }

    return ret;
  }

/** Maps the partition's table cells (vertex coordinates and tetrahedra connectivity)
 * to
 * <CellID, accumulated coordinates and results> and to simplified tetrahedra.
 * */
@Override
  public void map(ImmutableBytesWritable row_key, Result resultValues,
      Context context) throws InterruptedException, IOException {

    byte[] fullRowKey = row_key.get();
    int row_len = row_key.getLength();
    int row_off = row_key.getOffset();

    // Integer.SIZE / 4 is 8, the hex length of a 32-bit int. The partition ID is decoded from the
    // last 8 characters before row_len, a position computed from the key length alone.
    int hexStrIntegerSize = Integer.SIZE / 4; // String hex from integer has 8 characters
    String strPartitionID = new String(fullRowKey, row_len - hexStrIntegerSize, hexStrIntegerSize);
    int myPartitionID = Bytes.toInt(AllaTor.fromHexString(strPartitionID));

    Configuration conf = context.getConfiguration();
    // Grid set-up is redone on every call from the job configuration: the cube's min and max are
    // rescaled to get the box the grid spans, split into _gridSize cells along each axis.
    _simplificationParameters.fromString(conf.get("simplificationParameters"));
    _boundingCube.fromString(conf.get("boundingCube"));
    _boundingCube.defineScaleData();
    Point3D minScaled = _boundingCube.scalePoint(_boundingCube._min);
    Point3D maxScaled = _boundingCube.scalePoint(_boundingCube._max);
    Box scaledBox = new Box(minScaled, maxScaled);
    _grid.set(scaledBox, _simplificationParameters._gridSize, _simplificationParameters._gridSize, _simplificationParameters._gridSize);
    _use_boundary_weight = (_simplificationParameters._boundaryWeight > 1.0);

    String hbaseConfigurationFile = conf.get("HBaseConfigurationFile");
    String tableName = conf.get("TableName");
    byte[] modelID = Bytes.toBytesBinary(conf.get("ModelID"));
    String analysisName = conf.get("AnalysisName");
    double stepValue = conf.getDouble("StepValue", 0.0);
    int resultNumber = conf.getInt("ResultNumber", 1);
    String resultType = conf.get("ResultType");
    int resultNumberOfComponents = conf.getInt("ResultNumberOfComponents", 1);

    // printf-style qualifier prefix passed to the results fetch, with the result number
    // zero-padded to six digits.
    String qualifierPrefixFormat = "r%06dvl_";
    AllaTor.println("MAPPER:");
    AllaTor.printHeapInfo();

    Cell[] lstValues = resultValues.rawCells();

    // A row with no cells writes nothing.
    if (lstValues.length > 0) {
      if (_use_hashmap)
        _cells = new HashMap<Long, MR_CellInfoWithResult>(65536, 0.9f);
      _tetrahedra = new ArrayList<long[]>();
      _vertices = new ArrayList<MeshNode>();
      _oldNewVertexIDsMap = new HashMap<Long, Long>(2097152, 0.9f);

      for (final Cell cur_cell : lstValues) {

        // The Cell interface has no information about the row key ...
        byte qualPrefix = cur_cell.getQualifierArray()[cur_cell.getQualifierOffset()];

        if (qualPrefix == 'c') {
          //qualifier -> prefix_LongLongBytes
          long vertexID = getVertexIDfromQualifier(cur_cell.getQualifierArray(), cur_cell.getQualifierOffset(), cur_cell.getQualifierLength());
          //value -> 3DoublesBytes
          Point3D coords = getCoordinatesFromValue(cur_cell.getValueArray(), cur_cell.getValueOffset(), cur_cell.getValueLength());

          // A vertex whose coordinates could not be read is not kept, so it gets no cluster and no
          // new ID.
          MeshNode meshNode = new MeshNode(vertexID, coords);
          if (coords != null)
            _vertices.add(meshNode);

        } else if (qualPrefix == 'm') {
          //value -> 4LongBytes
          long[] tetrahedron = getConnectivityFromValue(cur_cell.getValueArray(), cur_cell.getValueOffset(), cur_cell.getValueLength());
          if (tetrahedron != null)
            _tetrahedra.add(tetrahedron);
        } else {
          AllaTor.println("ERROR  wrong qualifier: " + new String(cur_cell.getQualifierArray(), cur_cell.getQualifierOffset(), cur_cell.getQualifierLength()));
        }
      }

      AllaTor.println("My partition is " + myPartitionID + ".");
      AllaTor.println("Got " + _vertices.size() + " vertices.");
      AllaTor.println("Got " + _tetrahedra.size() + " tetrahedra.");
      AllaTor.printHeapInfo();

      // Boundary detection runs before results are fetched, and only when weighting is on;
      // otherwise _listBoundaryNodes stays null and the log line below reports 0.
      if (_use_boundary_weight)
        _listBoundaryNodes = calculatePartialBoundary();

      AllaTor.println("Number of boundary nodes = " + (_listBoundaryNodes == null ? 0 : _listBoundaryNodes.size()) + ".");
      AllaTor.printHeapInfo();

      GetPartitionResultsFromHBase getResults = new GetPartitionResultsFromHBase();
      // Result arrays keyed by vertex ID, looked up for each vertex below.
      HashMap<Long, double[]> resValues = getResults.doGetPartitionResultsFromHBase(hbaseConfigurationFile, tableName, modelID, analysisName, stepValue, myPartitionID, resultNumber, resultType, resultNumberOfComponents, qualifierPrefixFormat);
      AllaTor.println("Number of result values = " + resValues.size() + ".");
      AllaTor.printHeapInfo();

      int numVerticesNotFound = 0;

      for (final MeshNode vertex : _vertices) {

        double[] results = resValues.get(vertex._id);
        if (results == null) {
          // Only the first missing vertex is logged; the total count follows after the loop.
          if (numVerticesNotFound == 0)
          AllaTor.println("Partition: " + myPartitionID + " Result not defined for this vertex: " + vertex._id);
          numVerticesNotFound++;
          storeNewID(vertex._p, vertex._id);
        } else {
          accumulateVertexAndResultToDecimationGridAndStoreNewID(vertex._p, vertex._id, results);
        }
      }

      AllaTor.println("Partition: " + myPartitionID + " Results not defined for " + numVerticesNotFound + " vertices.");
      AllaTor.println("Mapping Old ID to new ID has " + _oldNewVertexIDsMap.size() + " entries.");
      AllaTor.println("Grid has " + _cells.size() + " occupied cells.");
      AllaTor.printHeapInfo();
      AllaTor.println("Freeing some space");
      // Dropping these references lets their memory be reclaimed before the output phase.
      _vertices = null;
      _listBoundaryNodes = null;
      resValues = null;

      // Writting in the mappers ...
      AllaTor.println("Writting cell information.");
      AllaTor.printHeapInfo();
      if (_cells != null) {
        // Each occupied cell is written with its cluster ID as key; cells with the same ID from
        // different partitions are merged by the combiner and reducer.
        for (Map.Entry<Long, MR_CellInfoWithResult> pair : _cells.entrySet()) {
          MR_CellInfoWithResult cellInfo = pair.getValue();
          MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys(pair.getKey());
          if (pair.getKey() == 0) {
            String str = cellInfo.toString();
            AllaTor.println("Cell with ID == 0 ?" + str);
          }
          context.write(key, cellInfo);
        }
      }
      _cells = null;

      // One array is reused for every tetrahedron and overwritten on each pass.
      long[] newTetraNodes = new long[4];

      // Writting in the mappers ...
      AllaTor.println("Writting simplified elements.");
      AllaTor.printHeapInfo();
      // Tetrahedron records carry everything in the key; this zero-weight value with ID -1 is only
      // a placeholder that the combiner and reducer count but do not read.
      double dummyResults[] = new double[resultNumberOfComponents];
      for ( int ir = 0; ir < dummyResults.length; ir++) {
        dummyResults[ir] = 0;
      }
      MR_CellInfoWithResult dummyCellInfo = new MR_CellInfoWithResult(-1, 0, 0, 0, 0, dummyResults);

      // Every node of each tetrahedron needs an entry in _oldNewVertexIDsMap, since unboxing a
      // missing entry throws NullPointerException.
      for (final long[] tetra : _tetrahedra) {
        // get new IDs:
        newTetraNodes[0] = _oldNewVertexIDsMap.get(tetra[0]);
        newTetraNodes[1] = _oldNewVertexIDsMap.get(tetra[1]);
        newTetraNodes[2] = _oldNewVertexIDsMap.get(tetra[2]);
        newTetraNodes[3] = _oldNewVertexIDsMap.get(tetra[3]);

        // A tetrahedron is collapsed when any of its six node pairs share a cell. Example: new IDs
        // 5, 5, 7, 9 collapse on the first test, while 5, 6, 7, 9 pass all six and are written.
        boolean collapsed = false;
        if      (newTetraNodes[0] == newTetraNodes[1]) {
          collapsed = true;
        } else if (newTetraNodes[0] == newTetraNodes[2]) {
          collapsed = true;
        } else if (newTetraNodes[0] == newTetraNodes[3]) {
          collapsed = true;
        } else if (newTetraNodes[1] == newTetraNodes[2]) {
          collapsed = true;
        } else if (newTetraNodes[1] == newTetraNodes[3]) {
          collapsed = true;
        } else if (newTetraNodes[2] == newTetraNodes[3]) {
          collapsed = true;
        }

        // Only tetrahedra whose four nodes fall in different cells are written
        if (!collapsed) {
          // Simplified tetrahedra whose keys compare equal, whether from one partition or several,
          // are grouped into one reducer call.
          MR_SimplifiedTetrahedron simpTetra = new MR_SimplifiedTetrahedron(newTetraNodes);
          MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys(simpTetra);
          context.write(key, dummyCellInfo);
        }

      }

      AllaTor.println("Done.");
      AllaTor.printHeapInfo();
    } // if (lstValues.length > 0)
  } // map


} // class CalculateSimplifiedCoordsResultsMapper
