package org.quanero.tests

/**
  * Testing Apache Spark for performing a cartesian join
  * and then mapping a distance over each pair
  *
  */

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.log4j.Logger
import org.apache.log4j.Level

object TestSparkCartesian {

  // Silences Spark and Akka logging so stdout holds only the result table.
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)
 
  /**
    * Measures how long a block takes to run.
    *
    * @param   f   first argument, a block that takes in no parameters and
    *              returns type A.
    * @return      the execution time of the block in milliseconds
    */
  def gettime[A](f: => A) = {
    val s = System.nanoTime
    // Forcing the by-name block here keeps its whole evaluation inside the timed window.
    val ret = f
    (System.nanoTime-s)/1e6
  }

  // Value to use to run experimental batches
  var iterations_per = Array[Int](2, 2, 2)
  var data_files = Array[String]("data-15000", "data-17500", "data")
  var num_partitions = 56

  /**
    * Computes the squared euclidean distance between two vectors
    * @param   a   first argument, a vector of integers
    * @param   b   second argument, a vector of integers
    * @return      the squared distance, or -1.0 if the sizes differ
    */
  def vectorDistance(a: Vector[Int], b: Vector[Int]) = {
    // Empty vectors make reduce throw. Example: (1,2) and (4,6) give 9 + 16 = 25.
    if(a.size == b.size){
      (0 until a.size).map(c => (a(c)-b(c)) * (a(c)-b(c)))
        .reduce((c, d) => c + d)
    } else { 
      -1.0
    }
  }

  /** Our main function where all the action happens
   *
   * @param args  Currently, no command line arguments are set
   */
  def main(args: Array[String]) {
    // Echo the command line arguments
    args.foreach(println)
 
    // START HERE. This is your entry point to Spark
    val conf = new SparkConf().setAppName("ShardingFactorExperiments")
    val sc = new SparkContext(conf)

    println("----------------------")
    println("----------------------")
    println("Spark Cartesian Small")
    println("DataSize\tRuntime(ms)")
    for(a <- 0 until iterations_per.length){
      val inputFile = "file:/home/user/data/reuters/small/"+
        data_files(a)+".csv"
      val data = sc.textFile(inputFile, num_partitions).map(
          _.split(",").map(_.toInt).toVector)
      var time_sum = 0.0
      for(b <- 0 until iterations_per(a)){
        time_sum = time_sum + gettime {
          val zdata = data.zipWithIndex()
          // Keeping only pairs whose left index is greater drops self-pairs and mirrored
          // duplicates: 4 rows give 16 pairs, 6 kept. count() is the action that runs the job.
          zdata.cartesian(zdata).filter{ case (a,b) => a._2 > b._2 }
            .map{ case (a,b) => vectorDistance(a._1, b._1)}.count()
        }
      }
      // Mean time per run; zero iterations would print NaN.
      println(data_files(a)+"\t"+(time_sum/iterations_per(a)))
    }
    
  }

}
