/*
 * Command-line Spark entry points that each read transactions from text files, one per line with
 * items separated by single spaces, and set up an HPGrowth miner with a minimum support fraction.
 * Each entry point times one operation with Time.gettime. The operations are maximal, closed or
 * all-frequent itemset mining, a Contrast model built from two datasets, HP-forest construction,
 * distributed search, and deletion from HP trees. Each object silences the org and akka loggers
 * when it is first loaded. It checks the exact argument count first and prints a usage line when
 * the count is wrong.
 */
package org.quanero.tests
import org.apache.log4j.Logger
import org.apache.log4j.Level
import org.apache.spark._
import org.apache.spark.SparkContext._
import org.quanero.fpm.{Contrast, HPGrowth, HPTreeBuilder}
import org.quanero.util.Time

object FHPGrowthTest {

  // Turning these loggers off also mutes everything Spark logs under org.apache, so the console
  // shows mostly the printed results and timings.
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==2){
      // Splitting on a single space means two adjacent spaces produce an empty-string item in that
      // transaction.
      val data = sc.textFile(args(0)).map(_.split(" "))
      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)

      // The timed block runs through collect and printing, so the reported time includes writing
      // the patterns to stdout.
      val timer = Time.gettime(
      {//Start timer
      val searchresult = hpgrowth.getMaximalpattern(data)
      // count and collect are separate Spark actions, so the mining lineage runs for each one
      // unless the returned RDD is persisted.
      val numPatterns = searchresult.count()
      val patterns = searchresult.collect()
      //End timer

      //Printing Result to Std out.
      patterns.foreach{ x => println(x.mkString(","))}
      println(s"Number of maximal patterns: $numPatterns")}
      )
      println(s"Total time: $timer")
    }
    else {
      println("Expected input parameters: <filePath> <minSupport>")
    }
  }
}

object FHPGrowthAllClosed {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==2){
      val data = sc.textFile(args(0)).map(_.split(" "))
      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)

      val timer = Time.gettime(
      {//Start timer
      val finalresult = hpgrowth.getClosedpattern(data)
      val numPatterns = finalresult.count()

      //End timer
      //Printing Result to Std out.
      finalresult.collect().foreach{ x => println("itemset: " + x._1.mkString(",")+ " Transaction: "+  x._2+ " frequency: "+ x._3)}
      println(s"Number of all closed-frequent patterns: $numPatterns")
      }
      )
      println(s"Total time: $timer")
    }
    else {
      println("Expected input parameters: <filePath> <minSupport>")
    }
  }
}

object FHPGrowthAllFrequent {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==2){
      val data = sc.textFile(args(0)).map(_.split(" "))
      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)

      val timer = Time.gettime(
      {//Start timer
      val finalresult = hpgrowth.getAllFrequentItem(data)
      val numPatterns = finalresult.count()

      //End timer
      //Printing Result to Std out.
      finalresult.collect().foreach{ x => println("itemset: " + x._1.mkString(",")+ " Transaction: "+  x._2+ " frequency: "+ x._3)}
      println(s"Number of all frequent patterns: $numPatterns")
      }
      )
      println(s"Total time: $timer")
    }
    else {
      println("Expected input parameters: <filePath> <minSupport>")
    }
  }
}

object FHPGrowthContrast {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==3){
      val data_first = sc.textFile(args(0)).map(_.split(" "))
      val data_second = sc.textFile(args(1)).map(_.split(" "))
      // Two independent miners are created with the same support fraction, so each dataset is
      // formatted with its own instance.
      val hpgrowth_first = new HPGrowth()
        .setMinSupport(args(2).toDouble)
      val hpgrowth_second = new HPGrowth()
        .setMinSupport(args(2).toDouble)

      val timer = Time.gettime(
      {//Start timer
      val frequent_first = hpgrowth_first.formatforcontrast(data_first)
      val frequent_second = hpgrowth_second.formatforcontrast(data_second)

      // Each call in the chain is applied to the Contrast value returned by the previous one. The
      // two counts are the transaction totals of each file, and each needs its own pass over that
      // file.
      val conModel = new Contrast(frequent_first, data_first.count() , frequent_second, data_second.count()).run().growth(data_first,data_second).lift().supportDifference().confidence()

      val numPatterns = conModel.contrastItems.count()

      //End timer
      //Printing Result to Std out.
      conModel.contrastItems.sortBy(_.class1.growth, false).collect().foreach(println)
      println(s"Number of contrast patterns: $numPatterns")
      }
      )
      println(s"Total time: $timer")
    }
    else {
      println("Expected input parameters: <filePath1> <filePath2> <minSupport>")
    }
  }
}

