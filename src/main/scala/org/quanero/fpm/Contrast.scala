/*
 * Compares two classes' frequent itemsets: each becomes a ContrastSet keyed by its items, with
 * support as freq over that class's population size. Sets sharing items merge into one
 * ContrastItem, which the model extends with growth, lift, support difference and confidence. run
 * reads the class names, so call setClassNames first.
 */
package org.quanero.fpm
import org.apache.spark.Logging
import org.apache.spark.rdd.RDD
import scala.reflect.ClassTag

class Contrast[Item: ClassTag](class1: RDD[FreqItemset[Item]], populationSize1: Long, class2: RDD[FreqItemset[Item]], populationSize2: Long) extends Logging with Serializable {
  var className1: String = "class1"
  var className2: String = "class2"
  def setClassNames(c1n: String, c2n: String): this.type = {
    className1 = c1n
    className2 = c2n
    this
  }
  def run(): ContrastModel[Item] = {
    //model contrast sets per class
    val x1 = class1.map(a => (a.items, new ContrastSet(className1, populationSize1, a.freq.toDouble / populationSize1, a.UIC_transactions.size.toDouble / populationSize1,variance(a.freq.toDouble / populationSize1, a.transactions.size), 0, 0, 0, 0)))
      .union(class2.map(a => (a.items, new ContrastSet(className2, populationSize2, a.freq.toDouble / populationSize2, a.UIC_transactions.size.toDouble / populationSize2,variance(a.freq.toDouble / populationSize2, a.transactions.size), 0, 0, 0, 0))))

    //merge contrast sets from different classes
    // groupByKey gives no order, so the sets are put in class order before building the item.
    val contrastItems = x1.groupByKey.map { a =>
      // Sorting on a Boolean puts false first, so the className1 set lands at index 0.
      val b = a._2.toVector.sortBy(_.class_name != className1)
      if (b.size > 1)
        new ContrastItem(a._1, b(0), b(1))
      else if (b(0).class_name == className1)
        // An itemset found in only one class gets an empty set for the other.
        new ContrastItem(a._1, b(0), new ContrastSet())
      else
        new ContrastItem(a._1, new ContrastSet(), b(0))
    }
    //calculate growth, lift, support difference and confidence
    (new ContrastModel(contrastItems, className1, className2)).growth.lift.supportDifference.confidence
  }
  
  /**
   * Variance of count ones among count/support values, e.g. support 0.25, count 2 gives (2·0.5625
   * + 6·0.0625)/8 = 0.1875.
   */
  def variance(support:Double, count:Int):Double = {
    var msd = 0.0
    for(i <- 0 until count) {
      msd += (1-support)*(1-support)
    }
    for(i <- 0 until math.round(count/support - count).toInt){
      msd += (0-support)*(0-support)
    }
    msd/ (count/support)
  }
}
