/*
 * Computes contrast measures for itemsets that are compared between two named classes. Each
 * element of the contrastItems RDD has an item plus class1 and class2 ContrastSet records. Each
 * measure method maps the RDD, sets fields on those records in place (growth, lift, support_diff,
 * confidence, UIC values), reassigns contrastItems and returns this, so calls can be chained. The
 * two-argument growth and UICgrowth first fill in the side that has no data from raw transactions,
 * then compute ratios. Because the map is lazy, the changes happen only when the RDD is evaluated.
 */
package org.quanero.fpm

import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

/**
  * Contrast Model for contrast data mining
  */
class ContrastModel[I: ClassTag] (var contrastItems: RDD[ContrastItem[I]], class1Name: String, class2Name: String) extends Serializable {

  /**
    * Significant Test of x1 and x2
    * Whether the supports for the itemset differ significantly between Group 1 and Group 2
    *
    * statistically significant when z is > 1.96
    */
  def significant(class1: (Long, Double, Double), class2: (Long, Double, Double)): Boolean = {
    // Each tuple is read as (population size, proportion, variance term), and n is the first value
    // divided by the second. Example: (100, 0.2, 0.2) and (50, 0.1, 0.1) give n1 = 500 and n2 =
    // 500, so z = 0.1 / sqrt(0.0006), about 4.08, which returns true.
    val n1 = class1._1 / class1._2
    val n2 = class2._1 / class2._2
    val z = Math.abs((class1._2 - class2._2) / Math.sqrt( (class1._3 / n1) + (class2._3 / n2)))
    z > 1.96
  }
  def significant(class1: (Long, Double, Double)): Boolean = {
    val n1 = class1._1 / class1._2
    // One-sample form. Example: (100, 0.2, 0.2) gives n1 = 500 and z = 0.2 / 0.02 = 10.
    val z = (class1._2) / Math.sqrt( (class1._3 / n1))
    z > 1.96
  }

  /**
    * Get growth of x1 and x2
    * If x2 is 0, then growth is positive infinity
    */
  def growthRate(support1: Double, support2: Double): Double = {
    // Plain Double division: a zero support2 gives Infinity when support1 is positive, and NaN
    // when support1 is also zero.
    support1 / support2
  }

  /**
    * Get growth for all contrast sets
    *
    */
  def growth(): this.type = {
    contrastItems = contrastItems.map(a => {
      // An item whose class2 equals a fresh ContrastSet is treated as seen only in class 1.
      if (a.class2 == new ContrastSet()) {
        val significantTest = significant((a.class1.population_size, a.class1.support, a.class1.support))
        a.class1.growth= Double.PositiveInfinity
        (a, significantTest)
      } else {
        val significantTest = significant((a.class1.population_size, a.class1.support, a.class1.support), (a.class2.population_size, a.class2.support, a.class2.support))
        // The larger support goes on top, so the dominant side gets a growth of at least 1 and the
        // other side gets its reciprocal. Example: 0.3 vs 0.1 gives 3.0 and about 0.333. Equal
        // supports take the else branch and give 1 on both sides.
        if (a.class1.support > a.class2.support) {
          val growth = growthRate(a.class1.support, a.class2.support)
          a.class1.growth = growth
          a.class2.growth = 1 / growth
          (a, significantTest)
        } else {
          val growth = growthRate(a.class2.support, a.class1.support)
          a.class1.growth = 1 / growth
          a.class2.growth = growth
          (a, significantTest)
        }
      }
    }).map(_._1)
    this
  }