object FHPGrowthTimeTest {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==5){
      // Items are parsed to Int. A non-numeric token throws NumberFormatException when an action
      // first evaluates this RDD.
      val data = sc.textFile(args(0)).map(_.split(" ").map(_.toInt).toVector)
      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)

      // Nodes are ordered by ascending candidateTransactions size, and the forest is built outside
      // the timer. Only the configured distributed search and its count are measured.
      val hpnodes = hpgrowth.getHPNodes(data).sortWith(_.candidateTransactions.size < _.candidateTransactions.size)
      val hpforest = hpgrowth.getHPForest(hpnodes)

      val timer = Time.gettime({
        hpgrowth.setSplitThreshold(args(2).toDouble)
          .setMaxSplitDepth(args(3).toInt)
          .setTopKPercent(args(4).toDouble)
          .distributedSearch(data.context, hpforest, hpnodes, queryItem = -1)
          .count()
      })

      // One tab-separated row is printed per run: the five arguments followed by the elapsed time.
      println(s"${args.mkString("\t")}\t$timer")
    }
    else {
      println("Expected input parameters: <filePath> <minSupport> <splitThreshold> <maxSplitDepth> <topKPercent>")
    }
  }
}

object FHPTreeBuildTest {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==2){
      val data = sc.textFile(args(0)).map(_.split(" ").map(_.toInt).toVector)
      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)
      val hpnodes = hpgrowth.getHPNodes(data).sortWith(_.candidateTransactions.size < _.candidateTransactions.size)
      // getHPNodes runs before the timer, so this measures forest construction alone.
      val timer = Time.gettime({
        hpgrowth.getHPForest(hpnodes)
      })

      println(s"${args.mkString("\t")}\t$timer")
    }
    else {
      println("Expected input parameters: <filePath> <minSupport>")
    }
  }
}

object FHPGrowthTimeSearchTest {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==5){
      val data = sc.textFile(args(0)).map(_.split(" ").map(_.toInt).toVector)
      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)

      val hpnodes = hpgrowth.getHPNodes(data).sortWith(_.candidateTransactions.size < _.candidateTransactions.size)
      val hpforest = hpgrowth.getHPForest(hpnodes)

      // Every HP node is searched separately with its own item as the query. The setters are
      // reapplied each time with the same arguments.
      val results = hpnodes.map{ hpnode =>
        // A var is used because the count is assigned inside the closure handed to Time.gettime,
        // which returns only the time.
        var numPatterns = 0L
        println(s"Search: ${hpnode.item}")
        val time = Time.gettime({
          numPatterns = hpgrowth
            .setSplitThreshold(args(2).toDouble)
            .setMaxSplitDepth(args(3).toInt)
            .setTopKPercent(args(4).toDouble)
            .distributedSearch(data.context, hpforest, hpnodes, hpnode.item)
            .count()
        })

        println(s"${hpnode.item} - $numPatterns - $time")
        (hpnode, numPatterns, time)
      }

      // Times are sorted descending and half are dropped. For [9,7,5,3,1], dropping 2 leaves 5.
      // For [8,6,4,2], dropping 2 gives 4, the lower middle value. With no HP nodes, head throws
      // NoSuchElementException.
      val median = results.map(_._3).sortWith(_ > _).drop(results.length/2).head
      // In descending order the head is the largest search time and the last element is the
      // smallest.
      val max = results.map(_._3).sortWith(_ > _).head
      val min = results.map(_._3).sortWith(_ > _).last

      println(s"${args.mkString("\t")}\t$min\t$max\t$median")
    }
    else {
      println("Expected input parameters: <filePath> <minSupport> <splitThreshold> <maxSplitDepth> <topKPercent>")
    }
  }
}

object HPTreeDeleteTest {

  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]) {

    //Initialize a basic SparkContext configuration
    val conf = new SparkConf().setAppName("HPGrowthSearchExperiment")

    //Initialize a SparkContext
    val sc = new SparkContext(conf)

    if(args.length==2){

      val data = sc.textFile(args(0)).map(_.split(" ").map(_.toInt).toVector)

      val hpgrowth = new HPGrowth()
        .setMinSupport(args(1).toDouble)
      // The fraction becomes an absolute count rounded up. For 1000 transactions, 0.025 gives 25,
      // while 0.0255 gives 25.5 and then 26.
      val msc = math.ceil(data.count() * args(1).toDouble).toLong

      val hpnodes = hpgrowth.getHPNodes(data).sortWith(_.candidateTransactions.size < _.candidateTransactions.size)

      // The forest is built directly from HPTreeBuilder with the absolute support count instead of
      // through hpgrowth.getHPForest.
      val hpforest = new HPTreeBuilder(hpnodes).setMinSupportCount(msc).buildForest()

      println(s"# of HPNodes: ${hpnodes.size}")

      // Printing every tree before the deletion gives a JSON snapshot to compare with the output
      // after it.
      hpforest.foreach(a => println(a.printTreeJSON))

      // The first node after the ascending sort, the one with the fewest candidate transactions,
      // is removed from every tree. An empty node list makes head throw.
      hpforest.foreach(_.delete(hpnodes.head))

      hpforest.foreach(a => println(a.printTreeJSON))
    }
    else {
      println("Expected input parameters: <filePath> <minSupport>")
    }
  }
}
