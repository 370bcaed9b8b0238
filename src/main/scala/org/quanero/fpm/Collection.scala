package org.quanero.fpm

import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

object Collection {

  /** Implicit methods available in Scala for RDD[FreqItemset[Item]] */
  implicit class FreqItemsetCollection[I: ClassTag](rdd: RDD[FreqItemset[I]]) {

    /** Filter frequent itemsets to include all specified items. */
    def filterAll(s: Set[I]): RDD[FreqItemset[I]] = {
      // Keeps an itemset only when the shared-item count equals s.size, so an empty s keeps every
      // itemset. With s = {a, b}, itemset {a, c} shares 1 item and is dropped.
      rdd.filter(a =>
        a.items.intersect(s).size == s.size
      )
    }

    /** Filter frequent itemsets to exclude those including all specified items. */
    def filterNotAll(s: Set[I]): RDD[FreqItemset[I]] = {
      // Exact complement of filterAll: an empty s drops every itemset, and {a, c} against s = {a,
      // b} is kept.
      rdd.filter(a =>
        a.items.intersect(s).size != s.size
      )
    }

    /** Filter frequent itemsets to include any of the specified items. */
    def filterAny(s: Set[I]): RDD[FreqItemset[I]] = {
      // An empty s has nothing to share, so this keeps no itemsets.
      rdd.filter(a =>
        a.items.intersect(s).nonEmpty
      )
    }

    /** Filter frequent itemsets to exclude any of the specified items. */
    def filterNotAny(s: Set[I]): RDD[FreqItemset[I]] = {
      // An empty s keeps every itemset.
      rdd.filter(a =>
        a.items.intersect(s).isEmpty
      )
    }

    /** Filter frequent itemsets to include at least above count number of the specified items. */
    def filterAtLeast(s: Set[I], c: Int): RDD[FreqItemset[I]] = {
      // Bound is inclusive, and c <= 0 keeps everything. With s = {a, b} and c = 1, itemset {a, c}
      // is kept.
      rdd.filter(a =>
        a.items.intersect(s).size >= c
      )
    }

    /** Filter frequent itemsets to include at most above count number of the specified items. */
    def filterNoMoreThan(s: Set[I], c: Int): RDD[FreqItemset[I]] = {
      // Bound is inclusive, and a negative c keeps nothing.
      rdd.filter(a =>
        a.items.intersect(s).size <= c
      )
    }

    /** Filter frequent itemsets with minimum support count */
    def filterMinSupportCount(s: Long): RDD[FreqItemset[I]] = {
      rdd.filter(x => x.freq >= s)
    }

    /** Filter frequent itemsets with maximum support count */
    def filterMaxSupportCount(s: Long): RDD[FreqItemset[I]] = {
      rdd.filter(x => x.freq <= s)
    }

    /** Return frequent itemsets as itemset and support count tuple */
    def itemFreqTuples(): RDD[(Itemset[I], Int)] = {
      // If freq holds a value above Int.MaxValue, toInt wraps it instead of capping it.
      rdd.map(f => (f.items, f.freq.toInt))
    }

    /** Generate association rule using default confidence */
    def genAssociationRules(): RDD[Rule[I]] = {
      // The minimum confidence is whatever RuleMining sets when none is given.
      new RuleMining[I]().run(rdd)
    }

    /** Generate association rule with min confidence */
    def generateAssociationRules(minConfidence: Double): RDD[Rule[I]] = {
      new RuleMining[I]().setMinConfidence(minConfidence).run(rdd)
    }
  }