  /**
    * Get UIC growth for all contrast sets
    *
    */
  def UICgrowth(class1: RDD[(Int, Array[I])], population1_size: Long,
                class2: RDD[(Int, Array[I])], population2_size: Long): this.type = {
    // Both transaction RDDs are collected to the driver, and the arrays travel inside the map
    // closure to every task.
    val c1 = class1.collect()
    val c2 = class2.collect()
    contrastItems = contrastItems.map(a => {
      // Get UIC presence
      if (a.class1.class_name == class1Name) {
        // An item already labelled with class1Name gets its class2 side filled in; any other item
        // gets its class1 side filled.
        a.class2.population_size = population2_size
        a.class2.UIC_support =
          // Counts the distinct ids that have at least one row containing every element of the
          // item. Example: rows (1,[a,b]), (1,[a,b,c]) and (2,[a]) with item {a,b} match one id,
          // giving 1 / population2_size.
          c2.filter(b => b._2.toSet.intersect(a.item).size == a.item.size)
                        .groupBy(b => b._1).mapValues(_.length).size / population2_size.toDouble
        a.class2.class_name = class2Name
      } else {
        a.class1.population_size = population1_size
        a.class1.UIC_support =
          c1.filter(b => b._2.toSet.intersect(a.item).size == a.item.size)
            .groupBy(b => b._1).mapValues(_.length).size / population1_size.toDouble
        a.class1.class_name = class1Name
      }

      // Merge result
      if (a.class2.UIC_support > 0) {
        a.class1.UIC_growth = growthRate(a.class1.UIC_support, a.class2.UIC_support)
        a.class2.UIC_growth = growthRate(a.class2.UIC_support, a.class1.UIC_support)
      } else {
        val significantTest = significant((a.class1.population_size, a.class1.support, a.class1.support))
        a.class1.UIC_growth = Double.PositiveInfinity
      }
      a
    })

    this
  }
  /**
    * Get growth for all class two
    *
    */
  def growth(class1: RDD[Array[I]], class2: RDD[Array[I]]): this.type = {
    // Builds a broadcast inverted index that maps each item to the set of row indices containing
    // it.
    var c1 = class1.context.broadcast(class1.zipWithIndex().flatMap(a => a._1.map(b => (b, a._2))).groupByKey().map(a => (a._1, a._2.toSet)).collect().toMap)
    var c2 = class2.context.broadcast(class2.zipWithIndex().flatMap(a => a._1.map(b => (b, a._2))).groupByKey().map(a => (a._1, a._2.toSet)).collect().toMap)
    var population1_size = class1.count().toDouble
    var population2_size = class2.count().toDouble
    contrastItems = contrastItems.map(a => {
      if (a.class1.class_name == class1Name && a.class2.class_name == "") {
        a.class2.population_size = population2_size.toLong
        a.class2.support =
          // Support is the size of the intersection of the index sets of all the item's elements,
          // divided by the row count. Example: a→{0,2,3} and b→{2,3,4} with 5 rows give 0.4.
          // Unknown elements map to an empty set, which gives 0.
          a.item.map(b => c2.value.getOrElse(b, Set[Long]())).reduce((x, y) => x.intersect(y)).size / population2_size.toDouble
        a.class2.class_name = class2Name
      } else if (a.class1.class_name == "" && a.class2.class_name == class2Name) {
        a.class1.population_size = population1_size.toLong
        a.class1.support =
          a.item.map(b => c1.value.getOrElse(b, Set[Long]())).reduce((x, y) => x.intersect(y)).size / population1_size.toDouble
        a.class1.class_name = class1Name
      }

      // A zero class-2 support sets class 1 to Infinity and class 2 to 0.
      if (a.class2.support > 0) {
        a.class1.growth = growthRate(a.class1.support, a.class2.support)
        a.class2.growth = growthRate(a.class2.support, a.class1.support)
      } else {
        val significantTest = significant((a.class1.population_size, a.class1.support, a.class1.support))
        a.class1.growth = Double.PositiveInfinity
        a.class2.growth = 0
      }
      a
    })
    this
  }

  /**
    * Get lift value given count and support of x1 and x2
    * If frequency of x1(support1) is 0, then lift is 0
    */
  def getLift(support1: Double, support2: Double, group1Size: Long, group2Size: Long): Double = {
    // Example: support1 0.2 with size 100 and support2 0.1 with size 300 give D = 400, counts 20
    // and 30, and a lift of 80 / 50 = 1.6. Two zero supports give NaN.
    val D = group1Size + group2Size
    val count1 = support1 * group1Size
    val count2 = support2 * group2Size
    (support1 * D) / (count1 + count2)
  }
  def getLift(support1: Double, group1Size: Long, populationSize: Long): Double = {
    // For a nonzero support this reduces to populationSize / group1Size.
    val count1 = support1 * group1Size
    (support1 * populationSize) / (count1)
  }
  /**
    * Get lift value of all contrast sets
    */
  def lift(): this.type = {
    contrastItems = contrastItems.map(a => {
      if (a.class2 == new ContrastSet()) {
        // The population passed in is twice the class-1 size, so lift comes out as 2.0 for a
        // nonzero support.
        a.class1.lift = getLift(a.class1.support, a.class1.population_size, a.class1.population_size + a.class1.population_size)
      } else {
        a.class1.lift = getLift(a.class1.support, a.class2.support, a.class1.population_size, a.class2.population_size)
        a.class2.lift = getLift(a.class2.support, a.class1.support, a.class2.population_size, a.class1.population_size)
      }
      a
    })
    this
  }

  /**
    * Get support diff for all contrast sets
    *
    */
  def supportDifference(): this.type = {
    contrastItems = contrastItems.map(a => {
      if (a.class2 == new ContrastSet()) {
        // A class-1-only item's difference is just its own support.
        a.class1.support_diff = a.class1.support
      } else {
        a.class1.support_diff = a.class1.support - a.class2.support
        a.class2.support_diff = a.class2.support - a.class1.support
      }
      a
    })
    this
  }

  def confidence(): this.type = {
    contrastItems = contrastItems.map(a => {
      if (a.class2 != new ContrastSet()) {
        // Supports are turned back into counts, and each side's confidence is its share of the
        // total. Example: counts 20 and 30 give 0.4 and 0.6.
        val freq1 = a.class1.support * a.class1.population_size
        val freq2 = a.class2.support * a.class2.population_size
        a.class1.confidence = freq1 / (freq1 + freq2)
        a.class2.confidence = freq2 / (freq1 + freq2)
      } else {
        // A class-1-only item gets the full confidence of 1.
        a.class1.confidence = 1

      }
      a
    })
    this
  }
}
