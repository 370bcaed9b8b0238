/*
 * Computes contrast measures for mined sequential patterns held in an RDD of ContrastSequence,
 * each pairing a class1 and a class2 ContrastSet. Each measure method (growth, lift,
 * supportDifference, confidence) replaces contrastItems with a mapped RDD whose closure mutates
 * the ContrastSet fields and returns this, so calls can be chained. Nothing runs until the RDD is
 * computed, and each new computation re-applies the mutations. A class2 equal to a freshly built
 * ContrastSet is treated as absent, and one-sided values are used. The overload taking two RDDs
 * first fills class2 support by scanning the other class's sequences with isSubseq.
 */
package org.quanero.fpm

import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

class ContrastPrefixSpanModel[I: ClassTag](var contrastItems: RDD[ContrastSequence[I]]) extends Serializable {


  /**
   * Each tuple's first element divided by its second gives n. For example (100, 0.5, 0.5) and
   * (100, 0.2, 0.2) give n 200 and 500, and z = 0.3 / sqrt(0.0025 + 0.0004) ≈ 5.57, which passes
   * the threshold.
   */
  def significant(class1: (Long, Double, Double), class2: (Long, Double, Double)): Boolean = {
    val n1 = class1._1 / class1._2
    val n2 = class2._1 / class2._2

    // z statistic of the difference between the two supports
    val z = Math.abs((class1._2 - class2._2) / Math.sqrt((class1._3 / n1) + (class2._3 / n2)))
    z > 1.96
  }

  def significant(class1: (Long, Double, Double)): Boolean = {
    val n1 = class1._1 / class1._2

    // z statistic of the support
    val z = class1._2 / Math.sqrt((class1._3 / n1))
    z > 1.96
  }

  def growthRate(support1: Double, support2: Double): Double = {
    support1 / support2
  }

  def growth(): this.type = {
    // When class1 support is above class2 support, class1 gets s1/s2 and class2 gets the
    // reciprocal. For example, 0.6 against 0.2 gives 3 and 1/3. Equal supports fall to the else
    // branch.
    contrastItems = contrastItems.map { a =>

      //if it is the case of no second class
      if (a.class2 == new ContrastSet()) {
        val significantTest = significant((a.class1.population_size, a.class1.support,
          a.class1.support))
        a.class1.growth = Double.PositiveInfinity
        (a, significantTest)
      } else {

        val significantTest = significant((a.class1.population_size, a.class1.support,
          a.class1.support),
          (a.class2.population_size, a.class2.support,
          a.class2.support))

        if (a.class1.support > a.class2.support) {
          val growth = growthRate(a.class1.support, a.class2.support)
          a.class1.growth = growth
          a.class2.growth = 1 / growth
        } else {
          val growth = growthRate(a.class2.support, a.class1.support)
          a.class1.growth = 1 / growth
          a.class2.growth = growth
        }
        (a, significantTest)
      }
    }.map(_._1)
    this
  }

  /**
   * Greedy in-order match: each haystack itemset that holds every item of the current needle
   * itemset advances idx. For example, [[a,b],[c],[a,d]] matches [[a],[d]] at its first and third
   * itemsets.
   */
  def isSubseq(hayStack: Array[Array[I]], needle: Array[Array[I]]): Boolean = {
    var idx = 0
    for (a <- hayStack) {
      if (idx < needle.length && needle(idx).map(b => a.contains(b)).reduce((a, b) => a && b))
        idx += 1
      if (idx == needle.length)
        return true
    }
    false
  }

  def growth(class1: RDD[Array[Array[I]]], class2: RDD[Array[Array[I]]]): this.type = {

    //TODO: need to optimize this as later
    val c1: Array[Array[Array[I]]] = class1.collect
    val c2: Array[Array[Array[I]]] = class2.collect

    val population1_size: Double = c1.length.toDouble
    val population2_size: Double = c2.length.toDouble

    contrastItems = contrastItems.map { a =>

      //if we want to contrast with the non-target class
      if (a.class1.class_name == "class1") {
        a.class2.population_size = c2.length

        a.class2.support = c2.filter(b => isSubseq(b, a.item)).length / population2_size

        a.class2.class_name = "class2"

      } else {

        a.class2.population_size = c1.length

        a.class2.support = c1.filter(b => isSubseq(b, a.item)).length / population1_size
        a.class2.class_name = "class1"
      }

      //we should be concerned when there is no support for the contrast set
      if (a.class2.support > 0) {
        a.class1.growth = growthRate(a.class1.support, a.class2.support)
        a.class2.growth = growthRate(a.class2.support, a.class1.support)
      } else {
        significant((a.class1.population_size, a.class1.support, a.class1.support))
        a.class1.growth = Double.PositiveInfinity
      }
      a

    }
    this
  }

  /**
   * For example, supports 0.4 and 0.1 with sizes 100 and 300 give D 400 and counts 40 + 30, so
   * lift is 0.4·400/70 ≈ 2.29.
   */
  def getLift(support1: Double,
              support2: Double,
              group1Size: Long,
              group2Size: Long): Double = {

    val D: Long = group1Size + group2Size
    val count1: Double = support1 * group1Size.toDouble
    val count2: Double = support2 * group2Size.toDouble
    (support1 * D.toDouble / (count1 + count2).toDouble)

  }

  /**
   * support1 cancels, so the result equals populationSize / group1Size, and it is NaN when
   * support1 is 0.
   */
  def getLift(support1: Double,
              group1Size: Long,
              populationSize: Long): Double = {
    val count1: Double = support1 * group1Size
    support1 * populationSize / count1
  }

  def lift(): this.type = {
    contrastItems = contrastItems.map { a =>
      //contrast with a non-existent contrast set
      if (a.class2 == new ContrastSet()) {

        a.class1.lift = getLift(a.class1.support, a.class1.population_size,
          a.class1.population_size + a.class1.population_size)

      } else {
        a.class1.lift = getLift(a.class1.support, a.class2.support,
          a.class1.population_size, a.class2.population_size)

        a.class2.lift = getLift(a.class2.support, a.class1.support,
          a.class2.population_size, a.class1.population_size)
      }
      a
    }
    this
  }

  def supportDifference(): this.type = {

    contrastItems = contrastItems.map { a =>

      //non-existent contrast set
      if (a.class2 == new ContrastSet()) {
        a.class1.support_diff = a.class1.support
      } else {
        a.class1.support_diff = a.class1.support - a.class2.support
        a.class2.support_diff = a.class2.support - a.class1.support
      }
      a
    }
    this
  }

  def confidence(): this.type = {

    contrastItems = contrastItems.map { a =>
      //non-existent contrast set
      if (a.class2 == new ContrastSet()) {
        a.class1.confidence = 1.0
      } else {
        // Supports are turned back into counts so that confidence is a share of the combined
        // occurrences. For example, 0.4·100 = 40 and 0.1·300 = 30 give 40/70 ≈ 0.57 and 30/70 ≈
        // 0.43.
        val freq1: Double = a.class1.support * a.class1.population_size
        val freq2: Double = a.class2.support * a.class2.population_size
        a.class1.confidence = freq1 / (freq1 + freq2)
        a.class2.confidence = freq2 / (freq1 + freq2)
      }
      a
    }
    this
  }
}
