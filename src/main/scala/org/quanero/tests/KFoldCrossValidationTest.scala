/*
 * Runs KFoldCrossValidation with 5 folds on the integers 1 to 1000, scoring each split by the
 * first RDD's sum minus the second's, and prints each returned score.
 */
package org.quanero.tests

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkContext,SparkConf}
import org.quanero.util.KFoldCrossValidation

object KFoldCrossValidationTest extends  App {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  val conf = new SparkConf().setAppName("KFoldCrossValidationTest")
  val sc = new SparkContext(conf)
  val data = sc.parallelize(1 to 1000)

  /**
   * Spark's reduce throws on an empty RDD, so both RDDs passed in must be non-empty.
   */
  def testFunction(r1:RDD[Int],r2:RDD[Int]):Int = {
    val sum1 = r1.reduce(_ + _)
    val sum2 = r2.reduce(_ + _)
    sum1-sum2
  }

  KFoldCrossValidation.kFoldValidation[Int, Int](5,data,testFunction).foreach(println)

}
