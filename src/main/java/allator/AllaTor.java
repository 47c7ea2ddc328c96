package allator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Starts the simplification job: every mesh partition row of the model is clustered on the grid
 * and the simplified vertices and tetrahedra are written as text into the output directory. The
 * settings come as -D options under the keys the mapper and reducer read.
 */
class AllaTor extends Configured implements Tool {

  static void println(String str) {
    System.out.println(str);
  }

  static void printHeapInfo() {
    Runtime runtime = Runtime.getRuntime();
    long mb = 1024 * 1024;
    println("Heap: used " + (runtime.totalMemory() - runtime.freeMemory()) / mb + " MB, total "
        + runtime.totalMemory() / mb + " MB, max " + runtime.maxMemory() / mb + " MB.");
  }

  // Two hex digits a byte, either case.
  static byte[] fromHexString(String hex) {
    return Bytes.fromHex(hex);
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new AllaTor(), args));
  }

  @Override
  public int run(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: AllaTor -D HBaseConfigurationFile=hbase-site.xml -D TableName=t -D ModelID=m"
          + " -D AnalysisName=a -D StepValue=s -D ResultNumber=n -D ResultType=type -D ResultNumberOfComponents=c"
          + " -D simplificationParameters=\"gridSize boundaryWeight\" -D boundingCube=\"minX minY minZ maxX maxY maxZ\""
          + " outputDirectory");
      return 2;
    }
    // The scan reaches the same HBase as GetPartitionResultsFromHBase.
    Configuration conf = HBaseConfiguration.create(getConf());
    conf.addResource(new Path(conf.get("HBaseConfigurationFile")));
    Job job = Job.getInstance(conf, "allator");
    job.setJarByClass(AllaTor.class);

    // No batching: one map() call must get a whole partition row.
    Scan scan = new Scan();
    scan.addFamily(Bytes.toBytes("M"));
    scan.setStartStopRowForPrefixScan(Bytes.toBytesBinary(conf.get("ModelID")));
    TableMapReduceUtil.initTableMapperJob(conf.get("TableName"), scan, CalculateSimplifiedCoordsResultsMapper.class,
        MR_CombinedCellAndElementKeys.class, MR_CellInfoWithResult.class, job);
    job.setCombinerClass(CalculateSimplifiedCoordsResultsCombiner.class);
    job.setReducerClass(CalculateSimplifiedCoordsResultsReducer.class);
    job.setOutputKeyClass(MR_CombinedCellAndElementKeys.class);
    job.setOutputValueClass(Point3DWithResults.class);
    FileOutputFormat.setOutputPath(job, new Path(args[0]));
    return job.waitForCompletion(true) ? 0 : 1;
  }

} // class AllaTor