  /** Implicit methods available in Scala for RDD[Rule[Item]] */
  implicit class RuleCollection[I](rdd: RDD[Rule[I]]) {

    /** Filter rules to include all specified items. */
    def filterAll(s: Set[I]): RDD[Rule[I]] = {
      // Both sides are pooled before matching, so s may be split across antecedent and consequent.
      // With s = {a, b}, rule {a} => {b} is kept.
      rdd.filter(a =>
        a.antecedent.union(a.consequent).intersect(s).size == s.size
      )
    }

    /** Filter rules to include all specified items in left or right hand side. */
    def filterAll(s: Set[I], leftSide: Boolean): RDD[Rule[I]] = {
      // A true leftSide tests only the antecedent and a false one tests only the consequent. Items
      // on the other side never count.
      if (leftSide) {
        rdd.filter(a =>
          a.antecedent.intersect(s).size == s.size
        )
      } else {
        rdd.filter(a =>
          a.consequent.intersect(s).size == s.size
        )
      }
    }

    /** Filter rules to exclude those including all specified items. */
    def filterNotAll(s: Set[I]): RDD[Rule[I]] = {
      // Complement of filterAll over both sides: an empty s drops every rule.
      rdd.filter(a =>
        a.antecedent.union(a.consequent).intersect(s).size != s.size
      )
    }

    /** Filter rules to exclude those including all specified items in left or right hand side. */
    def filterNotAll(s: Set[I], leftSide: Boolean): RDD[Rule[I]] = {
      if (leftSide) {
        rdd.filter(a =>
          a.antecedent.intersect(s).size != s.size
        )
      } else {
        rdd.filter(a =>
          a.consequent.intersect(s).size != s.size
        )
      }
    }

    /** Filter rules to include any of the specified items. */
    def filterAny(s: Set[I]): RDD[Rule[I]] = {
      rdd.filter(a =>
        a.antecedent.union(a.consequent).intersect(s).nonEmpty
      )
    }

    /** Filter rules to include any of the specified items in left or right hand side. */
    def filterAny(s: Set[I], leftSide: Boolean): RDD[Rule[I]] = {
      if (leftSide) {
        rdd.filter(a =>
          a.antecedent.intersect(s).nonEmpty
        )
      } else {
        rdd.filter(a =>
          a.consequent.intersect(s).nonEmpty
        )
      }
    }

    /** Filter rules to exclude any of the specified items. */
    def filterNotAny(s: Set[I]): RDD[Rule[I]] = {
      rdd.filter(a =>
        a.antecedent.union(a.consequent).intersect(s).isEmpty
      )
    }

    /** Filter rules to exclude any of the specified items in left or right hand side. */
    def filterNotAny(s: Set[I], leftSide: Boolean): RDD[Rule[I]] = {
      if (leftSide) {
        rdd.filter(a =>
          a.antecedent.intersect(s).isEmpty
        )
      } else {
        rdd.filter(a =>
          a.consequent.intersect(s).isEmpty
        )
      }
    }

    /** Filter rules to include at least above count number of the specified items. */
    def filterAtLeast(s: Set[I], c: Int): RDD[Rule[I]] = {
      // The count is taken over the pooled sides, and c <= 0 keeps every rule.
      rdd.filter(a =>
        a.antecedent.union(a.consequent).intersect(s).size >= c
      )
    }

    /** Filter rules to include at least above count number of the specified items
     * in left or right hand side. */
    def filterAtLeast(s: Set[I], c: Int, leftSide: Boolean): RDD[Rule[I]] = {
      if (leftSide) {
        rdd.filter(a =>
          a.antecedent.intersect(s).size >= c
        )
      } else {
        rdd.filter(a =>
          a.consequent.intersect(s).size >= c
        )
      }
    }

    /** Filter rules to include atmost above count number of the specified items. */
    def filterNoMoreThan(s: Set[I], c: Int): RDD[Rule[I]] = {
      rdd.filter(a =>
        a.antecedent.union(a.consequent).intersect(s).size <= c
      )
    }

    /** Filter rules to include atmost above count number of the specified items
     * in left or right hand side. */
    def filterNoMoreThan(s: Set[I], c: Int, leftSide: Boolean): RDD[Rule[I]] = {
      if (leftSide) {
        rdd.filter(a =>
          a.antecedent.intersect(s).size <= c
        )
      } else {
        rdd.filter(a =>
          a.consequent.intersect(s).size <= c
        )
      }
    }

    /** Filter rules with minimum confidence value */
    def filterMinConfidence(s: Double): RDD[Rule[I]] = {
      // Bound is inclusive, so a rule exactly at s is kept.
      rdd.filter(x => x.confidence >= s)
    }

    /** Filter rules with maximum confidence value */
    def filterMaxConfidence(s: Double): RDD[Rule[I]] = {
      rdd.filter(x => x.confidence <= s)
    }
  }
}
