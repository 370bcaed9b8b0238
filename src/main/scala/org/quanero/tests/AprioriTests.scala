/*
 * Spark command-line entry points that load transactions, mine frequent itemsets with Apriori at
 * the minimum support given as the second argument, and then print the count, time the run or save
 * the result. Each one checks the argument count before reading any data and prints a usage line
 * when it differs. The first four read a text file with one space-separated transaction per line.
 * The last two read an object file of keyed Int arrays and keep only the records whose key ends in
 * 1.
 */
package org.quanero.tests

import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.log4j.Logger
import org.apache.log4j.Level
import org.quanero.fpm.Apriori
import org.quanero.util.Time

object AprioriTests {
  // Runs when the object is first initialised as main is entered, so Spark and Akka logging is
  // silenced before the SparkContext starts.
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriTests")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 2) {
      // String.split treats the space as a regex, so "a  b" yields a, an empty item and b; each
      // line becomes one transaction.
      val transactions: RDD[Array[String]] = sc.textFile(args(0)).map(_.split(" "))
      val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
      
      println(fp.count)

    } else {

      println("Expected input parameters: <filePath> <minSupport>")

    }
  }
}

object AprioriTests2 {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriTests")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 2) {
      val transactions: RDD[Array[String]] = sc.textFile(args(0)).map(_.split(" "))

      // The mining run and its count are handed to Time.printtime as one block, together with the
      // argument 3.
      Time.printtime({
        val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
        println(fp.count)
      }, 3)

    } else {

      println("Expected input parameters: <filePath> <minSupport>")

    }
  }
}

object AprioriSaveObject {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriTests")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 3) {
      val transactions: RDD[Array[String]] = sc.textFile(args(0)).map(_.split(" "))
      val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
      // Spark refuses to write when the output directory already exists, so a rerun with the same
      // third argument fails.
      fp.saveAsObjectFile(args(2))

    } else {

      println("Expected input parameters: <filePath> <minSupport> <outputFilePath>")

    }
  }
}

object AprioriSaveText {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriTests")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 3) {
      val transactions: RDD[Array[String]] = sc.textFile(args(0)).map(_.split(" "))
      val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
      fp.saveAsTextFile(args(2))

    } else {

      println("Expected input parameters: <filePath> <minSupport> <outputFilePath>")

    }
  }
}

object AprioriMattsFormatTextFile {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriTests")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 3) {
      // Keeps records whose key triple has third element 1 and drops the key: ((4,7,1),
      // Array(3,5)) yields Array(3,5), while ((4,7,0), ...) is discarded.
      val transactions: RDD[Array[Int]] = sc.objectFile[((Int, Int, Int), Array[Int])](args(0)).filter(x => x._1._3 == 1).map(x => x._2)
      val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
      fp.saveAsTextFile(args(2))

    } else {

      println("Expected input parameters: <filePath> <minSupport> <outputFilePath>")

    }
  }
}

object AprioriMattsFormatObjectFile {
  Logger.getLogger("org").setLevel(Level.OFF)
  Logger.getLogger("akka").setLevel(Level.OFF)

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName("AprioriTests")

    val sc = new SparkContext(conf)

    // Data from file
    if (args.length == 3) {
      val transactions: RDD[Array[Int]] = sc.objectFile[((Int, Int, Int), Array[Int])](args(0)).filter(x => x._1._3 == 1).map(x => x._2)
      val fp = new Apriori().setMinSupport(args(1).toDouble).run(transactions)
      fp.saveAsObjectFile(args(2))

    } else {

      println("Expected input parameters: <inputFilePath> <minSupport> <outputFilePath>")

    }
  }
}
