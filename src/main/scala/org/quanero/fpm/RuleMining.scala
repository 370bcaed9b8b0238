/*
 * Turns frequent itemsets and their counts into association rules kept only at or above a minimum
 * confidence. run files each itemset's count under itself, and under each proper subset it files
 * the remaining items with the full count; merging by key then lets confidence divide the full
 * itemset's count by the subset's own count.
 */
package org.quanero.fpm

import org.apache.spark.Logging
import org.apache.spark.rdd.RDD
import scala.reflect.ClassTag
import org.quanero.fpm.Collection.FreqItemsetCollection

class RuleMining[I] private (
  /** the minimal confidence requirement for rules */
  private var minConfidence: Double) extends Logging with Serializable {

  /**
   * Constructs a default instance with default parameters {minConfidence: `0.5`,}.
   */
  def this() = this(0.5)

  /**
   * Sets the minimal confidence level (default: `0.5`).
   */
  def setMinConfidence(minConfidence: Double) = {
    this.minConfidence = minConfidence
    this
  }

  /** All non-empty proper subsets of the itemset. */
  def genSubsets[I: ClassTag](items: Itemset[I]): Vector[Itemset[I]] = {
    // For an itemset {a,b,c} this yields the six subsets of sizes one and two, because the range
    // excludes both the empty set and the full set.
    val x = for (
      x <- 1 until items.size;
      y <- items.subsets(x)
    ) yield (y)
    x.toVector
  }

  def partition[I: ClassTag](itemCounts: (Itemset[I], Int)): Vector[(Itemset[I], RuleHelper[I])] = {
    val LHS = genSubsets(itemCounts._1)
    LHS.map(l => (l, new RuleHelper(0, Vector(new ItemSubset(new Itemset(itemCounts._1.filterNot(l.toSet)), itemCounts._2)))))
  }

  def run[I: ClassTag](fic: FreqItemsetCollection[I]): RDD[Rule[I]] = {

    val x2 = fic.itemFreqTuples().flatMap(c => Vector((c._1, new RuleHelper[I](c._2))) ++ partition(c))
    // The zero frequency set in partition leaves the summed freq equal to the key's own count, so
    // if {a,b} has count 4 and {a} has count 8, the rule a→b gets confidence 0.5.
    x2.reduceByKey((a, b) => new RuleHelper[I](a.freq + b.freq, a.subsets ++ b.subsets))
      .flatMap(l => l._2.subsets.map(r => new Rule(l._1, r.items, r.freq.toFloat / l._2.freq)))
      .filter(_.confidence >= minConfidence)

  }
}
