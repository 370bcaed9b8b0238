/*
 * Compares the frequent sequences mined separately from two populations. Each model's sequences
 * become per-class ContrastSet records holding support (frequency over population size) and that
 * support's variance. The two sets are unioned and grouped by sequence, so a sequence found in
 * both classes carries two records, and one found in only one class is paired with an empty
 * ContrastSet. The resulting ContrastSequence RDD is wrapped in a ContrastPrefixSpanModel, and
 * growth, lift and support difference are chained on it in that order.
 */
package org.quanero.fpm

import scala.reflect.ClassTag

import org.apache.spark.Logging
import org.apache.spark.mllib.fpm.PrefixSpanModel
import org.apache.spark.rdd.RDD

/**
 * Each population size is the divisor that turns that class's raw frequencies into supports.
 */
class ContrastPrefixSpan[I: ClassTag](class1: PrefixSpanModel[I],
                                       population_size1 : Long,
                                       class2: PrefixSpanModel[I],
                                       population_size2 : Long)
  extends Logging with Serializable
{

  // Mean squared deviation of a 0/1 indicator: `count` ones and the rest of the population (count/support) zeros
  def variance(support: Double, count: Long): Double = {
    var msd: Double = 0.0
    for (i <- 0 until count.toInt){
      msd = msd + (1-support)*(1-support)
    }
    // The implied count of zeros is count/support - count, rounded; e.g. support 0.25 and count 2
    // give 6 zeros.
    for (i <- 0 until math.round(count/support - count).toInt){
      msd = msd + (0-support)*(0-support)
    }
    // Continuing the example: 2*0.5625 + 6*0.0625 = 1.5, divided by the population of 8 gives
    // 0.1875, which equals support*(1-support).
    return msd/(count/support)
  }

  /**
   * Without raw data, growth takes no arguments and confidence is not computed.
   */
  def run(): ContrastPrefixSpanModel[I] = {

    // Sequences are keyed as vectors of itemset vectors, which compare by value
    val contrastItems = class1.freqSequences
      .map(a => (a.sequence
      .map(_.toVector).toVector, new ContrastSet("class1",population_size1,a.freq.toDouble/population_size1,variance(a.freq.toDouble/population_size1,a.freq),0.0,0.0,0.0)))
      .union(class2.freqSequences
      .map(a => (a.sequence
      .map(_.toVector).toVector, new ContrastSet("class2",population_size2,a.freq.toDouble/population_size2,variance(a.freq.toDouble/population_size2,a.freq),0.0,0.0,0.0))))
      .groupByKey()
      .map(a => if(a._2.size >1) new ContrastSequence[I](a._1.map(_.toArray).toArray, a._2.toVector(0), a._2.toVector(1)) else new ContrastSequence[I](a._1.map(_.toArray).toArray, a._2.toVector(0), new ContrastSet()))

    return new ContrastPrefixSpanModel(contrastItems).growth().lift().supportDifference()

  }

  /**
   * Passes both classes' raw sequence RDDs to growth and also adds confidence.
   */
  def run(data1: RDD[Array[Array[I]]], data2: RDD[Array[Array[I]]] ): ContrastPrefixSpanModel[I] = {

    // Uses the same vector keying as run(), so identical sequences from both classes group
    // together.
    val contrastItems = class1.freqSequences
      .map(a => (a.sequence
      .map(_.toVector).toVector, new ContrastSet("class1",population_size1,a.freq.toDouble/population_size1,variance(a.freq.toDouble/population_size1,a.freq),0.0,0.0,0.0)))
      .union(class2.freqSequences
      .map(a => (a.sequence
      .map(_.toVector).toVector, new ContrastSet("class2",population_size2,a.freq.toDouble/population_size2,variance(a.freq.toDouble/population_size2,a.freq),0.0,0.0,0.0))))
      .groupByKey()
      .map(a => if(a._2.size >1) new ContrastSequence[I](a._1.map(_.toArray).toArray, a._2.toVector(0), a._2.toVector(1)) else new ContrastSequence[I](a._1.map(_.toArray).toArray, a._2.toVector(0), new ContrastSet()))

    return new ContrastPrefixSpanModel(contrastItems).growth(data1,data2).lift().supportDifference().confidence()

  }

}
