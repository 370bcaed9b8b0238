/*
 * Builds forty random integers in four separated groups, parallelizes them as a Spark RDD, runs
 * clusterList's discretize on it and collects the result to the driver.
 */
package org.quanero.tests

import org.apache.spark.{SparkConf, SparkContext}
import org.quanero.util.clusterList
object DiscretizationTest {
  def main(args: Array[String]) {

    // No master is set here, so it must come from the launch configuration.
    val conf = new SparkConf().setAppName("HPGrowthTests")
    val sc = new SparkContext(conf)

    val r = new scala.util.Random()

    // Four groups of ten draws fall in the ranges 0-9, 15-24, 30-39 and 45-54, leaving gaps
    // between groups.
    val list1 = Stream.continually(r.nextInt(10)).take(10).toList
    val list2 = Stream.continually(r.nextInt(10) + 15).take(10).toList
    val list3 = Stream.continually(r.nextInt(10) + 30).take(10).toList
    val list4 = Stream.continually(r.nextInt(10) + 45).take(10).toList

    // Concatenation keeps the groups in ascending order, giving forty values.
    val dataSet = list1 ::: list2 ::: list3 ::: list4
    val test = new clusterList(sc.parallelize(dataSet)).discretize().collect()

  }
}
