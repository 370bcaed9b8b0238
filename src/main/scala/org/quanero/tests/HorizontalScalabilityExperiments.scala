/*
 * Times a CartesianScheduler run over Spark data and prints one tab-separated row per sharding
 * factor. main can override the mutable field defaults from positional arguments: partitions,
 * initial size, iteration count and sharding factors. For each index a, it builds an RDD of
 * 1..data_size and runs the scheduler with sum iterations_per(a) times. It then prints the mean
 * elapsed milliseconds.
 */
package org.quanero.tests

import org.apache.spark.{SparkConf, SparkContext}
import org.quanero.cartesian.CartesianScheduler

object HorizontalScalabilityExperiments {
  // These run once when the object initializes, before main, and turn off Spark's and Akka's log
  // output so only the result table reaches stdout.
  org.apache.log4j.Logger.getLogger("org").setLevel(org.apache.log4j.Level.OFF)
  org.apache.log4j.Logger.getLogger("akka").setLevel(org.apache.log4j.Level.OFF)

  // Runs f and returns the elapsed time in milliseconds
  def gettime[A](f: => A): Double = { val s = System.nanoTime; f; (System.nanoTime-s)/1e6 }

  var iterations_per: Array[Int] = Array(3, 3, 3)
  var iterations = 3
  var sharding_per : Array[Int] = Array(100, 300, 500)
  var num_partitions = 56
  var init_value = 50000
  var linear_rate = 0

  def setIterationsPer(iterations_per: Array[Int]): HorizontalScalabilityExperiments.type = {
    this.iterations_per = iterations_per
    this
  }

  def setShardingFactor(sharding_per: Array[Int]): HorizontalScalabilityExperiments.type = {
    this.sharding_per = sharding_per
    this
  }

  def setInitValue(init_value: Int): HorizontalScalabilityExperiments.type = {
    this.init_value = init_value
    this
  }

  def sum(a: Int, b: Int) : Int = {
    return a + b
  }

  def main(args: Array[String]): Unit = {
    println("ARGS")
    args.foreach(println)
    println("ARGS")
    val conf = new SparkConf().setAppName("ShardingFactorExperiments")
    val sc = new SparkContext(conf)

    println("ARGS")

    if (args.length > 0) {
      num_partitions = args(0).toInt
    }

    if (args.length > 1) {
      init_value = args(1).toInt
    }

    // Iterations and sharding factors are read only when at least one factor follows, so with
    // exactly three arguments args(2) is ignored. iterations_per is rebuilt so its length matches
    // sharding_per.
    if(args.length > 3) {
      iterations = args(2).toInt
      sharding_per = args.slice(3, args.size).map(_.toInt)
      iterations_per = (0 until sharding_per.size).map(a => iterations).toArray
    }

    println("ARGS")
    println("DataSize\tRuntime(ms)\tShardingFactor")

    for( a <- 0 until iterations_per.length) {
      // With linear_rate at 0, every row uses init_value; with rate 100 and init 50000, row a=1
      // would use 50200 elements.
      val data_size = (((a+1) * linear_rate)+init_value)
      val data = sc.parallelize((1 to data_size).toVector, num_partitions)

      var time_sum :Double = 0
      for( b <- 0 until iterations_per(a)) {
        // count forces the lazy RDD work to run inside the timed block, and scheduler construction
        // is timed as well.
        time_sum += gettime {
          val ss = new CartesianScheduler(sharding_per(a))
          ss.run(data, sum).count
        }
      }
      println(data_size+"\t"+(time_sum/iterations_per(a))+"\t"+sharding_per(a))
    }
  }
}
