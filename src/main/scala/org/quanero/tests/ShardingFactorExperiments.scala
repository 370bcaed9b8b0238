/*
 * Measures how the sharding factor given to CartesianScheduler affects runtime on a fixed-size
 * Spark dataset, then times Spark's own cartesian as a baseline. The first loop prints one row per
 * sharding factor, averaged over iterations_per(a) runs. The baseline block runs
 * iterations_per.head times on init_value elements. Defaults live in mutable fields that the
 * chainable setters can replace before main.
 */
package org.quanero.tests

import org.apache.spark.{SparkConf, SparkContext}
import org.quanero.cartesian.CartesianScheduler

object ShardingFactorExperiments {
  // These run at object initialization and turn off Spark's and Akka's logs so only the tables
  // reach stdout.
  org.apache.log4j.Logger.getLogger("org").setLevel(org.apache.log4j.Level.OFF)
  org.apache.log4j.Logger.getLogger("akka").setLevel(org.apache.log4j.Level.OFF)

  // Runs f and returns the elapsed time in milliseconds
  def gettime[A](f: => A): Double = { val s = System.nanoTime; f; (System.nanoTime-s)/1e6 }

  /**
   * One output row per entry here. sharding_per(a) is read with the same index a, so the two
   * arrays hold one entry per sharding factor.
   */
  var iterations_per: Array[Int] = Array(3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3)
  var sharding_per : Array[Int] = Array(150, 200, 250, 300, 350, 400, 1000, 1500, 2000, 3000, 5000, 7000, 20000)
  var num_partitions = 56
  var init_value = 200000
  var linear_rate = 0

  def setIterationsPer(iterations_per: Array[Int]): ShardingFactorExperiments.type = {
    this.iterations_per = iterations_per
    this
  }

  def setShardingFactor(sharding_per: Array[Int]): ShardingFactorExperiments.type = {
    this.sharding_per = sharding_per
    this
  }

  def setInitValue(init_value: Int): ShardingFactorExperiments.type = {
    this.init_value = init_value
    this
  }

  def sum(a: Int, b: Int) : Int = {
    return a + b
  }

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("ShardingFactorExperiments")
    val sc = new SparkContext(conf)

    println("DataSize\tRuntime(ms)\tShardingFactor")

    for( a <- 0 until iterations_per.length) {
      // linear_rate is 0, so every row processes init_value (200000 by default) elements.
      val data_size = (((a+1) * linear_rate)+init_value)
      val data = sc.parallelize((1 to data_size).toVector, num_partitions)

      var time_sum :Double = 0
      for( b <- 0 until iterations_per(a)) {
        time_sum += gettime {
          val ss = new CartesianScheduler(sharding_per(a))
          ss.run(data, sum).count
        }
      }
      // If iterations_per(a) is 0, the loop never runs and 0.0/0 prints NaN.
      println(data_size+"\t"+(time_sum/iterations_per(a))+"\t"+sharding_per(a))
    }

    println("----------------------")
    println("----------------------")
    println("Spark Cartesian")
    println("DataSize\tRuntime(ms)")

    {
      val data_size = init_value
      //Spark Cartesian
      val data = sc.parallelize((1 to data_size).toVector, num_partitions)

      var time_sum :Double = 0
      // head throws if iterations_per is empty.
      for( b <- 0 until iterations_per.head) {
        time_sum += gettime {
          // Indexing lets the filter keep a pair only when the left index is greater, so each
          // unordered pair of distinct elements is counted once. For 200000 elements the count is
          // 200000*199999/2 = 19,999,900,000.
          val zdata = data.zipWithIndex
          zdata.cartesian(zdata).filter{ case (a,b) => a._2 > b._2 }.map(a =>sum(a._1._1, a._2._1)).count
        }
      }

      println(data_size.toString+'\t'+(time_sum/iterations_per.head))
    }
  }
}
