/*
 * Command-line example that mines frequent itemsets with Apriori from a text file of
 * space-separated transactions, derives association rules from them, and prints each rule and then
 * the number of rules.
 */
package org.quanero.tests

import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.log4j.Logger
import org.apache.log4j.Level
import org.quanero.fpm.Apriori
import org.quanero.fpm.Collection._

/**
 * Example of the library: mines frequent itemsets with Apriori, then association rules from them.
 */
object AprioriRules {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriRules")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 3) {
      val transactions: RDD[Array[String]] = sc.textFile(args(0)).map(_.split(" "))
      val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
      val rules = fp.generateAssociationRules(args(2).toDouble).collect()

      rules.foreach(println)
      println(rules.length)

    } else {

      println("Expected input parameters: <filePath> <minSupport> <minConfidence>")

    }
  }
}
