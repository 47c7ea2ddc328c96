package allator;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

class GetPartitionResultsFromHBase {

  /**
   * Reads the partition's results row, keyed model ID + analysis name + step value + partition ID
   * as 8 hex digits, family 'R'. Each qualifier made of the result's prefix and an 8-byte vertex ID
   * gives that vertex's components. Returns vertex ID -> components; empty when there is no row.
   * The result type takes no part in the lookup.
   */
  HashMap<Long, double[]> doGetPartitionResultsFromHBase(String hbaseConfigurationFile, String tableName, byte[] modelID,
      String analysisName, double stepValue, int partitionID, int resultNumber, String resultType,
      int resultNumberOfComponents, String qualifierPrefixFormat) throws IOException {

    Configuration conf = HBaseConfiguration.create();
    conf.addResource(new Path(hbaseConfigurationFile));
    byte[] rowKey = Bytes.add(Bytes.add(modelID, Bytes.toBytes(analysisName)), Bytes.toBytes(stepValue),
        Bytes.toBytes(String.format("%08x", partitionID)));
    byte[] prefix = Bytes.toBytes(String.format(qualifierPrefixFormat, resultNumber));
    int sizeDouble = Double.SIZE / 8;

    HashMap<Long, double[]> results = new HashMap<Long, double[]>();
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Table table = connection.getTable(TableName.valueOf(tableName))) {
      Result row = table.get(new Get(rowKey).addFamily(Bytes.toBytes("R")));
      for (final Cell cell : row.rawCells()) {
        byte[] qualifier = CellUtil.cloneQualifier(cell);
        if (Bytes.startsWith(qualifier, prefix)) {
          double[] values = new double[resultNumberOfComponents];
          for (int i = 0; i < values.length; i++) {
            values[i] = Bytes.toDouble(cell.getValueArray(), cell.getValueOffset() + i * sizeDouble);
          }
          results.put(Bytes.toLong(qualifier, prefix.length), values);
        }
      }
    }
    return results;
  }

} // class GetPartitionResultsFromHBase
